/*
 * Robolectric tests of the courier's pick-up, sign, code-resend and postage screens, driven
 * against Flow's in-process backend through DeliverySteps. pickScreen and signDialog bring an
 * accepted order to the pick-up screen or the sign dialog; the camera is played by the test
 * writing a PNG to the path the app put in the froCameraPic extra and returning RESULT_OK. Order
 * progress is read back as the backend's iSignStatus string, which these tests see as 2 before
 * pick-up, 3 after it and 4 after signing. Device position is set or cleared on
 * AMapLocationClient, and the backend clock is advanced to pass the SMS resend minute.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.amap.api.location.AMapLocationClient;
import com.valderix.fro.expressUser.signorder.ExpressPostageFragment;
import com.valderix.fro.expressUser.signorder.ExpressReviewFragment;
import com.valderix.fro.expressUser.signorder.ExpressSignDialog;
import com.valderix.fro.testing.DeliverySteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static com.valderix.fro.testing.DeliverySteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickSignTest {
    private final Flow flow = new Flow();
    private final DeliverySteps steps = new DeliverySteps(flow);

    @After
    public void tearDown() {
        // A GPS or option dialog left open by a test is dismissed before the Flow stops, so it
        // does not outlive the test.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        flow.stop();
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** Detail → pick → camera (the host saves a real photo) → the pick screen. */
    private Activity pickScreen() throws Exception {
        steps.acceptedOrder(true);
        Activity home = steps.openDetail().getActivity();
        Flow.click(home, R.id.expressOrderPickBtn);
        // The camera request is recorded, not launched; its intent carries the file path the app
        // expects the photo in.
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        // Writing real PNG bytes, not an empty file, lets the app decode the picture as it would a
        // camera shot.
        try (FileOutputStream out = new FileOutputStream(camera.getStringExtra("froCameraPic"))) {
            out.write(DeliverySteps.png());
        }
        // The result intent is null, so the app has to read the photo from the file it named
        // rather than from returned data.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        return Flow.next(home);
    }

    /** C13: pick up with the sender's code and the photo, decoded under native graphics as the README's start draws. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickUpWithCodeAndPhoto() throws Exception {
        Activity pick = pickScreen();
        // The correct code is read from the backend's copy of the order, so the test never
        // hard-codes it.
        Flow.type(pick, R.id.expressConfirmPickCodeTv, steps.order("iPickupCode"));
        Flow.click(pick, R.id.expressConfirmPickBtn);
        // The pick screen finishes only once the request has returned, so this wait orders the
        // toast and status checks after the server update.
        Ui.waitFor(pick::isFinishing);
        DeliverySteps.toast(R.string.expressPickSuccess);
        assertEquals("3", steps.order("iSignStatus"));
        // The courier's login token is read from the app's loginInfo preferences (key iToken,
        // empty if missing) to query the backend directly.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("loginInfo", 0).getString("iToken", "");
        String image = steps.post("couriergetorderdetail", token, "deliveryId", "" + steps.orderId)
                .getAsJsonObject("iOrderInfo").get("iOrderImage").getAsString();
        // The URL is passed as the failure message, so a mismatch shows what the backend stored.
        assertTrue(image, image.contains("/files/"));
    }

    /** C13: a short code is refused; with GPS off a dialog sends the courier to the settings. */
    @Test
    public void pickUpChecks() throws Exception {
        Activity pick = pickScreen();
        // A three-digit code is refused by the app before the location check is reached.
        Flow.type(pick, R.id.expressConfirmPickCodeTv, "123");
        Flow.click(pick, R.id.expressConfirmPickBtn);
        DeliverySteps.toast(R.string.empty_pickup_code);
        LocationManager lm = (LocationManager) pick.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off only after the short-code check, so the second click passes code
        // validation and stops at the location check.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Flow.click(pick, R.id.expressConfirmPickBtn);
        assertTrue(Ui.dialogTexts().contains(text(R.string.expressOrderGPSTitle)));
        // Status stays 2 because neither attempt reached the server's pick-up.
        assertEquals("2", steps.order("iSignStatus"));
    }

    private FragmentActivity signDialog() throws Exception {
        steps.acceptedOrder(true);
        steps.pickUp();
        final FragmentActivity home = (FragmentActivity) steps.openDetail().getActivity();
        Flow.click(home, R.id.expressOrderSignBtn);
        // The sign dialog is shown through a fragment transaction; executing pending transactions
        // puts its views in place before the test types into them.
        home.getSupportFragmentManager().executePendingTransactions();
        return home;
    }

    /** C14: sign with the receiver's code at the receiver's place, rate the sender, see the postage. */
    @Test
    public void signAndRate() throws Exception {
        final FragmentActivity home = signDialog();
        // Placing the device at the receiver's coordinates satisfies the location check that
        // signChecks fails on purpose.
        AMapLocationClient.setDevicePosition(DeliverySteps.RECEIVER_LAT, DeliverySteps.RECEIVER_LON);
        Flow.type(home, R.id.expressSignCodeView, steps.order("iSignCode"));
        Flow.click(home, R.id.expressSignConfirmBtn);
        Ui.waitFor(() -> content(home) instanceof ExpressReviewFragment);
        assertEquals("4", steps.order("iSignStatus"));
        Flow.click(home, R.id.expressReviewSignBtn);
        Ui.waitFor(() -> content(home) instanceof ExpressPostageFragment);
        DeliverySteps.toast(R.string.expressReviewSignSuccess);
        assertTrue(flow.server.calls().contains("couriersignorder"));
    }

    /** C14: a short code is refused; without a location fix nothing is sent. */
    @Test
    public void signChecks() throws Exception {
        final FragmentActivity home = signDialog();
        Flow.type(home, R.id.expressSignCodeView, "12");
        Flow.click(home, R.id.expressSignConfirmBtn);
        DeliverySteps.toast(R.string.empty_sign_code);
        // With no device position there is no fix, so the correct code below is stopped by the
        // location check instead.
        AMapLocationClient.clearDevicePosition();
        Flow.type(home, R.id.expressSignCodeView, steps.order("iSignCode"));
        Flow.click(home, R.id.expressSignConfirmBtn);
        DeliverySteps.toast(R.string.invalid_sign_location);
        assertFalse(flow.server.calls().contains("inputsigncode"));
        // Still 3: the order stays picked up because no sign request was made.
        assertEquals("3", steps.order("iSignStatus"));
    }

    private Button resendButton(Activity home) {
        Flow.click(home, R.id.expressOrderOptionBtn);
        // The resend button lives in the option dialog, so it is found through the latest dialog
        // rather than the activity.
        return ShadowDialog.getLatestDialog().findViewById(R.id.expressOrderOptionResendCodeBtn);
    }

    /** C15: a minute after the last SMS the courier resends the signing code. */
    @Test
    public void resendSignSms() throws Exception {
        steps.acceptedOrder(true);
        steps.pickUp();
        // 61000 ms is 61 s, one second past the minute since the last SMS, so the button opens
        // enabled.
        flow.server.advanceClock(61000);
        Activity home = steps.openDetail().getActivity();
        Button resend = resendButton(home);
        assertTrue(resend.isEnabled());
        resend.performClick();
        DeliverySteps.toast(R.string.expressOrderOptionResendCodeSuccess);
        // Two messages to that number: the earlier one and this resend.
        assertEquals(2, flow.server.smsTo("13700000003").size());
    }

    /** C15: within the minute the button counts down; a resend the server finds too soon (-2007) → toast. */
    @Test
    public void resendCountdownAndTooSoon() throws Exception {
        steps.acceptedOrder(true);
        steps.pickUp();
        Activity home = steps.openDetail().getActivity();
        Button resend = resendButton(home);
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().startsWith("Resend in"));
        // Dismissed so the later call to resendButton opens a fresh dialog whose button state
        // reflects the reloaded order.
        ShadowDialog.getLatestDialog().dismiss();
        // the server's minute passes while the page is open; another send from this account comes first
        flow.server.advanceClock(61000);
        // Reloads the order after the clock moved, so the app picks up the server's new resend
        // permission.
        steps.detail.refresh();
        // Reads the detail's private orderInfo through DeliverySteps.field; waiting for iCanClick
        // to be 1 keeps the click below from racing the reload.
        Ui.waitFor(() -> !flow.server.calls().isEmpty() && ((com.valderix.fro.apiUtil.ContentData.ExpressOrderInfo)
                DeliverySteps.field(steps.detail, "orderInfo")).iCanClick == 1);
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("loginInfo", 0).getString("iToken", "");
        // Sends the SMS straight from the courier's token, restarting the server's minute, so the
        // app's own click that follows is too soon.
        steps.post("sendsignsms", token, "deliveryId", "" + steps.orderId);
        resend = resendButton(home);
        resend.performClick();
        DeliverySteps.toast(R.string.expressOrderOptionResendCodeTooMany);
    }

    /** C19: an order signed away from the receiver (abnormal): history → its detail → the postage breakdown. */
    @Test
    public void postageBreakdown() throws Exception {
        steps.acceptedOrder(true);
        steps.pickUp();
        // Adding 0.018 degrees of latitude puts the sign point about 2 km from the receiver, which
        // makes the order abnormal.
        steps.sign(DeliverySteps.RECEIVER_LAT + 0.018, DeliverySteps.RECEIVER_LON);
        final FragmentActivity home = steps.courierHomeScreen();
        Flow.drawerItem(home, R.id.expressHomeMenuBtn, R.string.menu_history);
        Ui.waitFor(() -> {
            android.support.v7.widget.RecyclerView rv = home.findViewById(R.id.history_main_listView);
            // Exactly one item: the order signed above is the only one in this courier's history.
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1;
        });
        android.support.v7.widget.RecyclerView rv = home.findViewById(R.id.history_main_listView);
        // Robolectric does not lay out the list on its own; passing raw ints as measure specs
        // gives an unspecified mode with those sizes, and the layout then creates child 0 for the
        // click.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).findViewById(R.id.history_item_rootView).performClick();
        // The problem row is shown only for an abnormal order, so its visibility confirms the
        // history detail recognised the off-site sign.
        Ui.waitFor(() -> home.findViewById(R.id.history_detail_problem) != null
                && home.findViewById(R.id.history_detail_problem).getVisibility() == android.view.View.VISIBLE);
        Flow.click(home, R.id.history_detail_problem);
        // Also waits for a non-empty amount, so the postage page has the abnormal-order data
        // before its label is checked.
        Ui.waitFor(() -> content(home) instanceof ExpressPostageFragment && flow.server.calls().contains("getunusualorderinfo")
                && ((android.widget.TextView) home.findViewById(R.id.expressPostageAmountTv)).length() > 0);
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.expressPostageAbnormalOrderTv).getVisibility());
    }
}
