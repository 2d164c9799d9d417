/*
 * Tests move one plain user between the user and courier sides and end that user's session, all
 * through a real home activity's UI. setUp clears SessionUtil's static singleton and adds one
 * account, which home() signs in with and every test uses. Server-side changes such as rejecting,
 * approving, marking internal or changing the password are made between UI steps, so each test
 * sees how the next switch or poll reacts. post() sends plain HTTP form calls to the same server,
 * as another device would.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.applyCourier.CourierAppliedFail;
import com.valderix.fro.applyCourier.CourierAppliedSuccess;
import com.valderix.fro.applyCourier.CourierRootApplyIndex;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;
import com.valderix.fro.login.LoginMain;
import com.valderix.fro.setPage.SetPageUser;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.user.homePage.NormalUserHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import static com.valderix.fro.AccountTest.content;
import static com.valderix.fro.AccountTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A6 switching between the user and courier side, A7 log out, forced logout and token expiry. */
@RunWith(RobolectricTestRunner.class)
public class SwitchSideTest {
    private static final String PHONE = "13800000003";
    private final Flow flow = new Flow();

    @Before
    public void setUp() throws Exception {
        // The private static instance field is set to null, so SessionUtil's singleton starts with
        // no session from an earlier test in the same JVM.
        java.lang.reflect.Field f = SessionUtil.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // This is the only account the tests use. home() signs in with its phone number and
        // password1.
        flow.server.addUser(PHONE, "password1", "Cat");
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    /** Logs in; the login screen is then paused and stopped, as the host does when home opens. */
    private Activity home() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivityContainer.class);
        // The container activity is told which fragment to host through its fully qualified class
        // name, passed as an extra.
        intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
        ActivityController<ModalActivityContainer> login = Robolectric.buildActivity(ModalActivityContainer.class, intent).setup();
        Flow.signIn(login.get(), PHONE, "password1");
        Activity home = Flow.next(login.get());
        // The login activity is paused and stopped only after home has been taken from it with
        // Flow.next.
        login.pause().stop();
        waitShown(home, NormalUserHome.class);
        return home;
    }

    /** Drags the drawer's switch thumb to the other end, as a finger does. */
    private static void dragSwitch(Activity home) throws Exception {
        CompoundButton sw = home.findViewById(R.id.rootDrawer_footer_switchBtn);
        // Thumb width and track length are scaled from 110 and 379. range is how far the thumb
        // centre can travel, and y is half the thumb width. For example, with unscaled values the
        // thumb centres lie at 55 and 324.
        float thumb = ScreenDimens.scaleWidth(110), range = ScreenDimens.scaleWidth(379) - thumb, y = thumb / 2;
        // from and to are the two thumb-centre positions, swapped according to the checked state,
        // so each call drags toward the opposite end.
        float from = sw.isChecked() ? thumb / 2 : range + thumb / 2, to = sw.isChecked() ? range + thumb / 2 : thumb / 2;
        // The first move lies exactly one touch slop past the start, in the drag's direction. The
        // switch can then take the gesture as a drag before the midpoint and end arrive.
        float slop = ViewConfiguration.get(home).getScaledTouchSlop();
        long t = SystemClock.uptimeMillis();
        float[] xs = {from, from + Math.signum(to - from) * slop, (from + to) / 2, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // All four events share down time t and are 40 ms apart, forming one gesture: down, move,
        // move, up.
        for (int i = 0; i < 4; i++) sw.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, actions[i], xs[i], y, 0));
        Ui.waitFor(() -> true);
    }

    /**
     * The switch's checked state is what these tests take as being on the courier side.
     */
    private static boolean courierSide(Activity home) {
        return ((CompoundButton) home.findViewById(R.id.rootDrawer_footer_switchBtn)).isChecked();
    }

    /** A6: a plain user switches to the courier side (the apply page) and back to the user home. */
    @Test
    public void switchToCourierSideAndBack() throws Exception {
        Activity home = home();
        dragSwitch(home);
        waitShown(home, CourierRootApplyIndex.class);
        assertTrue(courierSide(home));
        dragSwitch(home);
        waitShown(home, NormalUserHome.class);
        assertFalse(courierSide(home));
        // Each of the two switches must have made exactly one changecurrentpage call.
        assertEquals(2, java.util.Collections.frequency(flow.server.calls(), "changecurrentpage"));
    }

    /** A6: the courier page follows iIsCourier (rejected, approved before and after the tutorial); the help page's broadcast switches too. */
    @Test
    public void courierPageFollowsApplicationState() throws Exception {
        // The rejection is set before login, so the first courier page shown is the failure page.
        flow.server.rejectCourier(PHONE, "Photo unreadable");
        Activity home = home();
        // This sends the web-apply local broadcast instead of dragging the switch. It must switch
        // to the courier side too.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.valderix.fro.webApplyCourier"));
        waitShown(home, CourierAppliedFail.class);
        dragSwitch(home);
        waitShown(home, NormalUserHome.class);

        // Courier status changes on the server between switches. With false the courier side shows
        // the success page, and with true it shows the courier home.
        flow.server.makeCourier(PHONE, false);
        dragSwitch(home);
        waitShown(home, CourierAppliedSuccess.class);
        dragSwitch(home);
        waitShown(home, NormalUserHome.class);

        flow.server.makeCourier(PHONE, true);
        dragSwitch(home);
        waitShown(home, ExpressHomeFragment.class);
        assertTrue(courierSide(home));
    }

    /** A6: an internal account may not use the courier side: dialog, and the switch goes back. */
    @Test
    public void internalAccountStaysOnUserSide() throws Exception {
        Activity home = home();
        // The account is marked internal only after login, so the app learns of it only on the
        // switch.
        flow.server.setInternal(PHONE, true);
        dragSwitch(home);
        String message = home.getString(R.string.invalid_courier_byInner);
        Ui.waitFor(() -> Ui.dialogTexts().contains(message));
        // After the single button is clicked, the switch must be unchecked again and the user home
        // must still be the content.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_onlyBtn).performClick();
        assertFalse(courierSide(home));
        assertTrue(content(home) instanceof NormalUserHome);
    }

    /** A7: settings, log out, confirm: the server ends the session and the app clears it and shows login. */
    @Test
    public void logOutFromSettings() throws Exception {
        Activity home = home();
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_set);
        waitShown(home, SetPageUser.class);
        Flow.click(home, R.id.userSet_main_logOutBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
        Activity login = Flow.next(home);
        waitShown(login, LoginMain.class);
        assertTrue(flow.server.calls().contains("mobilelogout"));
        assertFalse(SessionUtil.getInstance().isLoggedIn());
        // The token must be gone from the loginInfo preferences. Because the default is also an
        // empty string, a removed key passes the check too.
        assertEquals("", home.getSharedPreferences("loginInfo", 0).getString("iToken", ""));
    }

    /** Waits for the app's next poll (15 s), confirms the dialog with the message and returns the screen opened. */
    private static Activity confirmLoggedOut(Activity home, String message) throws Exception {
        // The main looper's clock moves 16 seconds, one past the 15-second poll, so the next poll
        // is sent and its answer handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Ui.waitFor(() -> Ui.dialogTexts().contains(message));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_onlyBtn).performClick();
        Activity login = Flow.next(home);
        waitShown(login, LoginMain.class);
        assertFalse(SessionUtil.getInstance().isLoggedIn());
        assertEquals("", home.getSharedPreferences("loginInfo", 0).getString("iToken", ""));
        return login;
    }

    /** A7: a login on another device ends this session (-333): dialog, everything cleared, login. */
    @Test
    public void loginElsewhereForcesLogout() throws Exception {
        Activity home = home();
        // A sign-in with the same account outside the app must make the next poll raise the
        // other-device dialog.
        post("gettoken", "mobile", PHONE, "pwd", "password1");
        confirmLoggedOut(home, "Your account was logged in on another device. Please log in again.");
    }

    /** A7: the session token is no longer valid (password reset elsewhere): TokenExpiredListener, cleared, login. */
    @Test
    public void expiredTokenLeadsToLogin() throws Exception {
        Activity home = home();
        // Password reset by phone: the test requests a code, checks it with the code the server
        // recorded, then sets password2. The app's old token then fails on its next poll.
        post("getphoneverificationcode", "phone", PHONE);
        post("checkphoneverificationcode", "phone", PHONE, "verification", flow.server.lastSmsCode(PHONE), "IDCard", "");
        post("changenewpassword", "phone", PHONE, "newPwd", "password2");
        confirmLoggedOut(home, home.getString(R.string.invalid_token_error));
    }

    /** Another device's call to the server. */
    private String post(String api, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        // kv holds keys and values in turn. Values are URL-encoded and pairs are joined with &, so
        // ("phone", "1", "newPwd", "a b") gives phone=1&newPwd=a+b.
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + flow.server.getPort() + "/" + api).openConnection();
        // setDoOutput makes HttpURLConnection send a POST, carrying the body written below.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The \A delimiter makes the Scanner return the whole response as one token.
        String answer = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Every call must answer with iResult 0. If not, the raw answer becomes the failure
        // message.
        assertTrue(answer, answer.contains("\"iResult\":0"));
        return answer;
    }
}
