// Stand-in for the app's backend server: the in-memory model it keeps and the JSON views of it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class Store {
    // What the server serves besides accounts and orders; tests may change these.
    public int versionCode = 1;
    public String versionName = "1.0";
    public int updateType = 0;
    public String updateMsg = "";
    public String advertUrl;          // login poster (showposterimage); "" = none
    public long advertDays = 30;
    public String activityUrl = "";   // home poster (iShowActivity when not empty)
    public String activityClickUrl = "";
    public int activityNotifiId;      // > 0: tapping the home poster opens this notification
    public int peak = -1;             // -1: by the clock (11-13 h, 17-19 h), else 0/1
    public BigDecimal nightFee = new BigDecimal("5"), peakFee = new BigDecimal("3");
    public BigDecimal commission = new BigDecimal("0.8");

    String base = "http://127.0.0.1:8090";
    final Random random = new Random();
    int nextId = 1;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Set<String> replaced = new HashSet<>();                // tokens ended by a login elsewhere
    final Map<String, List<String>> sms = new HashMap<>();      // phone -> codes/texts sent
    final Map<String, String[]> codes = new HashMap<>();         // purpose:phone -> code, sent at
    final Map<String, Long> verified = new HashMap<>();          // purpose:phone -> when
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<String, CouponKind> couponKinds = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Msg> messages = new ArrayList<>();
    final List<Push> pushes = new ArrayList<>();
    final Map<Integer, Tx> txs = new LinkedHashMap<>();
    final List<Bonus> bonuses = new ArrayList<>();
    final List<JsonObject> inbox = new ArrayList<>();            // feedback, service forms, appeals
    final Map<String, byte[]> files = new HashMap<>();
    final List<String> calls = new ArrayList<>();

    static final String[] METHODS = {"Walk or public transport", "E-bike", "Car"};
    static final String[] WEIGHTS = {"5kg", "15kg", "50kg"};
    static final double[] START = {8, 12, 30}, PER_KM = {2, 2.5, 4}, SPEED = {12, 25, 30};

    Store() {
        couponKinds.put("WELCOME5", new CouponKind("WELCOME5", 1, "5", "5", "5", 0, 30, "5 yuan off"));
        couponKinds.put("HALFPRICE", new CouponKind("HALFPRICE", 2, "0.5", "0.5", "0.5", 0, 30, "Half price"));
        couponKinds.put("THIRDFREE", new CouponKind("THIRDFREE", 3, "0.9", "0.9", "0", 3, 30, "Third order free"));
    }

    // ---- model ----

    static class User {
        int uid;
        String phone, password, name = "", email = "", avatar = "";
        String inviteCode, courierCode, invitedBy = "";
        int inviteChanged, courierCodeChanged, internal;
        int isCourier, courierPage, showTutorial, equipment;
        String failReason = "", drawPwd;
        String familyAddr = "", houseNumber = "", familyLat = "", familyLon = "";
        String jobAddr = "", jobHouse = "", jobLat = "", jobLon = "";
        String regId = "", regLang = "";
        long registered = now();
        String courierName = "", idCard = "", courierMobile = "", courierAddress = "", courierAvatar = "";
        int method = 1, orderButton, orderMode = 1, range = 5;
        final Map<Integer, String[]> methods = new LinkedHashMap<>();   // methodId -> plate, date
        String destination = "";
        double dLat = -1000, dLon = -1000, lat, lon;
        boolean located;
        BigDecimal coins = BigDecimal.ZERO, handsel = BigDecimal.ZERO, wallet = BigDecimal.ZERO;
        BigDecimal withdrawn = BigDecimal.ZERO;
        final List<JsonObject> coinLog = new ArrayList<>(), walletLog = new ArrayList<>();
        final List<Coupon> coupons = new ArrayList<>();
        boolean couponDot;
    }

    static class Order {
        int id;
        String code;
        User user, courier;
        String sAddr = "", sHouse = "", sName = "", sMobile = "", rAddr = "", rHouse = "", rName = "", rMobile = "";
        double sLat, sLon, rLat, rLon, km;
        int method = 1, reserve, night, peak, arriveSecond, status, payType, couponId;
        boolean called;
        String itemType = "", remarks = "", goodsValue = "", signByOther = "";
        long created, reserveAt, calledAt, acceptedAt, payDeadline, paidAt, pickedAt, arriveAt, signedAt, cancelledAt, smsAt;
        BigDecimal base = BigDecimal.ZERO, nightMoney = BigDecimal.ZERO, peakMoney = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO, pay = BigDecimal.ZERO, paid = BigDecimal.ZERO;
        String pickupCode = "", signCode = "";
        int userCancel, cancelReasonId, remindShown;
        String cancelReason = "";
        int refused, refusedNight, returnPaid;
        long refuseDeadline;
        String refuseReason = "";
        BigDecimal rBase = BigDecimal.ZERO, rNight = BigDecimal.ZERO, rPeak = BigDecimal.ZERO, rMoney = BigDecimal.ZERO;
        final List<String> images = new ArrayList<>(), refuseImages = new ArrayList<>();
        String pickupImage = "", signRemark = "";
        int signType, gpsUnusual, appealed;
        int uStar, cStar, uCommentId, cCommentId;
        String uComment = "", uLabels = "", cComment = "";
        long uCommentAt, cCommentAt;
        boolean userDeleted, courierDeleted;
        final Set<Integer> pushedTo = new HashSet<>();
    }

    static class CouponKind {
        String code, value, d1, d2, title;
        int type, num, days;

        CouponKind(String code, int type, String value, String d1, String d2, int num, int days, String title) {
            this.code = code; this.type = type; this.value = value; this.d1 = d1; this.d2 = d2;
            this.num = num; this.days = days; this.title = title;
        }
    }

    static class Coupon {
        int id;
        CouponKind kind;
        long start, expire;
        boolean used;
        String source = "";
    }

    static class Notice {
        int id, type, unread = 1;
        User user;
        boolean courier;
        String title = "", content = "", url = "", money = "";
        long date = now();
        int payType;                // where the money of the notice went (iTransactionType)
        String name = "";           // the other person of the notice: the sender of a returned package
    }

    static class Msg {
        int id, deliveryId;
        User from, to;
        String text, random;
        long date = now();
        boolean fetched;
    }

    static class Push {
        int uid;
        String regId, phone, json;
    }

    static class Tx {
        int id, type;
        String code, kind;          // kind: order, return, recharge
        User user;
        Order order;
        BigDecimal amount;
        int couponId;
        String state = "pending";   // pending, paid, cancelled
    }

    static class Bonus {
        int id;
        User courier;
        BigDecimal money;
        long weekStart;
        boolean received;
    }

    // ---- helpers ----

    int id() {
        return nextId++;
    }

    /** Added to the server's clock (BackendServer.advanceClock), to let deadlines pass. */
    static volatile long skew;

    static long now() {
        return System.currentTimeMillis() + skew;
    }

    static Calendar calendar(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    /** The name the sender gave on the order, or else the sender's account name. */
    static String senderName(Order o) {
        return o.sName.isEmpty() ? o.user.name : o.sName;
    }

    /** Server times are GMT "yyyy-MM-dd HH:mm:ss" (the app converts them to local time). */
    static String time(long ms) {
        if (ms <= 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    static long parseTime(String s) {
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                f.setLenient(false);
                return f.parse(s.trim()).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    static String money(BigDecimal v) {
        if (v == null) return "0";
        BigDecimal s = v.setScale(2, RoundingMode.HALF_UP);
        return s.signum() == 0 ? "0" : s.stripTrailingZeros().toPlainString();
    }

    static BigDecimal dec(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371.0, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return r * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String km1(double km) {
        return String.format(java.util.Locale.US, "%.1f", km);
    }

    /** Postage of a package size (1 small .. 3 large) over a distance: start price for 3 km, then per km. */
    static BigDecimal basePrice(int method, double km) {
        int m = Math.max(1, Math.min(3, method)) - 1;
        double extra = Math.max(0, Math.ceil(km - 3));
        return BigDecimal.valueOf(START[m] + extra * PER_KM[m]).setScale(2, RoundingMode.HALF_UP);
    }

    /** Seconds to carry a package of this size over the distance, with 10 minutes for the pickup. */
    static int carrySeconds(int method, double km) {
        int m = Math.max(1, Math.min(3, method)) - 1;
        return (int) (km / SPEED[m] * 3600) + 600;
    }

    boolean isPeakNow() {
        if (peak >= 0) return peak == 1;
        int h = calendar(now()).get(Calendar.HOUR_OF_DAY);
        return (h >= 11 && h < 13) || (h >= 17 && h < 19);
    }

    boolean isNightNow() {
        int h = calendar(now()).get(Calendar.HOUR_OF_DAY);
        return h >= 22 || h < 6;
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    String letters(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(random.nextInt(abc.length())));
        return b.toString();
    }

    String fileUrl(String name) {
        return name == null || name.isEmpty() ? "" : base + "/files/" + name;
    }

    String picture() {
        return fileUrl("picture.png");
    }

    User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    User byCode(String code) {
        String c = code.trim().toUpperCase();
        if (!c.startsWith("FRO")) c = "FRO" + c;
        for (User u : users.values()) {
            if (c.equals(u.inviteCode.toUpperCase()) || (u.courierCode != null && c.equals(u.courierCode.toUpperCase()))) return u;
        }
        return null;
    }

    User newUser(String phone, String password) {
        User u = new User();
        u.uid = id();
        u.phone = phone;
        u.password = password;
        do u.inviteCode = "FRO" + letters(8); while (byCode(u.inviteCode) != null);
        users.put(u.uid, u);
        notice(u, false, 15, "Welcome", "Welcome! Ask a courier to carry your first package.");
        return u;
    }

    /** A new login ends the user's other sessions (their calls then get -333). */
    String token(User u) {
        for (java.util.Iterator<Map.Entry<String, User>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, User> e = it.next();
            if (e.getValue() == u) {
                replaced.add(e.getKey());
                it.remove();
            }
        }
        String t = Long.toHexString(random.nextLong()) + Long.toHexString(now());
        tokens.put(t, u);
        return t;
    }

    /**
     * Unlike an actual SMS send, this only appends the text to the phone's list in `sms` and
     * returns it. Nothing leaves the process, so the text can only be read back, and `lastSms`
     * returns the newest entry. The first text for a phone creates that phone's list here.
     */
    String sendSms(String phone, String text) {
        List<String> l = sms.get(phone);
        if (l == null) sms.put(phone, l = new ArrayList<>());
        l.add(text);
        return text;
    }

    String lastSms(String phone) {
        List<String> l = sms.get(phone);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    Notice notice(User u, boolean courier, int type, String title, String content) {
        Notice n = new Notice();
        n.id = id();
        n.user = u;
        n.courier = courier;
        n.type = type;
        n.title = title;
        n.content = content;
        notices.add(n);
        return n;
    }

    /** Records a push the server would send through MiPush to the user's regId. */
    void push(User to, int type, JsonObject payload) {
        payload.addProperty("iType", type);
        payload.addProperty("uid", to.uid);
        Push p = new Push();
        p.uid = to.uid;
        p.regId = to.regId;
        p.phone = to.phone;
        p.json = payload.toString();
        pushes.add(p);
    }

    void orderPush(User to, int type, Order o) {
        push(to, type, obj("iDeliveryId", o.id, "iTitle", "Order " + o.code));
    }

    String userStar(User u) {
        int n = 0, sum = 0;
        for (Order o : orders.values()) if (o.user == u && o.cStar > 0) { n++; sum += o.cStar; }
        return n == 0 ? "5.0" : km1((double) sum / n);
    }

    String courierStar(User u) {
        int n = 0, sum = 0;
        for (Order o : orders.values()) if (o.courier == u && o.uStar > 0) { n++; sum += o.uStar; }
        return n == 0 ? "5.0" : km1((double) sum / n);
    }

    int paidOrders(User u) {
        int n = 0;
        for (Order o : orders.values()) if (o.user == u && o.paidAt > 0) n++;
        return n;
    }

    List<Order> newestFirst() {
        List<Order> l = new ArrayList<>(orders.values());
        java.util.Collections.reverse(l);
        return l;
    }

    boolean open(Order o) {
        return o.called && (o.status == 0 || o.status == 1 || o.status == 2 || o.status == 3 || o.status == 6);
    }

    boolean unread(Order o, User me) {
        for (Msg m : messages) if (m.deliveryId == o.id && m.to == me && !m.fetched) return true;
        return false;
    }

    BigDecimal courierShare(Order o) {
        return o.fee.multiply(commission).setScale(2, RoundingMode.HALF_UP);
    }

    /** Price after a coupon, as the app computes it. */
    BigDecimal applyCoupon(BigDecimal price, Coupon c, User u) {
        BigDecimal r;
        CouponKind k = c.kind;
        if (k.type == 1) r = price.subtract(new BigDecimal(k.value));
        else if (k.type == 2) r = price.multiply(new BigDecimal(k.value));
        else r = price.multiply(new BigDecimal(k.num == -1 || paidOrders(u) < k.num ? k.d1 : k.d2));
        return r.signum() < 0 ? BigDecimal.ZERO : r.setScale(2, RoundingMode.HALF_UP);
    }

    Coupon coupon(User u, int id) {
        for (Coupon c : u.coupons) if (c.id == id) return c;
        return null;
    }

    void coinLog(User u, String money, boolean out, String name, String content, String code) {
        u.coinLog.add(0, obj("iMoney", money, "iName", name, "isTurnOut", out ? 1 : 0, "iTurnFrom", name,
                "iOverage", money(u.coins.add(u.handsel)), "iDate", time(now()), "iContent", content, "iOrderCode", code));
    }

    void walletLog(User u, BigDecimal money, boolean out, int type, int way, String name, String content, String code) {
        u.walletLog.add(0, obj("iOverage", money(u.wallet), "iType", type, "iName", name, "iContent", content,
                "iDate", time(now()), "iMoney", money(money), "iIsTurnOut", out ? 1 : 0, "iTransactionType", way,
                "iSupplement", "", "iOrderFormCode", code));
    }

    // ---- JSON ----

    static JsonObject obj(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) j.add((String) kv[i], json(kv[i + 1]));
        return j;
    }

    static JsonElement json(Object v) {
        if (v == null) return new JsonPrimitive("");
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof BigDecimal) return new JsonPrimitive(money((BigDecimal) v));
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v ? 1 : 0);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) v) a.add(json(o));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonObject ok(JsonObject j) {
        j.addProperty("iResult", 0);
        return j;
    }

    String methodName(int m) {
        return METHODS[Math.max(1, Math.min(3, m)) - 1];
    }

    JsonObject loginInfo(User u) {
        boolean cp = u.courierPage == 1;
        return obj("iUserMobile", u.phone, "iName", cp ? u.courierName : u.name, "iEmail", u.email,
                "iAvatarURL", cp && !u.courierAvatar.isEmpty() ? u.courierAvatar : u.avatar, "iBackgroundURL", "",
                "iUID", u.uid, "iIsCourier", u.isCourier, "iIsCourierPage", u.courierPage,
                "iEquipmentStatus", u.equipment, "iHadDrawPwd", u.drawPwd != null, "iImage", picture(),
                "iJobAddr", u.jobAddr, "iJobHouse", u.jobHouse, "iJob_lon", u.jobLon, "iJob_lat", u.jobLat,
                "iFamilyAddr", u.familyAddr, "iHouseNumber", u.houseNumber, "iFamily_lon", u.familyLon,
                "iFamily_lat", u.familyLat, "iIsChange", u.inviteChanged, "iInvitationCode", u.inviteCode,
                "iShowTutorial", u.showTutorial, "iRechargeBalance", u.coins, "iHandsel", u.handsel,
                "iRechargeDesc", RECHARGE_DESC, "iRechargeTitle", RECHARGE_TITLE, "iDeliveryMethod", u.method,
                "iIsInternal", u.internal, "iMethodName", methodName(u.method),
                "iStarRating", cp ? courierStar(u) : userStar(u));
    }

    /** The description of a sender's cancel request, in its push and in the order's answer alike. */
    static final String CANCEL_ASKED = "The sender wants to cancel this order.";
    static final String RECHARGE_TITLE = "Recharge 100 or more, get 10% extra";
    static final String RECHARGE_DESC = "Coins pay for orders. Gift coins are spent after recharged coins.";

    /** Fields the login-like answers share (gettoken, completeregistration, updateuserinfo). */
    JsonObject tokenResult(User u, String token) {
        return obj("iToken", token, "iUserLoginInfo", loginInfo(u), "iHadDrawPwd", u.drawPwd != null,
                "iRechargeBalance", u.coins, "iHandsel", u.handsel, "iRechargeTitle", RECHARGE_TITLE,
                "iRechargeDesc", RECHARGE_DESC, "iImage", picture(), "iShowTutorial", u.showTutorial,
                "iAndroidImg", picture(), "iPactTitle", "Courier agreement", "iPactContent", PACT,
                "iMethodTitle", "Delivery methods", "iMethodContent", METHOD_TEXT);
    }

    static final String PACT = "Couriers carry packages with care, pick up with the sender's code and sign with the receiver's code.";
    static final String METHOD_TEXT = "Walk or public transport: up to 5kg. E-bike: up to 15kg. Car: up to 50kg.";

    JsonArray starLabels() {
        String[][] labels = {{"Late", "Rude", "Package damaged"}, {"Late", "Unfriendly"}, {"Slow", "Hard to reach"},
                {"On time", "Polite"}, {"Fast", "Friendly", "Careful"}};
        String[] desc = {"Very bad", "Bad", "Fair", "Good", "Excellent"};
        JsonArray a = new JsonArray();
        int id = 1;
        for (int s = 0; s < 5; s++) {
            JsonArray l = new JsonArray();
            for (String t : labels[s]) l.add(obj("iId", id++, "iCLabel", t));
            a.add(obj("iStarRating", s + 1, "iDesc", desc[s], "iLabel", l));
        }
        return a;
    }

    List<String> urls(List<String> names) {
        List<String> l = new ArrayList<>();
        for (String n : names) l.add(fileUrl(n));
        return l;
    }

    String joinUrls(List<String> names) {
        StringBuilder b = new StringBuilder();
        for (String u : urls(names)) b.append(b.length() == 0 ? "" : ",").append(u);
        return b.toString();
    }

    /** When the courier should pick the package up: the reserved time, else 15 minutes after payment. */
    long pickupDue(Order o) {
        if (o.reserve == 1 && o.reserveAt > 0) return o.reserveAt;
        return (o.paidAt > 0 ? o.paidAt : o.acceptedAt > 0 ? o.acceptedAt : o.created) + 900000L;
    }

    /** Lets deadlines take effect: an order not paid in time is cancelled. */
    void sweep() {
        for (Order o : orders.values())
            if (o.status == 1 && o.payDeadline > 0 && now() > o.payDeadline) {
                o.status = -2;
                o.cancelledAt = now();
                o.cancelReason = "Not paid in time";
                orderPush(o.user, 16, o);
                if (o.courier != null) orderPush(o.courier, 3, o);
            }
    }

    /** OrderDetailInfo: the sender's (or a receiver's) view of an order. */
    JsonObject userOrder(Order o, User me) {
        User c = o.courier;
        BigDecimal total = o.pay.add(o.refused == 1 || o.returnPaid == 1 ? o.rMoney : BigDecimal.ZERO);
        long end = o.status == 1 ? o.payDeadline : o.refused == 1 ? o.refuseDeadline : o.arriveAt;
        return obj("iDeliveryId", o.id, "iOrderformCode", o.code, "iSignStatus", o.status,
                "iReceiverLon", o.rLon, "iReceiverLat", o.rLat, "iSenderLat", o.sLat, "iSenderLon", o.sLon,
                "iTotalFee", total, "iFee", o.fee, "iActualPayment", o.paid, "iBasePrice", o.base,
                "iDiscountMoney", o.pay, "iNightServiceMoney", o.nightMoney, "iPeakServiceMoney", o.peakMoney,
                "iRefusedBasePrice", o.rBase, "iRefusedDiscountMoney", o.rMoney, "iRefusedNightServiceMoney", o.rNight,
                "iRefusedPeakServiceMoney", o.rPeak, "iRefusedMoney", o.rMoney, "iStarRating", c == null ? "0" : courierStar(c),
                "iDeliveryMethod", o.method, "iCourierName", c == null ? "" : c.courierName,
                "iCourierMobile", c == null ? "" : c.courierMobile, "iCourierLat", c != null && c.located ? c.lat : o.sLat,
                "iCourierLon", c != null && c.located ? c.lon : o.sLon, "iCourierUid", c == null ? 0 : c.uid,
                "iAvatarURL", c == null ? "" : c.courierAvatar, "iRemarks", o.remarks, "iImage", joinUrls(o.refuseImages),
                "iPostImg", joinUrls(o.images), "iItemType", o.itemType, "iDate", time(o.created),
                "iSenderAddr", o.sAddr, "iSenderHouse", o.sHouse, "iReceiverName", o.rName, "iReceiverMobile", o.rMobile,
                "iReceiverAddr", o.rAddr, "iReceiverHouse", o.rHouse, "iIsCancle", o.userCancel,
                "iCancleTime", time(o.cancelledAt), "iSignCode", o.user == me ? o.signCode : "",
                "iPickupCode", o.user == me ? o.pickupCode : "", "iEndTime", time(end), "iSignRemark", o.signRemark,
                "iReserveTime", time(pickupDue(o)), "iIsReserve", o.reserve, "iRefuseReason", o.refuseReason,
                "iArriveTime", time(o.arriveAt), "iPickupTime", time(o.pickedAt), "iSignTime", time(o.signedAt),
                "iSignType", o.signType, "iCode666Free", o.user == null ? 0 : paidOrders(o.user), "iIsSecondOrder", 0,
                "iIsRefused", o.refused, "iIsNewMsg", unread(o, me), "iLabelList", starLabels());
    }

    /** ExpressOrderInfo: the courier's view of an order. */
    JsonObject courierOrder(Order o, User me) {
        User u = o.user;
        return obj("iDeliveryId", o.id, "iOrderformCode", o.code, "iSignStatus", o.status, "iRefusedMoney", o.rMoney,
                "iDescription", o.userCancel == 1 ? CANCEL_ASKED : "", "iMethodDesc", methodName(o.method), "iIsCancle", o.userCancel == 1,
                "iRemarks", o.remarks, "iItemType", o.itemType, "iReceiverName", o.rName, "iReceiverAddr", o.rAddr,
                "iReceiverHouse", o.rHouse, "iReceiverMobile", o.rMobile, "iDeliveryMethod", o.method,
                "iIsRefused", o.refused, "iTranspactionType", o.payType, "iSignRemark", o.signRemark,
                "iPostage", courierShare(o), "iUserName", senderName(o),
                "iUserMobile", o.sMobile.isEmpty() ? u.phone : o.sMobile, "iSignTime", time(o.signedAt),
                "iSignType", o.signType, "iReason", o.cancelReason.isEmpty() ? o.refuseReason : o.cancelReason,
                "iIsNight", o.night, "iIsUnusual", o.gpsUnusual, "iIsCancelBeforePickUp", o.status == 2 && now() > pickupDue(o) ? 1 : 0,
                "iIsRefusedNight", o.refusedNight, "iDate", time(o.created), "iIsReserve", o.reserve,
                "iPostImg", joinUrls(o.images), "iUserUid", u.uid, "iCancleTime", time(o.cancelledAt),
                "iAvatarURL", u.avatar, "iIsNewMsg", unread(o, me), "iPickupTime", time(o.pickedAt > 0 ? o.pickedAt : o.cancelledAt),
                "iArriveTime", time(o.arriveAt), "iReserveTime", time(pickupDue(o)),
                "iRemindCancelShowed", o.remindShown, "iReasonId", o.cancelReasonId, "iOrderImage", o.pickupImage.isEmpty() ? "" : fileUrl(o.pickupImage),
                "iStarRating", userStar(u), "iCanClick", now() - o.smsAt >= 60000L, "iSenderAddr", o.sAddr,
                "iSenderHouse", o.sHouse, "iReceiverLon", o.rLon, "iReceiverLat", o.rLat, "iSenderLat", o.sLat,
                "iSenderLon", o.sLon, "iEndTime", time(o.smsAt + 60000L));
    }

    /** ExpressAcceptedOrder: a line of the courier's home list. */
    JsonObject acceptedOrder(Order o, User me) {
        double d = me.located ? km(me.lat, me.lon, o.status >= 3 ? o.rLat : o.sLat, o.status >= 3 ? o.rLon : o.sLon) : o.km;
        return obj("iDeliveryId", o.id, "iSignStatus", o.status, "iNotifiId", 0, "iStartTime", time(o.created),
                "iEndTime", time(o.payDeadline), "iArriveTime", time(o.arriveAt > 0 ? o.arriveAt : now()),
                "iPostage", courierShare(o), "iDistance", Double.valueOf(km1(d)), "iReserveTime", time(pickupDue(o)),
                "iItemType", o.itemType, "iIsNewCancle", o.userCancel == 1 && o.status == 2, "iIsRefused", o.refused,
                "iSignTime", time(o.signedAt), "iRefusedMoney", o.rMoney, "iStarRating", Double.valueOf(userStar(o.user)),
                "iReceiverAddr", o.rAddr, "iReceiverHouse", o.rHouse, "iSenderAddr", o.sAddr, "iSenderHouse", o.sHouse,
                "iIsReserve", o.reserve, "iIsNight", o.night, "iIsCancle", o.userCancel == 1,
                "iIsRefusedNight", o.refusedNight, "iIsNewMsg", unread(o, me));
    }

    /** A history row; iCourierName/iCourierImg name the other party: the courier for a user, the sender for a courier. */
    JsonObject historyItem(Order o, boolean courier) {
        User c = o.courier;
        return obj("iDate", time(o.created), "iSenderHouse", o.sHouse, "iReceiverAddr", o.rAddr, "iSenderAddr", o.sAddr,
                "iCourierName", courier ? senderName(o) : c == null ? "" : c.courierName,
                "iCourierImg", courier ? o.user.avatar : c == null ? "" : c.courierAvatar,
                "iOrderformCode", o.code, "iReceiverHouse", o.rHouse, "iIsRefused", o.refused, "iSignStatus", o.status,
                "iOrderImgList", joinUrls(o.images), "iDeliveryId", o.id, "iPostage", courier ? courierShare(o) : o.paid.signum() > 0 ? o.paid : o.pay);
    }

    JsonObject couponItem(Coupon c) {
        return obj("iUDiscountId", c.id, "iValue", c.kind.value, "iType", c.kind.type, "iDiscount1", c.kind.d1,
                "iDiscount2", c.kind.d2, "iIsValid", !c.used && now() < c.expire, "iNum", c.kind.num,
                "iExpiredTime", time(c.expire), "iStartTime", time(c.start), "iSource", c.source);
    }

    Coupon giveCoupon(User u, CouponKind k, String source) {
        Coupon c = new Coupon();
        c.id = id();
        c.kind = k;
        c.start = now();
        c.expire = c.start + k.days * 86400000L;
        c.source = source;
        u.coupons.add(0, c);
        u.couponDot = true;
        notice(u, false, 15, "New coupon", "You received the coupon \"" + k.title + "\".");
        return c;
    }

    JsonObject methodInfo(User u, int m) {
        String[] car = u == null ? null : u.methods.get(m);
        return obj("iId", m, "iMethodId", m, "iMethod", methodName(m), "iMethodName", methodName(m),
                "iWeight", WEIGHTS[m - 1], "iCarNumber", car == null ? "" : car[0], "iCarDate", car == null ? "" : car[1],
                "iCarPic", car == null ? "" : car[2], "iIsHad", car != null && u.isCourier == 2 ? 1 : car != null ? 2 : 0,
                "iCountDis", km1(courierKm(u, m, 0)), "iCountIncome", courierIncome(u, m, 0, Long.MAX_VALUE));
    }

    double courierKm(User u, int method, long since) {
        double d = 0;
        if (u != null) for (Order o : orders.values())
            if (o.courier == u && o.signedAt >= Math.max(since, 1) && (method == 0 || o.method == method)) d += o.km;
        return d;
    }

    BigDecimal courierIncome(User u, int method, long from, long to) {
        BigDecimal sum = BigDecimal.ZERO;
        if (u != null) for (Order o : orders.values())
            if (o.courier == u && o.signedAt > 0 && o.signedAt >= from && o.signedAt < to && (method == 0 || o.method == method))
                sum = sum.add(Courier.income(this, o));
        return sum;
    }

    JsonArray methodList(User u) {
        JsonArray a = new JsonArray();
        for (int m = 1; m <= 3; m++) a.add(methodInfo(u, m));
        return a;
    }

    JsonObject signInfo(Order o) {
        boolean late = o.arriveAt > 0 && o.signedAt > o.arriveAt + 600000L;
        BigDecimal fine = late ? courierShare(o).multiply(new BigDecimal("0.1")).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        return obj("iFine", fine, "iSenderUid", o.user.uid, "iPostage", courierShare(o),
                "iSenderName", senderName(o), "iAcceptTime", time(o.acceptedAt),
                "iArriveTime", time(o.arriveAt), "iPickupTime", time(o.pickedAt), "iSenderAddr", o.sAddr,
                "iReceiverAddr", o.rAddr, "iSignTime", time(o.signedAt), "iIsReserve", o.reserve, "iIsNight", o.night,
                "iSignTimeout", late, "iIsTimeUnusual", late, "iPickTimeout", 0, "iIsGPSUnusual", o.gpsUnusual,
                "iRefusedMoney", o.returnPaid == 1 ? o.rMoney.multiply(commission).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO,
                "iIsRefusedNight", o.refusedNight, "iReason", late ? "Signed more than 10 minutes after the expected time" : "",
                "iIsRefused", o.returnPaid, "iGPSunusual", o.gpsUnusual == 1
                        ? java.util.Collections.singletonList(obj("iStartDate", time(o.pickedAt), "iEndDate", time(o.signedAt)))
                        : new ArrayList<>(), "iReserveTime", time(pickupDue(o)), "iOrderformCode", o.code,
                "iDeliveryId", o.id);
    }
}
