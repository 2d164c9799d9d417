/*
 * Tests cover the user's home map screen and what the app shows over it after login: courier
 * flags, the centre pin, the order panel, red dots, update prompts and posters. OrderSteps shares
 * the test's Flow and prepares accounts and orders on its server. homeAfterFirstFix returns only
 * after both home-page requests reached the server, so every check starts after the first data
 * load. Store fields such as versionCode, updateType and activityUrl are set before the home
 * opens, so its first requests see them.
 */
package com.valderix.fro;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.valderix.fro.notiPage.NotiDetailPoster;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.OrderSteps;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.user.orderDetail.UserOrderComment;
import com.valderix.fro.user.orderDetail.UserOrderMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static com.valderix.fro.testing.OrderSteps.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test checks one behaviour of the home screen against server data prepared beforehand.
 */
@RunWith(RobolectricTestRunner.class)
public class UserHomeTest {
    private final Flow flow = new Flow();
    /**
     * OrderSteps is built on the same Flow, so the accounts and orders it makes live on this
     * test's server.
     */
    private final OrderSteps steps = new OrderSteps(flow);

    @After
    public void tearDown() {
        flow.stop();
    }

    /**
     * Markers are counted through the map's private markers list, read with reflection. The tests
     * read this count as the number of courier flags drawn.
     */
    private static int couriersOnMap(FragmentActivity home) throws Exception {
        AMap map = ((TextureMapView) home.findViewById(R.id.userHome_main_mapView)).getMap();
        Field f = AMap.class.getDeclaredField("markers");
        f.setAccessible(true);
        return ((List<?>) f.get(map)).size();
    }

    private FragmentActivity homeAfterFirstFix() throws Exception {
        // The phone-state permission is granted in the shadowed application before the home screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        FragmentActivity home = steps.senderHome();
        // The method returns only after both getuserhomepage and getuserdeliverylist appear in the
        // server's calls.
        Ui.waitFor(() -> flow.server.calls().contains("getuserhomepage") && flow.server.calls().contains("getuserdeliverylist"));
        return home;
    }

    /** U1: the first fix shows the centre pin on the map's centre and loads couriers within 10 km as flags; the order panel's title is in view and opens UserOrderMain. */
    @Test
    public void homeMapShowsCouriersAndOrders() throws Exception {
        steps.acceptedOrder(false);
        flow.server.setTakingOrders(OrderSteps.COURIER, true);
        flow.server.addUser("13900000020", OrderSteps.PWD, "Far Courier");
        flow.server.makeCourier("13900000020", true);
        // The second courier is placed 0.2 degrees of latitude from S_LAT, about 22 km away,
        // outside the 10 km range. Only the accepted order's courier should then be flagged.
        flow.server.setLocation("13900000020", OrderSteps.S_LAT + 0.2, OrderSteps.S_LON);
        flow.server.setTakingOrders("13900000020", true);
        final FragmentActivity home = homeAfterFirstFix();
        Ui.waitFor(() -> couriersOnMap(home) == 1);
        // With the gps provider left on, the GPS hint must be hidden.
        assertEquals(View.GONE, home.findViewById(R.id.userHome_gpsHintView).getVisibility());
        // the centre pin, shown on the first fix, stands on the map's centre
        View pin = home.findViewById(R.id.userHomeMyLocationIv), map = home.findViewById(R.id.userHome_main_mapView);
        Ui.frame(home);
        assertTrue(pin.isShown());
        // The pin's centre must lie within 1 pixel of the map's centre. For example, a 1080-wide
        // map puts it at x 540.
        assertEquals(map.getWidth() / 2, (pin.getLeft() + pin.getRight()) / 2, 1);
        assertEquals(map.getHeight() / 2, (pin.getTop() + pin.getBottom()) / 2, 1);
        // No dialog may show with default store values. This is the no-prompt case that
        // optionalUpdateCloses refers to.
        assertTrue(Ui.dialogTexts().isEmpty());
        View panel = home.findViewById(R.id.userHome_main_orderView);
        Ui.waitFor(() -> Ui.frame(home) && panel.getVisibility() == View.VISIBLE && panel.getHeight() > 0);
        int parentHeight = ((View) panel.getParent()).getHeight(), hiddenTop = panel.getTop();
        // Before the tap, the panel's top must lie above the parent's bottom, so part of the
        // panel, its title, is in view.
        assertTrue(hiddenTop < parentHeight);
        // a tap on the title raises the hidden panel (its title only) to show the first order row
        View title = home.findViewById(R.id.normal_user_order_title);
        // A down and an up at the same point with no movement make a tap.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        View list = home.findViewById(R.id.normal_user_order_list);
        Ui.waitFor(() -> Ui.frame(home) && panel.getTop() < hiddenTop && ((ViewGroup) list).getChildCount() > 0);
        // The first row's bottom in parent coordinates is panel top plus list top plus row bottom.
        // It must be within the parent's height, meaning the whole row is on screen.
        assertTrue(panel.getTop() + list.getTop() + ((ViewGroup) list).getChildAt(0).getBottom() <= parentHeight);
        assertTrue(content(steps.openFromPanel(home)) instanceof UserOrderMain);
    }

    /** U1: the home view built again on coming back from a drawer page shows the centre pin of the first fix. */
    @Test
    public void pinShownAgainAfterBack() throws Exception {
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam");
        final FragmentActivity home = homeAfterFirstFix();
        Ui.waitFor(() -> home.findViewById(R.id.userHomeMyLocationIv).getVisibility() == View.VISIBLE);
        // Opening the notification page replaces the home view, and back rebuilds it. The pin must
        // still be visible afterwards.
        Flow.drawerItem(home, R.id.userHome_main_naviLeftBtn, R.string.menu_noti);
        Ui.waitFor(() -> home.findViewById(R.id.notiPage_main_listView) != null);
        home.onBackPressed();
        Ui.waitFor(() -> home.findViewById(R.id.userHomeMyLocationIv) != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.userHomeMyLocationIv).getVisibility());
    }

    /** U1: a signed order (status 4) in the panel opens the comment screen. */
    @Test
    public void signedOrderOpensComment() throws Exception {
        steps.acceptedOrder(true);
        // The order goes through pickup and signing before the home opens, so the panel's order is
        // signed.
        steps.pickUp();
        steps.sign();
        assertTrue(content(steps.openFromPanel(homeAfterFirstFix())) instanceof UserOrderComment);
    }

    /** U1: with GPS off the warning shows and no courier flag is drawn. */
    @Test
    public void gpsOffShowsWarning() throws Exception {
        steps.acceptedOrder(false);
        flow.server.setTakingOrders(OrderSteps.COURIER, true);
        // The gps provider is turned off in the shadowed location manager before the home screen
        // opens.
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).setProviderEnabled("gps", false);
        FragmentActivity home = homeAfterFirstFix();
        assertEquals(View.VISIBLE, home.findViewById(R.id.userHome_gpsHintView).getVisibility());
        assertEquals(0, couriersOnMap(home));
    }

    /** U1: red dots are polled every 15 s; a new notification shows the menu dot. */
    @Test
    public void redDotPolledEvery15s() throws Exception {
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam");
        String token = steps.token(OrderSteps.SENDER);
        // Both calls are made with the sender's token before the home opens, and the first poll
        // must then leave the dot hidden.
        steps.post("clearnotification", token, null);
        steps.post("getuserdiscount", token, null);
        final FragmentActivity home = homeAfterFirstFix();
        final View dot = home.findViewById(R.id.userHome_main_naviDotTv);
        Ui.waitFor(() -> flow.server.calls().contains("getnotifireddot"));
        assertEquals(View.GONE, dot.getVisibility());
        // This is the poll count before the new notification, so the wait needs at least one more
        // poll.
        final int polls = java.util.Collections.frequency(flow.server.calls(), "getnotifireddot");
        flow.server.addNotification(OrderSteps.SENDER, false, 1, "Hello", "News");
        // the next poll is set 15 s after the last answer, which may still be on its way: the clock moves while waiting
        Ui.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            return java.util.Collections.frequency(flow.server.calls(), "getnotifireddot") > polls;
        });
        Ui.waitFor(() -> dot.getVisibility() == View.VISIBLE);
    }

    /** U2: a forced update can't be closed: close ends the screen, the download page opens, the prompt stays. */
    @Test
    public void forcedUpdateCannotClose() throws Exception {
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam");
        flow.server.store.versionCode = 2;
        // updateType 1 makes the prompt forced, while optionalUpdateCloses leaves it unset.
        flow.server.store.updateType = 1;
        flow.server.store.updateMsg = "Please update";
        final FragmentActivity home = homeAfterFirstFix();
        Ui.waitFor(() -> Ui.dialogTexts().contains("Please update"));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.updateApp_dialog_goBtn).performClick();
        // The go button must start a VIEW intent, the download page, and the dialog must stay open
        // afterwards.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        // On a forced prompt, close finishes the activity but leaves the dialog showing.
        d.findViewById(R.id.updateApp_dialog_closeBtn).performClick();
        assertTrue(d.isShowing());
        assertTrue(home.isFinishing());
    }

    /** U2: an optional update closes; a server version not higher shows no prompt (see homeMap). */
    @Test
    public void optionalUpdateCloses() throws Exception {
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam");
        flow.server.store.versionCode = 2;
        flow.server.store.updateMsg = "New features";
        final FragmentActivity home = homeAfterFirstFix();
        Ui.waitFor(() -> Ui.dialogTexts().contains("New features"));
        ShadowDialog.getLatestDialog().findViewById(R.id.updateApp_dialog_closeBtn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.isFinishing());
    }

    /** U3: iShowActivity=1 shows the poster; tapping it opens its URL. */
    @Test
    public void posterOpensUrl() throws Exception {
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam");
        // The poster image URL points at a files path on the test's own server.
        flow.server.store.activityUrl = "http://127.0.0.1:" + flow.server.getPort() + "/files/picture.png";
        flow.server.store.activityClickUrl = "http://example.com/event";
        final FragmentActivity home = homeAfterFirstFix();
        // The wait matches on the dialog's type as well as on it showing, so the wait is not
        // satisfied by another dialog.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PosterDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.posterDialog_main_showImv).performClick();
        Intent i = shadowOf(home).getNextStartedActivity();
        // The started intent's data must be activityClickUrl, and the poster must close after the
        // tap.
        assertEquals("http://example.com/event", i.getDataString());
        assertFalse(d.isShowing());
    }

    /** U3: a poster tied to a notification opens NotiDetailPoster. */
    @Test
    public void posterOpensNotification() throws Exception {
        flow.server.addUser(OrderSteps.SENDER, OrderSteps.PWD, "Sam");
        flow.server.store.activityUrl = "http://127.0.0.1:" + flow.server.getPort() + "/files/picture.png";
        flow.server.store.activityClickUrl = "http://example.com/event";
        // addNotification returns the id that is stored as activityNotifiId. With it set, the same
        // tap must open NotiDetailPoster, even though a click URL is also set.
        flow.server.store.activityNotifiId = flow.server.addNotification(OrderSteps.SENDER, false, 200, "Event", "Party");
        final FragmentActivity home = homeAfterFirstFix();
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PosterDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.posterDialog_main_showImv).performClick();
        Ui.waitFor(() -> content(home) instanceof NotiDetailPoster);
    }
}
