package com.valderix.fro.testing;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.valderix.fro.R;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;

import org.robolectric.RuntimeEnvironment;

import static com.valderix.fro.testing.DeliverySteps.COURIER;
import static com.valderix.fro.testing.DeliverySteps.PWD;
import static com.valderix.fro.testing.DeliverySteps.SENDER;
import static com.valderix.fro.testing.DeliverySteps.content;
import static org.robolectric.Shadows.shadowOf;

/** A courier on the courier side reaching the courier home; a sender's order waiting for couriers; the host's push delivery. */
public final class CourierSteps {
    private static final String[] PUSH_ACTIONS = {"com.xiaomi.mipush.RECEIVE_MESSAGE", "com.xiaomi.mipush.MESSAGE_ARRIVED"};
    private final Flow flow;
    public final DeliverySteps http;
    /** The login screen the courier signed in on (it stays under the home). */
    public Activity login;

    public CourierSteps(Flow flow) {
        this.flow = flow;
        http = new DeliverySteps(flow);
    }

    /** A courier account on the courier side, without orders; the app tells the server where it stands. */
    public void courierAccount() throws Exception {
        flow.server.addUser(COURIER, PWD, "Cora Courier");
        flow.server.makeCourier(COURIER, true);
        http.courierToken = http.post("gettoken", null, "mobile", COURIER, "pwd", PWD).get("iToken").getAsString();
        http.post("changecurrentpage", http.courierToken, "isCourierPage", "1");
    }

    /** The courier logs in and reaches the courier home (the account is made first if needed). */
    public FragmentActivity courierHome(boolean gps, boolean locationGranted) throws Exception {
        if (http.courierToken == null) courierAccount();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (locationGranted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // the device stands 1.5 km south of the sender
        AMapLocationClient.setDevicePosition(DeliverySteps.SENDER_LAT - 0.0135, DeliverySteps.SENDER_LON);
        login = flow.loginScreen();
        Flow.signIn(login, COURIER, PWD);
        final FragmentActivity home = (FragmentActivity) Flow.next(login);
        // the app's login ends the earlier token: go on with the app's own
        http.courierToken = app.getSharedPreferences("loginInfo", 0).getString("iToken", null);
        Ui.waitFor(() -> content(home) instanceof ExpressHomeFragment);
        // the host runs the tracking the home page started; it reports the device's position
        Flow.runServices();
        Ui.waitFor(() -> flow.server.calls().contains("updatelocation"));
        return home;
    }

    /** Waits until the home page's answer is shown (the bottom bar is visible before it, too). */
    public static void waitLoaded(final FragmentActivity home) throws Exception {
        Ui.waitFor(() -> home.findViewById(R.id.expressHomeBottomLayout).getVisibility() == View.VISIBLE
                && DeliverySteps.field(content(home), "homePageData") != null && !(Boolean) DeliverySteps.field(content(home), "isLoading"));
    }

    /** A sender's order called for a courier (status 0), near the courier, with more fields of the call; returns its id. */
    public int waitingOrder(String... call) throws Exception {
        if (http.senderToken == null) flow.server.addUser(SENDER, PWD, "Sam Sender");
        if (http.senderToken == null) http.senderToken = http.post("gettoken", null, "mobile", SENDER, "pwd", PWD).get("iToken").getAsString();
        int id = http.post("postdeliveryinfo", http.senderToken, "senderLat", "" + DeliverySteps.SENDER_LAT,
                "senderLon", "" + DeliverySteps.SENDER_LON, "receiverLat", "" + DeliverySteps.RECEIVER_LAT,
                "receiverLon", "" + DeliverySteps.RECEIVER_LON, "senderAddr", "1 Start Road", "sendName", "Sam Sender",
                "sendMobile", SENDER, "receiverAddr", "9 End Street", "receiverName", "Rita Receiver",
                "receiverMobile", "13700000003").get("iDeliveryId").getAsInt();
        String[] kv = {"deliveryId", "" + id, "methodId", "1", "itemType", "Documents"};
        http.post("newcallthecourier", http.senderToken, java.util.stream.Stream.concat(java.util.Arrays.stream(kv),
                java.util.Arrays.stream(call)).toArray(String[]::new));
        return id;
    }

    /** The last push of the given type the server sent the courier. */
    public String lastPush(int type) {
        String last = null;
        for (String p : flow.server.pushesFor(COURIER)) if (p.contains("\"iType\":" + type + ",")) last = p;
        return last;
    }

    /**
     * The host's part of the manifest's push receiver: Robolectric registers manifest receivers
     * only from the android_merged_manifest test config; without it, the receiver the package
     * declares for the push actions is registered here as the system would.
     */
    public static void hostPushReceivers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : PUSH_ACTIONS) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            if (shadowOf(app).hasReceiverForIntent(intent)) continue;
            for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0))
                app.registerReceiver((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance(), new IntentFilter(action));
        }
    }
}
