/*
 * Tests the coin recharge page, reached from the coin wallet in the user drawer, against the test
 * server. recharge logs in, opens the wallet, waits for its recharge button to be enabled, notes
 * the request code used to open the recharge page and returns that page. The fields home and asked
 * keep the wallet activity and that code so rechargeFromWallet can deliver the page's result back
 * by hand. txStates reads the backend's transaction states by reflection, and the tests cover an
 * unpaid Alipay recharge, payment from the wallet and refused amounts.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoinRechargeTest {
    private final Flow flow = new Flow();
    private final OrderSteps steps = new OrderSteps(flow);
    /**
     * Set by recharge and read after it, when a test hands the recharge page's result back to the
     * wallet page.
     */
    private FragmentActivity home;
    private int asked;

    @After
    public void tearDown() {
        flow.stop();
    }

    /** phone logs in (user page) → drawer coin wallet (loaded) → recharge: CoinRechargeMain. */
    private FragmentActivity recharge(String phone) throws Exception {
        home = steps.home(phone);
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_coin_wallet);
        // The recharge button must exist and be enabled, meaning the wallet has loaded, before it
        // is clicked.
        Ui.waitFor(() -> home.findViewById(R.id.userCoin_main_rechargeBtn) != null && home.findViewById(R.id.userCoin_main_rechargeBtn).isEnabled());
        Flow.click(home, R.id.userCoin_main_rechargeBtn);
        // Peeking leaves the started activity in place so Flow.next can still take it.
        asked = shadowOf(home).peekNextStartedActivityForResult().requestCode;
        return (FragmentActivity) Flow.next(home);
    }

    private static void go(Activity page, String amount) {
        // Types the amount and confirms it.
        Flow.type(page, R.id.userCoin_recharge_priceEditTv, amount);
        Flow.click(page, R.id.userCoin_recharge_certainBtn);
    }

    /** The states of the backend's recharge transactions. */
    private String txStates() throws Exception {
        // Reads the private txs map of the server's store; each transaction's state is followed by
        // a space, so a single cancelled transaction gives "cancelled ".
        Field f = flow.server.store.getClass().getDeclaredField("txs");
        f.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (Object tx : ((Map<?, ?>) f.get(flow.server.store)).values()) {
            Field s = tx.getClass().getDeclaredField("state");
            s.setAccessible(true);
            b.append(s.get(tx)).append(' ');
        }
        return b.toString();
    }

    /** U17: Alipay (default way): submitrecharge, alipaysign; Alipay answers unpaid → cancelsubmitrecharge by the background service. */
    @Test
    public void rechargeWithAlipayUnpaid() throws Exception {
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam Sender");
        FragmentActivity page = recharge(OrderSteps.SENDER);
        go(page, "20");
        // With nothing paid, Alipay answers cancel and the page shows that toast after alipaysign
        // was asked for.
        Flow.toast(R.string.alipay_pay_cancel);
        assertTrue(flow.server.calls().contains("alipaysign"));
        // Waits until the app has started a service, then runs it; the exact string "cancelled "
        // means there is one transaction and it is cancelled.
        Ui.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Flow.runServices();
        Ui.waitFor(() -> txStates().equals("cancelled "));
        assertTrue(flow.server.calls().contains("cancelsubmitrecharge"));
        assertFalse(page.isFinishing());
    }

    /** U17: a courier recharges from the wallet (way 3): the withdrawal password (wrong → -7001 toast), then the coins are added. */
    @Test
    public void rechargeFromWallet() throws Exception {
        flow.server.addUser(OrderSteps.COURIER, OrderSteps.PWD, "Cody Courier");
        flow.server.makeCourier(OrderSteps.COURIER, true);
        flow.server.addWallet(OrderSteps.COURIER, "50");
        // Sets the withdrawal password 135790 through a direct server call with the courier's
        // token before the recharge page opens.
        steps.post("changenewdrawpwd", steps.token(OrderSteps.COURIER), null, "newDrawPwd", "135790");
        FragmentActivity page = recharge(OrderSteps.COURIER);
        Flow.click(page, R.id.userCoin_rechargeWay_modifyBtn);
        // The way-selection intent is kept so the chosen way can be delivered back to the recharge
        // page by hand.
        Intent wayAsked = shadowOf(page).peekNextStartedActivityForResult().intent;
        FragmentActivity way = (FragmentActivity) Flow.next(page);
        Flow.click(way, R.id.userPay_selWay_walletPayView);
        Flow.click(way, R.id.userPay_selWay_naviRightBtn);
        // Hands the selection page's result, wallet payment, back to the recharge page.
        shadowOf(page).receiveResult(wayAsked, Activity.RESULT_OK, shadowOf(way).getResultIntent());
        go(page, "20");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.drawPwd_dialog_pwdView)).setText("111111");
        Flow.toast(R.string.invalid_recharge_drawPasswordIsWrong);
        // After the wrong-password toast, confirming again reopens the dialog for the right
        // password.
        Flow.click(page, R.id.userCoin_recharge_certainBtn);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.drawPwd_dialog_pwdView)).setText("135790");
        Ui.waitFor(page::isFinishing);
        // (by request code: both pages are ModalActivityContainer intents, which the host's intent match can't tell apart)
        shadowOf(home).callOnActivityResult(asked, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Ui.waitFor(() -> "20".equals(((TextView) home.findViewById(R.id.userCoin_totalPrice_valueTv)).getText().toString()));
    }

    /** U17: an empty, zero or non-numeric amount → toast, nothing submitted. */
    @Test
    public void amountChecks() throws Exception {
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam Sender");
        FragmentActivity page = recharge(OrderSteps.SENDER);
        // Empty, zero and a lone dot each must be refused; the toasts are reset before each round
        // so one round's toast cannot satisfy the next.
        for (String amount : new String[]{"", "0", "."}) {
            ShadowToast.reset();
            go(page, amount);
            Flow.toast(R.string.invalid_recharge_money);
        }
        // No amount may have reached the server as a submitrecharge.
        assertFalse(flow.server.calls().contains("submitrecharge"));
    }
}
