// Stand-in for the app's backend server: coupons, payments, coin recharges, the courier wallet and withdrawals.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;

import static backend.BackendServer.fail;
import static backend.Store.obj;

class Wallet {
    static final BigDecimal FEE_RATE = new BigDecimal("0.01"), MIN_FEE = new BigDecimal("0.1");

    static void register(BackendServer s) {
        final Store st = s.store;
        s.route("getuserdiscount", true, q -> {
            q.user.couponDot = false;
            return obj("iDiscountList", coupons(st, q.user), "iCode666Free", st.paidOrders(q.user));
        });
        s.route("insertdiscountcode", true, q -> {
            if (!q.has("discountCode")) throw fail(-10001, "Enter a coupon code");
            Store.CouponKind k = st.couponKinds.get(q.s("discountCode").toUpperCase());
            if (k == null) throw fail(-10001, "Unknown coupon code");
            for (Store.Coupon c : q.user.coupons) if (c.kind == k) throw fail(-10003, "This coupon code was already used");
            st.giveCoupon(q.user, k, "Code " + k.code);
            q.user.couponDot = false;
            return obj("iDiscountList", coupons(st, q.user), "iCode666Free", st.paidOrders(q.user));
        });
        s.route("getdiscountdetail", true, q -> {
            Store.Coupon c = st.coupon(q.user, q.i("uDiscountId", 0));
            if (c == null) throw fail(-7, "Coupon not found");
            String content = c.kind.type == 1 ? c.kind.value + " yuan off an order."
                    : c.kind.type == 2 ? "Pay " + new BigDecimal(c.kind.value).movePointRight(2).stripTrailingZeros().toPlainString() + "% of an order."
                    : "Orders cost " + c.kind.d1 + " of the price; from your order number " + c.kind.num + " on, " + c.kind.d2 + ".";
            return obj("iDetailInfo", obj("iType", c.kind.type, "iTitle", c.kind.title, "iContent", content,
                    "iImage", st.picture(), "iDate", Store.time(c.start), "iExpiredDate", Store.time(c.expire), "iValue", c.kind.value));
        });
        s.route("getrechargedetail", true, q -> obj("iRechargeBalance", q.user.coins, "iHandsel", q.user.handsel,
                "iRechargeTitle", Store.RECHARGE_TITLE, "iRechargeDesc", Store.RECHARGE_DESC,
                "iAvailableMoney", q.user.isCourier == 2 ? q.user.wallet : BigDecimal.ZERO, "iRechargeInfo", q.user.coinLog));
        s.route("submitrecharge", true, q -> {
            Store.User u = q.user;
            BigDecimal amount = Store.dec(q.s("amount"));
            if (amount == null || amount.signum() <= 0) throw fail(-7, "Enter an amount");
            int type = q.i("transactionType", 1);
            if (type == 3 && (u.drawPwd == null || !u.drawPwd.equals(q.s("drawPwd")))) throw fail(-7001, "Wrong withdrawal password");
            if (type == 3 && u.wallet.compareTo(amount) < 0) throw fail(-20003, "Your balance is too low");
            Store.Tx t = tx(st, u, "recharge", null, amount, type);
            if (type == 3) {
                u.wallet = u.wallet.subtract(amount);
                st.walletLog(u, amount, true, 3, 3, "Coin recharge", "Recharged coins", t.code);
                settle(st, t);
            }
            return payAnswer(st, t);
        });
        s.route("cancelsubmitrecharge", true, q -> cancel(st, q, q.s("tranId")));
        s.route("paymentfororder", true, q -> {
            Store.Order o = Orders.own(st, q);
            int type = q.i("transactionType", 1);
            Store.Tx t;
            if (o.status == 1) {
                if (Store.now() > o.payDeadline) throw fail(-10004, "The time to pay is over");
                Store.Coupon c = q.i("discountId", 0) > 0 && q.i("discountId", 0) != o.couponId ? usable(st, q.user, q.i("discountId", 0)) : null;
                t = tx(st, q.user, "order", o, c == null ? o.pay : st.applyCoupon(o.fee, c, q.user), type);
                t.couponId = c == null ? 0 : c.id;
            } else if (o.status == 3 && o.refused == 1 && o.returnPaid == 0) {
                if (Store.now() > o.refuseDeadline) throw fail(-10004, "The time to pay is over");
                t = tx(st, q.user, "return", o, o.rMoney, type);
            } else {
                throw fail(-7, "This order has nothing to pay");
            }
            if (type == 4) {
                if (q.user.coins.add(q.user.handsel).compareTo(t.amount) < 0) throw fail(-20003, "Not enough coins");
                BigDecimal fromCoins = q.user.coins.min(t.amount);
                q.user.coins = q.user.coins.subtract(fromCoins);
                q.user.handsel = q.user.handsel.subtract(t.amount.subtract(fromCoins));
                st.coinLog(q.user, Store.money(t.amount), true, "Order payment", "Order " + o.code, o.code);
            }
            if (type == 4 || t.amount.signum() == 0) settle(st, t);
            return payAnswer(st, t);
        });
        s.route("alipaysign", true, q -> {
            String content = q.s("signContent");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"out_trade_no\"\\s*:\\s*\"([^\"]*)\"").matcher(content);
            Store.Tx t = null;
            if (m.find()) for (Store.Tx x : st.txs.values()) if (x.code.equals(m.group(1)) && x.user == q.user) t = x;
            if (t == null || !t.state.equals("pending")) throw fail(-7, "No payment waits for this order");
            if ((q.i("isRecharge", 0) == 1) != t.kind.equals("recharge")) throw fail(-7, "Wrong kind of payment");
            try {
                // The sign here is a SHA-256 hex digest of the content plus the payment code, and
                // the string carries no sign_type. Alipay's app payment string instead needs an
                // RSA signature made with the merchant's private key, so Alipay would not accept
                // this string.
                return obj("iSign", "app_id=standin&method=alipay.trade.app.pay&biz_content="
                        + URLEncoder.encode(content, "UTF-8") + "&sign=" + sha(content + t.code));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        });
        s.route("cancelpaymentorder", true, q -> cancel(st, q, q.s("transactionId")));
        s.route("getwalletinfo", true, q -> obj("iBalance", q.user.wallet, "iWalletInfo", q.user.walletLog));
        s.route("withdrawapi", true, q -> {
            Store.User u = Courier.approved(q);
            return obj("iHadDrawPwd", u.drawPwd != null, "iDescTitle", "Withdrawal rules",
                    "iDesc", "A fee of 1% (at least 0.1 yuan) is charged. Withdrawals arrive within 2 working days.",
                    "iIsButton", 1, "iRemark", "At least 1 yuan per withdrawal.", "iAvailableCash", u.wallet,
                    "iWithDrawMoney", u.withdrawn, "iProbabilityOfFee", FEE_RATE.toPlainString(), "iWithAmount", "0",
                    "iApplyType", 1);
        });
        s.route("getapplyforcashverifi", true, q -> {
            Accounts.sendCode(st, "cash", Courier.approved(q).phone);
            return obj();
        });
        s.route("executeapplyforcash", true, q -> {
            Store.User u = Courier.approved(q);
            int type = q.i("type", 1);
            BigDecimal money = amount(u, q.s("money"));
            if (type == 1) {
                if (!q.has("accountNumber")) throw fail(-20005, "Enter the account");
                if (!q.has("name")) throw fail(-20006, "Enter the account name");
                if (u.drawPwd == null || !u.drawPwd.equals(q.s("drawPwd"))) throw fail(-7001, "Wrong withdrawal password");
            }
            Accounts.checkCode(st, "cash", u.phone, q.s("verifiCode"));
            if (type == 1) withdraw(st, u, money, "Alipay " + q.s("accountNumber"));
            return obj("iApplyType", type == 1 ? 1 : 2);
        });
        s.route("weixinauthorized", true, q -> {
            Store.User u = Courier.approved(q);
            BigDecimal money = amount(u, q.s("money"));
            if (!Accounts.verified(st, "cash", u.phone)) throw fail(-4003, "Get a new verification code");
            if (u.drawPwd == null || !u.drawPwd.equals(q.s("drawPwd"))) throw fail(-7001, "Wrong withdrawal password");
            if (!q.has("code") || q.s("code").equals("null")) throw fail(-20007, "WeChat did not authorize");
            st.verified.remove("cash:" + u.phone);
            withdraw(st, u, money, "WeChat");
            return obj();
        });
    }

    static JsonArray coupons(Store st, Store.User u) {
        JsonArray valid = new JsonArray(), rest = new JsonArray();
        for (Store.Coupon c : u.coupons) (!c.used && Store.now() < c.expire ? valid : rest).add(st.couponItem(c));
        valid.addAll(rest);
        return valid;
    }

    static Store.Coupon usable(Store st, Store.User u, int id) {
        Store.Coupon c = st.coupon(u, id);
        if (c == null) throw fail(-10001, "Coupon not found");
        if (c.used) throw fail(-10003, "The coupon was already used");
        if (Store.now() >= c.expire) throw fail(-10002, "The coupon expired");
        return c;
    }

    static Store.Tx tx(Store st, Store.User u, String kind, Store.Order o, BigDecimal amount, int type) {
        Store.Tx t = new Store.Tx();
        t.id = st.id();
        t.code = "T" + new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date(Store.now())) + t.id;
        t.kind = kind;
        t.user = u;
        t.order = o;
        t.amount = amount.setScale(2, RoundingMode.HALF_UP);
        t.type = type;
        st.txs.put(t.id, t);
        return t;
    }

    static JsonObject payAnswer(Store st, Store.Tx t) {
        String nonce = st.letters(16);
        // The prepay id here is "wx" plus the payment code, and the sign is a SHA-256 of the code
        // and the nonce. In WeChat Pay, the prepay id is issued by WeChat's order API, and the
        // app's sign is computed over the payment fields with the merchant key.
        return obj("iTransactionId", String.valueOf(t.id), "iTransactionType", t.type, "iPostage", Store.money(t.amount),
                "iOrderformCode", t.code, "iPrepayid", t.type == 2 ? "wx" + t.code : "", "iNoncestr", nonce,
                "iTimestamp", String.valueOf(Store.now() / 1000), "iSign", t.type == 2 ? sha(t.code + nonce) : "",
                "iRechargeBalance", t.user.coins, "iHandsel", t.user.handsel, "iState", t.state);
    }

    static JsonObject cancel(Store st, BackendServer.Req q, String id) {
        Store.Tx t = st.txs.get(parse(id));
        if (t == null || t.user != q.user) throw fail(-7, "Payment not found");
        if (t.state.equals("pending")) t.state = "cancelled";
        return obj("iState", t.state);
    }

    static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** What the payment service's notice does: the money arrived. */
    static void settle(Store st, Store.Tx t) {
        t.state = "paid";
        Store.Order o = t.order;
        Store.User u = t.user;
        if (t.kind.equals("recharge")) {
            BigDecimal gift = t.amount.compareTo(new BigDecimal("100")) >= 0
                    ? t.amount.multiply(new BigDecimal("0.1")).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
            u.coins = u.coins.add(t.amount);
            u.handsel = u.handsel.add(gift);
            st.coinLog(u, Store.money(t.amount), false, "Recharge", gift.signum() > 0 ? "Gift " + Store.money(gift) : "Recharge", t.code);
            Store.Notice n = st.notice(u, false, 9, "Recharge done", "You recharged " + Store.money(t.amount) + " coins.");
            n.money = Store.money(t.amount);
            n.payType = 4;              // "Paid to": the money went to the coin wallet
        } else if (t.kind.equals("order")) {
            if (t.couponId > 0) {
                Store.Coupon c = st.coupon(u, t.couponId);
                if (c != null) c.used = true;
                o.couponId = t.couponId;
                o.pay = t.amount;
            }
            o.paid = t.amount;
            o.payType = t.type;
            o.paidAt = Store.now();
            o.status = 2;
            st.orderPush(o.courier, 3, o);
        } else {
            o.paid = o.paid.add(t.amount);
            o.returnPaid = 1;
            o.status = 6;
            o.signCode = Orders.uniqueCode(st);
            o.smsAt = Store.now();
            o.arriveAt = o.smsAt + Store.carrySeconds(o.method, o.km) * 1000L;
            st.sendSms(Courier.senderPhone(o), "Sign code " + o.signCode + " for your returned package");
            st.notice(o.courier, true, 18, "Return to sender", "The sender paid the return fee of order " + o.code + ".").name = Store.senderName(o);
            st.orderPush(o.courier, 3, o);
        }
    }

    /** Cancels an order that has not been picked up and gives back what was paid. */
    static void refund(Store st, Store.Order o, String reason) {
        Store.User u = o.user;
        if (o.paid.signum() > 0) {
            if (o.payType == 4) {
                u.coins = u.coins.add(o.paid);
                st.coinLog(u, Store.money(o.paid), false, "Refund", "Order " + o.code, o.code);
            }
            Store.Notice n = st.notice(u, false, 9, "Refund", "Order " + o.code + " was cancelled; " + Store.money(o.paid) + " yuan were refunded.");
            n.money = Store.money(o.paid);
            n.payType = o.payType;
        }
        if (o.couponId > 0) {
            Store.Coupon c = st.coupon(u, o.couponId);
            if (c != null) c.used = false;
        }
        o.status = -2;
        o.cancelledAt = Store.now();
        o.cancelReason = reason == null ? "" : reason;
    }

    static BigDecimal amount(Store.User u, String s) {
        BigDecimal m = Store.dec(s);
        if (m == null || m.compareTo(BigDecimal.ONE) < 0) throw fail(-7, "At least 1 yuan");
        if (m.compareTo(u.wallet) > 0) throw fail(-20003, "The amount is more than your balance");
        return m.setScale(2, RoundingMode.HALF_UP);
    }

    static void withdraw(Store st, Store.User u, BigDecimal money, String to) {
        BigDecimal fee = money.multiply(FEE_RATE).setScale(2, RoundingMode.HALF_UP).max(MIN_FEE);
        u.wallet = u.wallet.subtract(money);
        u.withdrawn = u.withdrawn.add(money);
        st.walletLog(u, money, true, 2, to.startsWith("WeChat") ? 2 : 1, "Withdrawal", "To " + to + ", fee " + Store.money(fee), "");
        st.notice(u, true, 10, "Withdrawal submitted", Store.money(money) + " yuan go to " + to + " (fee " + Store.money(fee) + ").").money = Store.money(money);
    }

    static String sha(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
