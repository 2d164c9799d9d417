/*
 * Checks the coin wallet opened from the sender's drawer after an accepted order: it waits until
 * the list holds two entries, opens and closes the rules dialog, taps the first entry to open its
 * detail, copies the order code and checks the clipboard holds it.
 */
package com.valderix.fro;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoinWalletTest {
    private final Flow flow = new Flow();

    @After
    public void tearDown() {
        flow.stop();
    }

    /** U16: the coin wallet from the drawer (getrechargedetail): rules dialog; a paid order's entry opens CoinDetailPage whose code copies. */
    @Test
    public void walletRulesAndEntryDetail() throws Exception {
        OrderSteps steps = new OrderSteps(flow);
        steps.acceptedOrder(true);
        // The accepted order's code, compared at the end with what was copied.
        String code = steps.order("iOrderformCode");
        FragmentActivity home = steps.senderHome();
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_coin_wallet);
        Ui.waitFor(() -> {
            ListView l = home.findViewById(R.id.userCoin_main_listView);
            // Polls until the list exists, has an adapter and holds exactly two entries; only then
            // is entry 0 tapped.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 2;
        });
        Flow.click(home, R.id.userCoin_navi_rightBtn);
        // The rules dialog must show some text; it is dismissed so later clicks reach the home
        // page.
        assertTrue(Ui.dialogTexts().size() > 0);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        ListView list = home.findViewById(R.id.userCoin_main_listView);
        // Tapping entry 0 must open the detail page with the copy button.
        list.performItemClick(null, 0, 0);
        Ui.waitFor(() -> home.findViewById(R.id.walletDetail_consume_oderCopy) != null);
        Flow.click(home, R.id.walletDetail_consume_oderCopy);
        Flow.toast(R.string.userOrder_copy_success);
        assertEquals(code, ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }
}
