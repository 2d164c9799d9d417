/*
 * Tests chat between sender and courier on an accepted order, opened from the order detail's
 * message button. failedIcon and listIn search the view tree depth first for a shown
 * failed-message icon and for the first ListView, and failedMenu combines them to tap that icon
 * and pick a row in the dialog it opens. Sending goes through a service, so each wait calls
 * Flow.runServices on every poll before it checks the server's call log.
 */
package com.valderix.fro;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valderix.fro.message.ChatMsgListPage;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static com.valderix.fro.testing.OrderSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Flow flow = new Flow();
    private final OrderSteps steps = new OrderSteps(flow);

    @After
    public void tearDown() {
        flow.stop();
    }

    /** U12: UserOrderMain's message button → ChatMsgListPage; a blank message gets a toast, a text is sent to the courier. */
    @Test
    public void chatWithCourier() throws Exception {
        // An accepted order gives the sender a courier to chat with.
        steps.acceptedOrder(true);
        final FragmentActivity a = steps.openOrder();
        Flow.click(a, R.id.userOrderDetailMessageBtn);
        Ui.waitFor(() -> content(a) instanceof ChatMsgListPage && a.findViewById(R.id.chatMsgList_sendView_sendBtn) != null);
        // A message of only spaces counts as blank.
        Flow.type(a, R.id.chatMsgList_sendView_editText, "   ");
        Flow.click(a, R.id.chatMsgList_sendView_sendBtn);
        final String empty = RuntimeEnvironment.getApplication().getString(R.string.chatMsg_content_empty);
        Ui.waitFor(() -> empty.equals(Flow.lastToast()));
        Flow.type(a, R.id.chatMsgList_sendView_editText, "At the door");
        Flow.click(a, R.id.chatMsgList_sendView_sendBtn);
        Ui.waitFor(() -> {
            // Running services inside the poll lets a service started after the click run before
            // the call log is checked again.
            Flow.runServices();
            return flow.server.calls().contains("sendmessage");
        });
        // The courier's pushes must include a new-message notice.
        Ui.waitFor(() -> flow.server.pushesFor(OrderSteps.COURIER).toString().contains("New message"));
        // The assertion message lists every text found in the window, so a failure shows what was
        // on screen.
        assertTrue(Ui.texts(a.getWindow().getDecorView()).toString(), Ui.texts(a.getWindow().getDecorView()).toString().contains("At the door"));
    }

    /** The failed message's icon, once the list shows one. */
    private static View failedIcon(ViewGroup v) {
        // The icon must be both VISIBLE and shown, so one inside a hidden parent does not count; c
        // is reused to hold the result of the recursive search.
        for (int i = 0; i < v.getChildCount(); i++) {
            View c = v.getChildAt(i);
            if (c.getId() == R.id.chatMsgList_rightcell_faildmsgImv && c.getVisibility() == View.VISIBLE && c.isShown()) return c;
            if (c instanceof ViewGroup && (c = failedIcon((ViewGroup) c)) != null) return c;
        }
        return null;
    }

    private static ListView listIn(ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View c = v.getChildAt(i);
            if (c instanceof ListView) return (ListView) c;
            // Returns the first ListView found depth first, or null if there is none.
            if (c instanceof ViewGroup && (c = listIn((ViewGroup) c)) != null) return (ListView) c;
        }
        return null;
    }

    /** Taps the failed message's icon and picks the menu row (0 delete, 1 retry). */
    private static void failedMenu(FragmentActivity a, int row) throws Exception {
        Ui.waitFor(() -> {
            Flow.runServices();
            return failedIcon((ViewGroup) a.getWindow().getDecorView()) != null;
        });
        // Clicks the icon found by the wait, then searches the dialog's window for its list of
        // options.
        failedIcon((ViewGroup) a.getWindow().getDecorView()).performClick();
        ListView menu = listIn((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Passes row as both position and id, with the row's child view.
        menu.performItemClick(menu.getChildAt(row), row, row);
    }

    /** U12: a message sent while the server is unreachable is marked failed; its menu's retry sends it
     *  once the server is back, and delete removes the failed copy from the list. */
    @Test
    public void failedMessageRetryAndDelete() throws Exception {
        steps.acceptedOrder(true);
        final FragmentActivity a = steps.openOrder();
        Flow.click(a, R.id.userOrderDetailMessageBtn);
        Ui.waitFor(() -> content(a) instanceof ChatMsgListPage && a.findViewById(R.id.chatMsgList_sendView_sendBtn) != null);
        // The port is saved so the server can come back at the same address once the send has
        // failed.
        int port = flow.server.getPort();
        flow.server.stop();
        Flow.type(a, R.id.chatMsgList_sendView_editText, "Ring twice");
        Flow.click(a, R.id.chatMsgList_sendView_sendBtn);
        Ui.waitFor(() -> {
            Flow.runServices();
            return failedIcon((ViewGroup) a.getWindow().getDecorView()) != null;
        });
        // Retry is chosen only after the restart, so the resend can reach the server.
        flow.server.start(port);
        failedMenu(a, 1);
        Ui.waitFor(() -> {
            Flow.runServices();
            return flow.server.calls().contains("sendmessage");
        });
        // After the retry the text shows twice, the failed copy plus the sent one; deleting the
        // failed copy leaves one, and the server saw sendmessage only once because the first
        // attempt never reached it.
        Ui.waitFor(() -> Collections.frequency(Ui.texts(a.getWindow().getDecorView()), "Ring twice") == 2);
        failedMenu(a, 0);
        Ui.waitFor(() -> failedIcon((ViewGroup) a.getWindow().getDecorView()) == null);
        assertEquals(1, Collections.frequency(Ui.texts(a.getWindow().getDecorView()), "Ring twice"));
        assertEquals(1, Collections.frequency(flow.server.calls(), "sendmessage"));
    }
}
