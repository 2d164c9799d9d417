package com.valderix.fro.testing;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.amap.api.location.AMapLocationClient;
import com.valderix.fro.R;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Steps to the settings area: the home screen, its drawer and the pages the drawer opens. */
public final class SettingsSteps {
    /** Drawer item ids (RootContainerActivity.refreshHeader / showCourierHome); PROFILE is the header's edit button. */
    public static final int SETTINGS = 4, HELP = 6, PROFILE = 9, ABOUT = 12;
    public static final String PHONE = "13800000001", PWD = "password1";

    private SettingsSteps() {}

    /** A user the backend holds logs in (camera, phone state and storage allowed by the host); the home screen. */
    public static FragmentActivity home(Flow flow) throws Exception {
        flow.server.addUser(PHONE, PWD, "Ann");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (FragmentActivity) flow.login(PHONE, PWD);
    }

    /**
     * An approved courier (tutorial seen, courier page on; equipped: asked for equipment and the
     * service approved it; with a withdrawal password if drawPwd is given) logs in with the device
     * located; the courier home.
     */
    public static FragmentActivity courierHome(Flow flow, boolean equipped, String drawPwd) throws Exception {
        flow.server.addUser(PHONE, PWD, "Ann");
        flow.server.makeCourier(PHONE, true);
        OrderSteps o = new OrderSteps(flow);
        String token = o.token(PHONE);
        o.post("changecurrentpage", token, null, "isCourierPage", "1");
        if (equipped) {
            o.post("changeequipment", token, null, "isEquipment", "1");
            flow.server.makeCourier(PHONE, true);
        }
        if (drawPwd != null) o.post("changenewdrawpwd", token, null, "newDrawPwd", drawPwd);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        AMapLocationClient.setDevicePosition(31.23, 121.47);
        final FragmentActivity home = (FragmentActivity) flow.login(PHONE, PWD);
        Ui.waitFor(() -> content(home) instanceof ExpressHomeFragment && home.findViewById(R.id.expressHomeMenuBtn) != null);
        return home;
    }

    /** Home menu button → drawer → the item (or the header's edit button for PROFILE); the drawer then closes. */
    public static void drawer(final FragmentActivity home, int itemId) throws Exception {
        Ui.waitFor(() -> menuButton(home) != null);
        menuButton(home).performClick();
        final DrawerLayout d = home.findViewById(R.id.rootMain_drawer_layout);
        Ui.waitFor(() -> Ui.frame(home) && d.isDrawerOpen(Gravity.START));
        if (itemId == PROFILE) {
            Flow.click(home, R.id.rootDrawer_head_editProfileBtn);
        } else {
            ListView list = home.findViewById(R.id.rootMain_drawer_listView);
            int pos = 0;
            while (list.getAdapter().getItemId(pos) != itemId) pos++;
            list.performItemClick(list.getChildAt(pos), pos, itemId);
        }
        Ui.waitFor(() -> Ui.frame(home) && !d.isDrawerVisible(Gravity.START));
    }

    /** The drawer item's page shown in the home screen. */
    public static Fragment page(final FragmentActivity home, int itemId, final Class<?> cls) throws Exception {
        drawer(home, itemId);
        Ui.waitFor(() -> Ui.frame(home) && cls.isInstance(content(home)) && content(home).getView() != null);
        return content(home);
    }

    private static View menuButton(FragmentActivity home) {
        View v = home.findViewById(R.id.userHome_main_naviLeftBtn);
        return v != null ? v : home.findViewById(R.id.expressHomeMenuBtn);
    }

    public static Fragment content(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("newcontent");
    }
}
