// Part of the stand-in server (stands in for the app's web API): start-up config and accounts (login, small accounts, invites, phone).
package stubserver;

import com.google.gson.*;
import java.util.*;
import static stubserver.StandInServer.*;

final class Account {
    final StandInServer s;
    final Map<String, String> challenges = new HashMap<>(); // photo_id -> platform user_id of a sameCity challenge
    final Map<String, Long> smsSent = new HashMap<>();

    Account(StandInServer s) { this.s = s; }

    public static void register(StandInServer s) {
        Account a = new Account(s);
        s.on("myuser.php:appConfig", r -> {
            JsonObject c = s.obj("config").deepCopy();
            c.addProperty("msg", true);
            c.add("live", s.gson.toJsonTree(a.live()));
            return c;
        });
        s.on("plugins/*", r -> { // a plug-in file the config names: the plug-in host's stand-in reads its name and version
            for (String sec : new String[]{"doingData", "adData"})
                for (JsonElement e : s.obj("config").getAsJsonArray(sec)) {
                    JsonObject c = e.getAsJsonObject().getAsJsonObject("content");
                    if (c.has("plugin_name") && str(c, "url").endsWith(r.path))
                        return new Raw("application/octet-stream", "name=" + str(c, "plugin_name") + "\nversion=" + c.get("version").getAsInt() + "\n");
                }
            return Raw.notFound("text/plain", "not found");
        });
        s.on("myuser.php:login", a::login);
        s.on("myuser.php:user_info", r -> a.info(r.user(), false));
        s.on("myuser.php:kwai_number", r -> {
            JsonObject acc = s.platform(r.p("kwai_user").trim());
            if (acc == null) return fail(1121, "未查找到该快手号信息");
            return Platform.checkDue(acc) ? fail(403, "请先完成安全验证") : ok("content", str(acc, "userId"));
        });
        s.on("myuser.php:sameCity", a::sameCity);
        s.on("myuser.php:small_status", r -> { a.smallCheck(r.user(), r.p("kwai_user")); return ok("content", "该快手号可以绑定"); });
        s.on("myuser.php:small", a::addSmall);
        s.on("listapi.php:smallArray", r -> ok("data", a.smallList(r.user())));
        s.on("myuser.php:un_small", r -> {
            Integer uid = r.num("uid", 0);
            if (!r.user().small.remove(uid)) return fail(1405, "该小号不存在或已解绑");
            s.findUser(uid).owner = -1;
            return ok("content", "解绑成功");
        });
        s.on("myuser.php:bindingSpread", a::bindSpread);
        s.on("myuser.php:getSmsCode", a::smsCode);
        s.on("myuser.php:verfiterSmsCode", a::verifySms);
        s.on("myuser.php:svip_privile_arr", r -> {
            List<Object> d = new ArrayList<>();
            JsonArray sv = s.arr("svip");
            for (int i = 0; i < sv.size(); i++) d.add(map("lock_task", sv.get(i).getAsJsonObject().get("lock_task").getAsInt()));
            return ok("data", d);
        });
        s.on("myuser.php:liveDot", r -> ok("content", String.valueOf(a.live().size())));
        s.on("listapi.php:getLiveTop", r -> ok("data", a.live()));
        s.on("listapi.php:getLiveArr", r -> { r.user(); return ok("data", a.lives(r.p("label"))); });
    }

    // live notices: the platform accounts that have a "live" entry
    List<Object> live() {
        List<Object> out = new ArrayList<>();
        for (JsonElement p : s.arr("platform")) {
            JsonElement l = p.getAsJsonObject().get("live");
            if (l != null) out.add(map("username", str(p, "name"), "type", str(l, "type"), "sign", str(l, "sign"),
                    "intent_url", "kwai://profile/" + str(p, "userId"), "user_images", str(p, "avatar")));
        }
        return out;
    }

    // the live list of acLive: each announced live, of one label when one is asked; "on" marks a live now
    List<Object> lives(String label) {
        List<Object> out = new ArrayList<>();
        for (JsonElement p : s.arr("platform")) {
            JsonElement l = p.getAsJsonObject().get("live");
            if (l == null || !(label.isEmpty() || label.equals(str(l, "label")))) continue;
            boolean on = l.getAsJsonObject().get("on").getAsBoolean();
            out.add(map("type", 1, "status", on ? 1 : 0, "port_image", str(p, "avatar"), "username", str(p, "name"), "label", str(l, "label"),
                    "sign", str(l, "sign"), "start_time_text", on ? "直播中" : "今天" + str(l, "start") + "开播", "intent_url", "kwai://profile/" + str(p, "userId")));
        }
        return out;
    }

    Object login(Req r) {
        JsonObject acc = s.platform(r.p("kwai_user"));
        if (acc == null) return fail(1121, "未查找到该快手号信息，请重新验证");
        String kwai = str(acc, "userId");
        User u = s.userByKwai(kwai);
        if (r.num("verfiterType", 0) == 1) passChallenge(r);
        else if (u == null) return fail(1004, "该快手号还未验证，请先验证快手账号");
        else if (!u.uuid.isEmpty() && !u.uuid.equals(r.p("uuid"))) return fail(1006, "登录设备已变更，请重新验证快手账号");
        if (u == null) {
            u = s.newUser(kwai);
            User inviter = s.findUser(r.num("spreadid", 0));
            if (inviter != null && inviter.owner == 0) invite(u, inviter);
        }
        u.username = str(acc, "name");
        u.userPort = str(acc, "avatar");
        u.uuid = r.p("uuid");
        u.token = s.newToken();
        return info(u, true);
    }

    Map<String, Object> info(User u, boolean login) {
        Map<String, Object> m = ok("userid", String.valueOf(u.userid), "money", u.money, "spread_num", u.spread_num, "spread_money", u.spread_money,
                "top_num", u.top_num, "issc", u.issc, "svip_exp", u.svip_exp, "small", smallList(u));
        if (login) m.putAll(map("username", u.username, "userPort", u.userPort, "token", u.token, "phone", u.phone, "daili", u.daili, "spread2_status", u.spreadid == 0));
        return m;
    }

    List<Object> smallList(User u) {
        List<Object> d = new ArrayList<>();
        for (int id : u.small) {
            User v = s.findUser(id);
            d.add(map("userid", v.userid, "username", v.username, "kwai_user", v.kwai_user, "userport", v.userPort));
        }
        return d;
    }

    void invite(User u, User inviter) {
        u.spreadid = inviter.userid;
        int reward = s.num("config.mianJson.spread");
        inviter.spread_num++;
        inviter.spread_money += reward;
        s.credit(inviter, reward, "邀请好友奖励", "邀请好友 " + (u.username.isEmpty() ? "ID:" + u.userid : u.username) + " 加入社区");
    }

    Object sameCity(Req r) {
        List<String[]> works = new ArrayList<>();
        for (JsonElement p : s.arr("platform"))
            for (JsonElement w : p.getAsJsonObject().getAsJsonArray("works")) works.add(new String[]{str(p, "userId"), str(w, "photo_id")});
        String[] w = works.get(s.random.nextInt(works.size()));
        challenges.put(w[1], w[0]);
        return ok("user_id", w[0], "photo_id", w[1]);
    }

    // p1/p2: owner and work of a sameCity challenge issued here, each used once (the double-tap itself can't be seen)
    void passChallenge(Req r) {
        if (!r.p("p1").equals(challenges.remove(r.p("p2")))) throw new Stop(fail(1005, "验证失败，请重新获取作品并双击一次后再试"));
    }

    JsonObject smallCheck(User u, String kwai) {
        JsonObject acc = s.platform(kwai);
        if (acc == null) throw new Stop(fail(1121, "未查找到该快手号信息"));
        if (str(acc, "userId").equals(u.kwai_user)) throw new Stop(fail(1402, "不能绑定自己的主账号"));
        for (User v : s.users.values()) if (v.owner > 0 && v.kwai_user.equals(str(acc, "userId"))) throw new Stop(fail(1401, "该快手号已被绑定为小号"));
        if (u.small.size() >= s.num("rules.small_max")) throw new Stop(fail(1403, "小号数量已达上限"));
        return acc;
    }

    Object addSmall(Req r) {
        User u = r.user();
        JsonObject acc = smallCheck(u, r.p("kwai_user"));
        passChallenge(r);
        User v = s.newUser(str(acc, "userId"));
        v.owner = u.userid;
        v.username = str(acc, "name");
        v.userPort = str(acc, "avatar");
        u.small.add(v.userid);
        return ok("content", "添加小号成功：" + v.username);
    }

    Object bindSpread(Req r) {
        User u = r.user(), inviter = s.findUser(r.num("spreadid", 0));
        if (u.spreadid != 0) return fail(1501, "您已经绑定过上级了");
        if (inviter == null || inviter.owner != 0) return fail(1502, "上级ID不存在，请检查后再试");
        if (inviter == u || inviter.spreadid == u.userid) return fail(1503, "不能绑定自己或自己邀请的好友");
        invite(u, inviter);
        int reward = s.num("rules.bind_spread");
        s.credit(u, reward, "绑定上级奖励", "绑定上级ID:" + inviter.userid);
        return ok("content", "绑定成功，获得" + reward + "能量");
    }

    String phoneCheck(User u, String phone) {
        if (!phone.matches("1[3-9]\\d{9}")) throw new Stop(fail(1301, "手机号码格式不正确"));
        if (u.phone.length() >= 11) throw new Stop(fail(1303, "您已绑定过手机号码"));
        for (User v : s.users.values()) if (phone.equals(v.phone)) throw new Stop(fail(1302, "该手机号已绑定其他账号"));
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    Object smsCode(Req r) {
        String phone = r.p("phone").trim(), masked = phoneCheck(r.user(), phone);
        Long last = smsSent.get(phone);
        if (last != null && now() - last < s.num("rules.sms_interval_seconds")) return fail(1304, "发送太频繁，请稍后再试");
        s.smsCodes.put(phone, String.format("%06d", s.random.nextInt(1000000)));
        smsSent.put(phone, now());
        return ok("content", "验证码已发送至" + masked);
    }

    Object verifySms(Req r) {
        User u = r.user();
        String phone = r.p("phone").trim(), masked = phoneCheck(u, phone);
        Long sent = smsSent.get(phone);
        if (sent == null || !s.smsCodes.get(phone).equals(r.p("sms").trim())) return fail(1305, "验证码错误");
        if (now() - sent > s.num("rules.sms_valid_seconds")) return fail(1306, "验证码已过期，请重新获取");
        smsSent.remove(phone);
        u.phone = phone;
        int reward = s.num("config.mianJson.phone");
        s.credit(u, reward, "绑定手机奖励", "绑定手机号 " + masked);
        return ok("content", "绑定成功，获得" + reward + "能量");
    }
}
