package com.valderix.fro;

import android.support.v4.app.FragmentActivity;

import com.valderix.fro.message.ChatMsgListPage;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.valderix.fro.testing.OrderSteps.content;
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
        steps.acceptedOrder(true);
        final FragmentActivity a = steps.openOrder();
        Flow.click(a, R.id.userOrderDetailMessageBtn);
        Ui.waitFor(() -> content(a) instanceof ChatMsgListPage && a.findViewById(R.id.chatMsgList_sendView_sendBtn) != null);
        Flow.type(a, R.id.chatMsgList_sendView_editText, "   ");
        Flow.click(a, R.id.chatMsgList_sendView_sendBtn);
        final String empty = RuntimeEnvironment.getApplication().getString(R.string.chatMsg_content_empty);
        Ui.waitFor(() -> empty.equals(Flow.lastToast()));
        Flow.type(a, R.id.chatMsgList_sendView_editText, "At the door");
        Flow.click(a, R.id.chatMsgList_sendView_sendBtn);
        Ui.waitFor(() -> {
            Flow.runServices();
            return flow.server.calls().contains("sendmessage");
        });
        Ui.waitFor(() -> flow.server.pushesFor(OrderSteps.COURIER).toString().contains("New message"));
        assertTrue(Ui.texts(a.getWindow().getDecorView()).toString(), Ui.texts(a.getWindow().getDecorView()).toString().contains("At the door"));
    }
}
