/*
 * Robolectric tests of a courier cancelling, turning back, or answering the sender's cancel
 * request on an accepted order. DeliverySteps sets up the sender, courier and order on the fake
 * server that Flow holds. Each test builds the order's state first (accepted, picked up, or asked
 * to cancel), opens the order detail, clicks through the dialogs, then checks the order's fields
 * on the server with steps.order. turnBackPage and addPhoto are the shared steps of the turn-back
 * tests.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valderix.fro.apiUtil.BackgroundWebIntentService;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderDetailFragment;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderTurnBackFragment;
import com.valderix.fro.testing.DeliverySteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

import static com.valderix.fro.testing.DeliverySteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourierCancelTest {
    private final Flow flow = new Flow();
    private final DeliverySteps steps = new DeliverySteps(flow);

    @After
    public void tearDown() {
        flow.stop();
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** C16: the pickup time passed: the reminder (told to the server by the service), then cancel. */
    @Test
    public void cancelBeforePickup() throws Exception {
        steps.acceptedOrder(true);
        // Moving the server clock 16 minutes (16 × 60000 ms) takes the order past its pickup time,
        // which brings the reminder and the cancel option.
        flow.server.advanceClock(16 * 60000);
        Activity home = steps.openDetail().getActivity();
        Intent service;
        // Started services are taken in order until one whose api extra is setremindcancelshowed,
        // and that one is run by the test.
        do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!"setremindcancelshowed".equals(service.getStringExtra("api")));
        Robolectric.buildService(BackgroundWebIntentService.class, service).create().startCommand(0, 1);
        Ui.waitFor(() -> flow.server.calls().contains("setremindcancelshowed"));
        // The reminder dialog is closed before the option menu is opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.expressOrderCancelRemindOkBtn).performClick();
        Flow.click(home, R.id.expressOrderOptionBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.expressOrderOptionCancelBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.expressOrderCancelSubmitBtn).performClick();
        Ui.waitFor(() -> Ui.dialogTexts().contains(text(R.string.expressOrderCancelFinishTitle)));
        // A sign status that starts with "-" is negative, the state these tests expect after a
        // cancel.
        assertTrue(steps.order("iSignStatus").startsWith("-"));
    }

    /** C16: before the pickup time ends the courier has no cancel option. */
    @Test
    public void noCancelBeforePickupTime() throws Exception {
        steps.acceptedOrder(true);
        Activity home = steps.openDetail().getActivity();
        // Without the clock moved, the option group stays GONE.
        assertEquals(View.GONE, home.findViewById(R.id.expressOrderOptionGroup).getVisibility());
    }

    /** Turn back page: tap "add photo" and the host's camera saves a real photo. */
    private void addPhoto(FragmentActivity home) throws Exception {
        Flow.click(home, R.id.expressTurnBackAddPhotoBtn);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        // The camera intent names a file path in its froCameraPic extra; PNG bytes are written
        // there and RESULT_OK comes back with no data, so the app must read the file it named.
        try (FileOutputStream out = new FileOutputStream(camera.getStringExtra("froCameraPic"))) {
            out.write(DeliverySteps.png());
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private FragmentActivity turnBackPage() throws Exception {
        steps.acceptedOrder(true);
        // The order is picked up before the turn-back option is used.
        steps.pickUp();
        final FragmentActivity home = (FragmentActivity) steps.openDetail().getActivity();
        Flow.click(home, R.id.expressOrderOptionBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.expressOrderOptionTurnBackBtn).performClick();
        Ui.waitFor(() -> content(home) instanceof ExpressOrderTurnBackFragment);
        return home;
    }

    /** C17: reason and a photo → refusedtosign; the sender is told (push 17). */
    @Test
    public void turnBack() throws Exception {
        final FragmentActivity home = turnBackPage();
        Flow.click(home, R.id.expressTurnBackReasonRefuseSignCb);
        addPhoto(home);
        Flow.click(home, R.id.expressTurnBackSubmitBtn);
        Ui.waitFor(() -> content(home) instanceof ExpressOrderDetailFragment);
        // iIsRefused "1" on the server and a last push of iType 17 to the sender show the
        // turn-back went through.
        assertEquals("1", steps.order("iIsRefused"));
        List<String> pushes = flow.server.pushesFor(DeliverySteps.SENDER);
        assertTrue(pushes.get(pushes.size() - 1).contains("\"iType\":17"));
    }

    /** C17: a reason and a photo are needed; at most 3 photos. */
    @Test
    public void turnBackChecks() throws Exception {
        final FragmentActivity home = turnBackPage();
        // Submitting with no reason gives the first toast, and with a reason but no photo the
        // second.
        Flow.click(home, R.id.expressTurnBackSubmitBtn);
        DeliverySteps.toast(R.string.expressTurnBackReasonNotChoose);
        Flow.click(home, R.id.expressTurnBackReasonNoBodyHomeCb);
        Flow.click(home, R.id.expressTurnBackSubmitBtn);
        DeliverySteps.toast(R.string.expressTurnBackReasonNotPhoto);
        // After three photos the list holds three and the add button is hidden, so no fourth can
        // be added.
        for (int i = 0; i < 3; i++) addPhoto(home);
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.expressTurnBackPhotoRv)).getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.expressTurnBackAddPhotoBtn).getVisibility());
        assertTrue(!flow.server.calls().contains("refusedtosign"));
    }

    /** C18: the sender asks to cancel; from the order detail's button the courier agrees. */
    @Test
    public void agreeToCancel() throws Exception {
        steps.acceptedOrder(true);
        // The sender asks to cancel over HTTP, with reason 1, before the courier opens the detail.
        steps.post("usercanceldelivery", steps.senderToken, "deliveryId", "" + steps.orderId, "reasonId", "1");
        Activity home = steps.openDetail().getActivity();
        Flow.click(home, R.id.expressOrderHandleBtn);
        // the dialog reads the reason and the description as the sender's cancel push gave them
        List<String> pushes = flow.server.pushesFor(DeliverySteps.COURIER);
        // The courier's latest push is parsed, and the dialog text must equal contentAndNote
        // formatted with its iReason and iDescription.
        com.google.gson.JsonObject push = new com.google.gson.JsonParser().parse(pushes.get(pushes.size() - 1)).getAsJsonObject();
        assertEquals(home.getString(R.string.contentAndNote, push.get("iReason").getAsString(), push.get("iDescription").getAsString()),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.agreeCancel_resonDialog_resonValueTv)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeCancel_resonDialog_rightBtn).performClick();
        // Waits for the dialog to close once the agree request is answered.
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(steps.order("iSignStatus").startsWith("-"));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.expressOrderHandleBtn).getVisibility());
    }

    /** C18: from the order detail's button the courier refuses the cancellation; the order stays. */
    @Test
    public void refuseCancel() throws Exception {
        steps.acceptedOrder(true);
        steps.post("usercanceldelivery", steps.senderToken, "deliveryId", "" + steps.orderId, "reasonId", "1");
        Activity home = steps.openDetail().getActivity();
        Flow.click(home, R.id.expressOrderHandleBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.agreeCancel_resonDialog_leftBtn).performClick();
        Ui.waitFor(() -> flow.server.calls().contains("refusecanceldelivery") && !ShadowDialog.getLatestDialog().isShowing());
        // After a refusal the order keeps sign status 2, and its iIsCancle field reads 2.
        assertEquals("2", steps.order("iSignStatus"));
        assertEquals("2", steps.order("iIsCancle"));
    }
}
