// Part of the stand-in server (stands in for the app's web API): treasure chests — taking part with energy, the draw, the record.
package stubserver;

import com.google.gson.*;
import java.util.*;
import static stubserver.StandInServer.*;

public final class Treasure {
    /** One round (issue) of a chest: opens when `need` goes are taken; one go wins `prize` energy. */
    static final class Round { int tid, issue, price, need, prize, taken, winner; String title; List<int[]> goes = new ArrayList<>(); transient JsonElement seed; }

    final StandInServer s;
    final Map<Integer, Round> open = new LinkedHashMap<>();
    final List<Round> all = new ArrayList<>();

    Treasure(StandInServer s) {
        this.s = s;
        for (JsonElement e : s.arr("treasure")) start(e, 1);
    }

    void start(JsonElement e, int issue) { Round r = s.gson.fromJson(e, Round.class); r.issue = issue; r.seed = e; open.put(r.tid, r); all.add(r); }

    int goesOf(Round r, int userid) { int n = 0; for (int[] g : r.goes) if (g[0] == userid) n += g[1]; return n; }

    public static void register(StandInServer s) {
        Treasure x = new Treasure(s);
        s.on("myuser.php:parWrest", x::take);
        s.on("listapi.php:getTreasureRecord", r -> {
            User u = r.user();
            List<Object> rows = new ArrayList<>();
            for (int i = x.all.size() - 1; i >= 0; i--) {
                Round t = x.all.get(i);
                int mine = x.goesOf(t, u.userid);
                if (mine == 0) continue;
                User w = s.findUser(t.winner);
                rows.add(map("title", "第" + t.issue + "期 " + t.title, "content", "你参与了" + mine + "次，本期进度" + t.taken + "/" + t.need,
                        "opener", t.winner != 0 ? 1 : 0, "winner", w == null ? null : map("userid", "" + w.userid, "username", w.username)));
            }
            return ok("data", page(rows, r.num("end", 0), 30));
        });
    }

    Object take(Req r) {
        User u = r.user();
        Round t = open.get(r.num("tid", 0));
        int cs = r.num("cs", 0);
        if (t == null) return fail(8501, "该宝箱不存在");
        if (cs < 1) return fail(8502, "请输入正确的参与次数");
        if (cs > t.need - t.taken) return fail(8503, "本期只剩" + (t.need - t.taken) + "次可参与");
        int cost = cs * t.price;
        if (u.money < cost) return shortfall(cost, u);
        s.credit(u, -cost, "参与宝箱", "第" + t.issue + "期 " + t.title + " × " + cs);
        t.goes.add(new int[]{u.userid, cs});
        t.taken += cs;
        if (t.taken < t.need) return ok("content", "参与成功，你本期共参与" + goesOf(t, u.userid) + "次");
        // The draw: a go number from a Random seeded by chest and issue; its holder wins.
        int go = new Random(t.tid * 100003L + t.issue).nextInt(t.need);
        for (int[] g : t.goes) { if (go < g[1]) { t.winner = g[0]; break; } go -= g[1]; }
        User w = s.findUser(t.winner);
        if (w != null && t.prize > 0) s.credit(w, t.prize, "宝箱中奖", "第" + t.issue + "期 " + t.title);
        start(t.seed, t.issue + 1);
        return ok("content", "参与成功，本期已开奖，" + (t.winner == u.userid ? "恭喜你中奖了！" : "中奖用户：" + (w == null ? "" : w.username)));
    }
}
