package com.valderix.fro;

import android.app.Activity;

import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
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
}
