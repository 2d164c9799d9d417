/*
 * Robolectric tests of the courier home page and its order-preference form, run against the fake
 * server that Flow holds. CourierSteps builds the courier account, the home activity and waiting
 * orders, and its http field is the DeliverySteps used for direct server calls. Tests read the
 * shown fragment through content(home), count server calls by name with count and calls, and read
 * the fragment's private isLoading flag through loading. Order matters: openModes and openRedBag
 * wait for the home to load before clicking, and several tests wait for loading to end before the
 * next click.
 */
package com.valderix.fro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.google.gson.JsonObject;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;
import com.valderix.fro.expressUser.homePage.ExpressModeFragment;
import com.valderix.fro.expressUser.homePage.RedBagDialog;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderDetailFragment;
import com.valderix.fro.testing.CourierSteps;
import com.valderix.fro.testing.DeliverySteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.widget.TripleSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.valderix.fro.testing.DeliverySteps.COURIER;
import static com.valderix.fro.testing.DeliverySteps.PWD;
import static com.valderix.fro.testing.DeliverySteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourierHomeTest {
    private final Flow flow = new Flow();
    private final CourierSteps courier = new CourierSteps(flow);
    private final DeliverySteps steps = courier.http;

    @After
    public void tearDown() {
        flow.stop();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** C3: counts and the accepted order; tap → detail; the commission dialog. */
    @Test
    public void homeShowsCountsOrdersAndCommission() throws Exception {
        steps.acceptedOrder(true);
        FragmentActivity home = steps.courierHome();
        // One accepted order makes today's accepted count read 1.
        assertEquals("1", ((TextView) home.findViewById(R.id.expressHomeTodayAcceptNumberTv)).getText().toString());
        home.findViewById(R.id.expressHomePercentageBtn).performClick();
        // The first argument prints the dialog texts if the assertion fails.
        assertTrue(Ui.dialogTexts().toString(), Ui.dialogTexts().contains("Your commission"));
        ShadowDialog.getLatestDialog().dismiss();
        RecyclerView rv = home.findViewById(R.id.expressHomeAcceptOrderRv);
        // The list is measured and laid out so its first row exists to click.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        Ui.waitFor(() -> content(home) instanceof ExpressOrderDetailFragment);
    }

    /** C3: GPS off → the warning view and no home request. */
    @Test
    public void gpsOffShowsWarning() throws Exception {
        FragmentActivity home = courier.courierHome(false, true);
        // With this setup the warning view shows and getcourierhomepage is never called.
        assertEquals(View.VISIBLE, home.findViewById(R.id.expressHomeGpsInvalidView).getVisibility());
        assertFalse(flow.server.calls().contains("getcourierhomepage"));
    }

    @Test
    public void locationDeniedShowsDialog() throws Exception {
        FragmentActivity home = courier.courierHome(true, false);
        ExpressHomeFragment f = (ExpressHomeFragment) content(home);
        // The fragment's handler is called directly with request code 14 and both location
        // permissions denied, as after a refused prompt.
        f.onRequestPermissionsResult(14, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(Ui.dialogTexts().contains(str(R.string.Permission_location_setting)));
    }

    /** C3: the permission dialog cancelled (empty results) → the location setting dialog, as for a denial. */
    @Test
    public void locationRequestCancelledShowsDialog() throws Exception {
        FragmentActivity home = courier.courierHome(true, false);
        ((ExpressHomeFragment) content(home)).onRequestPermissionsResult(14, new String[0], new int[0]);
        assertTrue(Ui.dialogTexts().contains(str(R.string.Permission_location_setting)));
    }

    /** C4: start taking orders → changeorderbutton (the server offers a waiting order 1.5 km from the device), then the home reloads; stop again. */
    @Test
    public void startAndStopTakingOrders() throws Exception {
        final FragmentActivity home = courier.courierHome(true, true);
        CourierSteps.waitLoaded(home);
        int id = courier.waitingOrder();
        // No push has reached the courier through lastPush(1) before taking orders starts.
        assertEquals(null, courier.lastPush(1));
        // The home request count before the click lets the wait tell a reload from the first load.
        int before = count(flow.server.calls(), "getcourierhomepage");
        home.findViewById(R.id.expressHomeStartAcceptBtn).performClick();
        Ui.waitFor(() -> home.findViewById(R.id.expressHomeStopAcceptBtn).getVisibility() == View.VISIBLE
                && count(flow.server.calls(), "getcourierhomepage") > before);
        // The comma after the id keeps an id such as 1 from matching 12.
        assertTrue(courier.lastPush(1).contains("\"iDeliveryId\":" + id + ","));
        // The server's own home page shows iOrderButton 1 while taking orders, and 0 after
        // stopping.
        assertEquals(1, home(steps).get("iOrderButton").getAsInt());
        // The stop click waits for the reload to end, since a click while loading only shows a
        // toast.
        Ui.waitFor(() -> !loading(home));
        home.findViewById(R.id.expressHomeStopAcceptBtn).performClick();
        Ui.waitFor(() -> home.findViewById(R.id.expressHomeStartAcceptBtn).getVisibility() == View.VISIBLE);
        assertEquals(0, home(steps).get("iOrderButton").getAsInt());
    }

    /** C4: while the home page loads, the button only tells the courier to wait. */
    @Test
    public void buttonWhileLoadingShowsToast() throws Exception {
        FragmentActivity home = courier.courierHome(true, true);
        CourierSteps.waitLoaded(home);
        ((ExpressHomeFragment) content(home)).refresh();
        home.findViewById(R.id.expressHomeStartAcceptBtn).performClick();
        Ui.waitFor(() -> str(R.string.expressHomePleaseWaitForLoading).equals(Flow.lastToast()));
    }

    private static boolean loading(FragmentActivity home) throws Exception {
        // isLoading is private, so it is read by reflection; renaming the field breaks this
        // helper.
        java.lang.reflect.Field f = ExpressHomeFragment.class.getDeclaredField("isLoading");
        f.setAccessible(true);
        return f.getBoolean(content(home));
    }

    /**
     * Counts exact matches of s in the list; an empty list gives 0.
     */
    private static int count(java.util.List<String> l, String s) {
        int n = 0;
        for (String x : l) if (x.equals(s)) n++;
        return n;
    }

    private static JsonObject home(DeliverySteps steps) throws Exception {
        // Posts getcourierhomepage with the courier token and returns the server's JSON answer.
        return steps.post("getcourierhomepage", steps.courierToken);
    }

    private RedBagDialog openRedBag(FragmentActivity home) throws Exception {
        CourierSteps.waitLoaded(home);
        home.findViewById(R.id.expressHomeHongBaoBtn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must be a RedBagDialog, so the cast below holds.
        assertTrue(d instanceof RedBagDialog);
        return (RedBagDialog) d;
    }

    /** C5: the red envelope on the home page is opened: receivebonus, the amount is shown, the wallet grows. */
    @Test
    public void receiveWeeklyRedEnvelope() throws Exception {
        courier.courierAccount();
        flow.server.addBonus(COURIER, "12.50");
        final RedBagDialog d = openRedBag(courier.courierHome(true, true));
        d.findViewById(R.id.courier_redBag_openBtn).performClick();
        // A 12.50 bonus shows as "12.5 " with text after it, and the wallet balance becomes 12.5.
        Ui.waitFor(() -> ((TextView) d.findViewById(R.id.courier_redBag_moneyTv)).getText().toString().startsWith("12.5 "));
        assertEquals(12.5, steps.post("getwalletinfo", steps.courierToken).get("iBalance").getAsDouble(), 1e-9);
    }

    /** C5: already received (-20009) or expired (-10002) → the toast and the dialog closes. */
    @Test
    public void redEnvelopeReceivedOrExpired() throws Exception {
        courier.courierAccount();
        int bonus = flow.server.addBonus(COURIER, "5");
        flow.server.addBonus(COURIER, "6");
        final FragmentActivity home = courier.courierHome(true, true);
        final RedBagDialog d = openRedBag(home);
        // Receiving the first bonus over HTTP before the tap makes the dialog's request find it
        // already taken, so it closes with the received toast.
        steps.post("receivebonus", steps.courierToken, "bonusId", "" + bonus);
        d.findViewById(R.id.courier_redBag_openBtn).performClick();
        Ui.waitFor(() -> !d.isShowing());
        assertEquals(str(R.string.redbag_haveReceived), Flow.lastToast());
        // The home reloads after the dialog closes, and the next open must wait for that.
        Ui.waitFor(() -> !loading(home));
        final RedBagDialog d2 = openRedBag(home);
        // Moving the clock 15 days (15 × 86400000 ms) before the tap makes the remaining bonus
        // expired.
        flow.server.advanceClock(15 * 86400000L);
        d2.findViewById(R.id.courier_redBag_openBtn).performClick();
        Ui.waitFor(() -> !d2.isShowing());
        assertEquals(str(R.string.redbag_haveExpired), Flow.lastToast());
    }

    private ExpressModeFragment openModes(final FragmentActivity home) throws Exception {
        CourierSteps.waitLoaded(home);
        home.findViewById(R.id.expressHomeModeBtn).performClick();
        // Waits for the form, its getalldeliverymethod request and the progress layout going away,
        // so the form holds the server's values.
        Ui.waitFor(() -> content(home) instanceof ExpressModeFragment && calls("getalldeliverymethod") > 0
                && home.findViewById(R.id.expressModeProgressLayout).getVisibility() != View.VISIBLE);
        return (ExpressModeFragment) content(home);
    }

    private int calls(String api) {
        return count(flow.server.calls(), api);
    }

    /** C6: order preferences: a destination picked in the location picker → changedeliverymethod → the server keeps it. */
    @Test
    @Config(qualifiers = "xxhdpi") // a phone's width: the form scales its sizes from it (mdpi's 320 px gives 0)
    public void changeOrderPreferences() throws Exception {
        final FragmentActivity home = courier.courierHome(true, true);
        ExpressModeFragment modes = openModes(home);
        home.findViewById(R.id.expressModePrimaryAddTv).performClick();
        // getNext takes the picker intent, whose contentFragment extra names the location picker
        // class.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("com.valderix.fro.user.request.UserRequestSelectLocation", picker.getStringExtra("contentFragment"));
        // the picker's answer, as UserRequestSelectLocation returns it
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("Location", "9 End Street")
                .putExtra("House", "").putExtra("Lat", "31.24").putExtra("Lon", "121.48"));
        home.findViewById(R.id.expressModeFinishBtn).performClick();
        // Exactly one changedeliverymethod call is expected for the single change.
        Ui.waitFor(() -> content(home) instanceof ExpressHomeFragment && calls("changedeliverymethod") == 1);
        assertEquals("9 End Street", steps.post("getalldeliverymethod", steps.courierToken).get("iDestination").getAsString());
    }

    /** C6: order preferences reopened after a destination was saved: changing only the order mode keeps its coordinates. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void changeModeKeepsSavedDestination() throws Exception {
        final FragmentActivity home = courier.courierHome(true, true);
        openModes(home);
        home.findViewById(R.id.expressModePrimaryAddTv).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("Location", "9 End Street")
                .putExtra("House", "").putExtra("Lat", "31.24").putExtra("Lon", "121.48"));
        home.findViewById(R.id.expressModeFinishBtn).performClick();
        Ui.waitFor(() -> content(home) instanceof ExpressHomeFragment && calls("changedeliverymethod") == 1);
        // Reopening loads the saved destination from the server; only the order mode switch is
        // changed.
        openModes(home);
        ((TripleSwitch) home.findViewById(R.id.expressModeOrderModeSwitch)).setState(1);   // "Booked"
        home.findViewById(R.id.expressModeFinishBtn).performClick();
        Ui.waitFor(() -> content(home) instanceof ExpressHomeFragment && calls("changedeliverymethod") == 2);
        // The latitude after the second save still equals the first one, 31.24, within 1e-4.
        assertEquals(31.24, steps.post("getalldeliverymethod", steps.courierToken).get("iDestinationLat").getAsDouble(), 1e-4);
    }

    /** C6: a courier who takes booked orders only (mode 2) is offered the booked order, not the one for now. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void bookedOrdersOnly() throws Exception {
        final FragmentActivity home = courier.courierHome(true, true);
        openModes(home);
        ((TripleSwitch) home.findViewById(R.id.expressModeOrderModeSwitch)).setState(1);   // "Booked"
        home.findViewById(R.id.expressModeFinishBtn).performClick();
        Ui.waitFor(() -> content(home) instanceof ExpressHomeFragment && calls("changedeliverymethod") == 1);
        int now = courier.waitingOrder();
        // The reserve time is written as yyyy-MM-dd HH:mm:ss in GMT, one hour (3600000 ms) after
        // now.
        java.text.SimpleDateFormat gmt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        int booked = courier.waitingOrder("isReserve", "1", "reserveTime", gmt.format(new java.util.Date(System.currentTimeMillis() + 3600000L)));
        CourierSteps.waitLoaded(home);
        home.findViewById(R.id.expressHomeStartAcceptBtn).performClick();
        // Waits for the first push; it must name the booked order, and no push to the courier may
        // name the order for now.
        Ui.waitFor(() -> courier.lastPush(1) != null);
        assertTrue(courier.lastPush(1).contains("\"iDeliveryId\":" + booked + ","));
        assertFalse(flow.server.pushesFor(COURIER).toString().contains("\"iDeliveryId\":" + now + ","));
    }

    /** C6: the transport labels stand in the switch's state order (public, bike, car) within its width; the one the code darkens is under the knob. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void transportLabelsFollowSwitchStates() throws Exception {
        final FragmentActivity home = courier.courierHome(true, true);
        openModes(home);
        Ui.frame(home);
        TripleSwitch sw = home.findViewById(R.id.expressModeTransportModeSwitch);
        int[] ids = {R.id.expressModeTransportPublicTv, R.id.expressModeTransportBikeTv, R.id.expressModeTransportCarTv};
        int[] at = new int[2];
        sw.getLocationOnScreen(at);
        // left starts at the switch's left edge and moves to each label's right edge, so each
        // label must begin after the previous one ends and stay within the switch.
        int left = at[0], right = at[0] + sw.getWidth(), dark = home.getResources().getColor(R.color.colorTextDark);
        for (int i = 0; i < 3; i++) {
            TextView label = home.findViewById(ids[i]);
            label.getLocationOnScreen(at);
            assertTrue(at[0] >= left && at[0] + label.getWidth() <= right);
            left = at[0] + label.getWidth();
            // A label is dark exactly when its index equals the switch state.
            assertEquals(i == sw.getState(), label.getCurrentTextColor() == dark);
        }
    }

    /** C6: an unchanged form sends nothing and closes. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void unchangedPreferencesSendNothing() throws Exception {
        final FragmentActivity home = courier.courierHome(true, true);
        openModes(home);
        home.findViewById(R.id.expressModeFinishBtn).performClick();
        Ui.waitFor(() -> content(home) instanceof ExpressHomeFragment);
        // Finishing an unchanged form returns to the home without any changedeliverymethod call.
        assertEquals(0, calls("changedeliverymethod"));
    }
}
