/*
 * Robolectric tests that drive the user's payment screen for an accepted, unpaid order against the
 * in-process backend held by Flow. Each test reaches the payment page through payPage, which has
 * OrderSteps create the order and open its detail screen, then clicks pay. choosePayWay runs the
 * separate pay-way activity by hand and feeds its result back, because Robolectric only records
 * activities started for a result. Outcomes are read from the last toast, the backend's order
 * status and call log, and, for Alipay, the backend's private payment records read by reflection.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.user.orderDetail.UserOrderMain;
import com.valderix.fro.user.payment.UserPaymentMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.valderix.fro.testing.OrderSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * A new Flow per test instance; OrderSteps is given the same one, so the steps and the
     * assertions see one backend and one app session.
     */
    private final Flow flow = new Flow();
    private final OrderSteps steps = new OrderSteps(flow);

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so the Flow this instance created is stopped
        // before the next test builds its own.
        flow.stop();
    }

    /**
     * Resolves the resource through the Robolectric application, so assertions compare against the
     * exact text the app puts in its toasts and buttons.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void toast(final String text) throws Exception {
        // Polls until the most recent toast equals the text; calling equals on text keeps a null
        // last toast from throwing while nothing has been shown yet.
        Ui.waitFor(() -> text.equals(Flow.lastToast()));
    }

    /** The unpaid order's screen → its pay button → UserPaymentMain. */
    private FragmentActivity payPage() throws Exception {
        steps.acceptedOrder(false);
        final FragmentActivity detail = steps.openOrder();
        Flow.click(detail, R.id.userOrderDetailPayBtn);
        // Both conditions are needed: the fragment swap alone can happen before the confirm button
        // is in the view tree, and later clicks look that button up by id.
        Ui.waitFor(() -> content(detail) instanceof UserPaymentMain && detail.findViewById(R.id.userPay_main_certainBtn) != null);
        return detail;
    }

    /** The pay-way row → UserPayWayPage (its own screen) → a way → done; the result goes back to the payment page. */
    private static void choosePayWay(FragmentActivity page, int wayViewId) throws Exception {
        Flow.click(page, R.id.userPay_main_payWayView);
        // Robolectric records the intent instead of launching the pay-way screen; this takes it so
        // the test can start that screen itself.
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        // Builds the activity class named in the intent's component and runs setup with that same
        // intent, so the screen gets the extras the payment page sent.
        Activity ways = Robolectric.buildActivity(Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class),
                asked.intent).setup().get();
        Flow.click(ways, wayViewId);
        Flow.click(ways, R.id.userPay_selWay_naviRightBtn);
        // Only a finishing pay-way screen has a final result code and result intent to hand back.
        assertTrue(ways.isFinishing());
        // Delivers the pay-way screen's result to the payment page as its onActivityResult would
        // receive it.
        shadowOf(page).receiveResult(asked.intent, shadowOf(ways).getResultCode(), shadowOf(ways).getResultIntent());
    }

    /** The states of the backend's payment records (its own objects). */
    private List<String> paymentStates() throws Exception {
        // The backend store keeps payment records in a private map field named txs, with a private
        // string field state on each record; renaming either breaks this helper.
        Field f = flow.server.store.getClass().getDeclaredField("txs");
        f.setAccessible(true);
        List<String> states = new ArrayList<>();
        // Only the map's values are read and their order follows the map's iteration, so callers
        // test membership with contains rather than position.
        for (Object tx : ((Map<?, ?>) f.get(flow.server.store)).values()) {
            Field s = tx.getClass().getDeclaredField("state");
            s.setAccessible(true);
            states.add((String) s.get(tx));
        }
        return states;
    }

    /** U9: paying with coins settles the order (status 2) and closes the payment page. */
    @Test
    public void payWithCoins() throws Exception {
        final FragmentActivity page = payPage();
        // Credited after the page is open but before the wallet is chosen; notEnoughCoins omits
        // this step and gets the refusal instead.
        flow.server.addCoins(OrderSteps.SENDER, "50");
        choosePayWay(page, R.id.userPay_selWay_walletPayView);
        Flow.click(page, R.id.userPay_main_certainBtn);
        toast(str(R.string.alipay_pay_success));
        assertEquals(2, flow.server.order(steps.orderId).get("iSignStatus").getAsInt());
        // Advances the main looper by 100 ms so the delayed switch away from the payment page runs
        // before the content is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(content(page) instanceof UserOrderMain);
    }

    /** U9: Alipay answers unpaid: the payment is cancelled through the background service; paid: success. */
    @Test
    public void payWithAlipay() throws Exception {
        final FragmentActivity page = payPage();
        // No pay way is chosen here, so the default way is used; the first PayTask answer leads to
        // the cancel toast.
        Flow.click(page, R.id.userPay_main_certainBtn);
        toast(str(R.string.alipay_pay_cancel));
        // The cancellation goes through a started service, which Robolectric only records; the
        // wait sees it queued and Flow.runServices then runs it.
        Ui.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Flow.runServices();
        // The service's request finishes asynchronously, so the record's state is polled rather
        // than checked once.
        Ui.waitFor(() -> paymentStates().contains("cancelled"));
        assertTrue(flow.server.calls().contains("alipaysign"));

        // nextResultStatus is a static field of PayTask, hence set with a null target; "9000" is
        // the answer after which the test expects the success toast.
        Field next = PayTask.class.getDeclaredField("nextResultStatus");
        next.setAccessible(true);
        next.set(null, "9000");
        Flow.click(page, R.id.userPay_main_certainBtn);
        toast(str(R.string.alipay_pay_success));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(content(page) instanceof UserOrderMain);
    }

    /** U9: WeChat is not installed on the device: toast, no payment. */
    @Test
    public void weChatNotInstalled() throws Exception {
        final FragmentActivity page = payPage();
        choosePayWay(page, R.id.userPay_selWay_wxPayView);
        Flow.click(page, R.id.userPay_main_certainBtn);
        toast(str(R.string.invalid_wechat_app));
        // The WeChat check happens in the app before any request, so the payment call never
        // reaches the backend.
        assertFalse(flow.server.calls().contains("paymentfororder"));
    }

    /** U9: coins below the price → -20003 toast; the order stays unpaid. */
    @Test
    public void notEnoughCoins() throws Exception {
        final FragmentActivity page = payPage();
        choosePayWay(page, R.id.userPay_selWay_walletPayView);
        Flow.click(page, R.id.userPay_main_certainBtn);
        toast(str(R.string.invalid_payWallet_notEnough));
        // Status 1 is the unpaid state that payWithCoins moves to 2.
        assertEquals(1, flow.server.order(steps.orderId).get("iSignStatus").getAsInt());
    }

    /** U9: when the countdown ends (10 s away here) the pay button is disabled. */
    @Test
    public void countdownEndsDisablesPay() throws Exception {
        // Moved before payPage so the page computes its countdown from the shifted clock; 890000
        // ms is 890 s, which the test's note says leaves 10 s.
        flow.server.advanceClock(-890000);
        final FragmentActivity page = payPage();
        TextView pay = page.findViewById(R.id.userPay_main_certainBtn);
        assertTrue(pay.isEnabled());
        // 11 s is one second past the remaining 10 s, so the timer's end has certainly run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(pay.isEnabled());
        assertEquals(str(R.string.userOrder_overPayTime), pay.getText().toString());
    }
}
