/*
 * Covers the invitation-code screens for a user and a courier: editing with validation, saving,
 * copying and sharing. userInvite() registers the sender and opens the drawer's invite page; the
 * tests then check toasts, the clipboard, started intents and which calls reached flow.server.
 * Contacts stands in for the host's contacts provider on the SMS share path, and the @Before
 * resets UserInviteMain's static editing flag so each test starts out of edit mode.
 */
package com.valderix.fro;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.valderix.fro.helpCenter.CourierInviteMain;
import com.valderix.fro.helpCenter.UserInviteMain;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.SettingsSteps;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.valderix.fro.testing.OrderSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    /**
     * The harness whose server records calls; stopped after each test in tearDown.
     */
    private final Flow flow = new Flow();
    /**
     * Built over this test's own Flow, so signing in and opening the home page use the same
     * harness.
     */
    private final OrderSteps steps = new OrderSteps(flow);

    /** The host's contacts app: one contact with a phone number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order: every query returns the same one-row
         * cursor with just the phone-number column.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // The dashes are in the stored number; the SMS test expects them removed in the smsto:
            // data.
            c.addRow(new Object[]{"137-0000-0099"});
            return c;
        }
        /**
         * The remaining operations are not exercised and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** UserInviteMain keeps its editing flag in a static field, which outlives a test. */
    @Before
    public void notEditing() throws Exception {
        // Looked up by name; static, so set with a null target.
        Field f = UserInviteMain.class.getDeclaredField("isEditing");
        f.setAccessible(true);
        f.set(null, false);
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    private FragmentActivity userInvite() throws Exception {
        // The sender must exist on the server before steps.home signs in.
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam Sender");
        FragmentActivity home = steps.home(OrderSteps.SENDER);
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_invite);
        Ui.waitFor(() -> content(home) instanceof UserInviteMain);
        return home;
    }

    private static String clipboard(Activity a) {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    /** Types a code into the (editable) field and taps save. */
    private static void changeCode(FragmentActivity a, String code) {
        // Flow.type replaces the field's text, so each call tests just the given code.
        Flow.type(a, R.id.inviteMain_code_editTv, code);
        Flow.click(a, R.id.inviteMain_code_saveBtn);
    }

    /** U18: the user's code: not 8–10 letters and digits → toast; a good one is changed (changeuserinvitationcode), copied with FRO. */
    @Test
    public void userChangesAndCopiesCode() throws Exception {
        FragmentActivity home = userInvite();
        Flow.click(home, R.id.inviteMain_code_editBtn);
        // Each is rejected: seven characters, eleven characters, eight letters with no digit, and
        // a hyphen.
        for (String bad : new String[]{"ab12cd3", "ab12cd34567", "abcdefgh", "ab12-cd34"}) {
            changeCode(home, bad);
            Flow.toast(R.string.invalid_code_set);
            // Cleared so the next Flow.toast sees the toast of the next attempt, not this one.
            org.robolectric.shadows.ShadowToast.reset();
        }
        assertFalse(flow.server.calls().contains("changeuserinvitationcode"));
        // Eight letters and digits pass; the confirm dialog's right button then sends the change.
        changeCode(home, "ab12cd34");
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
        // Save hides once the change is done, and the edit button stays GONE.
        Ui.waitFor(() -> home.findViewById(R.id.inviteMain_code_saveBtn).getVisibility() != android.view.View.VISIBLE);
        assertEquals(android.view.View.GONE, home.findViewById(R.id.inviteMain_code_editBtn).getVisibility());
        Flow.click(home, R.id.inviteMain_code_copyBtn);
        Flow.toast(R.string.invite_code_copySuccessful);
        // The copied text is "FRO" followed by the code in upper case.
        assertEquals("FROAB12CD34", clipboard(home));
    }

    /** U18: share: WeChat is not installed → toast; SMS: a contact picked in the host's contacts → an SMS intent with the code. */
    @Test
    public void userSharesByWeChatAndSms() throws Exception {
        // Registers the fake provider and grants READ_CONTACTS before the page opens, so the share
        // path can read the picked contact.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        FragmentActivity home = userInvite();
        Flow.click(home, R.id.inviteMain_code_shareBtn);
        // The share dialog uses the picture-mode layout: the camera icon is WeChat, the album icon
        // SMS.
        ShadowDialog.getLatestDialog().findViewById(R.id.pictureMode_camera_icon).performClick();
        Flow.toast(R.string.invalid_wechat_app);
        Flow.click(home, R.id.inviteMain_code_shareBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.pictureMode_album_icon).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The "1" row id is ignored by Contacts, which always answers with its single number.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13700000099", sms.getDataString());
        String code = ((TextView) home.findViewById(R.id.inviteMain_code_editTv)).getText().toString();
        // The body carries the code as shown in the field, prefixed with "FRO".
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("FRO" + code));
    }

    /** U18: the courier's code (getcourierinvitationcode) is changed (changecourierinvitationcode) and copied. */
    @Test
    public void courierChangesCode() throws Exception {
        FragmentActivity home = SettingsSteps.courierHome(flow, false, null);
        Flow.drawerItem(home, R.id.expressHomeMenuBtn, R.string.menu_invite);
        // The page counts as ready only once the code layout is VISIBLE.
        Ui.waitFor(() -> content(home) instanceof CourierInviteMain && home.findViewById(R.id.inviteMain_code_layout).getVisibility() == android.view.View.VISIBLE);
        Flow.click(home, R.id.inviteMain_code_editBtn);
        // "cody2024" is eight letters and digits and passes the same check as the user's code.
        changeCode(home, "cody2024");
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
        // the edit button is hidden while editing too: the answer has arrived once save is hidden
        Ui.waitFor(() -> flow.server.calls().contains("changecourierinvitationcode")
                && home.findViewById(R.id.inviteMain_code_saveBtn).getVisibility() != android.view.View.VISIBLE
                && home.findViewById(R.id.inviteMain_code_editBtn).getVisibility() == android.view.View.GONE);
        Flow.click(home, R.id.inviteMain_code_copyBtn);
        // Upper-cased and prefixed, as for the user's code.
        assertEquals("FROCODY2024", clipboard(home));
    }
}
