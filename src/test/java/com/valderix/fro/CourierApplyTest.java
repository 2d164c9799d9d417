/*
 * Robolectric tests of applying to become a courier, and of the tutorial an approved applicant
 * goes through, run against the fake server that Flow holds and that DeliverySteps reaches over
 * HTTP. Tests seed accounts on flow.server, log in, and then drive the apply screens or change
 * server state between steps, reading the shown fragment with content(root). applyForm is the
 * shared start of every form test and must run first. fillForm then picks the four photos through
 * pickPhoto and types the fields, and submitToast submits and waits for a toast. applyElsewhere
 * posts a whole application straight to the server, outside the app, so the app's next submit
 * meets an existing one.
 */
package com.valderix.fro;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import java.io.File;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentActivity;

import com.valderix.fro.apiUtil.BackgroundWebIntentService;
import com.valderix.fro.applyCourier.CourierAppliedSuccess;
import com.valderix.fro.applyCourier.CourierApplieding;
import com.valderix.fro.applyCourier.CourierApplyInfo;
import com.valderix.fro.applyCourier.CourierRootApplyIndex;
import com.valderix.fro.applyCourier.CourierStudyPage;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;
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

import static com.valderix.fro.testing.DeliverySteps.COURIER;
import static com.valderix.fro.testing.DeliverySteps.PWD;
import static com.valderix.fro.testing.DeliverySteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourierApplyTest {
    private final Flow flow = new Flow();
    private final DeliverySteps http = new DeliverySteps(flow);
    /**
     * The Robolectric application, used here for permissions, started services, shared preferences
     * and string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        flow.stop();
    }

    /** The account logs in on the courier side; the page the backend's application state gives. */
    private FragmentActivity courierSide() throws Exception {
        // The courier's token comes from gettoken; setting isCourierPage to 1 on the server makes
        // the next login open the courier side, whose first page follows the account's application
        // state.
        http.post("changecurrentpage", http.post("gettoken", null, "mobile", COURIER, "pwd", PWD).get("iToken").getAsString(),
                "isCourierPage", "1");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        return (FragmentActivity) flow.login(COURIER, PWD);
    }

    /** C2: approved → CourierAppliedSuccess → the 17 slides and the agree box → sendshowtutorial → the courier home. */
    @Test
    public void approvedCourierStudiesTutorial() throws Exception {
        flow.server.addUser(COURIER, PWD, "Cora Courier");
        flow.server.makeCourier(COURIER, false);
        final FragmentActivity root = courierSide();
        // For an approved account the courier side opens on CourierAppliedSuccess; its button,
        // with id applied_failed_applyBtn, leads to the study pages.
        Ui.waitFor(() -> content(root) instanceof CourierAppliedSuccess);
        root.findViewById(R.id.applied_failed_applyBtn).performClick();
        Ui.waitFor(() -> content(root) instanceof CourierStudyPage);
        // Seventeen taps on the right arrow move through the slides to the finish page, whose next
        // button stays disabled until the agree box is tapped.
        for (int i = 0; i < 17; i++) root.findViewById(R.id.courier_study_rightArrow).performClick();
        Ui.waitFor(() -> root.findViewById(R.id.courierStudy_finish_goNextBtn) != null);
        assertFalse(root.findViewById(R.id.courierStudy_finish_goNextBtn).isEnabled());
        root.findViewById(R.id.courierStudy_finish_doChooseView).performClick();
        assertTrue(root.findViewById(R.id.courierStudy_finish_goNextBtn).isEnabled());
        // Clearing the started services first means each service found below was started by the
        // next click.
        shadowOf(app).clearStartedServices();
        root.findViewById(R.id.courierStudy_finish_goNextBtn).performClick();
        Ui.waitFor(() -> content(root) instanceof ExpressHomeFragment);
        // the host runs the service the app started
        Intent service = shadowOf(app).getNextStartedService();
        // Other services may have been started too; these are skipped until the
        // BackgroundWebIntentService intent turns up.
        while (!service.getComponent().getClassName().equals(BackgroundWebIntentService.class.getName()))
            service = shadowOf(app).getNextStartedService();
        // The service is built with the app's own intent and its command run by the test, with
        // flags 0 and start id 1.
        Robolectric.buildService(BackgroundWebIntentService.class, service).create().startCommand(0, 1);
        Ui.waitFor(() -> flow.server.calls().contains("sendshowtutorial"));
        // A new gettoken must report iShowTutorial 1, so the server recorded that the tutorial was
        // seen.
        assertEquals(1, http.post("gettoken", null, "mobile", COURIER, "pwd", PWD).get("iShowTutorial").getAsInt());
    }

    /** C1 apply index → the agreement (accept ticked) → the form (getalldeliverymethod). */
    private FragmentActivity applyForm() throws Exception {
        flow.server.addUser(COURIER, PWD, "Cora Courier");
        // Camera and storage permissions are granted up front, since the form's photo slots are
        // used by the tests that follow.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        final FragmentActivity root = (FragmentActivity) flow.login(COURIER, PWD);
        // the help page's "become a courier" broadcast switches to the courier side
        LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("com.valderix.fro.webApplyCourier"));
        Ui.waitFor(() -> content(root) instanceof CourierRootApplyIndex);
        root.findViewById(R.id.applyCourier_rootIndex_goNextBtn).performClick();
        Dialog agreement = ShadowDialog.getLatestDialog();
        // The agreement's next button starts disabled; tapping the choose view ticks the box and
        // enables it.
        assertFalse(agreement.findViewById(R.id.applyCourier_agreenIndex_goNextBtn).isEnabled());
        agreement.findViewById(R.id.applyCourier_agreenIndex_doChooseView).performClick();
        agreement.findViewById(R.id.applyCourier_agreenIndex_goNextBtn).performClick();
        // Waits for both the form fragment and its getalldeliverymethod request, so the delivery
        // modes are loaded before the form is used.
        Ui.waitFor(() -> content(root) instanceof CourierApplyInfo && flow.server.calls().contains("getalldeliverymethod"));
        return root;
    }

    /** A photo picked from the gallery for the slot the image view stands for (the gallery's part: a real small JPEG). */
    private void pickPhoto(FragmentActivity root, int imageView) throws Exception {
        root.findViewById(imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pictureMode_album_icon).performClick();
        // getNext takes the gallery intent off the queue; its action must be ACTION_PICK.
        Intent pick = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 40×30 RGB image is written as a real JPEG with the JVM's ImageIO so the app can decode
        // the file; the temp file's URI goes back as the result data.
        File f = File.createTempFile("photo", ".jpg");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", f);
        shadowOf(root).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** C1: four photos, the form and a mode → applyforcourier (myPicture1–4) → CourierApplieding; the server holds the application. */
    @Test
    public void applyToBecomeCourier() throws Exception {
        final FragmentActivity root = applyForm();
        for (int id : new int[]{R.id.courierApply_infoMain_IDPicMixImv, R.id.courierApply_infoMain_userPicImv,
                R.id.courierApply_infoMain_IDPicFrontImv, R.id.courierApply_infoMain_IDPicBackImv}) pickPhoto(root, id);
        Flow.type(root, R.id.courierApply_infoMain_nameEditTv, "Cora Courier");
        Flow.type(root, R.id.courierApply_infoMain_IDNumberEditTv, "110101199001011234");
        Flow.type(root, R.id.courierApply_infoMain_userPhoneEditTv, COURIER);
        Flow.type(root, R.id.courierApply_infoMain_addrEditTv, "1 Start Road");
        // Tapping the public button picks that delivery mode for the application.
        root.findViewById(R.id.deliveryMode_addNew_publicBtnView).performClick();
        root.findViewById(R.id.courierApply_infoMain_goBtn).performClick();
        Ui.waitFor(() -> content(root) instanceof CourierApplieding);
        // The token the app stored under iToken in the loginInfo preferences is reused to ask the
        // server directly.
        String token = app.getSharedPreferences("loginInfo", 0).getString("iToken", null);
        // changecurrentpage answers with iIsCourier, and 1 shows the server now holds the
        // application.
        assertEquals(1, http.post("changecurrentpage", token, "isCourierPage", "1").get("iIsCourier").getAsInt());
    }

    /** C1: the form's first check: no photos → the photo toast, nothing is sent. */
    @Test
    public void applyFormNeedsPhotosFirst() throws Exception {
        final FragmentActivity root = applyForm();
        root.findViewById(R.id.courierApply_infoMain_goBtn).performClick();
        // The mixed ID picture is checked first, so its string is the toast even with every field
        // empty.
        Ui.waitFor(() -> app.getString(R.string.Invalid_IDCard_mixPic).equals(Flow.lastToast()));
        assertFalse(flow.server.calls().contains("applyforcourier"));
    }

    /** The form filled after the photos (four photos picked first). */
    private void fillForm(FragmentActivity root, String idNumber) throws Exception {
        for (int id : new int[]{R.id.courierApply_infoMain_IDPicMixImv, R.id.courierApply_infoMain_userPicImv,
                R.id.courierApply_infoMain_IDPicFrontImv, R.id.courierApply_infoMain_IDPicBackImv}) pickPhoto(root, id);
        Flow.type(root, R.id.courierApply_infoMain_nameEditTv, "Cora Courier");
        Flow.type(root, R.id.courierApply_infoMain_IDNumberEditTv, idNumber);
        Flow.type(root, R.id.courierApply_infoMain_userPhoneEditTv, COURIER);
        Flow.type(root, R.id.courierApply_infoMain_addrEditTv, "1 Start Road");
    }

    /** Submits the form and waits for the server's answer to show the toast resId. */
    private void submitToast(FragmentActivity root, int resId) throws Exception {
        root.findViewById(R.id.courierApply_infoMain_goBtn).performClick();
        Flow.toast(resId);
    }

    /** The account's application sent by another device of the courier (multipart, four photos): the server holds it for review. */
    private void applyElsewhere(String token) throws Exception {
        // The boundary carries the current nano time, so it is unlikely to appear inside the body.
        String b = "----b" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // Pairs of field name and value, walked two at a time by the loop below.
        String[] kv = {"iToken", token, "courierName", "Cora", "IDcard", "110101199001019999", "mobile", COURIER, "address", "1 Road", "methodId", "1"};
        for (int i = 0; i < kv.length; i += 2)
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes("UTF-8"));
        for (int i = 1; i <= 4; i++) {
            // The four picture parts are named myPicture1 to myPicture4 and carry PNG bytes.
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"myPicture" + i + "\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
            body.write(DeliverySteps.png());
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary ends with two extra dashes, as multipart/form-data requires.
        body.write(("--" + b + "--\r\n").getBytes("UTF-8"));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + flow.server.getPort() + "/applyforcourier").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(body.toByteArray());
        // The \A delimiter makes Scanner read the whole response as one token; an iResult of 0
        // means the server took the application.
        assertTrue(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"iResult\":0"));
    }

    /** C1: the server's refusals: unknown invite code (-1009), a code that can't be used (-2002), an ID already used (-6003),
     *  already applied (-6001 → CourierApplieding); after a refusal and retry, already a courier (-6002 → the courier home). */
    @Test
    public void applyRefusedByServer() throws Exception {
        final FragmentActivity root = applyForm();
        fillForm(root, "110101199001011234");
        Flow.type(root, R.id.courierApply_infoMain_codeEditTv, "NOSUCH12");
        submitToast(root, R.string.invite_courierCode_error);
        flow.server.addUser("13900000009", PWD, "Olly Other");
        // Another account's invitation code is read from its gettoken login info; the app is
        // expected to show the unusable-code toast for it.
        String code = http.post("gettoken", null, "mobile", "13900000009", "pwd", PWD).getAsJsonObject("iUserLoginInfo").get("iInvitationCode").getAsString();
        Flow.type(root, R.id.courierApply_infoMain_codeEditTv, code);
        submitToast(root, R.string.invite_courierCode_invalid);
        // The code field is cleared so the next submissions are judged without an invite code.
        Flow.type(root, R.id.courierApply_infoMain_codeEditTv, "");
        flow.server.makeCourier("13900000009");
        // Once the other account is a courier, its ID card is read from the server and typed in,
        // which gives the repeated-ID toast.
        Flow.type(root, R.id.courierApply_infoMain_IDNumberEditTv, flow.server.account("13900000009").get("idCard").getAsString());
        submitToast(root, R.string.invite_courierIDcard_repeat);
        Flow.type(root, R.id.courierApply_infoMain_IDNumberEditTv, "110101199001011234");
        // An application sent from outside the app makes the next submit find one already there,
        // and the app then shows CourierApplieding.
        applyElsewhere(app.getSharedPreferences("loginInfo", 0).getString("iToken", null));
        root.findViewById(R.id.courierApply_infoMain_goBtn).performClick();
        Ui.waitFor(() -> content(root) instanceof CourierApplieding);

        // Rejecting on the server and sending the switch broadcast again reloads the courier side
        // on CourierAppliedFail.
        flow.server.rejectCourier(COURIER, "Blurred photos");
        LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("com.valderix.fro.webApplyCourier"));
        Ui.waitFor(() -> content(root) instanceof com.valderix.fro.applyCourier.CourierAppliedFail);
        root.findViewById(R.id.applied_failed_applyBtn).performClick();
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.applyCourier_agreenIndex_doChooseView).performClick();
        agreement.findViewById(R.id.applyCourier_agreenIndex_goNextBtn).performClick();
        // Also waits for the submit button, so the form's views exist before fillForm types into
        // them.
        Ui.waitFor(() -> content(root) instanceof CourierApplyInfo && root.findViewById(R.id.courierApply_infoMain_goBtn) != null);
        fillForm(root, "110101199001011234");
        // Making the account a courier on the server just before submitting leads the app to the
        // courier home.
        flow.server.makeCourier(COURIER);
        root.findViewById(R.id.courierApply_infoMain_goBtn).performClick();
        Ui.waitFor(() -> content(root) instanceof ExpressHomeFragment);
    }

    /** C1: after the photos, each field's check in turn: name, ID (14 < 15), phone (10 < 11), address; car mode: plate (4 < 5). Nothing is sent. */
    @Test
    public void applyFormChecksFields() throws Exception {
        final FragmentActivity root = applyForm();
        // The 14-character ID lets the name be checked first and then fail the ID check in turn.
        fillForm(root, "11010119900101");
        Flow.type(root, R.id.courierApply_infoMain_nameEditTv, "");
        submitToast(root, R.string.Invalid_user_name);
        Flow.type(root, R.id.courierApply_infoMain_nameEditTv, "Cora Courier");
        submitToast(root, R.string.Invalid_ID_number);
        // The ID becomes 15 characters to pass, and the phone 10 digits to fail.
        Flow.type(root, R.id.courierApply_infoMain_IDNumberEditTv, "110101199001011");
        Flow.type(root, R.id.courierApply_infoMain_userPhoneEditTv, "1380000000");
        submitToast(root, R.string.Invalid_phone_number);
        Flow.type(root, R.id.courierApply_infoMain_userPhoneEditTv, COURIER);
        Flow.type(root, R.id.courierApply_infoMain_addrEditTv, "");
        submitToast(root, R.string.Invalid_user_addr);
        Flow.type(root, R.id.courierApply_infoMain_addrEditTv, "1 Start Road");
        root.findViewById(R.id.deliveryMode_addNew_carBtnView).performClick();
        // Four characters with spaces around them are still refused by the plate check.
        Flow.type(root, R.id.deliveryMode_addNew_carNumberEditTv, " 1234 ");
        submitToast(root, R.string.invalid_deliveryMode_carNumber);
        assertFalse(flow.server.calls().contains("applyforcourier"));
    }
}
