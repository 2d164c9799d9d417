package com.valderix.fro;

import android.app.Activity;

import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Flow flow = new Flow();

    @After
    public void tearDown() {
        flow.stop();
    }

    /** A3: a real login through LoginMain reaches the home screen. */
    @Test
    public void loginReachesHome() throws Exception {
        flow.server.addUser("13800000001", "password1", "Ann");
        Activity home = flow.login("13800000001", "password1");
        assertTrue(home instanceof RootContainerActivity);
    }

    /** A3: a wrong password shows the -3001 message. */
    @Test
    public void wrongPasswordShowsMessage() throws Exception {
        flow.server.addUser("13800000001", "password1", "Ann");
        Activity login = flow.loginScreen();
        Flow.signIn(login, "13800000001", "password2");
        final String expected = RuntimeEnvironment.getApplication().getString(R.string.invalid_login_nameOrPwd);
        Ui.waitFor(() -> expected.equals(Flow.lastToast()));
        assertEquals(expected, Flow.lastToast());
    }

    /** A3 checks: a phone shorter than 11 or a password shorter than 8 is refused before anything is sent. */
    @Test
    public void shortPhoneOrPasswordShowsToast() throws Exception {
        Activity login = flow.loginScreen();
        Flow.signIn(login, "1380000000", "password1");
        AccountTest.waitToast(R.string.empty_invalid_phone);
        Flow.signIn(login, "13800000001", "passwor");
        AccountTest.waitToast(R.string.empty_invalid_password);
        assertFalse(flow.server.calls().contains("gettoken"));
    }

    /** A3: an internal account gets a dialog and is logged out again; home does not open. */
    @Test
    public void internalAccountShowsDialog() throws Exception {
        flow.server.addUser("13800000001", "password1", "Ann");
        flow.server.setInternal("13800000001", true);
        Activity login = flow.loginScreen();
        Flow.signIn(login, "13800000001", "password1");
        String message = login.getString(R.string.invalid_courier_byInner);
        Ui.waitFor(() -> Ui.dialogTexts().contains(message));
        assertFalse(SessionUtil.getInstance().isLoggedIn());
        for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(login).getNextStartedActivity()) != null; )
            assertNull(i.getComponent());   // only the system's permission request
    }

    /** A3: the login screen preloads the server's poster (showposterimage) and keeps its URL and expiry. */
    @Test
    public void loginScreenPreloadsPoster() throws Exception {
        flow.loginScreen();
        String url = flow.server.store.advertUrl;
        Ui.waitFor(() -> url.equals(PrefStore.getGuideAdverPrefs().getString("iAdverUrl", "")));
        assertFalse(PrefStore.getGuideAdverPrefs().getString("iExpiredTime", "").isEmpty());
    }
}
