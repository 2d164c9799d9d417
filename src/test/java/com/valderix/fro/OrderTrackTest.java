/*
 * Tests the sender's side of an order: looking it up by code, tracking it on the map page,
 * cancelling it, and handling a delivery the receiver refused. OrderSteps creates the order on the
 * fake server and drives the courier's side. It keeps the current order, so order(...), orderId
 * and courierToken always refer to the most recent acceptedOrder. Each test then opens the
 * sender's screens and checks the UI, the server's stored order or the pushes it queued. Helpers
 * read the map's internal lists by reflection and fetch dialogs through ShadowDialog.
 */
package com.valderix.fro;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.user.dialog.CancelReasonDialog;
import com.valderix.fro.user.orderDetail.PriceDialog;
import com.valderix.fro.user.orderDetail.UserOrderFind;
import com.valderix.fro.user.orderDetail.UserOrderMain;
import com.valderix.fro.user.orderDetail.UserCancelDialog;
import com.valderix.fro.user.payment.UserPaymentMain;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static com.valderix.fro.testing.OrderSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderTrackTest {
    /**
     * Flow and OrderSteps share one fake server; steps holds the current order between calls.
     */
    private final Flow flow = new Flow();
    /**
     * A fresh pair is created per test, and tearDown stops the Flow.
     */
    private final OrderSteps steps = new OrderSteps(flow);

    @After
    public void tearDown() {
        flow.stop();
    }

    /**
     * Strings come from the application's resources, so expected texts match whatever the app
     * itself displays.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Home's right button → QueryOrderDialog with the code typed in → lookup. */
    private static void lookUp(FragmentActivity home, String code) {
        // The right button opens the lookup dialog at once, so getLatestDialog returns it without
        // waiting.
        Flow.click(home, R.id.userHome_main_naviRightBtn);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.queryOder_alert_oderEditTv)).setText(code);
        d.findViewById(R.id.queryOder_alert_rightBtn).performClick();
    }

    /**
     * Only the most recent toast is compared, so a toast shown later hides an earlier one from
     * this check.
     */
    private static void toast(final String text) throws Exception {
        Ui.waitFor(() -> text.equals(Flow.lastToast()));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> mapItems(FragmentActivity a, String field) throws Exception {
        AMap map = ((TextureMapView) a.findViewById(R.id.userOrderDetailMapView)).getMap();
        java.lang.reflect.Field f = AMap.class.getDeclaredField(field);
        f.setAccessible(true);
        return (List<Object>) f.get(map);
    }

    /** U5: the sender looks up their own order by its code and gets UserOrderMain. */
    @Test
    public void lookUpOwnOrder() throws Exception {
        // true gives a paid order; payCountdownEnds uses false to get an unpaid one.
        steps.acceptedOrder(true);
        FragmentActivity home = steps.senderHome();
        lookUp(home, steps.order("iOrderformCode"));
        // The lookup starts a new activity, and Flow.next returns it.
        final FragmentActivity detail = (FragmentActivity) Flow.next(home);
        assertTrue(content(detail) instanceof UserOrderMain);
        // The order code is shown once the detail has loaded, hence the wait.
        Ui.waitFor(() -> steps.order("iOrderformCode").equals(((TextView) detail.findViewById(R.id.userOrderDetailOrderCodeTv)).getText().toString()));
    }

    /** U5: another user's lookup shows UserOrderFind with the map, the courier and a call button. */
    @Test
    public void lookUpOthersOrder() throws Exception {
        steps.acceptedOrder(true);
        // A second account that does not own the order, so the lookup yields the read-only
        // UserOrderFind page.
        flow.server.addUser(OrderSteps.OTHER, OrderSteps.PWD, "Olive Other");
        final FragmentActivity home = steps.home(OrderSteps.OTHER);
        lookUp(home, steps.order("iOrderformCode"));
        // The page and its call button appear asynchronously; both are waited for before any view
        // is read.
        Ui.waitFor(() -> content(home) instanceof UserOrderFind && home.findViewById(R.id.userOrder_find_operation_phone) != null);
        List<String> texts = Ui.texts(home.findViewById(R.id.rootMain_content_container));
        // Each address is shown as one text, the address and its detail joined, for example "1
        // Start Road" plus "Flat 2".
        assertTrue(texts.toString(), texts.contains("Cody Courier") && texts.contains("1 Start RoadFlat 2") && texts.contains("9 End StreetRoom 9"));
        Flow.click(home, R.id.userOrder_find_operation_phone);
        // Dialling goes through a confirm dialog; its right button starts the dial intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + OrderSteps.COURIER, dial.getDataString());
        // Rebuilt as the system does after a configuration change: from its class and arguments.
        android.support.v4.app.Fragment rebuilt = android.support.v4.app.Fragment.instantiate(home, UserOrderFind.class.getName(), content(home).getArguments());
        // commitNow runs the replace synchronously, so the rebuilt fragment's view exists for the
        // check below. The check passes only if UserOrderFind rebuilds its courier data from the
        // arguments alone.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.rootMain_content_container, rebuilt, "newcontent").commitNow();
        assertTrue(Ui.texts(rebuilt.getView()).contains("Cody Courier"));
    }

    /** U5: an empty code, an unknown code, a cancelled and a delivered order each get their toast. */
    @Test
    public void lookUpErrors() throws Exception {
        // The first order is cancelled by its courier, and its code is saved before the next
        // acceptedOrder replaces the current order.
        steps.acceptedOrder(false);
        steps.courierCancel();
        String cancelled = steps.order("iOrderformCode");
        // The second order is paid, picked up and signed, so the lookups below cover both a
        // cancelled and a delivered order.
        steps.acceptedOrder(true);
        steps.pickUp();
        steps.sign();
        String signed = steps.order("iOrderformCode");
        // Home opens only after both orders exist.
        FragmentActivity home = steps.senderHome();
        // A code of blanks gets the "enter a code" toast.
        lookUp(home, "  ");
        toast(str(R.string.request_find_order_no));
        // An unknown code; the code of the cancelled and then the signed order each get their own
        // toast.
        lookUp(home, "000000000000");
        toast(str(R.string.userOrder_find_noOrder));
        lookUp(home, cancelled);
        toast(str(R.string.userOrder_find_cancel));
        lookUp(home, signed);
        toast(str(R.string.userOrder_find_hadSign));
    }

    /**
     * U6: the home panel opens the paid order: markers and route on the map, the pickup code and
     * order code in the sheet, the price breakdown, copy, dial and SMS; the 60 s poll shows the pickup.
     */
    @Test
    public void trackOrder() throws Exception {
        steps.acceptedOrder(true);
        final FragmentActivity detail = steps.openOrder();
        assertTrue(content(detail) instanceof UserOrderMain);
        assertEquals(str(R.string.Order_Status_UnPick), ((TextView) detail.findViewById(R.id.userOrderDetailStateTv)).getText().toString());
        assertEquals(steps.order("iPickupCode"), ((TextView) detail.findViewById(R.id.userOrderDetailVerificationCodeTv)).getText().toString());
        java.util.Set<String> titles = new java.util.HashSet<>();
        // Marker titles go into a set, so markers with the same title collapse into one entry. The
        // assertion needs exactly the three distinct titles: sender address, receiver address and
        // courier.
        for (Object m : mapItems(detail, "markers")) titles.add(((com.amap.api.maps.model.Marker) m).getTitle());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(str(R.string.userOrder_send_address),
                str(R.string.userOrder_receive_address), str(R.string.courier_user))), titles);
        // The route polyline is added after the markers, so its count is waited for.
        Ui.waitFor(() -> mapItems(detail, "polylines").size() == 1);

        Flow.click(detail, R.id.userOrderDetailPriceLayout);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PriceDialog);
        // The fee text is built from the price the fake server stored for the order.
        assertTrue(Ui.dialogTexts().toString(), Ui.dialogTexts().contains("Delivery fee: 8 yuan"));

        Flow.click(detail, R.id.userOrderDetailOrderCodeTv);
        toast(str(R.string.userOrder_copy_success));
        ClipboardManager cm = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the order code both shows the toast and puts the code on the clipboard.
        assertEquals(steps.order("iOrderformCode"), cm.getPrimaryClip().getItemAt(0).getText().toString());

        Flow.click(detail, R.id.userOrderDetailPhoneCallBtn);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + OrderSteps.COURIER, dial.getDataString());
        Flow.click(detail, R.id.userOrderDetailPhoneTextBtn);
        // The SMS button opens an smsto: intent to the courier's number.
        assertEquals("smsto:" + OrderSteps.COURIER, shadowOf(detail).getNextStartedActivity().getDataString());

        // The pickup happens on the server only; the page learns of it from its next poll.
        steps.pickUp();
        // Advancing the main looper 61 s runs the 60 s poll once, which refreshes the state to
        // delivering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Ui.waitFor(() -> str(R.string.Order_Status_Deliverying).equals(((TextView) detail.findViewById(R.id.userOrderDetailStateTv)).getText().toString()));
    }

    /** U6: an unpaid order counts down to its deadline (10 s away here), then the pay button is disabled. */
    @Test
    public void payCountdownEnds() throws Exception {
        // The fake server's clock is moved back before the order is made, so the payment deadline
        // falls about 10 s after the page opens.
        flow.server.advanceClock(-890000);
        steps.acceptedOrder(false);
        final FragmentActivity detail = steps.openOrder();
        TextView pay = detail.findViewById(R.id.userOrderDetailPayBtn);
        // The regex accepts a text with exactly one digit, so a single-digit remaining count, and
        // the button must still be enabled.
        assertTrue(pay.getText().toString(), pay.isEnabled() && pay.getText().toString().matches("\\D*\\d\\D*"));
        // 11 s on the main looper runs the countdown past the deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(pay.isEnabled());
        assertEquals(str(R.string.userOrder_overPayTime), pay.getText().toString());
    }

    /** UserOrderMain's more button → BottomMenuDialog's cancel → confirm → CancelReasonDialog. */
    private static android.app.Dialog openCancelReasons(FragmentActivity detail) throws Exception {
        // The more button opens BottomMenuDialog, whose first button is cancel. The confirm dialog
        // after it leads to the reason list, which is shown asynchronously.
        Flow.click(detail, R.id.userOrderDetailMoreMenuBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.SlideView_bom_menuBtn1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CancelReasonDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void pickReason(android.app.Dialog d, int position) {
        ListView list = d.findViewById(R.id.cancelOder_reasonDialog_listView);
        // The position is passed as both position and row id.
        list.performItemClick(null, position, position);
    }

    /** U7: a paid order is cancelled with a reason; the menu then offers no second cancel. */
    @Test
    public void cancelWithReason() throws Exception {
        steps.acceptedOrder(true);
        final FragmentActivity detail = steps.openOrder();
        android.app.Dialog reasons = openCancelReasons(detail);
        // Position 1 is the "The courier is too slow" reason checked in the push below.
        pickReason(reasons, 1);
        reasons.findViewById(R.id.cancelOder_reasonDialog_okBtn).performClick();
        // The wait ends once the server has stored the order as cancelled.
        Ui.waitFor(() -> flow.server.order(steps.orderId).get("iIsCancle").getAsInt() == 1);
        // The courier's pushes must carry the chosen reason text.
        assertTrue(flow.server.pushesFor(OrderSteps.COURIER).toString().contains("The courier is too slow"));
        Flow.click(detail, R.id.userOrderDetailMoreMenuBtn);
        Button cancel = ShadowDialog.getLatestDialog().findViewById(R.id.SlideView_bom_menuBtn1);
        // After the cancel, the first menu entry is disabled and labelled as waiting for the
        // courier, so a second cancel cannot be sent.
        assertFalse(cancel.isEnabled());
        assertEquals(str(R.string.wait_courier_deal), cancel.getText().toString());
    }

    /** U7: text typed under "Other", then another reason picked: the courier is told the picked reason, not the text. */
    @Test
    public void cancelWithReasonDropsOtherText() throws Exception {
        steps.acceptedOrder(true);
        final FragmentActivity detail = steps.openOrder();
        android.app.Dialog reasons = openCancelReasons(detail);
        // Position 3 is "Other", the entry with a free text field.
        pickReason(reasons, 3);
        ((TextView) reasons.findViewById(R.id.cancelOder_reasonDialog_otherEdit)).setText("Found a friend to take it");
        // Picking another row afterwards must discard the typed text, as the push check below
        // shows.
        pickReason(reasons, 1);
        reasons.findViewById(R.id.cancelOder_reasonDialog_okBtn).performClick();
        Ui.waitFor(() -> flow.server.order(steps.orderId).get("iIsCancle").getAsInt() == 1);
        String pushes = flow.server.pushesFor(OrderSteps.COURIER).toString();
        assertTrue(pushes, pushes.contains("The courier is too slow") && !pushes.contains("Found a friend"));
    }

    /** U7: no reason picked, or "Other" without text → toasts; an order cancelled meanwhile → -20004 toast. */
    @Test
    public void cancelChecks() throws Exception {
        steps.acceptedOrder(true);
        final FragmentActivity detail = steps.openOrder();
        android.app.Dialog reasons = openCancelReasons(detail);
        // OK with nothing picked is refused locally with a toast.
        reasons.findViewById(R.id.cancelOder_reasonDialog_okBtn).performClick();
        toast(str(R.string.invalid_cancel_reason));
        // "Other" with an empty text field is refused with its own toast.
        pickReason(reasons, 3);
        reasons.findViewById(R.id.cancelOder_reasonDialog_okBtn).performClick();
        toast(str(R.string.userRequest_cancle_other_null));
        // Dismissing lets openCancelReasons fetch a new dialog rather than this one.
        reasons.dismiss();
        // The server clock is moved 16 minutes ahead before the courier cancels.
        flow.server.advanceClock(16 * 60000);
        // The courier cancels directly on the server, so the sender's page still shows the order
        // as active.
        steps.post("couriercancelorder", steps.courierToken, null, "deliveryId", "" + steps.orderId);
        reasons = openCancelReasons(detail);
        pickReason(reasons, 0);
        // The server rejects this cancel because the order is already cancelled, and the app shows
        // that as a toast.
        reasons.findViewById(R.id.cancelOder_reasonDialog_okBtn).performClick();
        toast(str(R.string.invalid_userOrder_hadCancel));
    }

    /** U8: a refused delivery: "deal turn back" → UserCancelDialog → the left button sends usercanclerefused. */
    @Test
    public void refusedDeliveryCancel() throws Exception {
        steps.acceptedOrder(true);
        steps.pickUp();
        // After pickUp and turnBack the order is a refused delivery, which shows the "deal turn
        // back" button.
        steps.turnBack();
        final FragmentActivity detail = steps.openOrder();
        final View deal = detail.findViewById(R.id.userOrderDetailDealTurnBackBtn);
        assertEquals(View.VISIBLE, deal.getVisibility());
        deal.performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof UserCancelDialog);
        List<String> texts = Ui.dialogTexts();
        // The dialog names the courier, the receiver and the refusal reason taken from the order.
        assertTrue(texts.toString(), texts.contains("Cody Courier") && texts.contains("Rita Receiver") && texts.contains("Receiver refused"));
        d.findViewById(R.id.user_cancelDialog_leftBtn).performClick();
        Ui.waitFor(() -> !d.isShowing());
        // iIsRefused back at 0 shows the server received the sender's answer.
        assertEquals(0, flow.server.order(steps.orderId).get("iIsRefused").getAsInt());
        // Once the refusal is handled, the button is hidden.
        assertEquals(View.GONE, deal.getVisibility());
    }

    /** U8: the courier's turn-back push (type 17) reaches the sender on the home map → UserCancelDialog → give up the package. */
    @Test
    public void refusedDeliveryPushOnHome() throws Exception {
        steps.acceptedOrder(true);
        steps.pickUp();
        steps.turnBack();
        steps.senderHome();
        List<String> pushes = flow.server.pushesFor(OrderSteps.SENDER);
        // The last push queued for the sender is the turn-back push, whose JSON carries type 17.
        String push = pushes.get(pushes.size() - 1);
        assertTrue(push.contains("\"iType\":17,"));
        // The push payload is handed to the app as a MiPush message, as if it had arrived from the
        // service, while home is open.
        MiPushClient.deliver(RuntimeEnvironment.getApplication(), new MiPushMessage("Refused", push, 17, 1), false);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UserCancelDialog);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.user_cancelDialog_leftBtn).performClick();
        Ui.waitFor(() -> !d.isShowing());
        assertEquals(0, flow.server.order(steps.orderId).get("iIsRefused").getAsInt());
    }

    /** U8: the right button of UserCancelDialog opens UserPaymentMain for the return fee. */
    @Test
    public void refusedDeliveryPay() throws Exception {
        steps.acceptedOrder(true);
        steps.pickUp();
        steps.turnBack();
        final FragmentActivity detail = steps.openOrder();
        Flow.click(detail, R.id.userOrderDetailDealTurnBackBtn);
        // The right button leads to payment instead of giving up the package.
        ShadowDialog.getLatestDialog().findViewById(R.id.user_cancelDialog_rightBtn).performClick();
        Ui.waitFor(() -> content(detail) instanceof UserPaymentMain);
        // The return fee stored on the server must appear in the payment page's text.
        String fee = flow.server.order(steps.orderId).get("iRefusedMoney").getAsString();
        assertTrue(Ui.texts(detail.getWindow().getDecorView()).toString(),
                Ui.texts(detail.getWindow().getDecorView()).toString().contains(fee));
    }
}
