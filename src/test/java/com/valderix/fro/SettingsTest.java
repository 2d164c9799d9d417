/*
 * Robolectric tests drive the app's settings flows on screen and then check what the Flow's server
 * recorded, such as call names, inbox payloads and account fields. Each test builds a home screen
 * through SettingsSteps, opens a settings page, taps views and waits on conditions before it
 * asserts. Tests set fields of the shared server store before building the home screen, so the
 * app's first requests already see those values. The static helpers find settings rows by adapter
 * item id rather than by position. Other test classes can reuse them, since they are
 * package-visible.
 */
package com.valderix.fro;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.customServer.AboutUsPage;
import com.valderix.fro.customServer.CustomServerFragment;
import com.valderix.fro.helpCenter.UserGuideMain;
import com.valderix.fro.setPage.AppVersionPage;
import com.valderix.fro.setPage.FeedbackPage;
import com.valderix.fro.setPage.SetPageCourier;
import com.valderix.fro.setPage.SetPageUser;
import com.valderix.fro.setPage.courierequipment.EquipmentReturnPage;
import com.valderix.fro.setPage.courierequipment.EquipmentSettingPage;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.SettingsSteps;
import com.valderix.fro.testing.Ui;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.valderix.fro.testing.SettingsSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, about us, customer service, version and feedback, courier equipment (U20, U21, U23, U26, U27). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own Flow, with
     * its own server, store and recorded calls.
     */
    private final Flow flow = new Flow();

    @After
    public void tearDown() {
        // This runs after every test, whether it passed or failed, so the Flow is always stopped
        // before the next test builds a new one.
        flow.stop();
    }

    /**
     * Expected texts come from the app's own string resources, with format arguments filled in.
     * For example, str(R.string.feedback_char_number_outrange, 201) formats the count into the
     * message, so the assertions follow the resource text rather than a copy of it.
     */
    static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The settings row with this menu id (SetPageItem id), as shown. */
    static View row(FragmentActivity a, int id) {
        // The search walks the adapter's items, not the list's visible children. The row view is
        // requested with no view to reuse, so its state comes from the adapter's current data.
        ListView list = a.findViewById(R.id.userSet_main_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == id) return list.getAdapter().getView(i, null, list);
        // Reaching this line means no item carries that id, for example a row looked up on the
        // other role's page. The test then fails with the id in its message.
        throw new AssertionError("no row " + id);
    }

    /**
     * The matching row is clicked through performItemClick, so the list's item-click listener runs
     * as it would for a tap. The position is found by scanning item ids from 0 upward.
     */
    static void tapRow(FragmentActivity a, int id) {
        ListView list = a.findViewById(R.id.userSet_main_listView);
        int pos = 0;
        while (list.getAdapter().getItemId(pos) != id) pos++;
        // The clicked view is passed as null, and only the position and id are given. In these
        // tests, id 4 on the user settings page opens the version page, and id 8 on the courier
        // page opens the equipment page.
        list.performItemClick(null, pos, id);
    }

    /**
     * The tests treat a visible orange image on a row as that row's NEW mark. The lookup goes
     * through row, so a missing id fails the test rather than returning false.
     */
    private static boolean badge(FragmentActivity a, int id) {
        return row(a, id).findViewById(R.id.setMain_item_orangeImv).getVisibility() == View.VISIBLE;
    }

    /** Taps the view and waits for the toast the app posts. */
    static void clickForToast(Activity a, int id, String toast) throws Exception {
        // Recorded toasts are cleared before the click, so a toast with the same text from an
        // earlier click cannot satisfy the wait. The wait also requires Ui.frame(a) to return
        // true.
        ShadowToast.reset();
        Flow.click(a, id);
        Ui.waitFor(() -> Ui.frame(a) && toast.equals(Flow.lastToast()));
    }

    static void confirmDialog() {
        // This clicks the right-hand button of the most recently created dialog. The logout test
        // uses it to accept the logout prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
    }

    /** U23: the settings page marks a newer version "NEW" (getappversion) and logs out (mobilelogout) to the login screen. */
    @Test
    public void settingsMarksNewVersionAndLogsOut() throws Exception {
        // A server version code of 2 should make the settings page mark row 4. The feedback test
        // shows the app reports its own version as Android_1.0_(1).
        flow.server.store.versionCode = 2;
        FragmentActivity home = SettingsSteps.home(flow);
        SettingsSteps.page(home, SettingsSteps.SETTINGS, SetPageUser.class);
        // The test waits for the version answer to set the mark before it logs out, so both
        // requests are covered in one run.
        Ui.waitFor(() -> badge(home, 4));
        Flow.click(home, R.id.userSet_main_logOutBtn);
        // mobilelogout is expected in the server's calls only after this confirmation, and the
        // session must then report no login.
        confirmDialog();
        Activity login = Flow.next(home);
        assertTrue(login.findViewById(R.id.loginMain_signIn_goBtn).isShown());
        assertTrue(home.isFinishing());
        assertTrue(flow.server.calls().contains("mobilelogout"));
        assertFalse(SessionUtil.getInstance().isLoggedIn());
    }

    /** U23, U26: the same version as installed gives no badge and no update offer. */
    @Test
    public void versionBadgeOnlyForNewerVersion() throws Exception {
        FragmentActivity home = SettingsSteps.home(flow);
        SettingsSteps.page(home, SettingsSteps.SETTINGS, SetPageUser.class);
        // The page's private versionChecked flag is read through reflection. With default store
        // values no mark appears, so the test needs the flag to know the version check has
        // finished. Otherwise the missing badge could be asserted before the answer arrived.
        java.lang.reflect.Field checked = SetPageUser.class.getDeclaredField("versionChecked");
        checked.setAccessible(true);
        Ui.waitFor(() -> checked.getBoolean(content(home)));
        assertFalse(badge(home, 4));
        tapRow(home, 4);
        // The update view is looked up from the activity, so the wait requires both the version
        // page as content and its view being created.
        Ui.waitFor(() -> content(home) instanceof AppVersionPage && content(home).getView() != null);
        // With the same version on the server, the update offer on the version page must not be
        // shown.
        assertFalse(home.findViewById(R.id.appVersion_update_newView).isShown());
    }

    /** U23: a courier's settings page marks its about row "NEW" for a newer version. */
    @Test
    public void courierSettingsMarkNewVersion() throws Exception {
        flow.server.store.versionCode = 2;
        // The false argument is the same one courierAppliesForEquipment uses for a courier without
        // equipment.
        FragmentActivity home = SettingsSteps.courierHome(flow, false, null);
        SettingsSteps.page(home, SettingsSteps.SETTINGS, SetPageCourier.class);
        Ui.waitFor(() -> badge(home, 4));
        // Row 3 must stay unmarked, so the mark is shown to go only to row 4 and not to every row.
        assertFalse(badge(home, 3));
    }

    /** U21: the drawer's about item opens the about page. */
    @Test
    public void aboutUsOpens() throws Exception {
        FragmentActivity home = SettingsSteps.home(flow);
        // The about item starts a new activity, which Flow.next picks up from the home activity.
        SettingsSteps.drawer(home, SettingsSteps.ABOUT);
        FragmentActivity about = (FragmentActivity) Flow.next(home);
        // The first fragment of the new activity must be the about page, and its text view must be
        // shown.
        assertTrue(about.getSupportFragmentManager().getFragments().get(0) instanceof AboutUsPage);
        assertTrue(about.findViewById(R.id.aboutUs_contentTv).isShown());
    }

    /**
     * This is the shared start for the two customer-service tests. It opens the help page, taps
     * its right navigation button and returns the activity that button starts, which holds the
     * form.
     */
    private FragmentActivity serviceForm(FragmentActivity home) throws Exception {
        SettingsSteps.page(home, SettingsSteps.HELP, UserGuideMain.class);
        Flow.click(home, R.id.courierGuide_main_naviRightBtn);
        return (FragmentActivity) Flow.next(home);
    }

    /** U20: help → customer service: the form is sent (contactcustomerservice) and the page closes. */
    @Test
    public void customerServiceFormIsSent() throws Exception {
        FragmentActivity form = serviceForm(SettingsSteps.home(flow));
        Flow.type(form, R.id.custom_server_title_edt, "Late courier");
        Flow.type(form, R.id.custom_server_problem_edt, "The courier came an hour late.");
        Flow.type(form, R.id.custom_server_order_edt, "123456789012");
        Flow.type(form, R.id.custom_server_email_edt, "ann@example.com");
        Flow.click(form, R.id.custom_server_submit);
        // The form activity finishing is the sign that the submission succeeded. The success toast
        // and the sent payload are checked afterwards.
        Ui.waitFor(form::isFinishing);
        assertEquals(str(R.string.customServerSubmitSuccess), Flow.lastToast());
        // The first inbox entry is the JSON the app sent. Its kind must be service, title and
        // email must be copied from the fields, and isUser must be the string 1 for this user
        // account.
        JsonObject sent = flow.server.inbox().get(0);
        assertEquals("service", sent.get("kind").getAsString());
        assertEquals("Late courier", sent.get("title").getAsString());
        assertEquals("ann@example.com", sent.get("email").getAsString());
        assertEquals("1", sent.get("isUser").getAsString());
    }

    /** U20: an empty title, problem or email, or a bad email, is refused with its toast and nothing is sent. */
    @Test
    public void customerServiceFormChecks() throws Exception {
        FragmentActivity form = serviceForm(SettingsSteps.home(flow));
        // The checks run in a fixed order: title, problem, email presence, then email format. Each
        // submit has one more field filled in, so each toast shows that the earlier fields passed.
        clickForToast(form, R.id.custom_server_submit, str(R.string.customServerProblemTitleIsNull));
        Flow.type(form, R.id.custom_server_title_edt, "Late courier");
        clickForToast(form, R.id.custom_server_submit, str(R.string.customServerProblemIsNull));
        Flow.type(form, R.id.custom_server_problem_edt, "Late.");
        clickForToast(form, R.id.custom_server_submit, str(R.string.customServerEmailIsNull));
        // An address with no dot after the at sign must be refused with the format toast, not the
        // empty-email toast.
        Flow.type(form, R.id.custom_server_email_edt, "ann@example");
        clickForToast(form, R.id.custom_server_submit, str(R.string.customServerEmailError));
        // After four refused submits, no contactcustomerservice call may have reached the server,
        // and the form must still be open.
        assertFalse(flow.server.calls().contains("contactcustomerservice"));
        assertFalse(form.isFinishing());
    }

    /**
     * This is the shared start for the version-page tests. It opens the user settings page, taps
     * row 4 and waits until the version page has its view, then returns the hosting activity.
     */
    private FragmentActivity versionPage() throws Exception {
        FragmentActivity home = SettingsSteps.home(flow);
        SettingsSteps.page(home, SettingsSteps.SETTINGS, SetPageUser.class);
        tapRow(home, 4);
        Ui.waitFor(() -> content(home) instanceof AppVersionPage && content(home).getView() != null);
        return home;
    }

    /** U26: the version page offers the newer version (getappversion); feedback is sent (postfeedback). */
    @Test
    public void versionPageAndFeedback() throws Exception {
        // The store values are set before the page loads. The update button must then read
        // aboutus_update_version formatted with the versionName 2.0.
        flow.server.store.versionCode = 2;
        flow.server.store.versionName = "2.0";
        FragmentActivity home = versionPage();
        Ui.waitFor(() -> home.findViewById(R.id.appVersion_update_button).isShown());
        assertEquals(str(R.string.aboutus_update_version, "2.0"), ((android.widget.TextView) home.findViewById(R.id.appVersion_update_button)).getText().toString());
        Flow.click(home, R.id.appVersion_feedback_layout);
        Ui.waitFor(() -> content(home) instanceof FeedbackPage && content(home).getView() != null);
        Flow.type(home, R.id.feedback_main_editTv, "Please add a dark theme.");
        Flow.click(home, R.id.feedback_main_okBtn);
        // A successful send returns the content to the version page, and the success toast
        // follows.
        Ui.waitFor(() -> content(home) instanceof AppVersionPage);
        assertEquals(str(R.string.feedback_send_success), Flow.lastToast());
        JsonObject sent = flow.server.inbox().get(0);
        assertEquals("Please add a dark theme.", sent.get("content").getAsString());
        // The version field carries the installed app's version string, not the server's 2.0.
        assertEquals("Android_1.0_(1)", sent.get("version").getAsString());
    }

    /** U26: empty feedback or more than 200 characters is refused with its toast. */
    @Test
    public void feedbackChecks() throws Exception {
        FragmentActivity home = versionPage();
        Flow.click(home, R.id.appVersion_feedback_layout);
        Ui.waitFor(() -> content(home) instanceof FeedbackPage && content(home).getView() != null);
        // Submitting with no text must give the too-short toast.
        clickForToast(home, R.id.feedback_main_okBtn, str(R.string.feedback_char_number_tooshort));
        // This builds a string of 201 'a' characters, one over the limit: a char array of 201 NUL
        // characters with each one replaced by 'a'.
        String text = new String(new char[201]).replace('\0', 'a');
        Flow.type(home, R.id.feedback_main_editTv, text);
        // The out-of-range toast must have the length, 201, formatted into its text.
        clickForToast(home, R.id.feedback_main_okBtn, str(R.string.feedback_char_number_outrange, 201));
        // Dropping one character leaves exactly 200, and that length must be accepted. The content
        // length the server received must be 200, so the text was not cut or padded.
        Flow.type(home, R.id.feedback_main_editTv, text.substring(1));
        Flow.click(home, R.id.feedback_main_okBtn);
        Ui.waitFor(() -> content(home) instanceof AppVersionPage);
        assertEquals(200, flow.server.inbox().get(0).get("content").getAsString().length());
    }

    /** U27: a courier without equipment applies for it (changeequipment) and sees the request pending. */
    @Test
    public void courierAppliesForEquipment() throws Exception {
        FragmentActivity home = SettingsSteps.courierHome(flow, false, null);
        SettingsSteps.page(home, SettingsSteps.SETTINGS, SetPageCourier.class);
        // Row 8 on the courier settings page opens the equipment page.
        tapRow(home, 8);
        // The test waits for both the page and its apply button, because the button is clicked
        // next.
        Ui.waitFor(() -> content(home) instanceof EquipmentSettingPage && home.findViewById(R.id.settingEquipmentApplyBtn) != null);
        Flow.click(home, R.id.settingEquipmentApplyBtn);
        // The wait requires both the server side, with equipment value 3 on the account, and the
        // state label reading applying. The session's user info must then hold the same value, 3.
        Ui.waitFor(() -> flow.server.account(SettingsSteps.PHONE).get("equipment").getAsInt() == 3
                && str(R.string.settingEquipmentStateEquipApplying).equals(((android.widget.TextView) home.findViewById(R.id.settingEquipmentStateTv)).getText().toString()));
        assertEquals(str(R.string.settingEquipmentApplySuccess), Flow.lastToast());
        assertEquals(3, SessionUtil.getInstance().getLoginUserInfo().iEquipmentStatus);
    }

    /** U27: an equipped courier returns the equipment with a reason (changeequipment) and goes back. */
    @Test
    public void courierReturnsEquipment() throws Exception {
        // With true the courier is already equipped, so the state label reads equipped and the
        // same button leads to the return page instead of applying.
        FragmentActivity home = SettingsSteps.courierHome(flow, true, null);
        SettingsSteps.page(home, SettingsSteps.SETTINGS, SetPageCourier.class);
        tapRow(home, 8);
        Ui.waitFor(() -> content(home) instanceof EquipmentSettingPage && home.findViewById(R.id.settingEquipmentApplyBtn) != null);
        assertEquals(str(R.string.settingEquipmentStateEquipped), ((android.widget.TextView) home.findViewById(R.id.settingEquipmentStateTv)).getText().toString());
        Flow.click(home, R.id.settingEquipmentApplyBtn);
        Ui.waitFor(() -> content(home) instanceof EquipmentReturnPage && home.findViewById(R.id.settingEquipmentReturnSubmit) != null);
        Flow.type(home, R.id.settingEquipmentReturnReasonEtv, "I stop delivering.");
        Flow.click(home, R.id.settingEquipmentReturnSubmit);
        Ui.waitFor(() -> content(home) instanceof EquipmentSettingPage);
        // After the return is submitted, the account's equipment value is 2, and the same success
        // toast as for applying is shown.
        assertEquals(2, flow.server.account(SettingsSteps.PHONE).get("equipment").getAsInt());
        assertEquals(str(R.string.settingEquipmentApplySuccess), Flow.lastToast());
    }
}
