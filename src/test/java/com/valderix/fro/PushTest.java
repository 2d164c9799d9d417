package com.valderix.fro;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.valderix.fro.expressUser.pushedorder.ExpressPushedOrderActivity;
import com.valderix.fro.expressUser.pushedorder.PushService;
import com.valderix.fro.testing.CourierSteps;
import com.valderix.fro.testing.DeliverySteps;
import com.valderix.fro.testing.Flow;
import com.valderix.fro.testing.Ui;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static com.valderix.fro.testing.DeliverySteps.COURIER;
import static com.valderix.fro.testing.DeliverySteps.SENDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Flow flow = new Flow();
    private final CourierSteps courier = new CourierSteps(flow);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CourierSteps.hostPushReceivers();
        // the device's media player plays any sound the app gives it (the ring of a pushed order)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /** The courier at home taking orders; a sender's order makes the server push type 1. */
    private FragmentActivity homeWithPushedOrder() throws Exception {
        courier.courierAccount();
        flow.server.setTakingOrders(COURIER, true);
        FragmentActivity home = courier.courierHome(true, true);
        CourierSteps.waitLoaded(home);
        courier.waitingOrder();
        assertNotNull(courier.lastPush(1));
        return home;
    }

    /** Hands the server's last type 1 push to the app as the push service would; returns the full-screen order the app opens. */
    private ExpressPushedOrderActivity pushedOrderScreen() throws Exception {
        MiPushClient.deliver(app, new MiPushMessage("New order", courier.lastPush(1), 7, 1), false);
        final Intent[] started = new Intent[1];
        Ui.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ExpressPushedOrderActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(ExpressPushedOrderActivity.class, started[0]).setup().get();
    }

    private static void confirmAccept(Activity screen) {
        screen.findViewById(R.id.new_pushedOrder_pickOrder_btn).performClick();
        assertTrue(Ui.dialogTexts().contains(screen.getString(R.string.expressAccepOrderDialogMsg)));
        ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn).performClick();
    }

    /** C7 (and postdevicetoken): a pushed order in the foreground opens full screen; confirm → acceptdelivery → the order is the courier's. */
    @Test
    public void acceptPushedOrderFullScreen() throws Exception {
        homeWithPushedOrder();
        // the regId upload reached the server: its push went to this device's regId
        assertTrue(flow.server.pushesFor(MiPushClient.getRegId(app)).contains(courier.lastPush(1)));
        final ExpressPushedOrderActivity screen = pushedOrderScreen();
        assertTrue(Ui.texts(screen.getWindow().getDecorView()).contains("9 End Street"));
        confirmAccept(screen);
        Ui.waitFor(screen::isFinishing);
        assertEquals(str(R.string.expressAcceptOrderSuccess), Flow.lastToast());
        assertEquals(1, flow.server.order(flow.server.lastOrderId(SENDER)).get("iSignStatus").getAsInt());
    }

    /** C7: taken by another courier or cancelled by the sender → "no longer available" (-9002) and the screen closes. */
    @Test
    public void pushedOrderTakenOrCancelled() throws Exception {
        homeWithPushedOrder();
        int id = flow.server.lastOrderId(SENDER);
        flow.server.addUser("13900000009", "password1", "Other Courier");
        flow.server.makeCourier("13900000009", true);
        String other = courier.http.post("gettoken", null, "mobile", "13900000009", "pwd", "password1").get("iToken").getAsString();
        courier.http.post("acceptdelivery", other, "deliveryId", "" + id);
        final ExpressPushedOrderActivity screen = pushedOrderScreen();
        confirmAccept(screen);
        Ui.waitFor(screen::isFinishing);
        assertEquals(str(R.string.invalid_accept_order), Flow.lastToast());

        int second = courier.waitingOrder();
        courier.http.post("usercanceldelivery", courier.http.senderToken, "deliveryId", "" + second, "reasonId", "1");
        final ExpressPushedOrderActivity screen2 = pushedOrderScreen();
        confirmAccept(screen2);
        Ui.waitFor(screen2::isFinishing);
        assertEquals(str(R.string.invalid_accept_order), Flow.lastToast());
    }

    /** C7: accepting while the device is offline (-201) keeps the screen; back online, the courier accepts again → acceptdelivery. */
    @Test
    public void acceptAgainAfterNoNetwork() throws Exception {
        homeWithPushedOrder();
        final ExpressPushedOrderActivity screen = pushedOrderScreen();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        confirmAccept(screen);
        Flow.toast(R.string.invalid_internet);
        assertFalse(flow.server.calls().contains("acceptdelivery"));
        shadowOf(cm).setActiveNetworkInfo(online);
        confirmAccept(screen);
        Ui.waitFor(screen::isFinishing);
        assertEquals(1, flow.server.order(flow.server.lastOrderId(SENDER)).get("iSignStatus").getAsInt());
    }

    /** C7: nobody answers: the screen closes itself at the end of the countdown. */
    @Test
    public void pushedOrderClosesAfterCountdown() throws Exception {
        homeWithPushedOrder();
        ExpressPushedOrderActivity screen = pushedOrderScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertTrue(screen.isFinishing());
    }

    /** C8: in the background the push becomes an alert with actions; Accept → PushService acceptdelivery → success notice. */
    @Test
    public void acceptFromNotification() throws Exception {
        FragmentActivity home = homeWithPushedOrder();
        // the courier leaves the app (Home): every screen of it stops
        for (Activity a : new Activity[]{home, courier.login}) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        }
        MiPushClient.deliver(app, new MiPushMessage("New order", courier.lastPush(1), 7, 1), false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Ui.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
        Notification alert = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("9 End Street", shadowOf(alert).getContentText().toString());
        Notification.Action accept = alert.actions[1];
        assertEquals(str(R.string.expressPushedOrderNotificationAccept), accept.title.toString());
        shadowOf(app).clearStartedServices();
        accept.actionIntent.send();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
        Ui.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1
                && str(R.string.expressPushedOrderServiceSuccess).equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString()));
        assertEquals(1, flow.server.order(flow.server.lastOrderId(SENDER)).get("iSignStatus").getAsInt());
    }

    /** C9: in the app, the sender's push "a courier accepted" (type 2) → BaseActivity's receiver → the order screen. */
    @Test
    public void acceptedPushOpensOrderForSender() throws Exception {
        courier.courierAccount();
        int id = courier.waitingOrder();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = flow.login(SENDER, "password1");
        courier.http.post("acceptdelivery", courier.http.courierToken, "deliveryId", "" + id);
        String push = flow.server.pushesFor(SENDER).get(flow.server.pushesFor(SENDER).size() - 1);
        assertTrue(push.contains("\"iType\":2,"));
        MiPushClient.deliver(app, new MiPushMessage("Accepted", push, 8, 1), false);
        final Intent[] next = new Intent[1];
        Ui.waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals("com.valderix.fro.user.orderDetail.UserOrderMain", next[0].getStringExtra("contentFragment"));
    }

    /** C9: a tapped notification for the other role (a user push while on the courier side) → the role dialog. */
    @Test
    public void tappedPushForOtherRoleShowsDialog() throws Exception {
        courier.courierHome(true, true);
        // the courier's own order, as a sender, is taken by another courier: a user-side push
        int id = courier.http.post("postdeliveryinfo", courier.http.courierToken, "senderLat", "31.23", "senderLon", "121.47",
                "receiverLat", "31.24", "receiverLon", "121.48", "senderAddr", "1 Start Road", "sendName", "Cora", "sendMobile", COURIER,
                "receiverAddr", "9 End Street", "receiverName", "Rita", "receiverMobile", "13700000003").get("iDeliveryId").getAsInt();
        courier.http.post("newcallthecourier", courier.http.courierToken, "deliveryId", "" + id, "methodId", "1", "itemType", "Documents");
        flow.server.addUser("13900000009", "password1", "Other Courier");
        flow.server.makeCourier("13900000009", true);
        String other = courier.http.post("gettoken", null, "mobile", "13900000009", "pwd", "password1").get("iToken").getAsString();
        courier.http.post("acceptdelivery", other, "deliveryId", "" + id);
        String push = flow.server.pushesFor(COURIER).get(flow.server.pushesFor(COURIER).size() - 1);
        assertTrue(push.contains("\"iType\":2,"));
        shadowOf(app).clearNextStartedActivities();
        MiPushClient.deliver(app, new MiPushMessage("Accepted", push, 9, 0), false);
        final Intent[] started = new Intent[1];
        Ui.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        Robolectric.buildActivity(RootContainerActivity.class, started[0]).setup();
        assertTrue(Ui.dialogTexts().contains(str(R.string.need_changeTo_user)));
    }

    /** The courier at home leaves the app (every screen stops); the server's type 1 push becomes the alert with actions. */
    private Notification backgroundAlert(NotificationManager nm) throws Exception {
        FragmentActivity home = homeWithPushedOrder();
        for (Activity a : new Activity[]{home, courier.login}) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        }
        MiPushClient.deliver(app, new MiPushMessage("New order", courier.lastPush(1), 7, 1), false);
        Ui.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
        shadowOf(app).clearStartedServices();
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Taps an action of the alert; the host runs the service it starts. */
    private void tapAction(Notification.Action action) throws Exception {
        action.actionIntent.send();
        Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** C8: Pass on the alert → PushService clears it; nothing is sent to the server. */
    @Test
    public void passFromNotification() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = backgroundAlert(nm);
        assertEquals(str(R.string.expressPushedOrderNotificationPass), alert.actions[0].title.toString());
        tapAction(alert.actions[0]);
        Ui.waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(flow.server.calls().contains("acceptdelivery"));
    }

    /** C8: Accept after another courier took the order → acceptdelivery fails → the failure notice. */
    @Test
    public void acceptFromNotificationTakenFails() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alert = backgroundAlert(nm);
        flow.server.addUser("13900000009", "password1", "Other Courier");
        flow.server.makeCourier("13900000009", true);
        String other = courier.http.post("gettoken", null, "mobile", "13900000009", "pwd", "password1").get("iToken").getAsString();
        courier.http.post("acceptdelivery", other, "deliveryId", "" + flow.server.lastOrderId(SENDER));
        tapAction(alert.actions[1]);
        Ui.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1
                && str(R.string.expressPushedOrderServiceFail).equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString()));
    }

    /** Hands the courier's last push of this type to the app as a tapped notification; returns the screen the app opens. */
    private FragmentActivity tapped(int type, int notifyId) throws Exception {
        shadowOf(app).clearNextStartedActivities();
        MiPushClient.deliver(app, new MiPushMessage("Tapped", courier.lastPush(type), notifyId, 0), false);
        final Intent[] started = new Intent[1];
        Ui.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(RootContainerActivity.class, started[0]).setup().get();
    }

    /** C9: tapped notifications on the courier side: a sender's chat message → the chat page; a notice (type 11) → its detail. */
    @Test
    public void tappedNotificationOpensChatOrNotice() throws Exception {
        int id = courier.http.acceptedOrder(false);
        courier.courierHome(true, true);
        courier.http.post("sendmessage", courier.http.senderToken, "deliveryId", "" + id, "message", "Hello", "randomNumber", "1");
        final FragmentActivity chat = tapped(4, 11);
        Ui.waitFor(() -> DeliverySteps.content(chat) instanceof com.valderix.fro.message.ChatMsgListPage);
        flow.server.makeCourier(COURIER, true);
        final FragmentActivity notice = tapped(11, 12);
        Ui.waitFor(() -> DeliverySteps.content(notice) instanceof com.valderix.fro.notiPage.NotiDetailPage);
    }

    /** C9: a refresh push (type 3: the sender cancelled the accepted order) while the courier home shows → the home reloads. */
    @Test
    public void refreshPushReloadsCourierHome() throws Exception {
        int id = courier.http.acceptedOrder(false);
        FragmentActivity home = courier.courierHome(true, true);
        CourierSteps.waitLoaded(home);
        courier.http.post("usercanceldelivery", courier.http.senderToken, "deliveryId", "" + id, "reasonId", "1");
        final int before = java.util.Collections.frequency(flow.server.calls(), "getcourierhomepage");
        MiPushClient.deliver(app, new MiPushMessage("Order", courier.lastPush(3), 13, 1), false);
        Ui.waitFor(() -> java.util.Collections.frequency(flow.server.calls(), "getcourierhomepage") > before);
    }
}
