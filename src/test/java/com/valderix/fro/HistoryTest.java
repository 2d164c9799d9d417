package com.valderix.fro;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Flow flow = new Flow();
    private final OrderSteps steps = new OrderSteps(flow);

    @After
    public void tearDown() {
        ShadowChoreographer.setPaused(false);
        flow.stop();
    }

    /** A signed order the sender rated; the sender opens the drawer's history and its list has the order. */
    private FragmentActivity signedOrderHistory() throws Exception {
        steps.ratedOrders(1);
        FragmentActivity home = steps.senderHome();
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_history);
        row(home, R.id.history_main_listView);
        return home;
    }

    /** The first row of a list, laid out as the screen shows it. */
    private static View row(FragmentActivity a, int listId) throws Exception {
        Ui.waitFor(() -> {
            RecyclerView rv = a.findViewById(listId);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1;
        });
        RecyclerView rv = a.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 1920);
        return rv.getChildAt(0).findViewById(R.id.history_item_rootView);
    }

    private static String text(FragmentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** U14: history → the order's detail (usergetorderdetail): copy, call the receiver; long press deletes it. */
    @Test
    public void userHistoryDetailAndDelete() throws Exception {
        FragmentActivity home = signedOrderHistory();
        String code = steps.order("iOrderformCode");
        row(home, R.id.history_main_listView).performClick();
        Ui.waitFor(() -> home.findViewById(R.id.history_detail_orderCodeTv) != null && code.equals(text(home, R.id.history_detail_orderCodeTv)));
        assertEquals("Rita Receiver", text(home, R.id.history_detail_receiveNameTv));
        Flow.click(home, R.id.history_detail_copy);
        Flow.toast(R.string.userOrder_copy_success);
        ClipboardManager cm = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getText().toString());
        Flow.click(home, R.id.history_detail_receiveNamePhone);
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700000014", dial.getDataString());
        home.onBackPressed();
        Ui.waitFor(() -> home.findViewById(R.id.history_main_listView) != null);
        row(home, R.id.history_main_listView).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        Ui.waitFor(() -> home.findViewById(R.id.history_main_emptyView).getVisibility() == View.VISIBLE);
        assertTrue(flow.server.calls().contains("deleteuserhistory"));
    }

    /** U14: the detail's courier row opens the courier's profile and comments (CommentListPage, getcourierinfo). */
    @Test
    public void userHistoryCourierComments() throws Exception {
        FragmentActivity home = signedOrderHistory();
        row(home, R.id.history_main_listView).performClick();
        Ui.waitFor(() -> home.findViewById(R.id.history_detail_nameTv) != null && "Cody Courier".equals(text(home, R.id.history_detail_nameTv)));
        // The profile header's frame animation never rests (each slide starts the next): from here
        // frames (and the list's layout, which adds the header) run only as the clock moves (Ui.frame).
        ShadowChoreographer.setPaused(true);
        Flow.click(home, R.id.history_detail_nameView);
        Ui.waitFor(() -> Ui.frame(home) && home.findViewById(R.id.commonList_main_nameTv) != null && "Cody Courier".equals(text(home, R.id.commonList_main_nameTv)));
        assertEquals(home.getString(R.string.commentList_courier), text(home, R.id.commonList_main_middleTv));
    }

    /** U14: the detail's appeal button opens the appeal form with the order's code filled in. */
    @Test
    public void userHistoryAppeal() throws Exception {
        FragmentActivity home = signedOrderHistory();
        row(home, R.id.history_main_listView).performClick();
        Ui.waitFor(() -> home.findViewById(R.id.history_detail_orderCodeTv) != null && text(home, R.id.history_detail_orderCodeTv).length() > 0);
        Flow.click(home, R.id.history_detail_bomServiceBtn);
        android.app.Activity form = Flow.next(home);
        assertEquals(steps.order("iOrderformCode"), ((TextView) form.findViewById(R.id.expressAppealOrderIdTv)).getText().toString());
    }

    /** U14: the local search by code: no match → toast; a part of the code finds the order. */
    @Test
    public void searchByCode() throws Exception {
        FragmentActivity home = signedOrderHistory();
        String code = steps.order("iOrderformCode");
        Flow.click(home, R.id.history_main_naviRightBtn);
        Flow.type(home, R.id.history_main_naviSearEditTv, "NOPE");
        ((EditText) home.findViewById(R.id.history_main_naviSearEditTv)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Flow.toast(R.string.invalid_history_searCode);
        Flow.type(home, R.id.history_main_naviSearEditTv, code.substring(2));
        Flow.click(home, R.id.history_main_naviRightBtn);
        row(home, R.id.history_main_searListView);
    }

    /** U14: a search result deleted by long press is gone from the search list too. */
    @Test
    public void searchResultDelete() throws Exception {
        FragmentActivity home = signedOrderHistory();
        Flow.click(home, R.id.history_main_naviRightBtn);
        Flow.type(home, R.id.history_main_naviSearEditTv, steps.order("iOrderformCode"));
        Flow.click(home, R.id.history_main_naviRightBtn);
        row(home, R.id.history_main_searListView).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        Ui.waitFor(() -> home.findViewById(R.id.history_main_emptyView).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.history_main_searListView)).getAdapter().getItemCount());
    }

    /**
     * U14: a signed, unrated order (status 4) is in the courier's history (courierhistorypage), its
     * row naming the sender, and not yet in the sender's; the order's detail (couriergetorderdetail).
     */
    @Test
    public void courierHistory() throws Exception {
        steps.signedOrder();
        assertEquals(0, steps.post("userhistorypage", steps.senderToken, null).getAsJsonArray("iOrderList").size());
        steps.post("changecurrentpage", steps.courierToken, null, "isCourierPage", "1");
        FragmentActivity home = steps.home(OrderSteps.COURIER);
        Flow.drawerItem(home, R.id.expressHomeMenuBtn, R.string.menu_history);
        View row = row(home, R.id.history_main_listView);
        assertTrue(Ui.texts(row).toString(), Ui.texts(row).contains("Sam Sender") && !Ui.texts(row).contains("Cody Courier"));
        String share = ((TextView) row.findViewById(R.id.history_item_priceTv)).getText().toString();
        row.performClick();
        Ui.waitFor(() -> home.findViewById(R.id.history_detail_orderCodeTv) != null
                && steps.order("iOrderformCode").equals(text(home, R.id.history_detail_orderCodeTv)));
        assertEquals(home.getString(R.string.history_order_user), text(home, R.id.history_detail_nameDescriTv));
        // the row and the detail both show the courier's share
        assertTrue(share, text(home, R.id.history_detail_price).startsWith(share));
        assertTrue(flow.server.calls().contains("couriergetorderdetail"));
    }
}
