// Part of the stand-in server (stands in for the app's web API): tasks — matching, doing, posting, pinning, their comments.
package stubserver;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import static stubserver.StandInServer.*;

public final class Tasks {
    /** A posted order of business sid (seed tasks.types), num times; holds: doer account -> since. */
    static final class Task {
        int oid, userid, num, done; long time; String sid, kwaiUserId = "", photoId = "", photoImages = ""; boolean top;
        List<String> customize = new ArrayList<>(); Map<Integer, Long> holds = new HashMap<>();
    }
    /** One completion: doer account, user = main account paid, comment left (comment tasks). */
    static final class Done { int id, oid, doer, user; String comment; boolean reported; }

    final StandInServer s;
    final JsonObject types, sec;
    final Map<Integer, Task> tasks = new LinkedHashMap<>();
    final List<Done> done = new ArrayList<>();
    final Map<Integer, Integer> sinceCaptcha = new HashMap<>();

    Tasks(StandInServer s) {
        this.s = s;
        sec = s.obj("tasks");
        types = sec.getAsJsonObject("types");
        for (JsonElement e : sec.getAsJsonArray("orders")) add(s.gson.fromJson(e, Task.class));
    }

    void add(Task t) { t.oid = tasks.size() + 1; t.time = now(); tasks.put(t.oid, t); }

    static String profile(StandInServer s, String kwai) { JsonObject a = s.platform(kwai); return "kwai://profile/" + (a == null ? kwai : str(a, "userId", kwai)); }

    JsonObject type(Task t) { return types.has(t.sid) ? types.getAsJsonObject(t.sid) : null; }
    String kind(Task t) { return str(type(t), "kind", "like"); }
    Task task(String v) { try { return tasks.get(Integer.parseInt(v.trim())); } catch (Exception e) { return null; } }
    boolean free(Task t, User u, User d) {
        t.holds.values().removeIf(at -> now() - at > 600);
        if (t.done + t.holds.size() >= t.num || t.userid == u.userid || t.userid == d.userid || t.kwaiUserId.equals(d.kwai_user) || t.holds.containsKey(d.userid)) return false;
        for (Done k : done) if (k.oid == t.oid && k.doer == d.userid) return false;
        return true;
    }

    public static void register(StandInServer s) {
        Tasks x = s.tasks = new Tasks(s);
        s.on("listapi.php:matchTask", x::match);
        s.on("order/h_commpay.php:verfiterTask", r -> {
            User u = r.user(), d = r.doer(u);
            Task t = x.task(r.p("oid"));
            if (t == null || !(t.holds.containsKey(d.userid) || x.free(t, u, d))) return fail(1998, "任务已被领取");
            t.holds.put(d.userid, now());
            return ok("task_title", str(x.type(t), "name", ""), "task_content", "用账号「" + d.username + "」完成后返回提交，奖励" + num(x.type(t), "reward") + "能量");
        });
        s.on("order/h_commpay.php:cancelTask", r -> {
            User u = r.user();
            Task t = x.task(r.p("oid"));
            if (t == null || !t.holds.keySet().removeIf(id -> id == u.userid || u.small.contains(id))) return fail(1998, "没有进行中的任务");
            return ok("content", "任务已取消");
        });
        s.on("order/h_commpay.php:sendTask", x::send);
        s.on("myuser.php:verfiterCode", r -> {
            User u = r.user();
            if (r.p("codeTicket").isEmpty()) return fail(8006, "人机验证失败");
            x.sinceCaptcha.put(u.userid, 0);
            return ok("content", "验证成功");
        });
        s.on("listapi.php:getCommDeteilB", r -> {
            User u = r.user();
            if (!x.types.has(r.p("sid"))) return fail(8101, "该业务不存在");
            JsonObject m = x.types.getAsJsonObject(r.p("sid")).deepCopy(); // status, unit, price, min_num, jar, introduction, stop_str
            m.addProperty("msg", true); m.addProperty("u_money", "" + u.money); m.addProperty("u_top_num", "" + u.top_num); if (!m.has("edit")) m.add("edit", new JsonArray());
            return m;
        });
        s.on("order/h_commpay.php:upKComm", x::post);
        s.on("listapi.php:getKwaiPhoto", r -> {
            r.user();
            JsonObject acc = s.platform(r.p("kwai_user").trim());
            if (acc == null) return fail(1121, "未查找到该账号信息");
            List<Object> works = new ArrayList<>();
            for (JsonElement w : acc.getAsJsonArray("works"))
                works.add(map("photo_id", str(w, "photo_id"), "photo_image", str(w, "cover"), "caption", str(w, "caption")));
            return ok("content", "该账号还没有作品", "data", works);
        });
        s.on("order/h_commpay.php:upCustomize", r -> {
            User u = r.user();
            Task t = x.task(r.p("oid"));
            if (t == null || t.userid != u.userid || !x.kind(t).equals("comment")) return fail(8105, "任务不存在");
            List<String> texts = new ArrayList<>();
            try { for (JsonElement c : JsonParser.parseString(r.p("customize")).getAsJsonArray()) if (!c.getAsString().trim().isEmpty()) texts.add(c.getAsString().trim()); }
            catch (Exception e) { texts.clear(); }
            if (texts.isEmpty()) return fail(8107, "请填写评论内容");
            t.customize = texts;
            return ok("content", "评论内容已更新");
        });
        s.on("myuser.php:setPhotoTop", x::pin);
        s.on("listapi.php:getSvipPhoto", r -> ok("data", x.posted(r.user())));
        Handler checkComm = r -> {
            User u = r.user();
            String pid = r.p("pid");
            for (String v : r.all("")) if (!v.equals(r.action)) pid = v;
            Task t = x.task(pid);
            if (t == null || t.userid != u.userid) return fail(8105, "任务不存在");
            List<Object> rows = new ArrayList<>();
            for (int i = x.done.size() - 1; i >= 0; i--) {
                Done k = x.done.get(i); User d = s.findUser(k.doer);
                if (k.oid == t.oid && k.comment != null && !k.reported && d != null)
                    rows.add(map("id", "" + k.id, "userport", d.userPort, "username", d.username, "content", k.comment));
            }
            return ok("data", page(rows, r.num("end", 0), 30));
        };
        s.on("listapi.php:getCheckComm", checkComm);
        // acCheckComm's action key is left empty and its pid goes under that same key: the request comes without an action
        s.on("listapi.php:", checkComm);
        s.on("myuser.php:sendCheckComm", r -> {
            User u = r.user();
            int id = r.num("pid", 0);
            Done k = id >= 1 && id <= x.done.size() ? x.done.get(id - 1) : null;
            Task t = k == null ? null : x.tasks.get(k.oid);
            if (t == null || t.userid != u.userid || k.comment == null || k.reported) return fail(8108, "评论不存在或已处理");
            k.reported = true;
            if (!"2".equals(r.p("opinion"))) return ok("content", "已确认");
            int back = num(x.type(t), "price");
            s.credit(u, back, "评论举报返还", "任务 #" + t.oid);
            return ok("content", "举报成功，返还" + back + "能量");
        });
    }

    /** A free task of the doable type (sortData id = types[sid].task), pinned first, then oldest. */
    Object match(Req r) {
        User u = r.user(), d = r.doer(u);
        if (sinceCaptcha.getOrDefault(u.userid, 0) >= (num(sec, "captchaEvery") > 0 ? num(sec, "captchaEvery") : Integer.MAX_VALUE / 2)) return fail(8001, "请先完成人机验证");
        List<Task> l = new ArrayList<>(tasks.values());
        l.sort((a, b) -> Boolean.compare(b.top, a.top));
        for (Task t : l) {
            if (!r.p("type").equals(str(type(t), "task", "")) || !free(t, u, d)) continue;
            List<String> b64 = new ArrayList<>();
            for (String c : t.customize) b64.add(Base64.getEncoder().encodeToString(c.getBytes(StandardCharsets.UTF_8)));
            return ok("id", t.oid, "customize", b64.isEmpty() ? null : s.gson.toJson(b64), "photo_image", t.photoImages,
                    "intent_url", kind(t).equals("follow") ? profile(s, t.kwaiUserId) : "kwai://work/" + t.photoId);
        }
        return fail(1886, "暂时没有任务");
    }

    /** Completes a held task: pays the reward to the doer's main account, advances the poster's order. */
    Object send(Req r) {
        User u = r.user(), d = r.doer(u);
        Task t = task(r.p("oid"));
        if (t == null || t.holds.remove(d.userid) == null) return fail(1999, "任务已失效，请重新获取任务");
        JsonObject ty = type(t);
        long spent;
        try { spent = Long.parseLong(r.p("t2")) - Long.parseLong(r.p("t1")); } catch (Exception e) { spent = 0; }
        if (spent < num(ty, "min_time")) { t.holds.put(d.userid, now()); return fail(9000, "请完成任务后再提交（至少" + num(ty, "min_time") + "秒）"); }
        Done k = new Done(); k.id = done.size() + 1; k.oid = t.oid; k.doer = d.userid; k.user = u.userid;
        if (kind(t).equals("comment")) k.comment = t.customize.isEmpty() ? "" : t.customize.get(t.done % t.customize.size());
        done.add(k);
        t.done++;
        sinceCaptcha.merge(u.userid, 1, Integer::sum);
        s.credit(u, num(ty, "reward"), "完成任务", str(ty, "name", "") + " #" + t.oid);
        return ok("content", "+" + num(ty, "reward"));
    }

    Object post(Req r) {
        User u = r.user();
        Task t = new Task();
        t.sid = r.p("sid"); t.num = r.num("num", 0); t.userid = u.userid;
        JsonObject ty = type(t), o;
        if (ty == null) return fail(8101, "该业务不存在");
        if (!"1".equals(str(ty, "status", "1"))) return fail(8102, str(ty, "stop_str", "暂停下单"));
        int min = Math.max(1, num(ty, "min_num")), cost = t.num * num(ty, "price");
        if (t.num < min) return fail(8103, "最少下单" + min + "个");
        try { o = JsonParser.parseString(r.p("str")).getAsJsonObject(); } catch (Exception e) { o = new JsonObject(); }
        t.kwaiUserId = str(o, "kwaiUserId", ""); t.photoId = str(o, "photoId", ""); t.photoImages = str(o, "photoImages", "");
        if (t.kwaiUserId.isEmpty() || t.photoId.isEmpty()) return fail(8104, "订单参数错误");
        if (u.money < cost) return shortfall(cost, u);
        if (kind(t).equals("comment")) for (String c : str(o, "k1", "").split("\n")) if (!c.trim().isEmpty()) t.customize.add(c.trim());
        if (kind(t).equals("comment") && t.customize.isEmpty()) return fail(8107, "请填写评论内容");
        add(t);
        s.credit(u, -cost, "发布任务", str(ty, "name", "") + " #" + t.oid + " × " + t.num);
        return ok("content", "下单成功，消耗" + cost + "能量，任务编号" + t.oid);
    }

    /** The user's posted tasks, newest first: progress, pinned, the sortData group of the business (fenlei); comment tasks carry sq_order. */
    List<Object> posted(User u) {
        List<Object> rows = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (t.userid != u.userid) continue;
            int group = 0;
            for (JsonElement g : s.obj("config").getAsJsonArray("sortData"))
                for (JsonElement d : g.getAsJsonObject().getAsJsonArray("data")) if (str(d.getAsJsonObject(), "id", "").equals(t.sid)) group = num(g.getAsJsonObject(), "id");
            rows.add(0, map("id", "" + t.oid, "name", str(type(t), "name", "") + " × " + t.num, "content", "已完成 " + t.done + "/" + t.num + (t.top ? "，已置顶" : ""),
                    "photo_image", t.photoImages, "time", time(t.time), "sq_order", kind(t).equals("comment") ? "" + t.oid : "", "sq_tui", 0, "tui_text", "",
                    "fenlei", group, "num", t.num, "done", t.done, "customize", t.customize));
        }
        return rows;
    }

    /** Pin: a top card (else commTopMoney) + (commTopExtraMoney + commTopServiceMoney) per unfinished unit. */
    Object pin(Req r) {
        User u = r.user();
        Task t = task(r.p("oid"));
        if (t == null || t.userid != u.userid || t.done >= t.num || t.top) return fail(8106, "任务不存在、已完成或已置顶");
        int card = u.top_num > 0 ? 1 : 0;
        int cost = (1 - card) * s.num("config.fansData.commTopMoney") + (t.num - t.done) * (s.num("config.fansData.commTopExtraMoney") + s.num("config.fansData.commTopServiceMoney"));
        if (u.money < cost) return shortfall(cost, u);
        u.top_num -= card;
        s.credit(u, -cost, "任务置顶", "任务 #" + t.oid);
        t.top = true;
        return ok("content", "置顶成功，消耗" + cost + "能量" + (card == 1 ? "和1张置顶卡" : ""));
    }

    // ---- test handles ----
    /** The task ids a user posted, oldest first. */
    public static List<Integer> postedBy(StandInServer s, int userid) {
        synchronized (s) { List<Integer> l = new ArrayList<>(); for (Task t : s.tasks.tasks.values()) if (t.userid == userid) l.add(t.oid); return l; }
    }
    /** The work a task is for: photo id, cover. */
    public static List<String> work(StandInServer s, int oid) { synchronized (s) { Task t = s.tasks.tasks.get(oid); return Arrays.asList(t.photoId, t.photoImages); } }
    /** Ends a task: all its units done. */
    public static void finish(StandInServer s, int oid) { synchronized (s) { Task t = s.tasks.tasks.get(oid); t.done = t.num; } }
    /** Whether this account holds a task now. */
    public static boolean held(StandInServer s, int oid, int userid) { synchronized (s) { return s.tasks.tasks.get(oid).holds.containsKey(userid); } }
    /** Makes this user's matchTask answer 8001 until a verfiterCode. */
    public static void captchaDue(StandInServer s, int userid) { synchronized (s) { s.tasks.sinceCaptcha.put(userid, Integer.MAX_VALUE / 2); } }
}
