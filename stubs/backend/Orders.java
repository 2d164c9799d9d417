// Stand-in for the app's backend server: the sender's side of orders, history and chat.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static backend.BackendServer.fail;
import static backend.Store.obj;

class Orders {
    static final String[] REASONS = {"My plans changed", "The courier is too slow", "Wrong address or package", "Other"};

    static void register(BackendServer s) {
        final Store st = s.store;
        s.route("postdeliveryinfo", true, q -> {
            Store.User u = q.user;
            Store.Order o = st.orders.get(q.i("deliveryId", 0));
            if (o == null || o.user != u || o.called) {
                int open = 0;
                for (Store.Order x : st.orders.values()) if (x.user == u && st.open(x)) open++;
                if (open >= 5) throw fail(-2004, "You have more than 5 orders in progress");
                o = new Store.Order();
                o.id = st.id();
                o.user = u;
                o.created = Store.now();
                st.orders.put(o.id, o);
            }
            o.sLat = q.d("senderLat", Double.NaN);
            o.sLon = q.d("senderLon", Double.NaN);
            o.rLat = q.d("receiverLat", Double.NaN);
            o.rLon = q.d("receiverLon", Double.NaN);
            if (Double.isNaN(o.sLat + o.sLon + o.rLat + o.rLon)) throw fail(-7, "Missing coordinates");
            if (!q.has("senderAddr") || !q.has("receiverAddr")) throw fail(-7, "Missing address");
            o.sAddr = q.s("senderAddr");
            o.sHouse = q.s("senderHouse");
            o.sName = q.s("sendName");
            o.sMobile = q.s("sendMobile");
            o.rAddr = q.s("receiverAddr");
            o.rHouse = q.s("receiverHouse");
            o.rName = q.s("receiverName");
            o.rMobile = q.s("receiverMobile");
            o.km = Store.km(o.sLat, o.sLon, o.rLat, o.rLon);
            if (o.km < 0.01) throw fail(-7, "The sender and the receiver are at the same place");
            JsonArray methods = new JsonArray();
            for (int m = 1; m <= 3; m++)
                methods.add(obj("iMethod", st.methodName(m), "iPostAge", Store.basePrice(m, o.km), "iDiscount", "1",
                        "iWeight", Store.WEIGHTS[m - 1], "iMethodId", m));
            JsonArray night = new JsonArray();
            night.add(obj("iStartTime", "22:00", "iEndTime", "06:00", "iNightServiceFee", st.nightFee, "iIsNight", 1));
            return obj("iDeliveryId", o.id, "iDistance", Store.km1(o.km), "iMethodList", methods, "iNightService", night,
                    "iIsPeak", st.isPeakNow(), "iPeakService", st.peakFee, "iCode666Free", st.paidOrders(u));
        });
        s.route("deletedeliveryinfo", true, q -> {
            Store.Order o = own(st, q);
            if (o.status != 0) throw fail(-9002, "A courier already took the order");
            st.orders.remove(o.id);
            return obj("iDeliveryId", o.id);
        });
        s.route("gettheestimatedtime", true, q -> {
            Store.Order o = own(st, q);
            int method = Math.max(1, Math.min(3, q.i("methodId", o.method)));
            Store.User best = null;
            double bestKm = 0;
            for (Store.User c : st.users.values()) {
                if (!available(c, method) || c == o.user) continue;
                double d = Store.km(c.lat, c.lon, o.sLat, o.sLon);
                if (d <= c.range && (best == null || d < bestKm)) {
                    best = c;
                    bestKm = d;
                }
            }
            return obj("iPickupTime", best == null ? 900 : Store.carrySeconds(method, bestKm), "iArriveTime",
                    Store.carrySeconds(method, o.km), "iCourierLat", best == null ? "" : String.valueOf(best.lat),
                    "iCourierLon", best == null ? "" : String.valueOf(best.lon), "iIsHave", best != null,
                    "iRoute", o.sLon + "," + o.sLat + ";" + o.rLon + "," + o.rLat);
        });
        s.route("checkareaispeak", true, q -> {
            own(st, q);
            return obj("iIsPeak", st.isPeakNow());
        });
        s.route("newcallthecourier", true, q -> {
            Store.Order o = own(st, q);
            if (o.status < 0) throw fail(-20004, "The order was cancelled");
            if (o.status != 0) throw fail(-9002, "A courier already took the order");
            if (o.called) o.pushedTo.clear();   // calling again offers the order to every courier once more
            else {
                o.method = Math.max(1, Math.min(3, q.i("methodId", 1)));
                o.reserve = q.i("isReserve", 0) == 1 ? 1 : 0;
                o.reserveAt = o.reserve == 1 ? Store.parseTime(q.s("reserveTime")) : 0;
                if (o.reserve == 1 && o.reserveAt == 0) throw fail(-7, "Invalid reserve time");
                o.itemType = q.s("itemType");
                o.night = q.i("isNight", 0) == 1 ? 1 : 0;
                o.peak = q.i("isPeak", 0) == 1 ? 1 : 0;
                o.remarks = q.s("remarks");
                o.signByOther = q.s("signByOther");
                o.goodsValue = q.s("valueOfGoods");
                o.arriveSecond = q.i("arriveSecond", 0) > 0 ? q.i("arriveSecond", 0) : Store.carrySeconds(o.method, o.km);
                o.base = Store.basePrice(o.method, o.km);
                o.nightMoney = o.night == 1 ? st.nightFee : BigDecimal.ZERO;
                o.peakMoney = o.peak == 1 ? st.peakFee : BigDecimal.ZERO;
                o.fee = o.base.add(o.nightMoney).add(o.peakMoney);
                o.pay = o.fee;
                if (q.i("discountId", 0) > 0) {
                    Store.Coupon c = Wallet.usable(st, q.user, q.i("discountId", 0));
                    o.pay = st.applyCoupon(o.fee, c, q.user);
                    o.couponId = c.id;
                    c.used = true;
                }
                o.images.addAll(q.pictures(1, Math.max(q.i("picCount", 0), q.uploads.size())));
                do o.code = new java.text.SimpleDateFormat("yyMMdd").format(new java.util.Date(Store.now())) + st.digits(6);
                while (byCode(st, o.code) != null);
                o.pickupCode = uniqueCode(st);
                o.signCode = uniqueCode(st);
                o.called = true;
            }
            o.calledAt = Store.now();
            Courier.offer(st, o);
            return obj("iDeliveryId", o.id, "iOrderformCode", o.code);
        });
        s.route("checkcouriertakeorders", true, q -> {
            Store.Order o = own(st, q);
            return obj("iAccept", o.status != 0 && o.courier != null, "iDeliveryId", o.id);
        });
        s.route("getuserhomepage", true, q -> {
            Store.User u = q.user;
            if (q.has("lat") && q.has("lon")) {
                u.lat = q.d("lat", 0);
                u.lon = q.d("lon", 0);
                u.located = true;
            }
            JsonArray list = new JsonArray();
            for (Store.User c : st.users.values())
                if (c != u && available(c, 1) && u.located && Store.km(c.lat, c.lon, u.lat, u.lon) <= 10)
                    list.add(obj("iUID", c.uid, "iLat", String.valueOf(c.lat), "iLon", String.valueOf(c.lon)));
            JsonObject r = Misc.appInfo(st);
            r.add("iCourierList", list);
            return r;
        });
        s.route("getuserdeliverylist", true, q -> {
            JsonArray list = new JsonArray();
            boolean anyNew = false;
            for (Store.Order o : st.newestFirst()) {
                if (o.user != q.user || o.userDeleted || !(o.status >= 1 && o.status <= 4 || o.status == 6)) continue;
                boolean unread = st.unread(o, q.user);
                anyNew |= unread;
                Store.User c = o.courier;
                list.add(obj("iDeliveryId", o.id, "iItemType", o.itemType, "iSignStatus", o.status,
                        "iEndTime", Store.time(o.status == 1 ? o.payDeadline : o.status == 4 ? o.signedAt : o.arriveAt > 0 ? o.arriveAt : st.pickupDue(o)),
                        "iCourierName", c == null ? "" : c.courierName, "iCourierAvatarURL", c == null ? "" : c.courierAvatar,
                        "iStarRating", c == null ? "5.0" : st.courierStar(c), "iIsNew", unread, "iSenderAddr", o.sAddr,
                        "iReceiverAddr", o.rAddr));
            }
            return obj("iDeliveryList", list, "iHadNew", anyNew);
        });
        s.route("usergetorderdetail", true, q -> {
            Store.Order o = own(st, q);
            if (!o.called) throw fail(-7, "Not found");
            return obj("iOrderInfo", st.userOrder(o, q.user), "iIsOwn", 1);
        });
        s.route("getorderuseordercode", true, q -> {
            Store.Order o = byCode(st, q.s("orderCode"));
            if (o == null) throw fail(-10001, "No order with this code");
            if (o.status < 0) throw fail(-20001, "The order was cancelled");
            if (o.status == 4 || o.status == 5) throw fail(-20002, "The order was already signed");
            return obj("iOrderInfo", st.userOrder(o, q.user), "iIsOwn", o.user == q.user);
        });
        s.route("canceldeliveryreason", true, q -> {
            JsonArray list = new JsonArray();
            for (int i = 0; i < REASONS.length; i++) list.add(obj("iId", i + 1, "iReason", REASONS[i], "iDescription", ""));
            return obj("iReasonList", list);
        });
        s.route("usercanceldelivery", true, q -> {
            Store.Order o = own(st, q);
            if (o.userCancel == 1 || o.status < 0) throw fail(-20004, "The order was already cancelled");
            if (o.status >= 3) throw fail(-7, "The package was already picked up");
            o.cancelReasonId = q.i("reasonId", 0);
            o.cancelReason = q.has("reason") ? q.s("reason") : REASONS[Math.max(0, Math.min(3, o.cancelReasonId - 1))];
            if (o.status == 2) {
                o.userCancel = 1;
                st.push(o.courier, 5, obj("iUserName", Store.senderName(o), "iReason", o.cancelReason,
                        "iDescription", Store.CANCEL_ASKED, "iReasonId", String.valueOf(o.cancelReasonId),
                        "iDeliveryId", o.id));
            } else {
                o.userCancel = 1;
                o.status = -2;
                o.cancelledAt = Store.now();
                if (o.courier != null) st.orderPush(o.courier, 3, o);
            }
            return obj("iDeliveryId", o.id);
        });
        s.route("usercanclerefused", true, q -> {
            Store.Order o = own(st, q);
            if (o.status != 3 || o.refused != 1) throw fail(-7, "The order is not refused");
            o.refused = 0;
            o.refuseDeadline = 0;
            o.rBase = o.rNight = o.rPeak = o.rMoney = BigDecimal.ZERO;
            st.orderPush(o.courier, 3, o);
            return obj("iDeliveryId", o.id);
        });
        s.route("postcommentforcourier", true, q -> {
            Store.Order o = own(st, q);
            if (o.status != 4) throw fail(-7, "The order cannot be rated now");
            int star = q.i("starRating", 0);
            if (star < 1 || star > 5) throw fail(-7, "Give 1 to 5 stars");
            StringBuilder text = new StringBuilder(q.s("comment"));
            JsonArray labels = st.starLabels();
            for (String id : q.s("labelId").split(","))
                for (int i = 0; i < labels.size(); i++)
                    for (com.google.gson.JsonElement l : labels.get(i).getAsJsonObject().getAsJsonArray("iLabel"))
                        if (l.getAsJsonObject().get("iId").getAsString().equals(id.trim()))
                            text.append(text.length() == 0 ? "" : "; ").append(l.getAsJsonObject().get("iCLabel").getAsString());
            o.uStar = star;
            o.uComment = text.toString();
            o.uLabels = q.s("labelId");
            o.uCommentId = st.id();
            o.uCommentAt = Store.now();
            o.status = 5;
            return obj("iDeliveryId", o.id);
        });
        s.route("userhistorypage", true, q -> history(st, q.user, false));
        s.route("deleteuserhistory", true, q -> deleteHistory(st, q, false));
        s.route("getmessagelist", true, q -> {
            Store.Order o = party(st, q);
            JsonArray list = new JsonArray();
            for (Store.Msg m : st.messages)
                if (m.deliveryId == o.id && m.to == q.user && !m.fetched) {
                    m.fetched = true;
                    list.add(msg(m, q.user));
                }
            return obj("iDeliveryId", o.id, "iMessageList", list);
        });
        s.route("sendmessage", true, q -> {
            Store.Order o = party(st, q);
            Store.User to = o.user == q.user ? o.courier : o.user;
            if (to == null || (q.has("uid") && q.i("uid", 0) != to.uid)) throw fail(-7, "No one to talk to");
            if (!q.has("message")) throw fail(-7, "The message is empty");
            Store.Msg m = new Store.Msg();
            m.id = st.id();
            m.deliveryId = o.id;
            m.from = q.user;
            m.to = to;
            m.text = q.s("message");
            m.random = q.s("randomNumber");
            st.messages.add(m);
            boolean fromCourier = q.user == o.courier;
            st.push(to, 4, obj("iP0", q.user.uid, "iDeliveryId", o.id, "iIsCourier", !fromCourier,
                    "iAvatarURL", fromCourier ? q.user.courierAvatar : q.user.avatar,
                    "isHistory", o.status == 4 || o.status == 5 || o.status < 0, "iTitle", "New message"));
            return obj("iRandomNumberString", m.random, "iMessageList", msg(m, q.user));
        });
    }

    static boolean available(Store.User c, int method) {
        return c.isCourier == 2 && c.orderButton == 1 && c.located && c.method >= method && c.internal == 0;
    }

    static Store.Order own(Store st, BackendServer.Req q) {
        Store.Order o = st.orders.get(q.i("deliveryId", 0));
        if (o == null || o.user != q.user) throw fail(-7, "Order not found");
        return o;
    }

    static Store.Order party(Store st, BackendServer.Req q) {
        Store.Order o = st.orders.get(q.i("deliveryId", 0));
        if (o == null || (o.user != q.user && o.courier != q.user)) throw fail(-7, "Order not found");
        return o;
    }

    static Store.Order byCode(Store st, String code) {
        for (Store.Order o : st.orders.values()) if (code.equals(o.code) && o.called) return o;
        return null;
    }

    static String uniqueCode(Store st) {
        while (true) {
            String c = st.digits(6);
            boolean used = false;
            for (Store.Order o : st.orders.values()) used |= st.open(o) && (c.equals(o.pickupCode) || c.equals(o.signCode));
            if (!used) return c;
        }
    }

    static JsonObject msg(Store.Msg m, Store.User me) {
        return obj("iId", m.id, "iFromFriend", m.from != me, "iDate", Store.time(m.date), "iMessage", m.text,
                "iRandomNumberString", m.from == me ? m.random : "", "iDeliveryId", m.deliveryId, "iMsgType", 0);
    }

    static JsonObject history(Store st, Store.User u, boolean courier) {
        JsonArray list = new JsonArray();
        for (Store.Order o : st.newestFirst())
            if ((courier ? o.courier == u && !o.courierDeleted : o.user == u && !o.userDeleted) && o.called
                    && (o.status == 5 || o.status < 0 || courier && o.status == 4)) list.add(st.historyItem(o, courier));
        return obj("iOrderList", list);
    }

    static boolean finished(Store.Order o) {
        return o.status == 4 || o.status == 5 || o.status < 0;
    }

    static JsonObject deleteHistory(Store st, BackendServer.Req q, boolean courier) {
        int id = q.i("deliveryId", 0);
        List<Store.Order> mine = new ArrayList<>();
        for (Store.Order o : st.orders.values()) if ((courier ? o.courier : o.user) == q.user && o.called) mine.add(o);
        for (Iterator<Store.Order> it = mine.iterator(); it.hasNext(); ) {
            Store.Order o = it.next();
            if (id > 0 && o.id != id) continue;
            if (id > 0 && !finished(o)) throw fail(-7, "The order is still in progress");
            if (!finished(o)) continue;
            if (courier) o.courierDeleted = true;
            else o.userDeleted = true;
            if (id > 0) return obj("iDeliveryId", id);
        }
        if (id > 0) throw fail(-7, "Order not found");
        return obj("iDeliveryId", 0);
    }
}
