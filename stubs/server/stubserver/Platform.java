// Part of the stand-in server (stands in for the video platform's web endpoints the login screen calls): pay page cookie, user lookup, profile page.
package stubserver;

import com.google.gson.*;
import java.util.*;
import static stubserver.StandInServer.*;

final class Platform {
    public static void register(StandInServer s) {
        Set<String> sids = new HashSet<>();
        s.on("h5/pay", r -> {
            String sid = s.newToken().substring(0, 16);
            sids.add(sid);
            Raw raw = new Raw("text/html; charset=utf-8", Pages.html("快手币充值", "<p>请先登录快手账号后充值</p>"));
            raw.headers.add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
            raw.headers.add("Set-Cookie", "did=web_" + s.newToken().substring(0, 12) + "; Path=/");
            return raw;
        });
        s.on("h5/api/userInfo", r -> {
            String cookie = String.valueOf(r.headers.getFirst("Cookie"));
            if (sids.stream().noneMatch(x -> cookie.contains("sid=" + x))) return map("result", 2, "error_msg", "请求过于频繁，请稍后再试");
            String id;
            try { id = JsonParser.parseString(r.bodyText()).getAsJsonObject().get("id").getAsString().trim(); }
            catch (Exception e) { return map("result", 999, "error_msg", "参数错误"); }
            JsonObject acc = s.platform(id);
            if (acc == null) return map("result", 1121, "error_msg", "用户不存在");
            return checkDue(acc) ? map("result", 2, "error_msg", "请先完成安全验证") : map("result", 1, "userId", str(acc, "userId"));
        });
        s.on("fw/user/*", r -> {
            JsonObject acc = s.platform(r.path.replaceFirst("^/+fw/user/", ""));
            if (acc == null) return Pages.html("快手", "<p>该用户不存在或已注销</p>");
            if (checkDue(acc)) return Pages.html("安全验证", "<p>安全验证</p><a href=\"/fw/verify/" + str(acc, "userId") + "\">点击完成验证</a>");
            return profile(acc);
        });
        s.on("fw/verify/*", r -> { // the user passes the check: the account's profile page opens
            JsonObject acc = s.platform(r.path.replaceFirst("^/+fw/verify/", ""));
            if (acc == null) return Pages.html("快手", "<p>该用户不存在或已注销</p>");
            acc.addProperty("check", false);
            return profile(acc);
        });
    }

    /** An account the seed marks with "check" asks for the security check until it is passed. */
    static boolean checkDue(JsonObject acc) {
        return acc.has("check") && acc.get("check").getAsBoolean();
    }

    private static String profile(JsonObject acc) {
        String id = str(acc, "userId"), name = str(acc, "name");
        StringBuilder w = new StringBuilder();
        for (JsonElement e : acc.getAsJsonArray("works")) w.append("<li>").append(Pages.esc(str(e, "caption"))).append("</li>");
        return Pages.html(name + "的快手主页", "<div class=\"user-info\"><img src=\"" + str(acc, "avatar") + "\"><b>" + Pages.esc(name)
                + "</b><a data-role=\"open-app\" data-scheme-url=\"kwai://profile/" + id + "\" data-position=\"top-user\">打开快手</a></div><ul>" + w + "</ul>");
    }
}
