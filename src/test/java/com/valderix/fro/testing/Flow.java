package com.valderix.fro.testing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.amap.api.location.AMapLocationClient;
import com.valderix.fro.R;
import com.valderix.fro.container.ModalActivityContainer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A run of the app behind the launcher's check, against a fresh backend stand-in: the screen a
 * user reaches next (the login screen) and what a user does from there.
 */
public final class Flow {
    public final BackendServer server = new BackendServer();

    public Flow() {
        server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("serverSettings", 0).edit()
                .putString("baseUrl", "http://127.0.0.1:" + server.getPort() + "/").commit();
        AMapLocationClient.clearDevicePosition();
    }

    /** The login screen, as the launcher opens it. */
    public Activity loginScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModalActivityContainer.class);
        intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
        return Robolectric.buildActivity(ModalActivityContainer.class, intent).setup().get();
    }

    /** Types the phone and password into the login screen and taps sign in. */
    public static void signIn(Activity login, String phone, String password) {
        type(login, R.id.loginMain_account_numberEditTv, phone);
        type(login, R.id.loginMain_account_pwdEditTv, password);
        click(login, R.id.loginMain_signIn_goBtn);
    }

    /** Logs in an account the backend holds and returns the home screen the app opens. */
    public Activity login(String phone, String password) throws Exception {
        Activity login = loginScreen();
        signIn(login, phone, password);
        return next(login);
    }

    /** Waits until the activity asks the host to start another, then starts it as the host does. */
    public static Activity next(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        Ui.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public void stop() {
        server.stop();
    }
}
