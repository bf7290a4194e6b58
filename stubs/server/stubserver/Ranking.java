// Part of the stand-in server (stands in for the app's web API): the ranking board — places, its paid options, profile and image uploads.
package stubserver;

import com.google.gson.*;
import java.util.*;
import static stubserver.StandInServer.*;

public final class Ranking {
    /** A user's board entry (seed "ranking"): bought place, coloured card, background image, seeded counts. */
    static final class Entry { int userid, zan, fans, is_hotpay, is_color; String images; }

    final StandInServer s;
    final Map<Integer, Entry> entries = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();

    Ranking(StandInServer s) {
        this.s = s;
        for (JsonElement e : s.arr("ranking")) { Entry n = s.gson.fromJson(e, Entry.class); entries.put(n.userid, n); }
    }

    Entry entry(int userid) { return entries.computeIfAbsent(userid, k -> new Entry()); }

    /** Test handle: the user gains fans (from outside the app), and may move up the board. */
    public static void addFans(StandInServer s, int userid, int n) { s.ranking.entry(userid).fans += n; }

    /** Likes = tasks the user's accounts completed; fans = follow tasks completed for the user's posts (plus seeded counts). */
    int[] counts(int userid) {
        Entry n = entry(userid);
        int zan = n.zan, fans = n.fans;
        Tasks t = s.tasks;
        for (Tasks.Done d : t.done) {
            if (d.user == userid) zan++;
            Tasks.Task k = t.tasks.get(d.oid);
            if (k != null && k.userid == userid && t.kind(k).equals("follow")) fans++;
        }
        return new int[]{zan, fans};
    }

    /** Board members, best first: by fans, then likes, then userid. */
    List<Integer> board() {
        List<Integer> l = new ArrayList<>();
        for (Map.Entry<Integer, Entry> e : entries.entrySet()) if (e.getValue().is_hotpay == 1 && s.findUser(e.getKey()) != null) l.add(e.getKey());
        Map<Integer, int[]> c = new HashMap<>();
        for (int id : l) c.put(id, counts(id));
        l.sort((a, b) -> c.get(a)[1] != c.get(b)[1] ? c.get(b)[1] - c.get(a)[1] : c.get(a)[0] != c.get(b)[0] ? c.get(b)[0] - c.get(a)[0] : a - b);
        return l;
    }

    Map<String, Object> row(User u, int mc) {
        Entry n = entry(u.userid);
        int[] c = counts(u.userid);
        return map("mc", mc, "userid", "" + u.userid, "username", u.username, "images", n.images, "port_image", u.userPort,
                "gif_userid", Tasks.profile(s, u.kwai_user), "dou_userid", u.kwai_user, "zan_num", "" + c[0], "fans_num", "" + c[1],
                "is_color", n.is_color, "is_hotpay", n.is_hotpay);
    }

    /** Spends fansData.hotpay (a place on the board) or fansData.ranking_color (a coloured card). */
    Object buy(Req r, boolean color) {
        User u = r.user();
        Entry n = entry(u.userid);
        if (color ? n.is_hotpay == 0 || n.is_color == 1 : n.is_hotpay == 1) return fail(8401, color && n.is_hotpay == 0 ? "请先开通排行榜展示" : "你已经开通了");
        int cost = s.num("config.fansData." + (color ? "ranking_color" : "hotpay"));
        if (u.money < cost) return shortfall(cost, u);
        s.credit(u, -cost, color ? "开通特殊名片" : "开通排行榜", "达人排行榜");
        if (color) n.is_color = 1; else n.is_hotpay = 1;
        return ok("content", "开通成功");
    }

    /** Keeps an uploaded file and answers its address on this server. */
    String store(byte[] data) {
        String name = (files.size() + 1) + ".jpg";
        files.put(name, data);
        return s.base + "/files/" + name;
    }

    public static void register(StandInServer s) {
        Ranking x = s.ranking = new Ranking(s);
        s.on("listapi.php:getRanking", r -> {
            User u = r.user();
            List<Integer> b = x.board();
            List<Object> rows = new ArrayList<>();
            for (int i = 0; i < b.size(); i++) rows.add(x.row(s.findUser(b.get(i)), i + 1));
            Map<String, Object> m = ok();
            m.putAll(x.row(u, b.indexOf(u.userid) + 1));
            m.remove("userid"); m.remove("dou_userid");
            List<Object> p = page(rows, r.num("end", 0), 30);
            m.put("data", p.isEmpty() ? null : p);
            return m;
        });
        s.on("myuser.php:KTranking", r -> x.buy(r, false));
        s.on("myuser.php:KTrankingColor", r -> x.buy(r, true));
        s.on("myuser.php:rankingUserUpdate", r -> {
            User u = r.user();
            JsonObject a = s.platform(u.kwai_user);
            if (a == null) return fail(8404, "没有找到你的快手账号资料");
            u.username = str(a, "name", u.username); u.userPort = str(a, "avatar", u.userPort);
            return ok("content", "资料已同步", "username", u.username, "port_image", u.userPort);
        });
        s.on("update.php:ranking", r -> {
            User u = r.user();
            byte[] img = r.files.get("images");
            List<Integer> b = x.board();
            if (b.isEmpty() || b.get(0) != u.userid) return fail(8405, "排名No.1才能设置专属背景图");
            if (img == null || img.length == 0) return fail(8306, "请选择图片");
            x.entry(u.userid).images = x.store(img);
            return ok("content", "图片已上传");
        });
        s.on("files/*", r -> {
            byte[] b = x.files.get(r.path.replaceFirst("^/*files/", ""));
            return b == null ? Raw.notFound("text/plain", "not found") : new Raw("image/jpeg", b);
        });
    }
}
