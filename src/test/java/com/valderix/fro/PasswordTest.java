/*
 * Tests the settings flows that change the login password, the phone number and the courier's
 * withdrawal password, each against the fake server. SettingsSteps opens a logged-in home, and
 * settingsRow walks from settings to a row's page. Most pages are fragments swapped into the same
 * activity, so waitPage waits for the fragment type and its view. The withdrawal pages run in a
 * separate activity, returned by withdrawalPwdPage. Results are checked on the server's stored
 * account and its list of received calls, and toasts through SettingsTest.clickForToast.
 */
package com.valderix.fro;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.valderix.fro.setPage.ModifyPhoneEnterNew;
import com.valderix.fro.setPage.SetPageCourier;
import com.valderix.fro.setPage.SetPageUser;
import com.valderix.fro.setPage.setModifyPwd.CheckLoginPwdMain;
import com.valderix.fro.setPage.setModifyPwd.ModifyPwdMain;
import com.valderix.fro.setPage.setModifyPwd.ResetCashPwdSimple;
import com.valderix.fro.setPage.setModifyPwd.ResetCashVeriIDcard;
import com.valderix.fro.setPage.setModifyPwd.ResetLoginPwdPage;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.SettingsSteps;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.widgetPage.ResultStateMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.valderix.fro.SettingsTest.clickForToast;
import static com.valderix.fro.SettingsTest.str;
import static com.valderix.fro.SettingsTest.tapRow;
import static com.valderix.fro.testing.SettingsSteps.PHONE;
import static com.valderix.fro.testing.SettingsSteps.PWD;
import static com.valderix.fro.testing.SettingsSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login password, phone number and withdrawal password (U24, U25). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * A fresh Flow per test, stopped in tearDown.
     */
    private final Flow flow = new Flow();

    @After
    public void tearDown() {
        flow.stop();
    }

    private static void waitPage(FragmentActivity a, Class<?> cls) throws Exception {
        // Both the type and a non-null view are required, since the fragment is swapped in before
        // its view is created.
        Ui.waitFor(() -> cls.isInstance(content(a)) && content(a).getView() != null);
    }

    /** Settings → the row with this menu id → the page it opens. */
    private static void settingsRow(FragmentActivity home, Class<?> settings, int row, Class<?> page) throws Exception {
        // The row index is counted within the settings page of that class: for users, row 1 opens
        // the password menu and row 3 the login password check used for a new phone.
        SettingsSteps.page(home, SettingsSteps.SETTINGS, settings);
        tapRow(home, row);
        waitPage(home, page);
    }

    private static void enterLoginPwd(FragmentActivity a, String pwd) {
        // CheckLoginPwdMain uses this field and button both for the password menu and for the
        // phone and forgot paths.
        Flow.type(a, R.id.modifyPhone_pwdMain_pwdEditTv, pwd);
        Flow.click(a, R.id.modifyPhone_pwdMain_certainBtn);
    }

    /** U24: settings → password → login password: checkloginpwd, changenewpassword, then the login screen. */
    @Test
    public void changeLoginPassword() throws Exception {
        FragmentActivity home = SettingsSteps.home(flow);
        settingsRow(home, SetPageUser.class, 1, ModifyPwdMain.class);
        Flow.click(home, R.id.modifyPwd_indexMain_loginPwdView);
        waitPage(home, CheckLoginPwdMain.class);
        enterLoginPwd(home, PWD);
        waitPage(home, ResetLoginPwdPage.class);
        Flow.type(home, R.id.resetPwd_setPwd_EditTv1, "newpassword2");
        Flow.type(home, R.id.resetPwd_setPwd_EditTv2, "newpassword2");
        Flow.click(home, R.id.resetPwd_setLoginPwd_okBtn);
        // A changed login password ends the session, so the next activity is the login screen.
        FragmentActivity login = (FragmentActivity) Flow.next(home);
        assertTrue(login.findViewById(R.id.loginMain_signIn_goBtn).isShown());
        // The server must store the new password for the same phone.
        assertEquals("newpassword2", flow.server.account(PHONE).get("pwd").getAsString());
    }

    /** U24: a login password under 8 characters is refused locally; a wrong one (-3001) gets its toast. */
    @Test
    public void checkLoginPasswordErrors() throws Exception {
        FragmentActivity home = SettingsSteps.home(flow);
        settingsRow(home, SetPageUser.class, 3, CheckLoginPwdMain.class);
        // "short" has fewer than 8 characters, so it is refused before any request is sent.
        Flow.type(home, R.id.modifyPhone_pwdMain_pwdEditTv, "short");
        clickForToast(home, R.id.modifyPhone_pwdMain_certainBtn, str(R.string.empty_invalid_password));
        assertFalse(flow.server.calls().contains("checkloginpwd"));
        // An 8-plus character password that is not the account's gets the server's wrong-password
        // toast, and the page stays.
        Flow.type(home, R.id.modifyPhone_pwdMain_pwdEditTv, "password9");
        clickForToast(home, R.id.modifyPhone_pwdMain_certainBtn, str(R.string.pwd_not_correct));
        assertTrue(content(home) instanceof CheckLoginPwdMain);
    }

    /** U24: settings → phone: login password, getcodefornewmobile, checkverificode → ResultStateMain; the account has the new number. */
    @Test
    public void changePhone() throws Exception {
        FragmentActivity home = SettingsSteps.home(flow);
        settingsRow(home, SetPageUser.class, 3, CheckLoginPwdMain.class);
        enterLoginPwd(home, PWD);
        waitPage(home, ModifyPhoneEnterNew.class);
        Flow.type(home, R.id.enterNewPhone_account_numberEditTv, "13800000099");
        Flow.click(home, R.id.enterNewPhone_veriCode_getBtn);
        // The SMS code is produced by the fake server, so the test waits for it and types it back
        // in.
        Ui.waitFor(() -> flow.server.lastSmsCode("13800000099") != null);
        Flow.type(home, R.id.enterNewPhone_account_veriCodeEditTv, flow.server.lastSmsCode("13800000099"));
        // The confirm button is enabled only after the code is typed, hence the wait.
        Ui.waitFor(() -> home.findViewById(R.id.enterNewPhone_certain_okBtn).isEnabled());
        Flow.click(home, R.id.enterNewPhone_certain_okBtn);
        waitPage(home, ResultStateMain.class);
        // The old number has no account any more; the account under the new number keeps the same
        // password.
        assertNull(flow.server.account(PHONE));
        assertEquals(PWD, flow.server.account("13800000099").get("pwd").getAsString());
    }

    /** Courier settings → password → withdrawal password: the page the app opens for it. */
    private FragmentActivity withdrawalPwdPage() throws Exception {
        // A courier account whose withdrawal password is "123456", the value
        // withdrawalPasswordLength expects to stay unchanged.
        FragmentActivity home = SettingsSteps.courierHome(flow, false, "123456");
        settingsRow(home, SetPageCourier.class, 1, ModifyPwdMain.class);
        Flow.click(home, R.id.modifyPwd_indexMain_withdrawalsPwdView);
        // The withdrawal password pages run in their own activity, which is returned for the steps
        // that follow.
        return (FragmentActivity) Flow.next(home);
    }

    private static void newWithdrawalPwd(FragmentActivity a, String pwd) throws Exception {
        waitPage(a, ResetCashPwdSimple.class);
        Flow.type(a, R.id.resetCashPwd_setPwd_EditTv1, pwd);
        Flow.type(a, R.id.resetCashPwd_setPwd_EditTv2, pwd);
        Flow.click(a, R.id.resetCashPwd_main_okBtn);
        // The activity finishing is the sign that the new password was accepted.
        Ui.waitFor(a::isFinishing);
    }

    /** U25: change: the old withdrawal password (checkdrawpwd), then a new one (changenewdrawpwd). */
    @Test
    public void changeWithdrawalPassword() throws Exception {
        FragmentActivity page = withdrawalPwdPage();
        // No next button is clicked; newWithdrawalPwd waits for ResetCashPwdSimple to appear after
        // the six digits are typed.
        Flow.type(page, R.id.modifyPwd_cashMain_pwdLayout, "123456");
        newWithdrawalPwd(page, "654321");
        assertEquals("654321", flow.server.account(PHONE).get("drawPwd").getAsString());
    }

    /** Forgot the withdrawal password → login password → ResetCashVeriIDcard, the phone typed and its code requested. */
    private FragmentActivity codeRequested() throws Exception {
        FragmentActivity page = withdrawalPwdPage();
        // The new activity first shows the old-password check, where the forgot button sits.
        waitPage(page, com.valderix.fro.setPage.setModifyPwd.CheckCashPwdMain.class);
        Flow.click(page, R.id.modifyPwd_cashMain_forgetPwdBtn);
        waitPage(page, CheckLoginPwdMain.class);
        enterLoginPwd(page, PWD);
        waitPage(page, ResetCashVeriIDcard.class);
        Flow.type(page, R.id.findCashPwd_phone_editTv, PHONE);
        // The code is only requested here; callers decide whether to wait for its answer.
        Flow.click(page, R.id.findCashPwd_veriCode_getBtn);
        return page;
    }

    /** U25: reset: forgot → login password → ID number, phone and SMS code (ResetCashVeriIDcard) → a new one. */
    @Test
    public void resetWithdrawalPassword() throws Exception {
        FragmentActivity page = codeRequested();
        Ui.waitFor(() -> flow.server.lastSmsCode(PHONE) != null);
        String idCard = flow.server.account(PHONE).get("idCard").getAsString();
        // The ID check takes the last six characters of the stored ID card number.
        Flow.type(page, R.id.findCashPwd_verifyMain_identityEditTv, idCard.substring(idCard.length() - 6));
        Flow.type(page, R.id.findCashPwd_account_veriCodeEditTv, flow.server.lastSmsCode(PHONE));
        Flow.click(page, R.id.findCashPwd_main_okBtn);
        newWithdrawalPwd(page, "246810");
        assertEquals("246810", flow.server.account(PHONE).get("drawPwd").getAsString());
    }

    /** U25: ResetCashVeriIDcard: back before the code request answers; its late answer starts no countdown that ends on the closed page. */
    @Test
    public void backBeforeCodeAnswer() throws Exception {
        FragmentActivity page = codeRequested();
        // Back is pressed before the code request's answer is waited for.
        Flow.click(page, R.id.findCashPwd_navi_backBtn);
        Ui.waitFor(() -> flow.server.lastSmsCode(PHONE) != null);
        // the answer arrives meanwhile; 90 s pass, a second at a time, beyond the 60 s countdown
        long end = SystemClock.uptimeMillis() + 90_000;
        // Each wait step runs the main looper one second on, until 90 s have passed, so any
        // delayed task from the late answer gets to run.
        Ui.waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); return SystemClock.uptimeMillis() > end; });
        // The page stays on the login password check, one step back from ResetCashVeriIDcard.
        assertTrue(content(page) instanceof CheckLoginPwdMain);
    }

    /** U25: a withdrawal password that is not exactly 6 digits is refused with its toast, old and new. */
    @Test
    public void withdrawalPasswordLength() throws Exception {
        FragmentActivity page = withdrawalPwdPage();
        waitPage(page, com.valderix.fro.setPage.setModifyPwd.CheckCashPwdMain.class);
        Flow.type(page, R.id.modifyPwd_cashMain_pwdLayout, "12345");
        // Five digits are refused locally, and checkdrawpwd is never sent.
        clickForToast(page, R.id.modifyPwd_cashMain_nextBtn, str(R.string.Invalid_withdrawals_password));
        assertFalse(flow.server.calls().contains("checkdrawpwd"));
        // Six digits pass the old-password check and lead to the reset page.
        Flow.type(page, R.id.modifyPwd_cashMain_pwdLayout, "123456");
        waitPage(page, ResetCashPwdSimple.class);
        Flow.type(page, R.id.resetCashPwd_setPwd_EditTv1, "65432");
        Flow.type(page, R.id.resetCashPwd_setPwd_EditTv2, "65432");
        // A new password of five digits gets its own toast, and the stored password stays
        // "123456".
        clickForToast(page, R.id.resetCashPwd_main_okBtn, str(R.string.empty_invalid_setpwd));
        assertEquals("123456", flow.server.account(PHONE).get("drawPwd").getAsString());
    }
}
