// Stand-in for the app's backend server: notifications, red dots, posters, versions, help, feedback and service forms.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Iterator;

import static backend.BackendServer.fail;
import static backend.Store.obj;

class Misc {
    static final String[][] USER_HELP = {
            {"How is the price made?", "A start price covers 3 km; each further km costs extra. Night and peak hours add a service fee."},
            {"How do I pay?", "After a courier accepts your order, pay with Alipay, WeChat or coins within 15 minutes."},
            {"Can I cancel an order?", "Before payment at once; after payment the courier has to agree."}};
    static final String[][] COURIER_HELP = {
            {"How do I pick up a package?", "Ask the sender for the pickup code and take a photo of the package."},
            {"How do I sign an order?", "Enter the sign code the receiver got by SMS at the receiver's place."},
            {"When is my income paid?", "Each signed order adds your share of the postage to your wallet."}};

    static void register(BackendServer s) {
        final Store st = s.store;
        s.route("getappversion", false, q -> obj("iVersionCode", st.versionCode, "iVersionName", st.versionName));
        s.route("showposterimage", false, q -> obj("iAdvertURL", st.advertUrl,
                "iAdvertExpired", st.advertUrl.isEmpty() ? "" : Store.time(Store.now() + st.advertDays * 86400000L),
                "iIsClick", 0, "iClickURL", ""));
        s.route("getnotificationlist", true, q -> {
            JsonArray list = new JsonArray();
            for (int i = st.notices.size() - 1; i >= 0; i--) {
                Store.Notice n = st.notices.get(i);
                if (mine(n, q.user))
                    list.add(obj("iDate", Store.time(n.date), "iURL", n.url, "iUnread", n.unread, "iType", n.type,
                            "iTitle", n.title, "iNotifiId", n.id, "iIsClick", 1));
            }
            return obj("iNotifiList", list);
        });
        s.route("getnotificationinfo", true, q -> {
            Store.Notice n = null;
            for (Store.Notice x : st.notices) if (x.id == q.i("notifiId", 0) && x.user == q.user) n = x;
            if (n == null) throw fail(-7, "Notification not found");
            n.unread = 0;
            return obj("iNotifiInfo", obj("iType", n.type, "iTitle", n.title, "iDate", Store.time(n.date), "iURL", n.url,
                    "iImage", "", "iRemark", n.content, "iTypeName", n.title, "iFineType", "", "iMoney", n.money.isEmpty() ? "0" : n.money,
                    "iCourierName", n.name, "iNotiTitle", n.title, "iContent", n.content, "iTransactionType", n.payType, "iIsClick", 1));
        });
        s.route("clearnotification", true, q -> {
            for (Iterator<Store.Notice> it = st.notices.iterator(); it.hasNext(); ) if (mine(it.next(), q.user)) it.remove();
            return obj();
        });
        s.route("getnotifireddot", true, q -> {
            Store.User u = q.user;
            boolean unread = false;
            for (Store.Notice n : st.notices) unread |= mine(n, u) && n.unread == 1;
            return obj("iNotifiRedDot", unread, "iDiscountRedDot", u.couponDot, "iIsCourierPage", u.courierPage,
                    "iStarRating", u.courierPage == 1 ? st.courierStar(u) : st.userStar(u), "iEquipmentStatus", u.equipment,
                    "iImage", st.picture(), "iActivityTitle", "Invite friends",
                    "iActivityDesc", "A friend who signs up with your code gets a 5 yuan coupon.");
        });
        s.route("getuserquestion", true, q -> help(USER_HELP));
        s.route("getcourierquestion", true, q -> help(COURIER_HELP));
        s.route("postfeedback", true, q -> {
            if (!q.has("content") || q.s("content").length() > 200) throw fail(-7, "Feedback needs 1 to 200 characters");
            st.inbox.add(obj("kind", "feedback", "uid", q.user.uid, "content", q.s("content"), "version", q.s("version")));
            return obj();
        });
        s.route("contactcustomerservice", false, q -> {
            if (!q.has("title") || !q.has("desc")) throw fail(-7, "The form is incomplete");
            if (!q.s("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(-2003, "Invalid email");
            st.inbox.add(obj("kind", "service", "uid", q.user == null ? 0 : q.user.uid, "title", q.s("title"),
                    "desc", q.s("desc"), "email", q.s("email"), "orderCode", q.s("orderCode"), "isUser", q.s("isUser")));
            return obj();
        });
    }

    static boolean mine(Store.Notice n, Store.User u) {
        return n.user == u && n.courier == (u.courierPage == 1);
    }

    static JsonObject help(String[][] items) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < items.length; i++) a.add(obj("iId", i + 1, "iQuestion", items[i][0], "iAnswer", items[i][1]));
        return obj("iQuestionArray", a);
    }

    /** Version and home-poster fields the two home pages share. */
    static JsonObject appInfo(Store st) {
        boolean show = !st.activityUrl.isEmpty();
        return obj("iAndroidVersion", st.versionCode, "iAndroidUpdate", st.updateType, "iAndroidUpdateMsg", st.updateMsg,
                "iShowActivity", show, "iActivityURL", st.activityUrl, "iIsClick", !st.activityClickUrl.isEmpty(),
                "iClickURL", st.activityClickUrl, "iClickType", st.activityNotifiId > 0 ? 2 : 1, "iNotifiId", st.activityNotifiId);
    }
}
