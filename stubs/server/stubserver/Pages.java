// Part of the stand-in server (stands in for the app's web pages under html/ and its images): help, invite, service and withdraw pages, pictures.
package stubserver;

import com.google.gson.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.*;
import static stubserver.StandInServer.*;

final class Pages {
    public static void register(StandInServer s) {
        s.on("html/help.json", r -> {
            List<Object> d = new ArrayList<>();
            for (JsonElement e : s.arr("help")) d.add(map("name", str(e, "name"), "value", str(e, "value")));
            return d;
        });
        s.on("html/*", r -> page(s, r));
        s.on("images/*", r -> { // a plain picture, its colour from the name
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((r.path.hashCode() & 0xff) / 255f, 0.45f, 0.95f));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(28, 28, 40, 40);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return new Raw("image/png", out.toByteArray());
        });
    }

    static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    static Object page(StandInServer s, Req r) {
        String name = r.path.replaceFirst("^/+html/", "");
        User u = r.userOrNull();
        switch (name) {
            case "help.php": {
                StringBuilder b = new StringBuilder();
                for (JsonElement e : s.arr("help"))
                    if (r.p("id").isEmpty() || r.p("id").equals(str(e, "id"))) b.append("<h4>").append(esc(str(e, "name"))).append("</h4><p>").append(esc(str(e, "value"))).append("</p>");
                return html("帮助中心", b.length() == 0 ? "<p>没有找到相关帮助</p>" : b.toString());
            }
            case "jump_v2.php": { // invite link: u = target page carrying ?s= or ?i= the inviter's userid
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("[?&][si]=(\\d+)").matcher(r.p("u"));
                User from = s.findUser(m.find() ? Integer.parseInt(m.group(1)) : r.num("s", 0));
                return html("任务助手邀请", "<p>" + (from == null ? "你的好友" : esc(from.username) + "（ID:" + from.userid + "）")
                        + " 邀请你加入任务助手，验证快手号后双方都能获得能量。</p><a href=\"" + esc(r.p("u").replaceFirst("\\?.*", "")) + "\">立即下载</a>");
            }
            case "download.php":
                return html("下载任务助手", "<p>互赞互评互关注，每天免费领能量。已有 " + s.users.size() + " 位用户加入。</p>");
            case "kf.php":
                return html("问题反馈", u == null ? "<p>请先登录后再反馈问题</p>" : "<p>用户ID：" + u.userid + "，客服在线时间每天 9:00-22:00，请描述你遇到的问题。</p>");
            case "proxy/money.html":
            case "proxy/rmb.html":
                if (u == null) return html("提现兑换", "<p>登录已失效，请重新登录</p>");
                return html(name.endsWith("rmb.html") ? "佣金提现" : "佣金兑换能量", "<p>用户ID：" + u.userid + "，可用佣金 " + String.format("%.2f", u.daili_money) + " 元</p><p>"
                        + (u.daili != 1 ? "您还不是代理，无法提现" : name.endsWith("rmb.html") ? "满10元可提现，每周一统一打款。" : "1元佣金兑换100能量。") + "</p>");
            default:
                return Raw.notFound("text/html; charset=utf-8", html("页面不存在", "<p>" + esc(name) + "</p>"));
        }
    }
}
