// Stand-in for the app's backend server: HTTP plumbing, dispatch table and the seeding/inspection API.
package backend;

/*
 * A small working server in memory. new BackendServer().start(0) binds 127.0.0.1 on a free port
 * (start(port) on that port) and returns it; stop() ends it; main(args) runs it on args[0] (8090).
 * Wire (as apiUtil/WebUtil documents): POST /<api>, form or multipart fields, token in field
 * "iToken"; answer HTTP 200 {"iResult":0,...} or {"iResult":code,"iDetailCode":code,"iMsg":..};
 * a call needing a login without a known token gets -202, with a token ended by a later login of
 * the same account -333 (iMsg_zh says why). GET /files/<name> serves uploads
 * and the served pictures. An unknown endpoint answers 404 and is logged on System.err.
 * Seeding: addUser(phone, pwd, name) -> uid; makeCourier(phone[, tutorialSeen]) approves (or
 * makes) a courier application; rejectCourier(phone, reason); setLocation(phone, lat, lon);
 * setTakingOrders(phone, on); setInternal(phone, on); addCoins(phone, amount);
 * addWallet(phone, amount); addBonus(phone, money) -> id; addCouponCode(code, type, value);
 * addNotification(phone, courier, type, title, content[, url]); payTransaction(codeOrId) (what the
 * Alipay/WeChat notify would do); advanceClock(ms); the public fields of store (version, posters, peak).
 * Inspection: lastSmsCode(phone), smsTo(phone), pushesFor(regId, phone or uid) (payload JSON
 * strings), order(deliveryId) (the sender's view, with iPickupCode/iSignCode), lastOrderId(phone),
 * calls() (api names received, in order), account(phone), inbox() (feedback and service forms).
 */

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    public final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    private int port;

    interface Api {
        JsonObject call(Req q);
    }

    private static class Route {
        final boolean login;
        final Api api;

        Route(boolean login, Api api) {
            this.login = login;
            this.api = api;
        }
    }

    /** An answer with a non-zero iResult. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static Fail fail(int code, String msg) {
        return new Fail(code, msg);
    }

    /** One call: its fields, uploaded files and the user its token names (null without one). */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, String[]> uploads = new HashMap<>();   // part -> file name, type
        Store.User user;
        String token;

        String s(String k) {
            String v = params.get(k);
            return v == null ? "" : v.trim();
        }

        boolean has(String k) {
            return !s(k).isEmpty();
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String k, double def) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** Stored names of the uploaded pictures myPicture1..N, in order. */
        List<String> pictures(int from, int to) {
            List<String> l = new ArrayList<>();
            for (int n = from; n <= to; n++) if (uploads.containsKey("myPicture" + n)) l.add(uploads.get("myPicture" + n)[0]);
            return l;
        }
    }

    public BackendServer() {
        Store.skew = 0;
        store.advertUrl = "";
        store.files.put("picture.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        Accounts.register(this);
        Orders.register(this);
        Courier.register(this);
        Wallet.register(this);
        Misc.register(this);
    }

    void route(String api, boolean login, Api handler) {
        routes.put(api, new Route(login, handler));
    }

    public int start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot bind port " + port, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
        synchronized (store) {
            store.base = "http://127.0.0.1:" + this.port;
            if (store.advertUrl.isEmpty()) store.advertUrl = store.picture();
        }
        return this.port;
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
    }

    public static void main(String[] args) {
        BackendServer s = new BackendServer();
        int p = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("backend stand-in listening on http://127.0.0.1:" + p + "/");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.contains("/files/")) {
                byte[] data;
                synchronized (store) {
                    data = store.files.get(path.substring(path.indexOf("/files/") + 7));
                }
                String type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data, type);
                return;
            }
            String api = path.replaceAll("/+$", "");
            api = api.substring(api.lastIndexOf('/') + 1);   // a base URL may carry a path prefix
            Route r = routes.get(api);
            if (r == null) {
                System.err.println("BACKEND STAND-IN: UNKNOWN ENDPOINT " + ex.getRequestMethod() + " " + path);
                send(ex, 404, ("unknown endpoint " + api).getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            Req q = parse(ex);
            JsonObject answer;
            synchronized (store) {
                store.calls.add(api);
                store.sweep();
                q.token = q.params.remove("iToken");
                q.user = q.token == null ? null : store.tokens.get(q.token);
                try {
                    if (r.login && q.user == null && store.replaced.contains(q.token))
                        throw fail(-333, "Your account was logged in on another device. Please log in again.");
                    if (r.login && q.user == null) throw fail(-202, "Please log in again");
                    answer = Store.ok(r.api.call(q));
                } catch (Fail f) {
                    answer = Store.obj("iResult", f.code, "iDetailCode", f.code, "iMsg", f.getMessage(), "iMsg_zh", f.getMessage());
                }
            }
            send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Throwable t) {
            System.err.println("BACKEND STAND-IN: ERROR in " + ex.getRequestURI());
            t.printStackTrace();
            try {
                send(ex, 500, String.valueOf(t).getBytes(StandardCharsets.UTF_8), "text/plain");
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }

    private Req parse(HttpExchange ex) throws java.io.IOException {
        Req q = new Req();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        byte[] body = buf.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) form(query, q.params);
        if (type != null && type.toLowerCase().startsWith("multipart/")) multipart(body, type, q);
        else form(new String(body, StandardCharsets.UTF_8), q.params);
        return q;
    }

    private static void form(String s, Map<String, String> out) throws java.io.UnsupportedEncodingException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void multipart(byte[] body, String type, Req q) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;   // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2;   // CRLF before the next delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > end) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attr(head, "name"), file = attr(head, "filename");
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            if (name != null && file == null) {
                q.params.put(name, new String(data, StandardCharsets.UTF_8));
            } else if (name != null) {
                synchronized (store) {
                    String stored = store.id() + "_" + file.replaceAll("[^A-Za-z0-9._-]", "_");
                    store.files.put(stored, data);
                    q.uploads.put(name, new String[]{stored, String.valueOf(data.length)});
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] x, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - x.length; i++) {
            for (int j = 0; j < x.length; j++) if (a[i + j] != x[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- seeding and inspection (for tests and the start) ----

    private Store.User user(String phone) {
        Store.User u = store.byPhone(phone);
        if (u == null) throw new IllegalArgumentException("backend: no user " + phone);
        return u;
    }

    /** Moves the server's clock forward (payment and pickup deadlines, red envelopes). */
    public void advanceClock(long millis) {
        synchronized (store) {
            Store.skew += millis;
            store.sweep();
        }
    }

    public int addUser(String phone, String password, String name) {
        synchronized (store) {
            if (store.byPhone(phone) != null) throw new IllegalArgumentException("backend: user exists " + phone);
            Store.User u = store.newUser(phone, password);
            u.name = name == null ? "" : name;
            return u.uid;
        }
    }

    public void makeCourier(String phone) {
        makeCourier(phone, false);
    }

    /** Approves the user's courier application (filling one in from the account if there is none). */
    public void makeCourier(String phone, boolean tutorialSeen) {
        synchronized (store) {
            Store.User u = user(phone);
            if (u.courierName.isEmpty()) u.courierName = u.name.isEmpty() ? "Courier " + u.phone : u.name;
            if (u.courierMobile.isEmpty()) u.courierMobile = u.phone;
            if (u.idCard.isEmpty()) u.idCard = "11010119900101" + String.format("%04d", u.uid % 10000);
            if (u.methods.isEmpty()) u.methods.put(1, new String[]{"", "", ""});
            if (!u.methods.containsKey(u.method)) u.method = u.methods.keySet().iterator().next();
            if (u.courierCode == null) u.courierCode = "FRO" + store.letters(8);
            u.isCourier = 2;
            u.showTutorial = tutorialSeen ? 1 : 0;
            if (u.equipment == 3) u.equipment = 1;
            store.notice(u, true, 15, "Application approved", "Your courier application was approved.");
            store.push(u, 11, Store.obj("iTitle", "Application approved", "notifiId", store.notices.get(store.notices.size() - 1).id));
        }
    }

    public void rejectCourier(String phone, String reason) {
        synchronized (store) {
            Store.User u = user(phone);
            u.isCourier = -1;
            u.failReason = reason;
            store.notice(u, false, 15, "Application not approved", reason);
        }
    }

    public void setLocation(String phone, double lat, double lon) {
        synchronized (store) {
            Store.User u = user(phone);
            u.lat = lat;
            u.lon = lon;
            u.located = true;
        }
    }

    public void setTakingOrders(String phone, boolean on) {
        synchronized (store) {
            Courier.setButton(store, user(phone), on);
        }
    }

    public void setInternal(String phone, boolean internal) {
        synchronized (store) {
            user(phone).internal = internal ? 1 : 0;
        }
    }

    public void addCoins(String phone, String amount) {
        synchronized (store) {
            Store.User u = user(phone);
            u.coins = u.coins.add(new BigDecimal(amount));
            store.coinLog(u, amount, false, "Recharge", "Added by the service", "");
        }
    }

    public void addWallet(String phone, String amount) {
        synchronized (store) {
            Store.User u = user(phone);
            u.wallet = u.wallet.add(new BigDecimal(amount));
            store.walletLog(u, new BigDecimal(amount), false, 5, 5, "Reward", "Added by the service", "");
        }
    }

    /** An unclaimed weekly red envelope for last week. */
    public int addBonus(String phone, String money) {
        synchronized (store) {
            Store.Bonus b = new Store.Bonus();
            b.id = store.id();
            b.courier = user(phone);
            b.money = new BigDecimal(money);
            b.weekStart = Courier.weekStart(Store.now()) - 7 * 86400000L;
            store.bonuses.add(b);
            return b.id;
        }
    }

    /** type 1: value yuan off; 2: price times value; 3: n-th order rate (value = "rate1,rate2,n"). */
    public void addCouponCode(String code, int type, String value) {
        synchronized (store) {
            String[] v = value.split(",");
            store.couponKinds.put(code.toUpperCase(), new Store.CouponKind(code.toUpperCase(), type, v[0],
                    v[0], v.length > 1 ? v[1] : v[0], v.length > 2 ? Integer.parseInt(v[2]) : 0, 30, "Coupon " + code));
        }
    }

    public int addNotification(String phone, boolean courier, int type, String title, String content) {
        synchronized (store) {
            return store.notice(user(phone), courier, type, title, content).id;
        }
    }

    /** A notification with a web page (type 200 opens it as a poster). */
    public int addNotification(String phone, boolean courier, int type, String title, String content, String url) {
        synchronized (store) {
            Store.Notice n = store.notice(user(phone), courier, type, title, content);
            n.url = url;
            return n.id;
        }
    }

    /** Marks a pending payment or recharge paid (by iOrderformCode or transaction id). */
    public boolean payTransaction(String codeOrId) {
        synchronized (store) {
            for (Store.Tx t : store.txs.values())
                if ((t.code.equals(codeOrId) || String.valueOf(t.id).equals(codeOrId)) && t.state.equals("pending")) {
                    Wallet.settle(store, t);
                    return true;
                }
            return false;
        }
    }

    public String lastSmsCode(String phone) {
        synchronized (store) {
            String s = store.lastSms(phone);
            return s == null ? null : s.replaceAll("^.*?(\\d{4,8}).*$", "$1");
        }
    }

    public List<String> smsTo(String phone) {
        synchronized (store) {
            List<String> l = store.sms.get(phone);
            return l == null ? new ArrayList<String>() : new ArrayList<>(l);
        }
    }

    public List<String> pushesFor(String regIdOrPhoneOrUid) {
        synchronized (store) {
            List<String> l = new ArrayList<>();
            for (Store.Push p : store.pushes)
                if (regIdOrPhoneOrUid.equals(p.regId) || regIdOrPhoneOrUid.equals(p.phone)
                        || regIdOrPhoneOrUid.equals(String.valueOf(p.uid))) l.add(p.json);
            return l;
        }
    }

    public JsonObject order(int deliveryId) {
        synchronized (store) {
            Store.Order o = store.orders.get(deliveryId);
            return o == null ? null : store.userOrder(o, o.user);
        }
    }

    public int lastOrderId(String phone) {
        synchronized (store) {
            int id = 0;
            for (Store.Order o : store.orders.values()) if (o.user.phone.equals(phone)) id = o.id;
            return id;
        }
    }

    public List<String> calls() {
        synchronized (store) {
            return new ArrayList<>(store.calls);
        }
    }

    /** A user's stored account: profile, passwords, phone and equipment status (null if none). */
    public JsonObject account(String phone) {
        synchronized (store) {
            Store.User u = store.byPhone(phone);
            return u == null ? null : Store.obj("name", u.name, "email", u.email, "avatar", u.avatar, "familyAddr", u.familyAddr,
                    "houseNumber", u.houseNumber, "jobAddr", u.jobAddr, "pwd", u.password, "drawPwd", u.drawPwd, "idCard", u.idCard, "equipment", u.equipment);
        }
    }

    /** Feedback and customer service forms received, in order. */
    public List<JsonObject> inbox() {
        synchronized (store) {
            return new ArrayList<>(store.inbox);
        }
    }
}
