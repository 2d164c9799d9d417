package com.valderix.fro;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.valderix.fro.applyCourier.CourierRootApplyIndex;
import com.valderix.fro.helpCenter.CourierGuideMain;
import com.valderix.fro.helpCenter.UserGuideMain;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.SettingsSteps;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static com.valderix.fro.testing.OrderSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private final Flow flow = new Flow();
    private final OrderSteps steps = new OrderSteps(flow);

    @After
    public void tearDown() {
        flow.stop();
    }

    /** A user's home → drawer "Help" → UserGuideMain's entry at position (the header is 0): the screen it opens. */
    private FragmentActivity userGuideEntry(int position) throws Exception {
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam Sender");
        FragmentActivity home = steps.home(OrderSteps.SENDER);
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_courier_guide);
        Ui.waitFor(() -> content(home) instanceof UserGuideMain);
        ListView list = home.findViewById(R.id.courierGuide_main_showListView);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return home;
    }

    /** The first question GuideItemDetail lists once its answer from the server arrived. */
    private static String firstQuestion(Activity detail) throws Exception {
        Ui.waitFor(() -> {
            ExpandableListView l = detail.findViewById(R.id.helpItem_detail_expandListView);
            return l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() > 0;
        });
        return (String) ((ExpandableListView) detail.findViewById(R.id.helpItem_detail_expandListView)).getExpandableListAdapter().getGroup(0);
    }

    /** U19: the user's help → questions (getuserquestion). */
    @Test
    public void userQuestions() throws Exception {
        Activity detail = Flow.next(userGuideEntry(2));
        assertEquals("How is the price made?", firstQuestion(detail));
        assertTrue(flow.server.calls().contains("getuserquestion"));
    }

    /** U19: the user's help → the banner header (position 0): nothing opens, the help page stays. */
    @Test
    public void userHeaderOpensNothing() throws Exception {
        FragmentActivity home = userGuideEntry(0);
        Ui.waitFor(() -> true);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(content(home) instanceof UserGuideMain);
    }

    /** U19: the courier's help → questions (getcourierquestion). */
    @Test
    public void courierQuestions() throws Exception {
        FragmentActivity home = SettingsSteps.courierHome(flow, false, null);
        Flow.drawerItem(home, R.id.expressHomeMenuBtn, R.string.menu_courier_guide);
        Ui.waitFor(() -> content(home) instanceof CourierGuideMain);
        ListView list = home.findViewById(R.id.courierGuide_main_showListView);
        // the banner header (position 0) opens nothing
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertNull(shadowOf(home).getNextStartedActivity());
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertEquals("How do I pick up a package?", firstQuestion(Flow.next(home)));
    }

    /**
     * U19: "become a courier" opens the web page (WebUrlDetail); its script calls the bridge's apply action
     * as the WebView would: the page closes and the home switches to the courier side's application page.
     */
    @Test
    public void applyCourierFromWebPage() throws Exception {
        FragmentActivity home = userGuideEntry(1);
        Activity web = Flow.next(home);
        WebView webView = web.findViewById(R.id.helpItem_detail_webView);
        assertEquals("http://delivery.example/web/application", shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        Method apply = bridge.getClass().getMethod("jumpApplyCourier", String.class);
        apply.setAccessible(true);
        // WebView calls bridge methods on its own background thread
        Thread js = new Thread(() -> {
            try {
                apply.invoke(bridge, "apply");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        js.start();
        js.join();
        Ui.waitFor(web::isFinishing);
        Ui.waitFor(() -> content(home) instanceof CourierRootApplyIndex);
        assertTrue(flow.server.calls().contains("changecurrentpage"));
    }
}
