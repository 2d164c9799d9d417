/*
 * Robolectric tests that drive a sender's signed order through the order comment screen, the star
 * rating screen and the comment lists on profiles, checking both the screens and the state kept by
 * the flow's fake server. The flow drives the app and owns the server; OrderSteps builds orders on
 * it and opens them from the sender's home panel. orderComment and rate chain: the first leaves
 * the activity on UserOrderComment with the courier loaded, the second moves it to UserCommentMain
 * and sets the stars by touch. pullUp and comment page and read the profile list, and tearDown
 * unpauses the frame clock that the profile tests pause.
 */
package com.valderix.fro;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.comment.CommentListPage;
import com.valderix.fro.comment.UserCommentMain;
import com.valderix.fro.testing.DeliverySteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.user.orderDetail.UserOrderComment;
import com.valderix.fro.widget.CustomRatingBar;
import com.valderix.fro.widget.PullToRefreshView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;


import static com.valderix.fro.testing.OrderSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own flow, server and steps.
     */
    private final Flow flow = new Flow();
    private final OrderSteps steps = new OrderSteps(flow);

    @After
    public void tearDown() {
        // setPaused is a static switch, so clearing it here keeps a paused frame clock from
        // carrying into the next test; it runs before flow.stop.
        ShadowChoreographer.setPaused(false);
        flow.stop();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void toast(final String text) throws Exception {
        // Polls until the flow's last toast equals the text; comparing from the expected side
        // makes a null last toast a miss, not an exception.
        Ui.waitFor(() -> text.equals(Flow.lastToast()));
    }

    private static void touch(View v, int action, float x, float y) {
        // One-pointer event with down time and event time both now; dispatch is synchronous, so
        // the event can go back to the pool right after.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The signed order from the home panel → UserOrderComment (loaded). */
    private FragmentActivity orderComment() throws Exception {
        steps.signedOrder();
        final FragmentActivity a = steps.openFromPanel(steps.senderHome());
        assertTrue(content(a) instanceof UserOrderComment);
        // The courier's name appearing is the sign that the order data has loaded; a bare
        // instanceof check would pass before that.
        Ui.waitFor(() -> "Cody Courier".equals(((TextView) a.findViewById(R.id.userOrderCommentCourierNameTv)).getText().toString()));
        return a;
    }

    /** UserOrderComment's rating button → UserCommentMain, with the stars set by a tap on the bar. */
    private static CustomRatingBar rate(final FragmentActivity a, int stars) throws Exception {
        Flow.click(a, R.id.userOrderCommentRatingBtn);
        // Waits for a nonzero width because the tap's x is computed from it; with width 0 every
        // tap would land at x = 0.
        Ui.waitFor(() -> content(a) instanceof UserCommentMain && a.findViewById(R.id.userComment_main_levelShow) != null
                && a.findViewById(R.id.userComment_main_levelShow).getWidth() > 0);
        CustomRatingBar bar = a.findViewById(R.id.userComment_main_levelShow);
        // Aims at the centre of the chosen star, e.g. width 500 with 5 stars and stars = 3 gives
        // (3 - 0.5) * 500 / 5 = 250.
        float x = (stars - 0.5f) * bar.getWidth() / bar.getStarNum();
        touch(bar, MotionEvent.ACTION_DOWN, x, 5);
        touch(bar, MotionEvent.ACTION_UP, x, 5);
        // The cast truncates the float rating, so 3.0 compares as 3.
        assertEquals(stars, (int) bar.getRating());
        return bar;
    }

    /** U10: 3 stars with a label are posted; the rating screen closes and the courier's rating is 3. */
    @Test
    public void rateCourier() throws Exception {
        FragmentActivity a = orderComment();
        rate(a, 3);
        ListView labels = a.findViewById(R.id.userComment_main_lableListView);
        // Lays out the list at 1000 by up to 1000 px so its row views exist; without a layout
        // getChildAt(0) would return null.
        labels.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        labels.layout(0, 0, 1000, 1000);
        TextView label = labels.getChildAt(0).findViewById(R.id.userComment_label_itemTv1);
        assertEquals("Slow", label.getText().toString());
        label.performClick();
        Flow.click(a, R.id.userComment_main_submitBtn);
        Ui.waitFor(a::isFinishing);
        // After the submit the order's sign status is 5 and its star rating string is "3.0".
        assertEquals(5, flow.server.order(steps.orderId).get("iSignStatus").getAsInt());
        assertEquals("3.0", flow.server.order(steps.orderId).get("iStarRating").getAsString());
    }

    /** U10: fewer than 5 stars without text or label → toast and nothing sent; with text it is posted. */
    @Test
    public void lowRatingNeedsTextOrLabel() throws Exception {
        FragmentActivity a = orderComment();
        // 4 stars is already below 5, so the empty comment must be refused.
        rate(a, 4);
        Flow.click(a, R.id.userComment_main_submitBtn);
        toast(str(R.string.invalid_comment_newContent));
        // The refused submit must not reach the server's call log.
        assertFalse(flow.server.calls().contains("postcommentforcourier"));
        Flow.type(a, R.id.userComment_main_opinionEditTv, "Late but kind");
        Flow.click(a, R.id.userComment_main_submitBtn);
        Ui.waitFor(a::isFinishing);
        assertEquals(5, flow.server.order(steps.orderId).get("iSignStatus").getAsInt());
    }

    /** The comment shown at a row of the profile's list (row 0 is the header). */
    private static String comment(ListView list, int row) {
        return ((ContentData.CommentItem) list.getAdapter().getItem(row)).iComment;
    }

    /** Scrolls the list to its end and pulls the page up past the footer, as a finger does. */
    private static void pullUp(FragmentActivity a, ListView list) throws Exception {
        // Selecting the last row and waiting for a frame that shows it puts the list at its end,
        // which the pull-up needs.
        list.setSelection(list.getCount() - 1);
        Ui.waitFor(() -> Ui.frame(a) && list.getLastVisiblePosition() == list.getCount() - 1);
        PullToRefreshView refresh = a.findViewById(R.id.commonList_main_refreshView);
        // The drag starts 10 px above the bottom and moves up by a full height four times; with h
        // = 800 the moves go to -10, -810, -1610 and -2410, and the finger lifts at -2410.
        int h = refresh.getHeight();
        touch(refresh, MotionEvent.ACTION_DOWN, 10, h - 10);
        for (int i = 1; i <= 4; i++) touch(refresh, MotionEvent.ACTION_MOVE, 10, h - 10 - i * h);
        touch(refresh, MotionEvent.ACTION_UP, 10, h - 10 - 4 * h);
    }

    /** U11: the rating screen's courier name opens the courier's profile (getcourierinfo) with the
     *  newest 10 comments; a pull-up loads the rest (getcouriercomment), the next one says "no more". */
    @Test
    public void courierProfilePaged() throws Exception {
        // 11 rated orders give one more comment than the first page of 10, so exactly one is left
        // for the pull-up.
        steps.ratedOrders(11);
        FragmentActivity a = orderComment();
        // The profile header's frame animation never rests: frames run only as Ui.frame moves the clock.
        ShadowChoreographer.setPaused(true);
        Flow.click(a, R.id.userOrderCommentCourierNameTv);
        Ui.waitFor(() -> Ui.frame(a) && a.findViewById(R.id.commonList_main_nameTv) != null
                && "Cody Courier".equals(((TextView) a.findViewById(R.id.commonList_main_nameTv)).getText().toString()));
        final ListView list = a.findViewById(R.id.commonList_main_showListView);
        // 11 rows are the header plus the 10 newest comments.
        assertEquals(11, list.getCount());
        assertTrue(content(a) instanceof CommentListPage);
        // Newest first: row 1 holds comment 11 and row 10 holds comment 2, so comment 1 is the one
        // still to load.
        assertEquals("Comment 11", comment(list, 1));
        assertEquals("Comment 2", comment(list, 10));
        pullUp(a, list);
        Ui.waitFor(() -> Ui.frame(a) && list.getCount() == 12);
        assertEquals("Comment 1", comment(list, 11));
        pullUp(a, list);
        // The second pull-up finds nothing more, so the count stays at 12.
        Ui.waitFor(() -> Ui.frame(a) && str(R.string.pull_refresh_no_more).equals(Flow.lastToast()));
        assertEquals(12, list.getCount());
    }

    /** U11: the courier's order detail: the sender's name opens the sender's profile (getuserinformation)
     *  with the courier's review of an earlier order; a pull-up with all loaded says "no more". */
    @Test
    public void senderProfileFromCourierOrder() throws Exception {
        DeliverySteps d = new DeliverySteps(flow);
        d.acceptedOrder(true);
        d.pickUp();
        d.sign(DeliverySteps.RECEIVER_LAT, DeliverySteps.RECEIVER_LON);
        // The courier rates the sender 2 stars on the first, signed order; this is the comment the
        // sender's profile must show.
        d.post("couriersignorder", d.courierToken, "deliveryId", "" + d.orderId, "starRating", "2", "comment", "Kept me waiting");
        // A second order is posted, called and accepted so that the courier has an open order
        // whose detail holds the sender's name.
        int next = d.post("postdeliveryinfo", d.senderToken, "senderLat", "" + DeliverySteps.SENDER_LAT, "senderLon", "" + DeliverySteps.SENDER_LON,
                "receiverLat", "" + DeliverySteps.RECEIVER_LAT, "receiverLon", "" + DeliverySteps.RECEIVER_LON, "senderAddr", "1 Start Road",
                "sendName", "Sam Sender", "sendMobile", DeliverySteps.SENDER, "receiverAddr", "9 End Street", "receiverName", "Rita Receiver",
                "receiverMobile", "13700000003").get("iDeliveryId").getAsInt();
        d.post("newcallthecourier", d.senderToken, "deliveryId", "" + next, "methodId", "1", "itemType", "Documents");
        d.post("acceptdelivery", d.courierToken, "deliveryId", "" + next);
        d.openDetail();
        final FragmentActivity a = (FragmentActivity) d.detail.getActivity();
        ShadowChoreographer.setPaused(true);
        Flow.click(a, R.id.expressOrderSenderNameTv);
        Ui.waitFor(() -> Ui.frame(a) && a.findViewById(R.id.commonList_main_nameTv) != null
                && "Sam Sender".equals(((TextView) a.findViewById(R.id.commonList_main_nameTv)).getText().toString()));
        // The middle header text marks the list as a user's comments, not a courier's.
        assertEquals(str(R.string.commentList_user), ((TextView) a.findViewById(R.id.commonList_main_middleTv)).getText().toString());
        ListView list = a.findViewById(R.id.commonList_main_showListView);
        // Header plus the single review from the first order.
        assertEquals(2, list.getCount());
        assertEquals("Kept me waiting", comment(list, 1));
        pullUp(a, list);
        Ui.waitFor(() -> Ui.frame(a) && str(R.string.pull_refresh_no_more).equals(Flow.lastToast()));
        assertTrue(flow.server.calls().contains("getuserinformation"));
    }

}
