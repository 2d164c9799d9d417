// Stand-in for the app's backend server: courier applications, methods, orders, pickup, signing and statistics.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.List;

import static backend.BackendServer.fail;
import static backend.Store.obj;

class Courier {
    static final double NEAR_KM = 5, GPS_KM = 1;

    static void register(BackendServer s) {
        final Store st = s.store;
        s.route("applyforcourier", true, q -> {
            Store.User u = q.user;
            if (u.isCourier == 1) throw fail(-6001, "Your application is being reviewed");
            if (u.isCourier == 2) throw fail(-6002, "You are already a courier");
            if (q.has("courierCode")) {
                Store.User inviter = st.byCode(q.s("courierCode"));
                if (inviter == null) throw fail(-1009, "Unknown invitation code");
                String c = q.s("courierCode").toUpperCase();
                if (inviter.isCourier != 2 || inviter.courierCode == null
                        || !(c.equals(inviter.courierCode) || ("FRO" + c).equals(inviter.courierCode)))
                    throw fail(-2002, "This invitation code cannot be used");
            }
            for (Store.User other : st.users.values())
                if (other != u && other.isCourier != 0 && other.idCard.equalsIgnoreCase(q.s("IDcard")))
                    throw fail(-6003, "This ID number is already used");
            int m = q.i("methodId", 0);
            if (m < 1 || m > 3) throw fail(-7, "Choose a delivery method");
            if (q.pictures(1, 4).size() < 4) throw fail(-7, "Four photos are needed");
            if (!q.has("courierName") || q.s("IDcard").length() < 15 || q.s("mobile").length() < 11 || !q.has("address"))
                throw fail(-7, "The form is incomplete");
            String[] car = {"", "", ""};
            if (m == 3) {
                if (q.s("carNumber").length() < 5 || q.pictures(5, 6).size() < 2) throw fail(-7, "The car details are incomplete");
                car = new String[]{q.s("carNumber"), q.s("carDate"), st.fileUrl(q.pictures(5, 5).get(0))};
            }
            u.courierName = q.s("courierName");
            u.idCard = q.s("IDcard");
            u.courierMobile = q.s("mobile");
            u.courierAddress = q.s("address");
            u.courierAvatar = st.fileUrl(q.pictures(4, 4).get(0));
            u.methods.clear();
            u.methods.put(m, car);
            u.method = m;
            if (q.i("isEquipment", 0) == 1) u.equipment = 3;
            u.isCourier = 1;
            u.failReason = "";
            return obj();
        });
        s.route("getalldeliverymethod", true, q -> {
            Store.User u = q.user;
            return obj("iMethodList", st.methodList(u), "iOrderMode", u.orderMode, "iIsCurrent", u.method, "iRange", u.range,
                    "iDestination", u.destination, "iDestinationLat", u.dLat, "iDestinationLon", u.dLon,
                    "iDeliveryMethod", u.method, "iMethodName", st.methodName(u.method));
        });
        s.route("updatelocation", true, q -> {
            location(q);
            return obj();
        });
        s.route("getdeliverymethod", true, q -> obj("iMethodList", methods(st, q.user), "iDeliveryMethod", q.user.method));
        s.route("adddeliverymethod", true, q -> {
            Store.User u = approved(q);
            int m = q.i("methodId", 0);
            if (m < 1 || m > 3) throw fail(-7, "Choose a delivery method");
            String[] car = {"", "", ""};
            if (m == 3) {
                if (q.s("carNumber").length() < 5 || !q.has("carDate") || q.pictures(1, 2).size() < 2)
                    throw fail(-7, "The car details are incomplete");
                car = new String[]{q.s("carNumber"), q.s("carDate"), st.fileUrl(q.pictures(1, 1).get(0))};
            }
            u.methods.put(m, car);
            return obj();
        });
        s.route("changedeliverymethod", true, q -> {
            Store.User u = approved(q);
            int m = q.i("deliveryMethod", u.method);
            if (!u.methods.containsKey(m)) throw fail(-7, "You do not have this delivery method");
            u.method = m;
            if (q.params.containsKey("orderMode")) u.orderMode = Math.max(1, Math.min(3, q.i("orderMode", 1)));
            if (q.params.containsKey("range")) u.range = Math.max(1, q.i("range", u.range));
            if (q.params.containsKey("destination")) {
                u.destination = q.s("destination");
                u.dLat = u.destination.isEmpty() ? -1000 : q.d("dLat", -1000);
                u.dLon = u.destination.isEmpty() ? -1000 : q.d("dLon", -1000);
            }
            return obj("iMethodName", st.methodName(m), "iDeliveryMethod", m);
        });
        s.route("getcourierhomepage", true, q -> {
            Store.User u = approved(q);
            location(q);
            long week = weekStart(Store.now()), today = dayStart(Store.now());
            JsonArray list = new JsonArray();
            int day = 0, weekNum = 0;
            for (Store.Order o : st.newestFirst()) {
                if (o.courier != u) continue;
                if (o.status == 1 || o.status == 2 || o.status == 3 || o.status == 6) list.add(st.acceptedOrder(o, u));
                if (o.acceptedAt >= today) day++;
                if (o.signedAt >= week) weekNum++;
            }
            StringBuilder bonus = new StringBuilder();
            for (Store.Bonus b : st.bonuses)
                if (b.courier == u && !b.received && Store.now() < b.weekStart + 14 * 86400000L)
                    bonus.append(bonus.length() == 0 ? "" : ",").append(b.id);
            JsonObject r = Misc.appInfo(st);
            JsonObject body = obj("iOrderButton", u.orderButton, "iAcceptList", list, "iDayNum", String.valueOf(day),
                    "iWeekNum", String.valueOf(weekNum), "iWeekIncome", st.courierIncome(u, 0, week, Long.MAX_VALUE),
                    "iShowRedEnvelope", bonus.length() > 0, "iBonusList", bonus.toString(),
                    "iWeekDifference", String.valueOf(Math.max(0, 10 - weekNum)), "iHasPercentage", 1,
                    "iPercentageButton", percent(st) + "%", "iPercentageTitle", "Your commission",
                    "iPercentageDescription", "You receive " + percent(st) + "% of each order's postage.");
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : body.entrySet()) r.add(e.getKey(), e.getValue());
            return r;
        });
        s.route("changeorderbutton", true, q -> {
            Store.User u = approved(q);
            location(q);
            setButton(st, u, q.i("orderButton", 0) == 1);
            return obj("iOrderButton", u.orderButton);
        });
        s.route("acceptdelivery", true, q -> {
            Store.User u = approved(q);
            Store.Order o = st.orders.get(q.i("deliveryId", 0));
            if (o == null || !o.called || o.status < 0) throw fail(-9002, "The order was cancelled");
            if (o.status != 0 || o.courier != null) throw fail(-9002, "Another courier took the order");
            if (o.user == u) throw fail(-1006, "You cannot take your own order");
            if (u.method < o.method) throw fail(-1006, "Your delivery method cannot carry this package");
            int active = 0;
            for (Store.Order x : st.orders.values()) if (x.courier == u && st.open(x)) active++;
            if (active >= 5) throw fail(-9004, "You have too many orders");
            o.courier = u;
            o.status = 1;
            o.acceptedAt = Store.now();
            o.payDeadline = o.acceptedAt + 900000L;
            st.push(o.user, 2, obj("iDeliveryId", o.id, "iCourierName", u.courierName, "iTitle", "A courier accepted your order"));
            return obj("iDeliveryId", o.id);
        });
        s.route("couriergetorderdetail", true, q -> {
            location(q);
            return obj("iOrderInfo", st.courierOrder(mine(st, q), q.user));
        });
        s.route("courierpickup", true, q -> {
            Store.User u = approved(q);
            location(q);
            Store.Order o = null;
            for (Store.Order x : st.orders.values())
                if (x.courier == u && x.status == 2 && x.pickupCode.equals(q.s("pickupCode"))) o = x;
            if (o == null) throw fail(-10005, "Wrong pickup code");
            if (o.userCancel == 1) throw fail(-20004, "The sender asked to cancel this order");
            if (Store.km(q.d("lat", 0), q.d("lon", 0), o.sLat, o.sLon) > NEAR_KM) throw fail(-10006, "You are not at the sender's place");
            List<String> pic = q.pictures(1, 1);
            if (!pic.isEmpty()) o.pickupImage = pic.get(0);
            o.status = 3;
            o.pickedAt = Store.now();
            o.arriveAt = o.pickedAt + o.arriveSecond * 1000L;
            o.smsAt = Store.now();
            st.sendSms(o.rMobile, "Sign code " + o.signCode + " for the package from " + o.sAddr);
            st.orderPush(o.user, 6, o);
            return obj("iDeliveryId", o.id);
        });
        s.route("sendsignsms", true, q -> {
            Store.Order o = mine(st, q);
            if (o.status != 3 && o.status != 6) throw fail(-7, "The package is not on its way");
            if (Store.now() - o.smsAt < 60000L) throw fail(-2007, "Wait a minute before sending again");
            o.smsAt = Store.now();
            st.sendSms(o.status == 6 ? senderPhone(o) : o.rMobile, "Sign code " + o.signCode + " for the package from " + o.sAddr);
            return obj("iEndTime", Store.time(o.smsAt + 60000L));
        });
        s.route("inputsigncode", true, q -> {
            Store.User u = approved(q);
            location(q);
            Store.Order o = null;
            for (Store.Order x : st.orders.values())
                if (x.courier == u && (x.status == 3 || x.status == 6) && x.signCode.equals(q.s("signCode"))) o = x;
            if (o == null) throw fail(-10008, "Wrong sign code");
            double d = o.status == 6 ? Store.km(q.d("lat", 0), q.d("lon", 0), o.sLat, o.sLon)
                    : Store.km(q.d("lat", 0), q.d("lon", 0), o.rLat, o.rLon);
            if (d > NEAR_KM) throw fail(-10009, "You are not at the receiver's place");
            o.gpsUnusual = d > GPS_KM ? 1 : 0;
            o.status = 4;
            o.signedAt = Store.now();
            o.signType = q.i("signType", 1);
            o.signRemark = q.s("signRemark");
            BigDecimal income = income(st, o);
            u.wallet = u.wallet.add(income);
            st.walletLog(u, income, false, 1, o.payType, "Order", "Order " + o.code, o.code);
            st.orderPush(o.user, 7, o);
            return obj("iDeliveryId", o.id);
        });
        s.route("couriersignorder", true, q -> {
            Store.Order o = mine(st, q);
            if (o.status != 4 && o.status != 5) throw fail(-7, "The order is not signed");
            if (o.cStar == 0) {
                o.cStar = Math.max(1, Math.min(5, q.i("starRating", 5)));
                o.cComment = q.s("comment");
                o.cCommentId = st.id();
                o.cCommentAt = Store.now();
            }
            return obj("iSuccessInfo", st.signInfo(o));
        });
        s.route("getunusualorderinfo", true, q -> {
            Store.Order o = mine(st, q);
            if (o.signedAt == 0) throw fail(-7, "The order is not signed");
            return obj("iSuccessInfo", st.signInfo(o));
        });
        s.route("couriercancelorder", true, q -> {
            Store.Order o = mine(st, q);
            if (!(o.status == 1 || (o.status == 2 && Store.now() > st.pickupDue(o)))) throw fail(-7, "The order cannot be cancelled now");
            Wallet.refund(st, o, "The courier cancelled the order");
            st.orderPush(o.user, 16, o);
            return obj("iDeliveryId", o.id);
        });
        s.route("setremindcancelshowed", true, q -> {
            mine(st, q).remindShown = 1;
            return obj();
        });
        s.route("agreetocancelorder", true, q -> {
            Store.Order o = mine(st, q);
            if (o.userCancel != 1 || o.status != 2) throw fail(-7, "There is no cancellation to answer");
            Wallet.refund(st, o, o.cancelReason);
            st.orderPush(o.user, 16, o);
            return obj("iDeliveryId", o.id);
        });
        s.route("refusecanceldelivery", true, q -> {
            Store.Order o = mine(st, q);
            if (o.userCancel != 1 || o.status != 2) throw fail(-7, "There is no cancellation to answer");
            o.userCancel = 2;
            st.orderPush(o.user, 19, o);
            return obj("iDeliveryId", o.id);
        });
        s.route("refusedtosign", true, q -> {
            Store.Order o = mine(st, q);
            if (o.status != 3 || o.refused == 1) throw fail(-7, "The order cannot be turned back now");
            if (!q.has("reason")) throw fail(-7, "Give a reason");
            List<String> pics = q.pictures(1, 3);
            if (pics.isEmpty()) throw fail(-7, "Add a photo");
            o.refused = 1;
            o.refuseReason = q.s("reason") + (q.has("addReason") ? ": " + q.s("addReason") : "");
            o.refuseImages.clear();
            o.refuseImages.addAll(pics);
            o.rBase = Store.basePrice(o.method, o.km);
            o.refusedNight = st.isNightNow() ? 1 : 0;
            o.rNight = o.refusedNight == 1 ? st.nightFee : BigDecimal.ZERO;
            o.rPeak = st.isPeakNow() ? st.peakFee : BigDecimal.ZERO;
            o.rMoney = o.rBase.add(o.rNight).add(o.rPeak);
            o.refuseDeadline = Store.now() + 900000L;
            st.push(o.user, 17, obj("iCourierName", q.user.courierName, "iReceiverName", o.rName, "iDeliveryId", o.id,
                    "iPostage", Store.money(o.rMoney), "iRefuseReason", o.refuseReason, "iImage", st.fileUrl(pics.get(0)),
                    "iEndTime", Store.time(o.refuseDeadline), "iTitle", "The receiver refused the package"));
            return obj("iDeliveryId", o.id);
        });
        s.route("postappeal", true, q -> {
            Store.User u = approved(q);
            if (q.s("orderCode").length() != 12) throw fail(-7, "Order not found");
            Store.Order o = Orders.byCode(st, q.s("orderCode"));
            if (o == null || o.courier != u) throw fail(-7, "Order not found");
            if (o.appealed == 1) throw fail(-20008, "This order was already appealed");
            o.appealed = 1;
            st.inbox.add(obj("kind", "appeal", "uid", u.uid, "orderCode", o.code, "reason", q.s("reason"),
                    "explain", q.s("explain"), "pictures", st.urls(q.pictures(1, 3))));
            st.notice(u, true, 15, "Appeal received", "We received your appeal for order " + o.code + ".");
            return obj();
        });
        s.route("getdatadetail", true, q -> {
            Store.User u = approved(q);
            Calendar c = Store.calendar(Store.now());
            long when = Store.parseTime(q.s("date"));
            if (when > 0) c.set(Integer.parseInt(q.s("date").substring(0, 4)), Integer.parseInt(q.s("date").substring(5, 7)) - 1, 1);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long monthStart = c.getTimeInMillis();
            int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            JsonArray list = new JsonArray();
            for (int d = 1; d <= days; d++) {
                long from = c.getTimeInMillis();
                c.add(Calendar.DAY_OF_MONTH, 1);
                list.add(obj("iDay", d, "iDayCount", st.courierIncome(u, 0, from, c.getTimeInMillis())));
            }
            int comments = 0;
            for (Store.Order o : st.orders.values()) if (o.courier == u && o.uStar > 0) comments++;
            return obj("iCountMonthIncome", st.courierIncome(u, 0, monthStart, c.getTimeInMillis()),
                    "iCountIncome", st.courierIncome(u, 0, 0, Long.MAX_VALUE), "iCountComment", String.valueOf(comments),
                    "iCountDistance", Store.km1(st.courierKm(u, 0, 0)), "iRegisterDate", Store.time(u.registered),
                    "iDayIncomeList", list, "iMethodList", methods(st, u));
        });
        s.route("courierhistorypage", true, q -> Orders.history(st, q.user, true));
        s.route("deletecourierhistory", true, q -> Orders.deleteHistory(st, q, true));
        s.route("receivebonus", true, q -> {
            Store.User u = approved(q);
            Store.Bonus b = null;
            for (Store.Bonus x : st.bonuses) if (x.id == q.i("bonusId", 0) && x.courier == u) b = x;
            if (b == null || b.received) throw fail(-20009, "This red envelope was already received");
            if (Store.now() >= b.weekStart + 14 * 86400000L) throw fail(-10002, "This red envelope expired");
            b.received = true;
            u.wallet = u.wallet.add(b.money);
            st.walletLog(u, b.money, false, 4, 5, "Weekly red envelope", "Red envelope", "");
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
            return obj("iMoney", Store.money(b.money), "iWeekStart", f.format(new java.util.Date(b.weekStart)),
                    "iWeekEnd", f.format(new java.util.Date(b.weekStart + 6 * 86400000L)));
        });
        s.route("sendshowtutorial", true, q -> {
            q.user.showTutorial = 1;
            return obj("iShowTutorial", 1);
        });
        s.route("changeequipment", true, q -> {
            Store.User u = approved(q);
            if (q.i("isEquipment", 0) == 1) u.equipment = 3;
            else {
                if (!q.has("reason")) throw fail(-7, "Give a reason");
                u.equipment = 2;
            }
            return obj("iEquipmentStatus", u.equipment);
        });
    }

    static String percent(Store st) {
        return st.commission.movePointRight(2).stripTrailingZeros().toPlainString();
    }

    /** The methods the courier has (the preferences page lists all three, Store.methodList). */
    static JsonArray methods(Store st, Store.User u) {
        JsonArray list = new JsonArray();
        for (int m : u.methods.keySet()) list.add(st.methodInfo(u, m));
        return list;
    }

    static Store.User approved(BackendServer.Req q) {
        if (q.user.isCourier != 2) throw fail(-1006, "You are not a courier yet");
        return q.user;
    }

    static Store.Order mine(Store st, BackendServer.Req q) {
        Store.Order o = st.orders.get(q.i("deliveryId", 0));
        if (o == null || o.courier != q.user) throw fail(-7, "Order not found");
        return o;
    }

    static void location(BackendServer.Req q) {
        if (q.has("lat") && q.has("lon")) {
            q.user.lat = q.d("lat", 0);
            q.user.lon = q.d("lon", 0);
            q.user.located = true;
        }
    }

    static String senderPhone(Store.Order o) {
        return o.sMobile.isEmpty() ? o.user.phone : o.sMobile;
    }

    static BigDecimal income(Store st, Store.Order o) {
        JsonObject info = st.signInfo(o);
        return new BigDecimal(info.get("iPostage").getAsString()).add(new BigDecimal(info.get("iRefusedMoney").getAsString()))
                .subtract(new BigDecimal(info.get("iFine").getAsString())).setScale(2, RoundingMode.HALF_UP);
    }

    static void setButton(Store st, Store.User u, boolean on) {
        u.orderButton = on ? 1 : 0;
        if (on) for (Store.Order o : st.orders.values()) if (o.called && o.status == 0) offer(st, o);
    }

    /** Pushes a waiting order (type 1) to each courier taking orders near the sender who has not had it yet. */
    static void offer(Store st, Store.Order o) {
        for (Store.User c : st.users.values()) {
            if (c == o.user || o.pushedTo.contains(c.uid) || !Orders.available(c, o.method)) continue;
            double d = Store.km(c.lat, c.lon, o.sLat, o.sLon);
            if (d > c.range) continue;
            if (c.orderMode == 1 && o.reserve == 1 || c.orderMode == 2 && o.reserve == 0) continue;
            if (!c.destination.isEmpty() && c.dLat > -1000 && Store.km(c.dLat, c.dLon, o.rLat, o.rLon) > c.range) continue;
            int active = 0;
            for (Store.Order x : st.orders.values()) if (x.courier == c && st.open(x)) active++;
            o.pushedTo.add(c.uid);
            long now = Store.now();
            st.push(c, 1, obj("iDeliveryId", o.id, "iReceiverAddr", o.rAddr, "iFee", st.courierShare(o), "iItemType", o.itemType,
                    "iDistance", Store.km1(d), "iRemarks", o.remarks, "iStartTime", Store.time(now),
                    "iEndTime", Store.time(now + 60000L), "iSenderLon", o.sLon, "iSenderLat", o.sLat,
                    "iReserveTime", Store.time(st.pickupDue(o)), "iIsReserve", o.reserve, "iDeliveryNum", active,
                    "userStar", st.userStar(o.user), "iNightServiceFee", o.nightMoney, "iRingTime", 30,
                    "iTitle", "New order near you"));
        }
    }

    static long dayStart(long ms) {
        Calendar c = Store.calendar(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long weekStart(long ms) {
        Calendar c = Store.calendar(dayStart(ms));
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;   // days since Monday
        c.add(Calendar.DAY_OF_MONTH, -back);
        return c.getTimeInMillis();
    }
}
