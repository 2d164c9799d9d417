/*
 * Robolectric tests of the coupon screens, run against the fake server that the shared Flow object
 * holds. One test redeems a code from the drawer's coupon list and opens the coupon's detail; the
 * other picks a coupon for a delivery request and checks the lowered price. Each test seeds users
 * and codes on flow.server, logs in through the UI, then clicks views and waits on conditions with
 * Ui.waitFor. The coupon and address helpers lay out their lists so that rows exist before they
 * are clicked.
 */
package com.valderix.fro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own Flow, which
     * tearDown stops afterwards.
     */
    private final Flow flow = new Flow();

    @After
    public void tearDown() {
        flow.stop();
    }

    /** The first coupon row of the list on screen, laid out. */
    private static View firstCoupon(View a) throws Exception {
        // Waits for a list of exactly one coupon, so it only suits a screen that holds a single
        // coupon.
        return coupon(a, 1, 0);
    }

    /** Row index of the coupon list on screen once it holds count coupons, laid out. */
    private static View coupon(View a, int count, int index) throws Exception {
        // The wait needs the exact count, not at least that many, so a list with fewer or more
        // rows keeps it waiting.
        Ui.waitFor(() -> {
            RecyclerView rv = a.findViewById(R.id.userCoupon_main_listView);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == count;
        });
        RecyclerView rv = a.findViewById(R.id.userCoupon_main_listView);
        // Measuring at exactly 1080 wide and at most 1920 tall, then laying out, makes the
        // RecyclerView bind its visible rows; until then getChildAt can return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 1920);
        return rv.getChildAt(index).findViewById(R.id.userCoupon_item_rootView);
    }

    /** U15: coupons from the drawer; a code (empty → toast) is redeemed (insertdiscountcode) and the coupon's detail opens. */
    @Test
    public void redeemCodeAndOpenDetail() throws Exception {
        flow.server.addUser("13800000001", "password1", "Ann");
        flow.server.addCouponCode("SPRING5", 1, "5");
        FragmentActivity home = (FragmentActivity) flow.login("13800000001", "password1");
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_coupon);
        // The empty-list image must show first, which proves the list loaded with no coupons
        // before the code dialog opens.
        Ui.waitFor(() -> home.findViewById(R.id.userCoupon_main_emptyImv) != null
                && home.findViewById(R.id.userCoupon_main_emptyImv).getVisibility() == View.VISIBLE);
        Flow.click(home, R.id.userCoupon_main_naviRightBtn);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Submitting while the code field is still empty must give the invalid-code toast.
        dialog.findViewById(R.id.couponCode_alert_rightBtn).performClick();
        Flow.toast(R.string.invalid_coupon_code);
        ((EditText) dialog.findViewById(R.id.couponCode_alert_codeEditTv)).setText("spring5");
        // The code is typed in lower case, yet the detail title checked below shows the registered
        // SPRING5.
        dialog.findViewById(R.id.couponCode_alert_rightBtn).performClick();
        firstCoupon(home.getWindow().getDecorView()).performClick();
        Ui.waitFor(() -> home.findViewById(R.id.userCoupon_detail_descriTv) != null
                && "5 yuan off an order.".equals(((TextView) home.findViewById(R.id.userCoupon_detail_descriTv)).getText().toString()));
        assertEquals("Coupon SPRING5", ((TextView) home.findViewById(R.id.userCoupon_detail_titleTv)).getText().toString());
    }
    /**
     * U15: on the request's package screen the coupon row opens the list for picking (MODE_SELECT_RESULT):
     * an expired coupon can't be picked; a valid one comes back and lowers the price.
     */
    @Test
    public void pickCouponForRequest() throws Exception {
        flow.server.addUser("13800000001", "password1", "Ann");
        flow.server.addCouponCode("OLD5", 1, "5");
        flow.server.addCouponCode("NEW3", 1, "3");
        OrderSteps steps = new OrderSteps(flow);
        steps.post("insertdiscountcode", steps.token("13800000001"), null, "discountCode", "OLD5");
        // OLD5 is redeemed and the server clock is moved 31 days (31 × 86400000 ms) so that it
        // expires; NEW3 is redeemed afterwards and stays valid.
        flow.server.advanceClock(31 * 86400000L);
        steps.post("insertdiscountcode", steps.token("13800000001"), null, "discountCode", "NEW3");
        // Permissions and a device position are set before login so the request screen can find
        // nearby places for the sender address.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        AMapLocationClient.setDevicePosition(39.903740, 116.397827);
        Activity home = flow.login("13800000001", "password1");
        Ui.waitFor(() -> flow.server.calls().contains("getuserhomepage"));
        Flow.click(home, R.id.userHome_goRequest_goWhere);
        FragmentActivity request = (FragmentActivity) Flow.next(home);
        // The sender address takes the first nearby place (null keyword), and the receiver address
        // is found by keyword.
        address(request, R.id.userRequest_main_send_location_lyt, null);
        address(request, R.id.userRequest_main_receive_location_lyt, "Wangfujing");
        Flow.type(request, R.id.userRequest_main_name_content, "Rita Receiver");
        Flow.type(request, R.id.userRequest_main_phone_content, "13700000033");
        Flow.click(request, R.id.userRequest_main_naviRightBtn);
        // Also waits for the fragment's pickTimeLoaded flag, read through DeliverySteps.field, so
        // the price read next is the loaded one.
        Ui.waitFor(() -> request.findViewById(R.id.userRequest_price_discountView) != null
                && request.findViewById(R.id.userRequest_price_discountView).getVisibility() == View.VISIBLE
                && (Boolean) com.valderix.fro.testing.DeliverySteps.field(com.valderix.fro.testing.DeliverySteps.content(request), "pickTimeLoaded"));
        String price = text(request, R.id.userRequest_price_showTv);
        Flow.click(request, R.id.userRequest_price_discountView);
        // peek leaves the intent queued for Flow.next, and keeps it so the result can be handed
        // back later.
        Intent asked = shadowOf(request).peekNextStartedActivityForResult().intent;
        FragmentActivity picker = (FragmentActivity) Flow.next(request);
        // With two coupons listed, index 1 is the expired OLD5 and index 0 the valid NEW3, as the
        // assertions after these clicks require.
        coupon(picker.getWindow().getDecorView(), 2, 1).performClick();
        // Idling the main looper runs any work the click posted, so isFinishing shows the click's
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isFinishing());
        coupon(picker.getWindow().getDecorView(), 2, 0).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(request).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("3 yuan", text(request, R.id.userRequest_price_discountTv));
        // Example: if the price read earlier was "25.00 yuan", the regex keeps "25.00", minus 3
        // gives 22.00, and stripTrailingZeros with toPlainString gives "22 yuan".
        assertEquals(new java.math.BigDecimal(price.replaceAll("[^0-9.]", "")).subtract(new java.math.BigDecimal(3)).stripTrailingZeros().toPlainString() + " yuan",
                text(request, R.id.userRequest_price_showTv));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks an address on the request screen: the nearby list's first place, or the first found for keyword. */
    private static void address(FragmentActivity request, int row, String keyword) throws Exception {
        Flow.click(request, row);
        Intent asked = shadowOf(request).peekNextStartedActivityForResult().intent;
        FragmentActivity picker = (FragmentActivity) Flow.next(request);
        // With a keyword the search screen is opened, the keyword searched, and the search field
        // vanishing marks that screen closing with its pick.
        if (keyword != null) {
            Flow.click(picker, R.id.userRequest_select_location_edtLocation);
            Ui.waitFor(() -> picker.findViewById(R.id.userRequest_find_location_edtLocation) != null);
            Flow.type(picker, R.id.userRequest_find_location_edtLocation, keyword);
            Flow.click(picker, R.id.userRequest_find_location_naviRightBtn);
            Ui.waitFor(() -> picker.findViewById(R.id.userRequest_find_location_edtLocation) == null);
        } else {
            // Without a keyword the nearby list must hold at least one place; it is laid out so
            // its first row exists to click.
            RecyclerView list = picker.findViewById(R.id.userRequest_select_location_listView);
            Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, 1920);
            list.getChildAt(0).performClick();
        }
        Flow.click(picker, R.id.userRequest_finish_btn);
        // The picker's result is handed back to the request screen by hand, with the intent kept
        // from the row click.
        shadowOf(request).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }
}
