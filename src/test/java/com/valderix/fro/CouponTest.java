package com.valderix.fro;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {
    private final Flow flow = new Flow();

    @After
    public void tearDown() {
        flow.stop();
    }

    /** The first coupon row of the list on screen, laid out. */
    private static View firstCoupon(View a) throws Exception {
        Ui.waitFor(() -> {
            RecyclerView rv = a.findViewById(R.id.userCoupon_main_listView);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1;
        });
        RecyclerView rv = a.findViewById(R.id.userCoupon_main_listView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 1920);
        return rv.getChildAt(0).findViewById(R.id.userCoupon_item_rootView);
    }

    /** U15: coupons from the drawer; a code (empty → toast) is redeemed (insertdiscountcode) and the coupon's detail opens. */
    @Test
    public void redeemCodeAndOpenDetail() throws Exception {
        flow.server.addUser("13800000001", "password1", "Ann");
        flow.server.addCouponCode("SPRING5", 1, "5");
        FragmentActivity home = (FragmentActivity) flow.login("13800000001", "password1");
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_coupon);
        Ui.waitFor(() -> home.findViewById(R.id.userCoupon_main_emptyImv) != null
                && home.findViewById(R.id.userCoupon_main_emptyImv).getVisibility() == View.VISIBLE);
        Flow.click(home, R.id.userCoupon_main_naviRightBtn);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.couponCode_alert_rightBtn).performClick();
        Flow.toast(R.string.invalid_coupon_code);
        ((EditText) dialog.findViewById(R.id.couponCode_alert_codeEditTv)).setText("spring5");
        dialog.findViewById(R.id.couponCode_alert_rightBtn).performClick();
        firstCoupon(home.getWindow().getDecorView()).performClick();
        Ui.waitFor(() -> home.findViewById(R.id.userCoupon_detail_descriTv) != null
                && "5 yuan off an order.".equals(((TextView) home.findViewById(R.id.userCoupon_detail_descriTv)).getText().toString()));
        assertEquals("Coupon SPRING5", ((TextView) home.findViewById(R.id.userCoupon_detail_titleTv)).getText().toString());
    }
}
