/*
 * Tests the notification screen opened from the home drawer, against the fake server that Flow
 * runs. openNotifications seeds one plain notice and one type 200 poster with a URL, logs in,
 * opens the drawer entry and waits for the list to fill; two tests start from it. The rest pick
 * rows by position, so they depend on the order the list shows: the notification added last sits
 * at position 0. tearDown stops the Flow after every test.
 */
package com.valderix.fro;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * A fresh Flow per test instance, so each test gets its own fake server and users.
     */
    private final Flow flow = new Flow();

    @After
    public void tearDown() {
        flow.stop();
    }

    private Activity openNotifications() throws Exception {
        flow.server.addUser("13800000001", "password1", "Ann");
        // The plain notice has a body, which its detail page must show; the poster below has an
        // empty body and a URL instead.
        flow.server.addNotification("13800000001", false, 3, "Order signed", "Your parcel was signed for.");
        flow.server.addNotification("13800000001", false, 200, "Spring offer", "", "http://127.0.0.1/offer.html");
        Activity home = flow.login("13800000001", "password1");
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_noti);
        // The list is filled asynchronously from the server, so the wait also tolerates the view
        // or its adapter not existing yet.
        Ui.waitFor(() -> {
            ListView list = home.findViewById(R.id.notiPage_main_listView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 3;   // with the welcome notice
        });
        return home;
    }

    /** U13: the drawer's list; a notification opens its detail (getnotificationinfo); clearing after confirming empties it. */
    @Test
    public void listDetailAndClear() throws Exception {
        Activity home = openNotifications();
        ListView list = home.findViewById(R.id.notiPage_main_listView);
        // Position 1 is the type 3 notice, because the poster, added later, takes position 0.
        list.performItemClick(null, 1, 0);
        Ui.waitFor(() -> Ui.texts(home.getWindow().getDecorView()).contains("Your parcel was signed for."));
        // Back leaves the detail page; the wait below lets the list page and its clear button come
        // back before they are clicked.
        home.onBackPressed();
        Ui.waitFor(() -> home.findViewById(R.id.notiPage_main_naviRightBtn) != null);
        Flow.click(home, R.id.notiPage_main_naviRightBtn);
        assertTrue(Ui.dialogTexts().contains(home.getString(R.string.notiPage_clear_warn)));
        // The right button of the confirm dialog accepts the clear; only then is clearnotification
        // sent.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
        ListView after = home.findViewById(R.id.notiPage_main_listView);
        // The count reaches 0 only after the server's answer has been applied to the adapter.
        Ui.waitFor(() -> after.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.notiPage_main_empty).getVisibility());
        // With nothing left to clear, the clear button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.notiPage_main_naviRightBtn).getVisibility());
        assertTrue(flow.server.calls().contains("clearnotification"));
    }

    /** U13: the notice of a paid recharge (type 9) names where the money went, the coin wallet. */
    @Test
    public void rechargeNoticeNamesCoinWallet() throws Exception {
        flow.server.addUser("13800000001", "password1", "Ann");
        // OrderSteps posts straight to the fake server with a user's token, so the recharge is
        // made without going through the UI.
        OrderSteps http = new OrderSteps(flow);
        // submitrecharge returns the new order code, which payTransaction then marks as paid on
        // the server. That payment is what produces the recharge notice.
        flow.server.payTransaction(http.post("submitrecharge", http.token("13800000001"), null, "amount", "20",
                "transactionType", "1").get("iOrderformCode").getAsString());
        Activity home = flow.login("13800000001", "password1");
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_noti);
        Ui.waitFor(() -> {
            ListView list = home.findViewById(R.id.notiPage_main_listView);
            // The count is 2: the recharge notice plus the welcome notice.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;   // with the welcome notice
        });
        ((ListView) home.findViewById(R.id.notiPage_main_listView)).performItemClick(null, 0, 0);
        Ui.waitFor(() -> Ui.texts(home.getWindow().getDecorView()).contains("Recharge done"));
        assertTrue(Ui.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.coinPay)));
    }

    /** U13: a type 200 notification opens its web page in NotiDetailPoster. */
    @Test
    public void posterOpensWebPage() throws Exception {
        Activity home = openNotifications();
        ((ListView) home.findViewById(R.id.notiPage_main_listView)).performItemClick(null, 0, 0);
        Ui.waitFor(() -> home.findViewById(R.id.notiPage_posterDetail_webView) != null);
        WebView web = home.findViewById(R.id.notiPage_posterDetail_webView);
        assertEquals("http://127.0.0.1/offer.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(Ui.texts(home.getWindow().getDecorView()).contains("Spring offer"));
        // The poster page loads its URL directly, so no detail request reaches the server.
        assertFalse(flow.server.calls().contains("getnotificationinfo"));
    }
}
