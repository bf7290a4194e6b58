// Part of the stand-in server (stands in for the app's web API and the video platform's web endpoints): core — HTTP, routing, state, seed, replies.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class StandInServer {
    public interface Handler { Object handle(Req r) throws Exception; }

    /** Thrown to end a handler with this reply. Replies: Map/List/JsonElement as JSON, String as HTML, Raw as is; "{base}" becomes the base URL. */
    public static final class Stop extends RuntimeException {
        public final Object reply;
        public Stop(Object reply) { super(null, null, false, false); this.reply = reply; }
    }

    public static final class Raw {
        public int status = 200; public final String type; public final byte[] body; public final Headers headers = new Headers();
        public Raw(String type, String body) { this(type, body.getBytes(StandardCharsets.UTF_8)); }
        public Raw(String type, byte[] body) { this.type = type; this.body = body; }
        public static Raw notFound(String type, String body) { Raw r = new Raw(type, body); r.status = 404; return r; }
    }

    public static final class User {
        public int userid, money, top_num, svip_exp, issc, daili, spread_num, spread_money, spreadid, owner;
        public double daili_money;
        public String username = "", userPort = "", kwai_user = "", phone = "", token = "", uuid = "";
        public long reg_time, gift_time;
        public String share_day = "";
        public List<Integer> small = new ArrayList<>();
    }

    public static final class Row { public int userid, money; public String title, content; public long time; }

    public static final class Order { // billing: never paid unless a test calls markPaid; nlb: the new-user pack, agentFee: attr ADD_DAILI
        public String order_id, type = ""; public int userid, money, rmb, extra_money, top_num; public boolean paid, reported, nlb, agentFee;
    }

    public static final class Req {
        public final String path; public String action = "";
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public Headers headers;
        final StandInServer s;
        Req(StandInServer s, String path) { this.s = s; this.path = path; }
        public String p(String k) { List<String> v = params.get(k); return v == null || v.isEmpty() ? "" : v.get(0); }
        public List<String> all(String k) { List<String> v = params.get(k); return v == null ? Collections.emptyList() : v; }
        public int num(String k, int def) { try { return Integer.parseInt(p(k).trim()); } catch (Exception e) { return def; } }
        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
        public User userOrNull() { return s.byToken(p("token")); }
        public User user() { User u = userOrNull(); if (u == null) throw new Stop(fail(1001, "登录已失效，请重新登录")); return u; }
        public User doer(User u) { int id = num("small", 0); return id != 0 && u.small.contains(id) && s.users.containsKey(id) ? s.users.get(id) : u; }
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final List<Row> ledger = new ArrayList<>();
    public final Map<String, String> smsCodes = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final JsonObject seed;
    public final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    public final Random random = new Random(7);
    public String base = "";
    private int nextUserId = 10001;
    private HttpServer http;
    Tasks tasks; Ranking ranking; Agent agent; // the areas the others and the test handles reach

    private static StandInServer running;

    public static synchronized StandInServer start() {
        if (running != null) return running;
        try {
            StandInServer s = new StandInServer();
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.http.createContext("/", s::serve);
            s.http.start();
            s.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
            System.setProperty("stubs.server", s.base);
            running = s;
            return s;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public StandInServer() {
        try (Reader in = new InputStreamReader(StandInServer.class.getResourceAsStream("/stubserver/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) { throw new UncheckedIOException(e); }
        for (JsonElement e : arr("users")) {
            User u = gson.fromJson(e, User.class);
            users.put(u.userid, u);
            nextUserId = Math.max(nextUserId, u.userid + 1);
        }
        Account.register(this); Energy.register(this); Pages.register(this); Platform.register(this);
        Tasks.register(this); Payments.register(this); Ranking.register(this); Agent.register(this); Treasure.register(this);
    }

    // test handles
    public synchronized String smsCode(String phone) { return smsCodes.get(phone); }
    public synchronized int energy(int userid) { User u = users.get(userid); return u == null ? -1 : u.money; }
    public synchronized User userByKwai(String kwaiUser) { for (User u : users.values()) if (u.owner == 0 && u.kwai_user.equals(kwaiUser)) return u; return null; }

    public synchronized boolean markPaid(String orderId) { Order o = orders.get(orderId); if (o == null) return false; o.paid = true; return true; }
    public synchronized List<Order> ordersOf(int userid) { List<Order> out = new ArrayList<>(); for (Order o : orders.values()) if (o.userid == userid) out.add(o); return out; }

    // for the areas: on("listapi.php:getRanking", handler); "path" alone matches any action, "path*" a prefix
    public void on(String key, Handler h) { routes.put(key, h); }
    public JsonArray arr(String section) { JsonElement e = seed.get(section); return e == null ? new JsonArray() : e.getAsJsonArray(); }
    public JsonObject obj(String section) { JsonElement e = seed.get(section); return e == null ? new JsonObject() : e.getAsJsonObject(); }
    public static long now() { return System.currentTimeMillis() / 1000; }
    public static String time(long sec) { return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sec * 1000)); }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    public static Map<String, Object> ok(Object... kv) { Map<String, Object> m = map("msg", true); m.putAll(map(kv)); return m; }
    public static Map<String, Object> fail(int code, String content) { return map("msg", false, "code", code, "content", content); }
    public static Map<String, Object> shortfall(int cost, User u) {
        Map<String, Object> m = fail(8000, "能量不足，还差" + (cost - u.money) + "能量");
        m.put("cha", "" + (cost - u.money)); return m;
    }

    public int num(String dotted) { JsonElement e = seed; for (String k : dotted.split("\\.")) e = e.getAsJsonObject().get(k); return e.getAsInt(); } // num("rules.small_max")
    public static String str(JsonElement o, String key) { return o.getAsJsonObject().get(key).getAsString(); }
    public static String str(JsonObject o, String k, String def) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def; }
    public static int num(JsonObject o, String k) { try { return o.get(k).getAsInt(); } catch (Exception e) { return 0; } }
    public JsonObject platform(String idOrHandle) { // by numeric userId or handle
        for (JsonElement e : arr("platform")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "userId").equals(idOrHandle) || str(a, "kwai_user").equalsIgnoreCase(idOrHandle)) return a;
        }
        return null;
    }
    public int level(User u) { // VIP level: highest config.userExp threshold reached
        JsonArray exp = obj("config").getAsJsonArray("userExp");
        int lv = 0;
        for (int i = 0; i < exp.size(); i++) if (u.svip_exp >= exp.get(i).getAsInt()) lv = i;
        return lv;
    }
    public User findUser(int userid) { return users.get(userid); }
    public User byToken(String token) { for (User u : users.values()) if (!token.isEmpty() && token.equals(u.token)) return u; return null; }
    public User newUser(String kwaiUser) {
        User u = new User();
        u.userid = nextUserId++; u.kwai_user = kwaiUser; u.reg_time = now();
        users.put(u.userid, u);
        return u;
    }
    public String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    public int credit(User u, int delta, String title, String content) { // every energy change: balance + ledger row
        u.money += delta;
        Row r = new Row(); r.userid = u.userid; r.money = delta; r.title = title; r.content = content; r.time = now();
        ledger.add(r);
        return u.money;
    }
    public List<Row> rows(int userid) {
        List<Row> out = new ArrayList<>();
        for (int i = ledger.size() - 1; i >= 0; i--) if (ledger.get(i).userid == userid) out.add(ledger.get(i));
        return out;
    }
    public static <T> List<T> page(List<T> all, int end, int size) {
        int from = Math.max(0, Math.min(end, all.size()));
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private void serve(HttpExchange ex) throws IOException {
        Object reply;
        try {
            Req r = parse(ex);
            Handler h = route(r);
            synchronized (this) {
                try { reply = h == null ? fail(1000, "未知操作") : h.handle(r); }
                catch (Stop s) { reply = s.reply; }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = fail(1500, "服务器繁忙，请稍后再试");
        }
        Raw raw = reply instanceof Raw ? (Raw) reply
                : reply instanceof String ? new Raw("text/html; charset=utf-8", ((String) reply).replace("{base}", base))
                : new Raw("application/json; charset=utf-8", gson.toJson(reply).replace("{base}", base));
        ex.getResponseHeaders().putAll(raw.headers);
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(raw.body); }
    }

    private Handler route(Req r) {
        String path = r.path.replaceFirst("^/+", "");
        r.action = r.p("id");
        if (r.action.isEmpty()) for (String v : r.all("")) if (routes.containsKey(path + ":" + v)) { r.action = v; break; }
        Handler h = routes.get(path + ":" + r.action);
        if (h == null) h = routes.get(path);
        if (h == null) for (Map.Entry<String, Handler> e : routes.entrySet())
            if (e.getKey().endsWith("*") && path.startsWith(e.getKey().substring(0, e.getKey().length() - 1))) return e.getValue();
        return h;
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(this, ex.getRequestURI().getPath());
        r.headers = ex.getRequestHeaders();
        form(r, ex.getRequestURI().getRawQuery());
        r.body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) form(r, new String(r.body, StandardCharsets.ISO_8859_1));
        else if (type.startsWith("multipart/form-data")) multipart(r, type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"));
        return r;
    }

    private static void form(Req r, String q) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            r.params.computeIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), x -> new ArrayList<>()).add(URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(Req r, String boundary) {
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), data = part.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head), f = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (f.find()) r.files.put(n.group(1), bytes);
            else r.params.computeIfAbsent(n.group(1), x -> new ArrayList<>()).add(new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
