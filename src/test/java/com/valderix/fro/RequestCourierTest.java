/*
 * Robolectric tests of the sender's courier request: from "where to" on the home map, through the
 * two address pickers and the receiver's details, to the package screen with goods type and price,
 * the call countdown and a courier accepting. Each test seeds users and orders on the flow's fake
 * server, logs in with a fixed device position and location permissions granted, then steps
 * through screens by clicking views and checking which fragment is the content. address bridges
 * activities: it clicks a row, lets a Pick act in the picker it started, finishes the picker and
 * hands its result intent back to the request activity. call stores the displayed price in
 * priceShown, which requestCourier compares with the stored fee; checks read the server's call log
 * and order JSON.
 */
package com.valderix.fro;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.os.Looper;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.user.orderDetail.UserOrderMain;
import com.valderix.fro.user.request.UserRequestCall;
import com.valderix.fro.user.request.UserRequestMain;
import com.valderix.fro.user.request.UserRequestPackage;
import com.valderix.fro.user.request.UserRequestSelectLocation;
import com.valderix.fro.user.request.utils.UserCallReceivedDialog;
import com.google.gson.JsonObject;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.valderix.fro.testing.OrderSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestCourierTest {
    /**
     * SENDER is both the login and the key for lastOrderId, so every order in these tests belongs
     * to it.
     */
    static final String SENDER = "13800000031", COURIER = "13900000032", PWD = "password1";
    static final double LAT = 39.903740, LON = 116.397827;   // Tiananmen Square in the place list

    private final Flow flow = new Flow();
    private final OrderSteps steps = new OrderSteps(flow);
    /**
     * Set by call as the price text with all but digits and dots removed; only requestCourier
     * reads it.
     */
    private String priceShown;

    @After
    public void tearDown() {
        flow.stop();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void layout(View v) {
        // Exactly 1080 wide and at most 1920 tall, enough for a list or grid to create its first
        // child views.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, 1920);
    }

    /** Login with a courier taking orders nearby, then "where to" on the home map: UserRequestMain. */
    private FragmentActivity requestScreen() throws Exception {
        flow.server.addUser(SENDER, PWD, "Sam Sender");
        flow.server.addUser(COURIER, PWD, "Cody Courier");
        flow.server.makeCourier(COURIER, true);
        // A 0.001 degree offset on each axis puts the courier right next to the device fix.
        flow.server.setLocation(COURIER, LAT + 0.001, LON + 0.001);
        flow.server.setTakingOrders(COURIER, true);
        return requestScreenAs();
    }

    private FragmentActivity requestScreenAs() throws Exception {
        // Permissions and the device position are set before flow.login opens the home screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        AMapLocationClient.setDevicePosition(LAT, LON);
        final Activity home = flow.login(SENDER, PWD);
        // Waits until the home screen has fetched getuserhomepage before tapping "where to".
        Ui.waitFor(() -> flow.server.calls().contains("getuserhomepage"));
        Flow.click(home, R.id.userHome_goRequest_goWhere);
        return (FragmentActivity) Flow.next(home);
    }

    /** Opens the address picker from a row of UserRequestMain; pick() chooses; the result goes back. */
    private interface Pick {
        void on(FragmentActivity picker) throws Exception;
    }

    private void address(FragmentActivity request, int row, Pick pick) throws Exception {
        Flow.click(request, row);
        // Peeking leaves the started intent in place for Flow.next; it is kept so receiveResult
        // can match the request it answers.
        Intent asked = shadowOf(request).peekNextStartedActivityForResult().intent;
        FragmentActivity picker = (FragmentActivity) Flow.next(request);
        pick.on(picker);
        Flow.click(picker, R.id.userRequest_finish_btn);
        // The finish button must close the picker, whose result intent is then handed back.
        assertTrue(picker.isFinishing());
        // Delivers RESULT_OK with the picker's result intent to the request activity as the reply
        // to its own request.
        shadowOf(request).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** The nearby list around the device's fix: tap its first place. */
    private static void nearbyFirst(final FragmentActivity picker) throws Exception {
        final RecyclerView list = picker.findViewById(R.id.userRequest_select_location_listView);
        // Waits for the nearby places to arrive, then lays the list out so row 0 exists to be
        // tapped.
        Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(list);
        list.getChildAt(0).performClick();
    }

    /** The search page (UserRequestFindLocation): a keyword search picks its first place. */
    private static void search(final FragmentActivity picker, String keyword) throws Exception {
        Flow.click(picker, R.id.userRequest_select_location_edtLocation);
        Ui.waitFor(() -> picker.findViewById(R.id.userRequest_find_location_edtLocation) != null);
        Flow.type(picker, R.id.userRequest_find_location_edtLocation, keyword);
        Flow.click(picker, R.id.userRequest_find_location_naviRightBtn);
        // Done once the find page's field is gone and the select page is back, i.e. the first
        // search result was taken and the page popped.
        Ui.waitFor(() -> content(picker) instanceof UserRequestSelectLocation && picker.findViewById(R.id.userRequest_find_location_edtLocation) == null);
    }

    /** Both addresses and the receiver filled in: "next" posts them and opens UserRequestPackage. */
    private FragmentActivity packageScreen() throws Exception {
        final FragmentActivity request = requestScreen();
        // The send address comes from the nearby list and the receive address from a search, so
        // the two places differ.
        address(request, R.id.userRequest_main_send_location_lyt, RequestCourierTest::nearbyFirst);
        address(request, R.id.userRequest_main_receive_location_lyt, p -> search(p, "Wangfujing"));
        Flow.type(request, R.id.userRequest_main_name_content, "Rita Receiver");
        Flow.type(request, R.id.userRequest_main_phone_content, "13700000033");
        Flow.click(request, R.id.userRequest_main_naviRightBtn);
        // The small parcel's time text is filled only after the package screen has loaded, so an
        // empty text means not ready yet.
        Ui.waitFor(() -> content(request) instanceof UserRequestPackage && request.findViewById(R.id.userRequest_package_small_time) != null
                && ((TextView) request.findViewById(R.id.userRequest_package_small_time)).getText().length() > 0);
        return request;
    }

    private static void chooseType(FragmentActivity request, String worth) throws Exception {
        Flow.click(request, R.id.userRequest_goodType_btnView);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        GridView grid = d.findViewById(R.id.requestType_showGridView);
        layout(grid);
        // Position 0 picks the first goods type, which requestCourier compares with the first
        // entry of the type list string.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ((android.widget.EditText) d.findViewById(R.id.requestType_worth_edit)).setText(worth);
        d.findViewById(R.id.requestType_submitBtn).performClick();
    }

    /** Choose the goods type, call, and let the 5 s countdown run out: newcallthecourier. */
    private int call(final FragmentActivity request) throws Exception {
        chooseType(request, "100");
        // Keeps only digits and dots, so a text such as "Total 12.5" becomes "12.5" to match the
        // stored fee.
        priceShown = ((TextView) request.findViewById(R.id.userRequest_price_showTv)).getText().toString().replaceAll("[^0-9.]", "");
        Flow.click(request, R.id.userRequest_package_call_courier);
        Ui.waitFor(() -> content(request) instanceof UserRequestCall);
        // Moves the main looper's clock 5 seconds so the countdown ends and the call is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Ui.waitFor(() -> flow.server.calls().contains("newcallthecourier"));
        final int id = flow.server.lastOrderId(SENDER);
        // Waits until the server has given the order its code, which marks the call as complete.
        Ui.waitFor(() -> !flow.server.order(id).get("iOrderformCode").getAsString().isEmpty());
        return id;
    }

    /** The courier accepts through the backend, as the courier's app would. */
    private void accept(int id) throws Exception {
        // The courier's token comes from steps.token, without the courier's own app.
        steps.post("acceptdelivery", steps.token(COURIER), null, "deliveryId", "" + id);
    }

    /** U4: where to → addresses → package (peak surcharge) → call; a courier accepts, seen on resume → dialog → UserOrderMain. */
    @Test
    public void requestCourier() throws Exception {
        // Turns the peak surcharge on before the order is priced; the order's peak service money
        // must then be "3".
        flow.server.store.peak = 1;
        final FragmentActivity request = packageScreen();
        int id = call(request);
        JsonObject order = flow.server.order(id);
        assertEquals("Tiananmen Square", order.get("iSenderAddr").getAsString());
        assertTrue(order.get("iReceiverAddr").getAsString().startsWith("Wangfujing Street"));
        assertEquals(str(R.string.userRequest_package_typeList).split(",")[0], order.get("iItemType").getAsString());
        assertEquals("3", order.get("iPeakServiceMoney").getAsString());
        // The fee stored by the server must equal the price shown before the call.
        assertEquals(priceShown, order.get("iTotalFee").getAsString());
        assertEquals(1, order.get("iDeliveryMethod").getAsInt());
        accept(id);
        // The user looks away and back: resuming the call screen asks checkcouriertakeorders.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Going through the instrumentation runs the real pause and resume callbacks on the live
        // activity.
        host.callActivityOnPause(request);
        host.callActivityOnResume(request);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UserCallReceivedDialog);
        // One second of looper time lets the accepted dialog move on; the next started activity
        // must show UserOrderMain while the request activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(content((FragmentActivity) Flow.next(request)) instanceof UserOrderMain);
        assertTrue(request.isFinishing());
    }

    /** U4 checks on UserRequestMain, in screen order: each shows its toast and nothing is posted. */
    @Test
    public void addressChecks() throws Exception {
        final FragmentActivity request = requestScreen();
        // Each tap on "next" stops at the first missing or wrong field, so the fields are filled
        // in screen order.
        int next = R.id.userRequest_main_naviRightBtn;
        Flow.click(request, next);
        Flow.toast(R.string.userRequest_no_start_address);
        address(request, R.id.userRequest_main_send_location_lyt, RequestCourierTest::nearbyFirst);
        // Clears the sender's name to reach the name check.
        Flow.type(request, R.id.userRequest_main_send_nameContent, "");
        Flow.click(request, next);
        Flow.toast(R.string.userRequest_no_sendName);
        Flow.type(request, R.id.userRequest_main_send_nameContent, "Sam");
        // Ten digits, one short of the 11 in SENDER, so the phone check fails.
        Flow.type(request, R.id.userRequest_main_send_phoneContent, "1380000003");
        Flow.click(request, next);
        Flow.toast(R.string.userRequest_no_sendPhone);
        Flow.type(request, R.id.userRequest_main_send_phoneContent, SENDER);
        Flow.click(request, next);
        Flow.toast(R.string.userRequest_no_end_address);
        // The receive address is the same first nearby place as the send address, so once every
        // field is valid the same address check remains.
        address(request, R.id.userRequest_main_receive_location_lyt, RequestCourierTest::nearbyFirst);
        Flow.click(request, next);
        Flow.toast(R.string.userRequest_no_receiveName);
        Flow.type(request, R.id.userRequest_main_name_content, "Rita");
        // "137" is too short to pass the receiver phone check.
        Flow.type(request, R.id.userRequest_main_phone_content, "137");
        Flow.click(request, next);
        Flow.toast(R.string.userRequest_no_receivePhone);
        Flow.type(request, R.id.userRequest_main_phone_content, "13700000033");
        Flow.click(request, next);
        Flow.toast(R.string.userRequest_same_address);
        // None of the checks let the request reach postdeliveryinfo.
        assertFalse(flow.server.calls().contains("postdeliveryinfo"));
    }

    /** The search page: a search that empties the listed places while they scroll, and one left before it answers. */
    @Test
    public void searchScrolledThenLeft() throws Exception {
        final FragmentActivity request = requestScreen();
        address(request, R.id.userRequest_main_send_location_lyt, picker -> {
            final RecyclerView nearby = picker.findViewById(R.id.userRequest_select_location_listView);
            // More than 3 nearby places must be listed before the search page is opened.
            Ui.waitFor(() -> nearby.getAdapter() != null && nearby.getAdapter().getItemCount() > 3);
            Flow.click(picker, R.id.userRequest_select_location_edtLocation);
            Ui.waitFor(() -> picker.findViewById(R.id.userRequest_find_location_edtLocation) != null);
            RecyclerView list = picker.findViewById(R.id.userRequest_find_location_listView);
            // A 300 px tall list, so scrolling by 600 goes past its visible rows while the search
            // replaces them.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 300);
            Flow.type(picker, R.id.userRequest_find_location_edtLocation, "Nowhere");
            Flow.click(picker, R.id.userRequest_find_location_naviRightBtn);
            list.scrollBy(0, 600);
            // back before the search answers (a real search takes longer than the page's pop)
            Flow.click(picker, R.id.userRequest_find_location_naviLeftBtn);
            // Runs the back pop at once, before the search can answer.
            picker.getSupportFragmentManager().executePendingTransactions();
            Ui.waitFor(() -> content(picker) instanceof UserRequestSelectLocation && picker.findViewById(R.id.userRequest_find_location_edtLocation) == null);
            // The picker must still work after both the scroll and the early back.
            nearbyFirst(picker);
        });
    }

    /** U4: calling without a goods type shows a toast and stays on the package screen. */
    @Test
    public void noGoodsType() throws Exception {
        final FragmentActivity request = packageScreen();
        // No goods type has been chosen yet.
        Flow.click(request, R.id.userRequest_package_call_courier);
        Flow.toast(R.string.userRequest_package_noType);
        assertTrue(content(request) instanceof UserRequestPackage);
    }

    /** U4: cancel within the 5 s countdown sends nothing; leaving the request deletes the draft (deletedeliveryinfo). */
    @Test
    public void cancelBeforeCall() throws Exception {
        final FragmentActivity request = packageScreen();
        // The draft that packageScreen posted when leaving UserRequestMain.
        final int id = flow.server.lastOrderId(SENDER);
        chooseType(request, "100");
        Flow.click(request, R.id.userRequest_package_call_courier);
        Ui.waitFor(() -> content(request) instanceof UserRequestCall);
        // Cancels 3 seconds into the 5 second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Flow.click(request, R.id.user_request_call_cancelByTime_btn);
        Ui.waitFor(() -> content(request) instanceof UserRequestPackage);
        // Another 5 seconds carries the clock past the old deadline, showing that the cancelled
        // countdown sends nothing late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(flow.server.calls().contains("newcallthecourier"));
        Flow.click(request, R.id.userRequest_package_naviLeftBtn);
        Ui.waitFor(() -> content(request) instanceof UserRequestMain);
        Flow.click(request, R.id.userRequest_main_naviLeftBtn);
        // Confirms the leave alert with its right button.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
        // Runs started services so the delete request gets sent.
        Flow.runServices();
        // The draft is gone once the server no longer has the order.
        Ui.waitFor(() -> flow.server.order(id) == null);
    }

    /** U4: a sender with 5 orders in progress gets -2004: the "more than 5 orders" dialog closes the request. */
    @Test
    public void moreThanFiveOrders() throws Exception {
        // Only the sender is seeded; requestScreenAs skips the courier setup that requestScreen
        // adds.
        flow.server.addUser(SENDER, PWD, "Sam Sender");
        String token = steps.token(SENDER);
        // Five orders posted and called through the backend bring the sender up to the limit.
        for (int i = 0; i < 5; i++) {
            int id = steps.post("postdeliveryinfo", token, null, "senderLat", "" + LAT, "senderLon", "" + LON, "receiverLat", "39.9146",
                    "receiverLon", "116.4112", "senderAddr", "A", "receiverAddr", "B").get("iDeliveryId").getAsInt();
            steps.post("newcallthecourier", token, null, "deliveryId", "" + id, "methodId", "1", "itemType", "Documents");
        }
        final FragmentActivity request = requestScreenAs();
        address(request, R.id.userRequest_main_send_location_lyt, RequestCourierTest::nearbyFirst);
        address(request, R.id.userRequest_main_receive_location_lyt, p -> search(p, "Wangfujing"));
        Flow.type(request, R.id.userRequest_main_name_content, "Rita Receiver");
        Flow.type(request, R.id.userRequest_main_phone_content, "13700000033");
        Flow.click(request, R.id.userRequest_main_naviRightBtn);
        final String limit = str(R.string.notify_limited_fiveOrder);
        Ui.waitFor(() -> Ui.dialogTexts().contains(limit));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_onlyBtn).performClick();
        // The request is closed either when no fragment is shown or when the activity is
        // finishing.
        Ui.waitFor(() -> content(request) == null || request.isFinishing());
    }
}
