package com.valderix.fro;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valderix.fro.comment.UserCommentMain;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.user.orderDetail.UserOrderComment;
import com.valderix.fro.widget.CustomRatingBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static com.valderix.fro.testing.OrderSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private final Flow flow = new Flow();
    private final OrderSteps steps = new OrderSteps(flow);

    @After
    public void tearDown() {
        flow.stop();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void toast(final String text) throws Exception {
        Ui.waitFor(() -> text.equals(Flow.lastToast()));
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The signed order from the home panel → UserOrderComment (loaded). */
    private FragmentActivity orderComment() throws Exception {
        steps.signedOrder();
        final FragmentActivity a = steps.openFromPanel(steps.senderHome());
        assertTrue(content(a) instanceof UserOrderComment);
        Ui.waitFor(() -> "Cody Courier".equals(((TextView) a.findViewById(R.id.userOrderCommentCourierNameTv)).getText().toString()));
        return a;
    }

    /** UserOrderComment's rating button → UserCommentMain, with the stars set by a tap on the bar. */
    private static CustomRatingBar rate(final FragmentActivity a, int stars) throws Exception {
        Flow.click(a, R.id.userOrderCommentRatingBtn);
        Ui.waitFor(() -> content(a) instanceof UserCommentMain && a.findViewById(R.id.userComment_main_levelShow) != null
                && a.findViewById(R.id.userComment_main_levelShow).getWidth() > 0);
        CustomRatingBar bar = a.findViewById(R.id.userComment_main_levelShow);
        float x = (stars - 0.5f) * bar.getWidth() / bar.getStarNum();
        touch(bar, MotionEvent.ACTION_DOWN, x, 5);
        touch(bar, MotionEvent.ACTION_UP, x, 5);
        assertEquals(stars, (int) bar.getRating());
        return bar;
    }

    /** U10: 3 stars with a label are posted; the rating screen closes and the courier's rating is 3. */
    @Test
    public void rateCourier() throws Exception {
        FragmentActivity a = orderComment();
        rate(a, 3);
        ListView labels = a.findViewById(R.id.userComment_main_lableListView);
        labels.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        labels.layout(0, 0, 1000, 1000);
        TextView label = labels.getChildAt(0).findViewById(R.id.userComment_label_itemTv1);
        assertEquals("Slow", label.getText().toString());
        label.performClick();
        Flow.click(a, R.id.userComment_main_submitBtn);
        Ui.waitFor(a::isFinishing);
        assertEquals(5, flow.server.order(steps.orderId).get("iSignStatus").getAsInt());
        assertEquals("3.0", flow.server.order(steps.orderId).get("iStarRating").getAsString());
    }

    /** U10: fewer than 5 stars without text or label → toast and nothing sent; with text it is posted. */
    @Test
    public void lowRatingNeedsTextOrLabel() throws Exception {
        FragmentActivity a = orderComment();
        rate(a, 4);
        Flow.click(a, R.id.userComment_main_submitBtn);
        toast(str(R.string.invalid_comment_newContent));
        assertFalse(flow.server.calls().contains("postcommentforcourier"));
        Flow.type(a, R.id.userComment_main_opinionEditTv, "Late but kind");
        Flow.click(a, R.id.userComment_main_submitBtn);
        Ui.waitFor(a::isFinishing);
        assertEquals(5, flow.server.order(steps.orderId).get("iSignStatus").getAsInt());
    }

}
