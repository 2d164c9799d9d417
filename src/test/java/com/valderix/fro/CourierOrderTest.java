/*
 * Robolectric tests that walk a courier through one accepted delivery order, from its detail
 * screen to contacting the sender, viewing the package photo and starting map navigation. Each
 * test first has DeliverySteps build the order and open ExpressOrderDetailFragment, then drives
 * the hosting activity with Flow clicks and reads private state through field(). Asynchronous UI
 * work is awaited with Ui.waitFor, and timed location updates are triggered by advancing the main
 * Looper's clock. The Flow instance is shared with the steps object and must be stopped after
 * every test. openGuide builds on that detail setup and hands the navigation activity to the two
 * guidance tests.
 */
package com.valderix.fro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.valderix.fro.comment.CommentListPage;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderDetailFragment;
import com.valderix.fro.mapGuide.GuideBusFragment;
import com.valderix.fro.mapGuide.GuideFragment;
import com.valderix.fro.message.ChatMsgListPage;
import com.valderix.fro.testing.DeliverySteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;
import com.valderix.fro.widgetPage.PhotoBrowserDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static com.valderix.fro.testing.DeliverySteps.content;
import static com.valderix.fro.testing.DeliverySteps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourierOrderTest {
    /**
     * JUnit makes a new test-class instance per test method, so each test gets its own Flow and a
     * DeliverySteps bound to it.
     */
    private final Flow flow = new Flow();
    private final DeliverySteps steps = new DeliverySteps(flow);

    @After
    public void tearDown() {
        // @After runs even when the test fails, so the Flow started by the steps is always stopped
        // before the next test.
        flow.stop();
    }

    /** C10: home list → tap → the detail: both parties on the tabs (which share the strip), markers, route to the sender. */
    @Test
    public void detailShowsOrderOnMap() throws Exception {
        steps.acceptedOrder(true);
        ExpressOrderDetailFragment detail = steps.openDetail();
        List<String> texts = Ui.texts(detail.getView());
        // containsAll ignores order; the whole text list goes into the failure message so a
        // missing name or address is easy to spot.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Sam Sender", "1 Start Road", "9 End Street", "Rita Receiver")));
        // A TabLayout's first child is the strip holding the tab views, so child 1 of the strip is
        // the second tab.
        ViewGroup strip = (ViewGroup) ((TabLayout) detail.getView().findViewById(R.id.expressOrderInfoLayout)).getChildAt(0);
        // Polls until layout has given the second tab a positive left margin, since the margin is
        // only set once the tabs are laid out in the strip.
        Ui.waitFor(() -> ((ViewGroup.MarginLayoutParams) strip.getChildAt(1).getLayoutParams()).leftMargin > 0);
        // The marker and polyline checks below read the map view's members by name, so renaming
        // them in the app breaks this test.
        Object map = field(detail, "mapView");
        // Positions are compared in degrees with a 1e-6 tolerance to absorb float rounding.
        assertEquals(DeliverySteps.SENDER_LAT, ((Marker) field(map, "senderMarker")).getPosition().latitude, 1e-6);
        assertEquals(DeliverySteps.RECEIVER_LON, ((Marker) field(map, "receiverMarker")).getPosition().longitude, 1e-6);
        // the next location fix (every 10 s after the first) draws the route from the courier to the sender (status 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The polyline is created asynchronously after the location fix, so the test waits for it
        // before reading points.
        Ui.waitFor(() -> field(map, "routePolyline") != null);
        List<LatLng> points = ((Polyline) field(map, "routePolyline")).getPoints();
        // The first point is the courier, 0.001 degrees north of the sender, and the last point is
        // the sender, so the route runs courier to sender.
        assertEquals(DeliverySteps.SENDER_LAT + 0.001, points.get(0).latitude, 1e-6);
        assertEquals(DeliverySteps.SENDER_LAT, points.get(points.size() - 1).latitude, 1e-6);
    }

    /** C11: dial, SMS and chat with the sender; the sender's reviews. */
    @Test
    public void contactSender() throws Exception {
        steps.acceptedOrder(true);
        steps.openDetail();
        // The detail fragment lives in the home activity, which receives every click and started
        // intent below.
        final FragmentActivity home = (FragmentActivity) steps.detail.getActivity();
        Flow.click(home, R.id.expressOrderPhoneBtn);
        // The phone button opens a bottom dialog; only tapping its call-sender button fires the
        // dial intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottomDialogCallSenderBtn).performClick();
        // getNextStartedActivity removes the intent it returns, so the later SMS check sees the
        // next intent, not this one.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + DeliverySteps.SENDER, dial.getDataString());
        // The call dialog is dismissed so it does not sit over the message buttons clicked next.
        ShadowDialog.getLatestDialog().dismiss();
        Flow.click(home, R.id.expressOrderMessageBtn);
        assertEquals("smsto:" + DeliverySteps.SENDER, shadowOf(home).getNextStartedActivity().getDataString());
        Flow.click(home, R.id.expressOrderAppMessageBtn);
        Ui.waitFor(() -> content(home) instanceof ChatMsgListPage);
        // Popping the chat page returns to the detail fragment, whose views are rebuilt, hence the
        // wait on the sender name view below.
        home.getSupportFragmentManager().popBackStackImmediate();
        Ui.waitFor(() -> content(home) instanceof ExpressOrderDetailFragment && home.findViewById(R.id.expressOrderSenderNameTv) != null);
        Flow.click(home, R.id.expressOrderSenderNameTv);
        // The fragment transaction from the name click is committed asynchronously; executing it
        // now lets the assert see CommentListPage.
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(content(home) instanceof CommentListPage);
    }

    /** C11: the package photo taken at pickup opens in the photo browser. */
    @Test
    public void packagePhoto() throws Exception {
        steps.acceptedOrder(true);
        // The order is picked up before opening the detail so the preview button has a photo to
        // show.
        steps.pickUp();
        steps.openDetail();
        Activity home = steps.detail.getActivity();
        Flow.click(home, R.id.expressOrderPackagePreviewBtn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoBrowserDialog);
    }

    /** C11: the receiver can't be called or texted before pickup. */
    @Test
    public void receiverContactDisabledBeforePickup() throws Exception {
        steps.acceptedOrder(true);
        steps.openDetail();
        Activity home = steps.detail.getActivity();
        ((TabLayout) home.findViewById(R.id.expressOrderInfoLayout)).getTabAt(1).select();
        assertFalse(home.findViewById(R.id.expressOrderPhoneBtn).isEnabled());
        assertFalse(home.findViewById(R.id.expressOrderMessageBtn).isEnabled());
    }

    /** Detail → navigation, with the courier a few stops away from the sender. */
    private FragmentActivity openGuide() throws Exception {
        steps.acceptedOrder(true);
        steps.openDetail();
        Activity home = steps.detail.getActivity();
        // The device position is set before idling so the next timed fix reports the courier at
        // this point.
        AMapLocationClient.setDevicePosition(39.9028, 116.4271);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Flow.click(home, R.id.expressOrderNavigationBtn);
        // Returns the activity started by the navigation click.
        return (FragmentActivity) Flow.next(home);
    }

    /** C12: a walking courier's order (method 1) navigates by bus: route list → GuideBusFragment, its steps' sheet in view. */
    @Test
    public void navigateByBus() throws Exception {
        final FragmentActivity guide = openGuide();
        Ui.waitFor(() -> content(guide) instanceof GuideFragment);
        final RecyclerView buses = guide.findViewById(R.id.map_guide_busRecyclerView);
        Ui.waitFor(() -> buses.getAdapter() != null && buses.getAdapter().getItemCount() > 0);
        // Tab position 3 is the one the guide screen is expected to select for this order.
        assertEquals(3, ((TabLayout) guide.findViewById(R.id.map_guide_table_lyt)).getSelectedTabPosition());
        // RecyclerView creates its child rows only during layout, so without measure and layout
        // getChildAt(0) would be null.
        buses.measure(1080, 1920);
        buses.layout(0, 0, 1080, 1920);
        buses.getChildAt(0).performClick();
        Ui.waitFor(() -> content(guide) instanceof GuideBusFragment && Ui.frame(guide) && guide.findViewById(R.id.guideBus_path_view).getHeight() > 0);
        View sheet = guide.findViewById(R.id.guideBus_path_view);
        // The sheet's top lying above its parent's bottom edge means at least part of it is on
        // screen.
        assertTrue(sheet.getTop() < ((View) sheet.getParent()).getHeight());
    }

    /** C12: walking guidance speaks its start; leaving it asks to confirm first. */
    @Test
    public void leavingGuidanceAsksToConfirm() throws Exception {
        final FragmentActivity guide = openGuide();
        Ui.waitFor(() -> content(guide) instanceof GuideFragment);
        ((TabLayout) guide.findViewById(R.id.map_guide_table_lyt)).getTabAt(0).select();
        // The start button is clicked only once the guide fragment reports its tabs enabled.
        Ui.waitFor(() -> (Boolean) field(content(guide), "tabsEnabled"));
        Flow.click(guide, R.id.map_guide_startBtn);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // An audio focus request marks the start of spoken guidance.
        Ui.waitFor(() -> shadowOf(audio).getLastAudioFocusRequest() != null);
        View root = content(guide).getView();
        // The back key goes to the fragment's root view, where guidance handles it instead of the
        // activity closing.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        String ask = guide.getString(R.string.guide_cancelGuiding);
        assertTrue(Ui.dialogTexts().contains(ask));
        // The activity must still be alive, showing the confirm dialog rather than leaving.
        assertFalse(guide.isFinishing());
    }
}
