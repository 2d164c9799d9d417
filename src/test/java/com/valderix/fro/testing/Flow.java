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
        try {
            Statics.reset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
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
        // a permission request (no component) goes to the system's dialog, not to the app: skipped
        Ui.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null && started[0].getComponent() != null);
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

    /**
     * Taps the home screen's menu button (menuBtnId), then the drawer item titled titleRes; the app
     * opens the item's page once the drawer has closed (the host draws frames meanwhile).
     */
    public static void drawerItem(Activity root, int menuBtnId, int titleRes) throws Exception {
        android.support.v4.widget.DrawerLayout dl = root.findViewById(R.id.rootMain_drawer_layout);
        Ui.waitFor(() -> root.findViewById(menuBtnId) != null);
        click(root, menuBtnId);
        Ui.waitFor(() -> Ui.frame(root) && dl.isDrawerOpen(android.view.Gravity.START));
        android.widget.ListView list = root.findViewById(R.id.rootMain_drawer_listView);
        String title = root.getString(titleRes);
        int pos = 0;
        while (!title.equals(((com.valderix.fro.cache.CacheItem) list.getAdapter().getItem(pos)).getTitle())) pos++;
        list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
        Ui.waitFor(() -> Ui.frame(root) && !dl.isDrawerVisible(android.view.Gravity.START));
    }

    /** Runs, as the host would, every service the app asked to start (IntentServices handle the intent). */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(i.getComponent().getClassName()), i)
                    .create().startCommand(0, 1);
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the latest toast shows the string resId. */
    public static void toast(int resId) throws Exception {
        String expected = RuntimeEnvironment.getApplication().getString(resId);
        Ui.waitFor(() -> expected.equals(lastToast()));
    }

    /**
     * Waits for the app's calls still in flight, so that they answer inside this test, then stops
     * the backend.
     * Static state outlives this test's Android environment: WebUtil's pool would otherwise post
     * a late answer into the next test, and ViewHelper keeps its Toast in a static field.
     */
    public void stop() {
        try {
            Statics.end();
            java.lang.reflect.Field pool = com.valderix.fro.apiUtil.WebUtil.class.getDeclaredField("executor");
            pool.setAccessible(true);
            final java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) pool.get(null);
            long end = System.currentTimeMillis() + 5000;
            while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            java.lang.reflect.Field toast = com.valderix.fro.util.ViewHelper.class.getDeclaredField("toast");
            toast.setAccessible(true);
            toast.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            server.stop();
        }
    }
}
