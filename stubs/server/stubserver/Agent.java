// Part of the stand-in server (stands in for the app's web API): agents — joining, invitees, commissions, pay-code images, short links.
package stubserver;

import com.google.gson.*;
import java.time.*;
import java.util.*;
import static stubserver.StandInServer.*;

public final class Agent {
    /** An agent's shares (percent of an invitee's / a second-level invitee's payment) and pay-code images. */
    static final class Info { int prop, prop2; String[] images = {"", ""}; }
    /** A commission of agent `userid` on a payment of `from`. */
    static final class Income { int userid, from; double money; String title; long time; }

    final StandInServer s;
    final JsonObject cfg;
    final Map<Integer, Info> infos = new HashMap<>();
    final List<Income> incomes = new ArrayList<>();
    final List<String> links = new ArrayList<>();

    Agent(StandInServer s) { this.s = s; cfg = s.obj("agent"); }

    Info info(User u) { return infos.computeIfAbsent(u.userid, k -> { Info i = new Info(); i.prop = num(cfg, "prop"); return i; }); }
    List<User> invitees(int userid) {
        List<User> l = new ArrayList<>();
        for (User v : s.users.values()) if (v.spreadid == userid && v.owner == 0) l.add(v);
        l.sort((a, b) -> Long.compare(b.reg_time, a.reg_time));
        return l;
    }
    /** Commissions of userid (from 0: any payer) earned since t0 and before t1, as "0.00". */
    String sum(int userid, int from, long t0, long t1) {
        double t = 0; for (Income i : incomes) if (i.userid == userid && (from == 0 || i.from == from) && i.time >= t0 && i.time < t1) t += i.money;
        return String.format(Locale.ROOT, "%.2f", t);
    }
    static long day(LocalDate d) { return d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(); }
    User agent(Req r) { User u = r.user(); if (u.daili != 1) throw new Stop(fail(8301, "你还不是代理")); return u; }

    /** A payment of `payer` (yuan): its inviter, when an agent, earns prop%; the inviter's inviter prop2%. */
    void paid(User payer, int rmb) {
        User up = s.findUser(payer.spreadid), up2 = up == null ? null : s.findUser(up.spreadid);
        if (up != null && up.daili == 1) earn(up, payer, rmb * info(up).prop / 100.0, "下级赞助奖励");
        if (up2 != null && up2.daili == 1) earn(up2, payer, rmb * info(up2).prop2 / 100.0, "二级用户赞助奖励");
    }
    void earn(User to, User from, double money, String title) {
        if (money <= 0) return;
        Income i = new Income(); i.userid = to.userid; i.from = from.userid; i.money = money; i.title = title; i.time = now();
        incomes.add(i); to.daili_money += money;
    }

    public static void register(StandInServer s) {
        Agent x = s.agent = new Agent(s);
        String price = str(x.cfg, "price", "0");
        s.on("myuser.php:getDailiContent", r -> ok("content", str(x.cfg, "content", "").replace("{money}", price), "money", price));
        s.on("myuser.php:mianDaili", r -> {
            User u = r.user();
            int have = x.invitees(u.userid).size(), need = num(x.cfg, "invites");
            if (u.daili == 1) return fail(8302, "你已经是代理了");
            if (have < need) return fail(8000, "邀请" + need + "位好友注册即可免费成为代理，你已邀请" + have + "位");
            u.daili = 1;
            return ok("content", "恭喜你成为代理");
        });
        s.on("listapi.php:activationSecondary", r -> {
            Info i = x.info(x.agent(r));
            if (i.prop <= 40 || i.prop2 != 0) return fail(8303, "不满足激活条件");
            i.prop = num(x.cfg, "prop_after"); i.prop2 = num(x.cfg, "prop2");
            return ok("content", "激活成功，一级分成" + i.prop + "%，二级分成" + i.prop2 + "%");
        });
        s.on("myuser.php:getShortUrl", r -> {
            String url = r.p("url");
            if (!url.matches("https?://[^/]+/.*")) return fail(8304, "链接格式错误");
            if (!x.links.contains(url)) x.links.add(url);
            return ok("content", url.replaceFirst("^(https?://[^/]+/).*", "$1s/") + Integer.toString(1000 + x.links.indexOf(url), 36));
        });
        s.on("s/*", r -> { // resolves a short link: a page that moves on to the long one
            int i; try { i = Integer.parseInt(r.path.replaceFirst("^/*s/", ""), 36) - 1000; } catch (Exception e) { i = -1; }
            if (i < 0 || i >= x.links.size()) return Raw.notFound("text/plain; charset=utf-8", "链接不存在");
            String h = x.links.get(i).replace("&", "&amp;").replace("\"", "&quot;");
            return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + h + "\"></head><body><a href=\"" + h + "\">" + h + "</a></body></html>";
        });
        s.on("listapi.php:getDailiContent", x::details);
        s.on("listapi.php:getDailiCount", r -> {
            User u = x.agent(r);
            LocalDate d = LocalDate.now();
            long t = day(d), m = day(d.withDayOfMonth(1)), z = Long.MAX_VALUE;
            return ok("data", Arrays.asList(map("title", "今日奖励", "money", x.sum(u.userid, 0, t, z)), map("title", "昨日奖励", "money", x.sum(u.userid, 0, day(d.minusDays(1)), t)),
                    map("title", "本月奖励", "money", x.sum(u.userid, 0, m, z)), map("title", "累计奖励", "money", x.sum(u.userid, 0, 0, z))));
        });
        s.on("listapi.php:getDailiUnder", r -> {
            User u = x.agent(r);
            List<Object> rows = new ArrayList<>();
            for (User v : x.invitees(u.userid)) if (r.p("user").trim().isEmpty() || r.p("user").trim().equals("" + v.userid)) {
                String m = x.sum(u.userid, v.userid, 0, Long.MAX_VALUE);
                rows.add(map("userid", "" + v.userid, "username", v.username, "userport", v.userPort, "zc_time", time(v.reg_time), "money", m.equals("0.00") ? "0" : m));
            }
            return ok("data", page(rows, r.num("end", 0), 30));
        });
        s.on("update.php:rmb_images", r -> {
            User u = x.agent(r);
            int type = r.num("type", -1);
            byte[] img = r.files.get("images");
            if (type != 0 && type != 1 || img == null || img.length == 0) return fail(8305, "请选择收款方式和图片");
            x.info(u).images[type] = s.ranking.store(img);
            return ok("content", "上传成功");
        });
    }

    Object details(Req r) {
        User u = agent(r);
        Info i = info(u);
        LocalDate d = LocalDate.now();
        long t = day(d), m = day(d.withDayOfMonth(1)), z = Long.MAX_VALUE;
        List<User> inv = invitees(u.userid);
        int dayRegs = 0, monthRegs = 0, second = 0;
        for (User v : inv) { dayRegs += v.reg_time >= t ? 1 : 0; monthRegs += v.reg_time >= m ? 1 : 0; second += invitees(v.userid).size(); }
        List<Object> rows = new ArrayList<>();
        for (int k = incomes.size() - 1; k >= 0; k--) {
            Income c = incomes.get(k); User f = s.findUser(c.from);
            if (c.userid == u.userid) rows.add(map("title", c.title, "money", c.money, "content", "用户 " + c.from + "（" + f.username + "）赞助", "time", time(c.time)));
        }
        return ok("day_regs", "" + dayRegs, "day_money", sum(u.userid, 0, t, z), "month_regs", "" + monthRegs, "month_money", sum(u.userid, 0, m, z),
                "all_regs", "" + inv.size(), "all_money", sum(u.userid, 0, 0, z), "daili_money", sum(u.userid, 0, 0, z),
                "daili_prop", "" + i.prop, "daili_prop_2", "" + i.prop2, "spread2_b_num", "" + second,
                "rmb_images", map("data", Arrays.asList(map("images", i.images[0]), map("images", i.images[1]))), "data", page(rows, r.num("end", 0), 30));
    }
}
