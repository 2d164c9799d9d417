/*
 * Tests the courier's appeal form, reached from the help entry in the courier's drawer, against
 * the test server. appealForm sets up an accepted order through DeliverySteps and walks to the
 * form; addPhoto fakes the camera round trip by writing an image to the path the form asked for
 * and returning RESULT_OK. Each test then fills the form and checks toasts and the server's call
 * log, and tearDown stops the Flow after every test.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.valderix.fro.helpCenter.CourierGuideMain;
import com.valderix.fro.testing.DeliverySteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static com.valderix.fro.testing.DeliverySteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppealTest {
    private final Flow flow = new Flow();
    private final DeliverySteps steps = new DeliverySteps(flow);

    @After
    public void tearDown() {
        flow.stop();
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** Courier home → drawer "Help" → the appeal entry → the appeal form. */
    private Activity appealForm() throws Exception {
        // An accepted order is needed so appealPenalty has a real order code to appeal.
        steps.acceptedOrder(true);
        final FragmentActivity home = steps.courierHome();
        Flow.drawerItem(home, R.id.expressHomeMenuBtn, R.string.menu_courier_guide);
        Ui.waitFor(() -> content(home) instanceof CourierGuideMain);
        ListView list = home.findViewById(R.id.courierGuide_main_showListView);
        // Row 3 of the help list is the appeal entry; its id comes from the adapter so the click
        // reports the same id a real tap would.
        list.performItemClick(null, 3, list.getAdapter().getItemId(3));
        return Flow.next(home);
    }

    /** The picture dialog's camera → the host's camera saves a real photo. */
    private static void addPhoto(Activity form) throws Exception {
        Flow.click(form, R.id.expressAppealPhotoAddBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.pictureMode_camera_icon).performClick();
        // The camera request carries the target file path under "froCameraPic"; try-with-resources
        // closes the file before the result is delivered, so the form finds a complete image.
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(camera.getStringExtra("froCameraPic"))) {
            out.write(DeliverySteps.png());
        }
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** C20: the order code, a reason and a photo → postappeal. */
    @Test
    public void appealPenalty() throws Exception {
        Activity form = appealForm();
        // Uses the accepted order's own code so the server can find the order.
        Flow.type(form, R.id.expressAppealOrderIdTv, steps.order("iOrderformCode"));
        Flow.click(form, R.id.expressAppealReasonPickupDelayTv);
        addPhoto(form);
        Flow.click(form, R.id.expressAppealSubmitBtn);
        DeliverySteps.toast(R.string.expressAppealSuccess);
        assertTrue(flow.server.calls().contains("postappeal"));
    }

    /** C20: the code must have 12 characters and a reason is needed; an unknown order (-7) → "not found". */
    @Test
    public void appealChecks() throws Exception {
        Activity form = appealForm();
        // Checks run in order: "12345" fails the length check, then a twelve-character code with
        // no reason fails on the reason, and only with a reason does the request reach the server,
        // which does not know the order.
        Flow.type(form, R.id.expressAppealOrderIdTv, "12345");
        Flow.click(form, R.id.expressAppealSubmitBtn);
        DeliverySteps.toast(R.string.expressAppealWrongFormOrderId);
        Flow.type(form, R.id.expressAppealOrderIdTv, "999999999999");
        Flow.click(form, R.id.expressAppealSubmitBtn);
        DeliverySteps.toast(R.string.appealEmptyPunishReason);
        Flow.type(form, R.id.expressAppealReasonTv, "The receiver was late");
        Flow.click(form, R.id.expressAppealSubmitBtn);
        DeliverySteps.toast(R.string.expressAppealErrorOrderNotExit);
        // After all three refusals the form must still be open.
        assertFalse(form.isFinishing());
    }
}
