package com.valderix.fro.testing;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.amap.api.location.AMapLocationClient;
import com.valderix.fro.R;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Courier earnings steps: a courier who delivered a real order (made by a sender, accepted,
 * paid, picked up and signed over HTTP), logged in on the courier side, and the drawer items.
 */
public final class EarningsSteps {
    public static final String COURIER = OrderSteps.COURIER, PWD = OrderSteps.PWD;

    private final Flow flow;
    public final OrderSteps orders;

    public EarningsSteps(Flow flow) {
        this.flow = flow;
        orders = new OrderSteps(flow);
    }

    /** A sender's order the courier took, was paid for, picked up and signed (the courier's income). */
    public void deliveredOrder() throws Exception {
        orders.acceptedOrder(true);
        orders.pickUp();
        orders.sign();
        orders.post("changecurrentpage", orders.courierToken, null, "isCourierPage", "1");
    }

    /** An approved courier (walking) on the courier side, with no orders. */
    public void courier() throws Exception {
        flow.server.addUser(COURIER, PWD, "Cody Courier");
        flow.server.makeCourier(COURIER, true);
        orders.post("changecurrentpage", orders.token(COURIER), null, "isCourierPage", "1");
    }

    /** The courier logs in and reaches the courier home. */
    public FragmentActivity courierHome() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AMapLocationClient.setDevicePosition(OrderSteps.R_LAT, OrderSteps.R_LON);
        final FragmentActivity home = (FragmentActivity) flow.login(COURIER, PWD);
        Ui.waitFor(() -> content(home) instanceof ExpressHomeFragment && home.findViewById(R.id.expressHomeMenuBtn) != null);
        return home;
    }

    /** Home menu button → the drawer item titled titleRes; returns the screen the drawer opens. */
    public static Fragment drawer(final FragmentActivity home, int titleRes) throws Exception {
        Flow.drawerItem(home, R.id.expressHomeMenuBtn, titleRes);
        Ui.waitFor(() -> !(content(home) instanceof ExpressHomeFragment));
        return content(home);
    }

    public static Fragment content(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("newcontent");
    }
}
