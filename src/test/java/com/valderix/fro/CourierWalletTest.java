/*
 * Robolectric tests of the courier wallet: the balance and income row after a delivery, the empty
 * wallet, and Alipay and WeChat withdrawals with their form checks. fundedCourier prepares the
 * backend through direct posts (delivered order, extra balance, withdrawal password) before the
 * app logs in through wallet(). drawals() must run before any withdrawal step, because it records
 * in asked the intent that opened the withdrawal page. withdrawToAlipay later replies to home with
 * that intent so the wallet reloads. Backend side effects, such as sent SMS codes and called
 * endpoints, are read from flow.server.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.expressUser.wallet.WalletDetailPage;
import com.valderix.fro.expressUser.wallet.WalletMainPage;
import com.valderix.fro.testing.EarningsSteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.widgetPage.ResultStateMain;
import com.valderix.fro.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourierWalletTest {
    /**
     * Set as the withdrawal password by fundedCourier and typed into the password dialog; a
     * six-digit value because the dialog sends on the sixth digit.
     */
    private static final String DRAW_PWD = "123456";
    private final Flow flow = new Flow();
    private final EarningsSteps steps = new EarningsSteps(flow);
    /**
     * Intent that started the withdrawal page, kept so the page's result can later be delivered
     * back to the wallet.
     */
    private Intent asked;

    @After
    public void tearDown() {
        flow.stop();
    }

    /** C22: the drawer's wallet shows the balance the delivered order earned; the eye hides it; the row opens its detail. */
    @Test
    public void walletShowsEarnings() throws Exception {
        steps.deliveredOrder();
        // Both values are read from the backend before the app logs in, so the screen is checked
        // against the server's own strings.
        String income = balance(), code = steps.orders.order("iOrderformCode");
        final FragmentActivity home = wallet();
        assertEquals(income, text(home, R.id.walletMain_reminder_valueTv));
        ListView list = home.findViewById(R.id.walletMain_show_ListView);
        // A single delivered order yields exactly one wallet row.
        assertEquals(1, list.getAdapter().getCount());
        String coins = home.getString(R.string.coinPay);
        assertTrue(Ui.texts(list).contains("+" + income));
        assertTrue(Ui.texts(list).contains("Order" + home.getString(R.string.wallet_income) + "(" + coins + ")"));

        // The eye toggles the balance to "***" and a second tap restores the figure.
        Flow.click(home, R.id.walletMain_total_eyeImv);
        assertEquals("***", text(home, R.id.walletMain_reminder_valueTv));
        Flow.click(home, R.id.walletMain_total_eyeImv);
        assertEquals(income, text(home, R.id.walletMain_reminder_valueTv));

        // performItemClick calls the list's listener directly, opening the row's WalletDetailPage.
        list.performItemClick(null, 0, 0);
        Ui.waitFor(() -> EarningsSteps.content(home) instanceof WalletDetailPage);
        assertEquals(home.getString(R.string.wallet_income_descri, income), text(home, R.id.walletDetail_consume_titleTv));
        assertTrue(Ui.texts(EarningsSteps.content(home).getView()).contains(coins));
        assertTrue(Ui.texts(EarningsSteps.content(home).getView()).contains(code));
    }

    /** C22: with nothing earned the wallet shows 0, the empty list, and offers no withdrawal. */
    @Test
    public void emptyWalletOffersNoWithdrawal() throws Exception {
        steps.courier();
        FragmentActivity home = wallet();
        // A fresh courier with no earnings sees "0", the empty view, and no withdrawal button.
        assertEquals("0", text(home, R.id.walletMain_reminder_valueTv));
        assertEquals(View.VISIBLE, home.findViewById(R.id.walletMain_show_emptyView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.walletMain_bom_withdrawalsBtn).getVisibility());
    }

    /** C23: withdraw to Alipay with the SMS code and the withdrawal password → result page; the wallet shows the lower balance. */
    @Test
    public void withdrawToAlipay() throws Exception {
        BigDecimal before = fundedCourier();
        final FragmentActivity home = wallet();
        FragmentActivity draw = drawals(home);
        // smsCode runs before alipayForm types anything, since Java evaluates arguments first.
        alipayForm(draw, "20", smsCode(draw));
        Flow.click(draw, R.id.drawalsMain_valid_certainBtn);
        // The confirm dialog states a fee of 0.20 for the 20 withdrawn.
        assertTrue(Ui.dialogTexts().contains(home.getString(R.string.drawPwd_fee, "0.20")));
        password(DRAW_PWD);
        Ui.waitFor(() -> EarningsSteps.content(draw) instanceof ResultStateMain);
        // Confirming on the result page finishes the withdrawal activity.
        Flow.click(draw, R.id.resultState_main_okBtn);
        assertTrue(draw.isFinishing());
        // Hands the finished page's result to home as the answer to asked, which makes the wallet
        // reload its balance.
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        // stripTrailingZeros then toPlainString matches the screen's format: 55.50 becomes "55.5",
        // and 60 becomes "60", not "6E+1".
        String after = before.subtract(new BigDecimal("20")).stripTrailingZeros().toPlainString();
        Ui.waitFor(() -> after.equals(text(home, R.id.walletMain_reminder_valueTv)));
    }

    /** C23 checks before anything is sent: account, name, code, amount (empty, 0, over the balance, under 1); two decimals at most. */
    @Test
    public void withdrawFormChecks() throws Exception {
        fundedCourier();
        FragmentActivity draw = drawals(wallet());
        // Each row holds account, name, SMS code, amount and the string resource name of the
        // expected toast; each row breaks exactly one rule.
        String[][] cases = {
                {"", "Cody Courier", "1234", "20", "invalid_withdrawals_account"},
                {"ann@example.com", "", "1234", "20", "invalid_withdrawals_accountName"},
                {"ann@example.com", "Cody Courier", "", "20", "invalid_withdrawals_veriCode"},
                {"ann@example.com", "Cody Courier", "1234", "", "invalid_withdrawals_money"},
                {"ann@example.com", "Cody Courier", "1234", "0", "invalid_withdrawals_money"},
                {"ann@example.com", "Cody Courier", "1234", "1000", "invalid_withdrawals_money"},
                {"ann@example.com", "Cody Courier", "1234", "0.5", "invalid_withdrawals_minMoney"}};
        for (String[] c : cases) {
            Flow.type(draw, R.id.drawalsMain_valid_accountEditTv, c[0]);
            Flow.type(draw, R.id.drawalsMain_valid_nameEditTv, c[1]);
            alipayAmountAndCode(draw, c[3], c[2]);
            // Toasts from the previous row are cleared so the wait below only sees this click's
            // toast.
            ShadowToast.reset();
            Flow.click(draw, R.id.drawalsMain_valid_certainBtn);
            // The expected message is looked up by resource name from the row's last column.
            String expected = draw.getString(draw.getResources().getIdentifier(c[4], "string", draw.getPackageName()));
            Ui.waitFor(() -> Flow.lastToast() != null);
            // The joined row is the failure message, so a failing case names its inputs.
            assertEquals(String.join("/", c), expected, Flow.lastToast());
            // No showing dialog means the password dialog never opened for an invalid form.
            assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        }
        EditText amount = draw.findViewById(R.id.drawalsMain_valid_valueEditTv);
        amount.setText("12.34");
        // A third decimal is rejected: appending 5 to "12.34" leaves the text unchanged.
        amount.getText().append("5");
        assertEquals("12.34", amount.getText().toString());
        // None of the cases reached the backend's cash-application call.
        assertFalse(flow.server.calls().contains("executeapplyforcash"));
    }

    /** C23: the backend refuses a wrong SMS code and a wrong withdrawal password; the balance stays. */
    @Test
    public void withdrawRefusedCodeOrPassword() throws Exception {
        BigDecimal before = fundedCourier();
        final FragmentActivity home = wallet();
        FragmentActivity draw = drawals(home);
        String code = smsCode(draw);
        // Picks whichever of 0000 and 1111 differs from the real code, so the code is certain to
        // be wrong.
        alipayForm(draw, "20", code.equals("0000") ? "1111" : "0000");
        Flow.click(draw, R.id.drawalsMain_valid_certainBtn);
        password(DRAW_PWD);
        Ui.waitFor(() -> draw.getString(R.string.invalid_about_veriCode).equals(Flow.lastToast()));

        // The second attempt uses the real code and fails only on the password, 654321 versus
        // DRAW_PWD.
        alipayForm(draw, "20", code);
        Flow.click(draw, R.id.drawalsMain_valid_certainBtn);
        password("654321");
        Ui.waitFor(() -> draw.getString(R.string.Invalid_withdrawals_password).equals(Flow.lastToast()));
        // A refused withdrawal must not reach the result page.
        assertFalse(EarningsSteps.content(draw) instanceof ResultStateMain);
        // Both sides go through toPlainString so the backend balance is compared by value text,
        // unchanged from before.
        assertEquals(before.toPlainString(), new BigDecimal(steps.orders.post("getwalletinfo",
                steps.orders.token(EarningsSteps.COURIER), null).get("iBalance").getAsString()).toPlainString());
    }

    /** C23 to WeChat: pay way WeChat, code and amount → WeChat authorization, which the real SDK refuses (not installed). */
    @Test
    public void withdrawToWeChatNeedsWeChat() throws Exception {
        fundedCourier();
        final FragmentActivity draw = drawals(wallet());
        Flow.click(draw, R.id.drawalsMain_valid_toWhereModifyBtn);
        // peek leaves the pay-way request recorded; its intent is kept to deliver the picker's
        // result back.
        Intent payWayAsked = shadowOf(draw).peekNextStartedActivityForResult().intent;
        FragmentActivity payWay = (FragmentActivity) Flow.next(draw);
        Flow.click(payWay, R.id.userPay_selWay_wxPayView);
        Flow.click(payWay, R.id.userPay_selWay_naviRightBtn);
        assertTrue(payWay.isFinishing());
        // Delivering the picker's result switches the form to WeChat, which hides the account
        // fields.
        shadowOf(draw).receiveResult(payWayAsked, Activity.RESULT_OK, shadowOf(payWay).getResultIntent());
        assertEquals(View.GONE, draw.findViewById(R.id.drawalsMain_valid_accountView).getVisibility());

        // Only amount and code are typed because WeChat has no account or name fields.
        alipayAmountAndCode(draw, "20", smsCode(draw));
        Flow.click(draw, R.id.drawalsMain_valid_certainBtn);
        // The confirm click starts WXEntryActivity for WeChat authorization.
        Activity wx = Flow.next(draw);
        assertTrue(wx instanceof WXEntryActivity);
        // Without the WeChat app the SDK refuses, so the entry activity toasts and finishes.
        assertEquals(wx.getString(R.string.invalid_wechat_app), Flow.lastToast());
        assertTrue(wx.isFinishing());
    }

    /** A courier who delivered an order and got a 50 yuan reward, with a withdrawal password; returns the balance. */
    private BigDecimal fundedCourier() throws Exception {
        // The delivery earns the first income, and addWallet then adds 50 to the courier's balance
        // on the server.
        steps.deliveredOrder();
        flow.server.addWallet(EarningsSteps.COURIER, "50");
        // The withdrawal password is set through the backend so the dialog can accept DRAW_PWD.
        steps.orders.post("changenewdrawpwd", steps.orders.courierToken, null, "newDrawPwd", DRAW_PWD);
        // The returned balance is the baseline the withdrawal tests subtract from or compare
        // against.
        return new BigDecimal(balance());
    }

    /** The courier's balance as the backend holds it (asked before the app logs in). */
    private String balance() throws Exception {
        return steps.orders.post("getwalletinfo", steps.orders.courierToken, null).get("iBalance").getAsString();
    }

    /** Courier home → drawer "wallet" → WalletMainPage loaded. */
    private FragmentActivity wallet() throws Exception {
        final FragmentActivity home = steps.courierHome();
        assertTrue(EarningsSteps.drawer(home, R.string.menu_wallet) instanceof WalletMainPage);
        // The list adapter being set marks the wallet data as loaded.
        Ui.waitFor(() -> ((ListView) home.findViewById(R.id.walletMain_show_ListView)).getAdapter() != null);
        return home;
    }

    /** Wallet → withdraw → DrawalsMainPage with the withdrawal form loaded. */
    private FragmentActivity drawals(FragmentActivity home) throws Exception {
        Flow.click(home, R.id.walletMain_bom_withdrawalsBtn);
        // Stores the start intent in asked for the later result delivery.
        asked = shadowOf(home).peekNextStartedActivityForResult().intent;
        final FragmentActivity draw = (FragmentActivity) Flow.next(home);
        // Waits until the form layout exists, is visible and the fragment's infoLoaded flag is
        // true.
        Ui.waitFor(() -> draw.findViewById(R.id.drawalsMain_valid_layout) != null
                && draw.findViewById(R.id.drawalsMain_valid_layout).getVisibility() == View.VISIBLE
                && (Boolean) com.valderix.fro.testing.DeliverySteps.field(EarningsSteps.content(draw), "infoLoaded"));
        return draw;
    }

    private static void alipayForm(Activity draw, String amount, String code) {
        Flow.type(draw, R.id.drawalsMain_valid_accountEditTv, "cody@example.com");
        Flow.type(draw, R.id.drawalsMain_valid_nameEditTv, "Cody Courier");
        alipayAmountAndCode(draw, amount, code);
    }

    private static void alipayAmountAndCode(Activity draw, String amount, String code) {
        Flow.type(draw, R.id.drawalsMain_valid_valueEditTv, amount);
        Flow.type(draw, R.id.drawalsMain_valid_veriCodeEditTv, code);
    }

    /** Types the six digits into the withdrawal password dialog (the sixth one sends). */
    private static void password(String pwd) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.drawPwd_dialog_pwdView)).setText(pwd);
    }

    /** Taps "get code" and reads the code the backend sent by SMS. */
    private String smsCode(final FragmentActivity draw) throws Exception {
        // Requests an SMS code from the backend.
        Flow.click(draw, R.id.drawalsMain_veriCode_getBtn);
        // Waits for the server to record a code and for the match-progress view to hide before the
        // code is read.
        Ui.waitFor(() -> flow.server.lastSmsCode(EarningsSteps.COURIER) != null
                && draw.findViewById(R.id.drawalsMain_index_matchUtilView).getVisibility() == View.GONE);
        return flow.server.lastSmsCode(EarningsSteps.COURIER);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
