// Part of the stand-in server (stands in for the app's web API): free energy (sign-in, timed gift), ledger and invitees.
package stubserver;

import com.google.gson.*;
import java.text.SimpleDateFormat;
import java.util.*;
import static stubserver.StandInServer.*;

final class Energy {
    final StandInServer s;

    Energy(StandInServer s) { this.s = s; }

    public static void register(StandInServer s) {
        Energy e = new Energy(s);
        s.on("myuser.php:gift_status", r -> {
            User u = r.user();
            long next = e.nextGift(u);
            return next <= now() ? ok("content", "领取") : fail(1201, e.clock(next) + "可领");
        });
        s.on("myuser.php:gift", e::gift);
        s.on("myuser.php:share_d", e::share);
        s.on("listapi.php:getMoneyRecord", r -> {
            List<Object> d = new ArrayList<>();
            for (Row w : page(s.rows(r.user().userid), Math.max(0, r.num("end", 0)), 30))
                d.add(map("title", w.title, "content", w.content, "money", w.money, "time", time(w.time)));
            return ok("data", d.isEmpty() ? null : d);
        });
        s.on("listapi.php:getSpreadArr", r -> {
            User u = r.user();
            List<User> inv = new ArrayList<>();
            for (User v : s.users.values()) if (v.spreadid == u.userid) inv.add(v);
            inv.sort((a, b) -> a.reg_time != b.reg_time ? Long.compare(b.reg_time, a.reg_time) : b.userid - a.userid);
            List<Object> d = new ArrayList<>();
            for (User v : page(inv, 0, 30)) d.add(map("images", v.userPort, "username", v.username, "time", time(v.reg_time)));
            return ok("data", d);
        });
    }

    String clock(long sec) { return new SimpleDateFormat("HH:mm").format(new Date(sec * 1000)); }

    // next claim time of the timed gift: the interval shrinks with the VIP level
    long nextGift(User u) {
        JsonArray sv = s.arr("svip");
        int minutes = sv.get(Math.min(s.level(u), sv.size() - 1)).getAsJsonObject().get("gift_minutes").getAsInt();
        return u.gift_time == 0 ? 0 : u.gift_time + minutes * 60L;
    }

    Object gift(Req r) {
        User u = r.user();
        long next = nextGift(u);
        if (next > now()) return fail(1201, "还没到领取时间，请在" + clock(next) + "后再来领取");
        int n = s.num("config.mianJson.limited");
        u.gift_time = now();
        s.credit(u, n, "限时免费能量", "领取限时免费能量");
        return ok("content", "领取成功，获得" + n + "能量", "time", clock(nextGift(u)) + "可领");
    }

    Object share(Req r) {
        User u = r.user();
        String type = r.p("type");
        Map<String, String> names = Map.of("wx", "微信好友", "wxpy", "微信朋友圈", "qq", "QQ好友", "qzone", "QQ空间");
        if (!names.containsKey(type)) return fail(1203, "未知的分享方式");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (today.equals(u.share_day)) return fail(1202, "今天已经签到过了，明天再来吧");
        int n = s.num("config.mianJson.sign") * (s.level(u) > 0 ? 2 : 1);
        u.share_day = today;
        s.credit(u, n, "每日签到", "分享到" + names.get(type) + "签到");
        return ok("content", "签到成功，获得" + n + "能量" + (s.level(u) > 0 ? "（VIP双倍）" : ""));
    }
}
