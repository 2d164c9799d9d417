// Stand-in for the app's backend server: accounts, codes, passwords, profiles and invitations.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.fail;
import static backend.Store.obj;

class Accounts {
    static final long CODE_LIFE = 600000L, VERIFIED_LIFE = 1800000L;

    static void register(BackendServer s) {
        final Store st = s.store;
        s.route("gettoken", false, q -> {
            Store.User u = st.byPhone(q.s("mobile"));
            if (u == null || !u.password.equals(q.s("pwd"))) throw fail(-3001, "Wrong phone number or password");
            return st.tokenResult(u, st.token(u));
        });
        s.route("mobilelogout", true, q -> {
            st.tokens.remove(q.token);
            q.user.regId = "";
            return obj();
        });
        s.route("registermobile", false, q -> {
            String phone = phone(q.s("mobile"));
            if (st.byPhone(phone) != null) throw fail(-2001, "This phone number is already registered");
            sendCode(st, "reg", phone);
            return obj();
        });
        s.route("checkverificationcode", false, q -> {
            checkCode(st, "reg", q.s("mobile"), q.s("verificationCode"));
            return obj();
        });
        s.route("completeregistration", false, q -> {
            String phone = q.s("mobile");
            if (!verified(st, "reg", phone)) throw fail(-4003, "Verify the phone number again");
            if (st.byPhone(phone) != null) throw fail(-2001, "This phone number is already registered");
            if (q.s("password").length() < 8) throw fail(-3001, "The password needs at least 8 characters");
            Store.User inviter = q.has("invitationCode") ? st.byCode(q.s("invitationCode")) : null;
            if (q.has("invitationCode") && inviter == null) throw fail(-1009, "Unknown invitation code");
            Store.User u = st.newUser(phone, q.s("password"));
            st.verified.remove("reg:" + phone);
            if (inviter != null) {
                u.invitedBy = inviter.inviteCode;
                st.giveCoupon(u, st.couponKinds.get("WELCOME5"), "Invitation");
            }
            return st.tokenResult(u, st.token(u));
        });
        s.route("getphoneverificationcode", false, q -> {
            Store.User u = st.byPhone(q.s("phone"));
            if (u == null) throw fail(-1002, "This phone number is not registered");
            if (q.user != null && q.user != u) throw fail(-1007, "This is not your phone number");
            sendCode(st, "pwd", u.phone);
            return obj("iIsCourier", u.isCourier, "iCourierName", u.courierName);
        });
        s.route("checkphoneverificationcode", false, q -> {
            Store.User u = st.byPhone(q.s("phone"));
            if (u == null) throw fail(-1002, "This phone number is not registered");
            checkCode(st, "pwd", u.phone, q.s("verification"));
            if (u.isCourier == 2 && (q.s("IDCard").length() < 6 || !u.idCard.toUpperCase().endsWith(q.s("IDCard").toUpperCase()))) {
                st.verified.remove("pwd:" + u.phone);
                throw fail(-5001, "The ID number does not match");
            }
            return obj();
        });
        s.route("changenewpassword", false, q -> {
            Store.User u = q.user != null ? q.user : st.byPhone(q.s("phone"));
            if (u == null) throw fail(-1002, "This phone number is not registered");
            if (!verified(st, "pwd", u.phone) && !(q.user != null && verified(st, "login", u.phone)))
                throw fail(-4003, "Verify your identity again");
            if (q.s("newPwd").length() < 8) throw fail(-3001, "The password needs at least 8 characters");
            u.password = q.s("newPwd");
            st.verified.remove("pwd:" + u.phone);
            st.verified.remove("login:" + u.phone);
            for (Iterator<Map.Entry<String, Store.User>> it = st.tokens.entrySet().iterator(); it.hasNext(); )
                if (it.next().getValue() == u) it.remove();
            return obj();
        });
        BackendServer.Api checkPwd = q -> {
            if (!q.user.password.equals(q.s("pwd"))) throw fail(-3001, "Wrong password");
            st.verified.put("login:" + q.user.phone, Store.now());
            return obj();
        };
        s.route("checkloginpwd", true, checkPwd);
        s.route("checkuserpwd", true, checkPwd);
        s.route("getcodefornewmobile", true, q -> {
            if (!verified(st, "login", q.user.phone)) throw fail(-4003, "Enter your login password again");
            String phone = phone(q.s("newMobile"));
            if (st.byPhone(phone) != null) throw fail(-2001, "This phone number is already registered");
            sendCode(st, "mobile", phone);
            return obj();
        });
        s.route("checkverificode", true, q -> {
            String phone = q.s("newMobile");
            checkCode(st, "mobile", phone, q.s("verifiCode"));
            if (st.byPhone(phone) != null) throw fail(-2001, "This phone number is already registered");
            st.verified.remove("login:" + q.user.phone);
            if (q.user.courierMobile.equals(q.user.phone)) q.user.courierMobile = phone;
            q.user.phone = phone;
            return obj();
        });
        s.route("updateuserinfo", true, q -> {
            Store.User u = q.user;
            if (q.params.containsKey("name")) {
                if (q.s("name").isEmpty()) throw fail(-7, "The name is empty");
                u.name = q.s("name");
            }
            if (q.has("email") && !q.s("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(-7, "Invalid email");
            u.email = q.s("email");
            u.familyAddr = q.s("familyAddr");
            u.familyLat = u.familyAddr.isEmpty() ? "" : q.s("family_lat");
            u.familyLon = u.familyAddr.isEmpty() ? "" : q.s("family_lon");
            u.houseNumber = u.familyAddr.isEmpty() ? "" : q.s("houseNumber");
            u.jobAddr = q.s("jobAddr");
            u.jobLat = u.jobAddr.isEmpty() ? "" : q.s("job_lat");
            u.jobLon = u.jobAddr.isEmpty() ? "" : q.s("job_lon");
            u.jobHouse = u.jobAddr.isEmpty() ? "" : q.s("jobHouse");
            List<String> pic = q.pictures(1, 1);
            if (!pic.isEmpty()) {
                u.avatar = st.fileUrl(pic.get(0));
                if (u.courierPage == 1) u.courierAvatar = u.avatar;
            }
            return st.tokenResult(u, q.token);
        });
        s.route("postdevicetoken", true, q -> {
            if (q.has("deviceToken"))
                for (Store.User other : st.users.values()) if (other.regId.equals(q.s("deviceToken"))) other.regId = "";
            q.user.regId = q.s("deviceToken");
            q.user.regLang = q.s("appl");
            return obj();
        });
        s.route("changecurrentpage", true, q -> {
            Store.User u = q.user;
            int change = 0;
            if (u.internal == 1 && q.i("isCourierPage", 0) == 1) {
                change = 0;
            } else if (q.i("isCourierPage", 0) == 1) {
                if (u.isCourier == 2) u.courierPage = 1;
                else change = 1;
            } else {
                u.courierPage = 0;
            }
            if (u.courierPage == 1 && u.courierAvatar.isEmpty()) u.courierAvatar = u.avatar;
            return obj("iIsInternal", u.internal, "iIsCourier", u.isCourier, "iIsCourierPage", u.courierPage,
                    "iChangeToCourier", change, "iHadDrawPwd", u.drawPwd != null, "iRechargeBalance", u.coins,
                    "iHandsel", u.handsel, "iStarRating", u.courierPage == 1 ? st.courierStar(u) : st.userStar(u),
                    "iEquipmentStatus", u.equipment, "iImage", st.picture(), "iCourierName", u.courierName,
                    "iCourierURL", u.courierAvatar, "iMethodName", st.methodName(u.method), "iDeliveryMethod", u.method,
                    "iShowTutorial", u.showTutorial, "iFailReason", u.failReason,
                    "iDescription", "Become a courier: carry packages near you and earn money.",
                    "iPactTitle", "Courier agreement", "iPactContent", Store.PACT, "iMethodTitle", "Delivery methods",
                    "iMethodContent", Store.METHOD_TEXT);
        });
        s.route("changeuserinvitationcode", true, q -> {
            Store.User u = q.user;
            if (u.inviteChanged == 1) throw fail(-2005, "The invitation code was already changed");
            String code = newCode(st, q.s("invitationCode"), u);
            u.inviteCode = code;
            u.inviteChanged = 1;
            return obj("iInvitationCode", code, "iIsChange", 1, "iIsAvailable", 1);
        });
        s.route("getcourierinvitationcode", true, q -> {
            Store.User u = q.user;
            if (u.courierCode == null) u.courierCode = "FRO" + st.letters(8);
            return obj("iInvitationCode", u.courierCode, "iIsAvailable", u.isCourier == 2, "iIsChange", u.courierCodeChanged,
                    "iDescription", "Invite friends to become couriers.", "iDescSmall", "Share your code",
                    "iImage", st.picture(), "iActivityTitle", "Invite couriers", "iActivityDesc",
                    "A friend who applies with your code joins your team.");
        });
        s.route("changecourierinvitationcode", true, q -> {
            Store.User u = q.user;
            if (u.courierCodeChanged == 1) throw fail(-2005, "The invitation code was already changed");
            String code = newCode(st, q.s("invitationCode"), u);
            u.courierCode = code;
            u.courierCodeChanged = 1;
            return obj("iInvitationCode", code, "iIsChange", 1, "iIsAvailable", u.isCourier == 2);
        });
        s.route("checkdrawpwd", true, q -> {
            if (q.user.drawPwd == null || !q.user.drawPwd.equals(q.s("drawPwd"))) throw fail(-7001, "Wrong withdrawal password");
            st.verified.put("draw:" + q.user.phone, Store.now());
            return obj();
        });
        s.route("changenewdrawpwd", true, q -> {
            Store.User u = q.user;
            if (!q.s("newDrawPwd").matches("\\d{6}")) throw fail(-7001, "The withdrawal password has 6 digits");
            if (u.drawPwd != null && !verified(st, "draw", u.phone) && !verified(st, "pwd", u.phone))
                throw fail(-4003, "Verify your identity again");
            u.drawPwd = q.s("newDrawPwd");
            st.verified.remove("draw:" + u.phone);
            st.verified.remove("pwd:" + u.phone);
            return obj();
        });
        s.route("getuserinformation", true, q -> profile(st, st.users.get(q.i("uid", 0)), false, 0));
        s.route("getusercomment", true, q -> profile(st, st.users.get(q.i("uid", 0)), false, q.i("lastId", 0)));
        s.route("getcourierinfo", true, q -> profile(st, st.users.get(q.i("courierUID", 0)), true, 0));
        s.route("getcouriercomment", true, q -> profile(st, st.users.get(q.i("courierUid", 0)), true, q.i("lastId", 0)));
    }

    static String phone(String p) {
        if (!p.matches("\\d{11,}")) throw fail(-1001, "Invalid phone number");
        return p;
    }

    static String sendCode(Store st, String purpose, String phone) {
        String code = st.digits(6);
        st.codes.put(purpose + ":" + phone, new String[]{code, String.valueOf(Store.now())});
        st.sendSms(phone, "Your verification code is " + code);
        return code;
    }

    static void checkCode(Store st, String purpose, String phone, String code) {
        String[] c = st.codes.get(purpose + ":" + phone);
        if (c == null || !c[0].equals(code)) throw fail(-4002, "Wrong verification code");
        if (Store.now() - Long.parseLong(c[1]) > CODE_LIFE) throw fail(-4001, "The verification code expired");
        st.codes.remove(purpose + ":" + phone);
        st.verified.put(purpose + ":" + phone, Store.now());
    }

    static boolean verified(Store st, String purpose, String phone) {
        Long t = st.verified.get(purpose + ":" + phone);
        return t != null && Store.now() - t < VERIFIED_LIFE;
    }

    static String newCode(Store st, String code, Store.User me) {
        String c = code.trim().toUpperCase();
        if (!c.matches("FRO[A-Z0-9]{8,10}")) throw fail(-7, "The code needs 8 to 10 letters or digits");
        Store.User other = st.byCode(c);
        if (other != null && other != me) throw fail(-2006, "This code is taken");
        return c;
    }

    /** getCommentList: a profile (user or courier) with one page of the comments on it. */
    static JsonObject profile(Store st, Store.User u, boolean courier, int lastId) {
        if (u == null || (courier && u.isCourier != 2)) throw fail(-7, "Not found");
        List<Store.Order> rated = new ArrayList<>();
        int done = 0;
        double km = 0;
        for (Store.Order o : st.orders.values()) {
            if ((courier ? o.courier : o.user) != u) continue;
            if (o.status == 4 || o.status == 5) {
                done++;
                km += o.km;
            }
            if (courier ? o.uStar > 0 : o.cStar > 0) rated.add(0, o);
        }
        rated.sort((a, b) -> (courier ? b.uCommentId - a.uCommentId : b.cCommentId - a.cCommentId));
        JsonArray page = new JsonArray();
        int last = lastId;
        for (Store.Order o : rated) {
            int id = courier ? o.uCommentId : o.cCommentId;
            if (lastId > 0 && id >= lastId) continue;
            if (page.size() == 10) break;
            Store.User by = courier ? o.user : o.courier;
            String text = courier ? o.uComment : o.cComment;
            page.add(obj("iName", courier ? by.name : by.courierName, "iDate", Store.time(courier ? o.uCommentAt : o.cCommentAt),
                    "iAvatarURL", courier ? by.avatar : by.courierAvatar, "iComment", text.isEmpty() ? stars(courier ? o.uStar : o.cStar) : text,
                    "iCommentId", id));
            last = id;
        }
        String age = String.valueOf(Math.max(0, (Store.now() - u.registered) / (365L * 86400000L)));
        if (courier && u.idCard.length() >= 10 && u.idCard.substring(6, 10).matches("\\d{4}"))
            age = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - Integer.parseInt(u.idCard.substring(6, 10)));
        JsonObject info = obj("iName", courier ? u.courierName : u.name, "iAge", age,
                "iAvatarURL", courier ? u.courierAvatar : u.avatar, "iCountDelivery", done, "iCountDistance", Store.km1(km),
                "iCountComment", rated.size(), "iStarRating", courier ? st.courierStar(u) : st.userStar(u));
        return obj(courier ? "iCourierInfo" : "iUserInfo", info, "iCommentList", page, "iLastId", last);
    }

    static String stars(int n) {
        return n + (n == 1 ? " star" : " stars");
    }
}
