package com.valderix.fro.testing;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valderix.fro.R;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderDetailFragment;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Courier-side steps: a sender's order made over HTTP as the app would send it, a courier who
 * accepted it, and the courier's way from login through the home list to the order detail.
 */
public final class DeliverySteps {
    public static final String SENDER = "13800000001", COURIER = "13900000002", PWD = "password1";
    public static final double SENDER_LAT = 39.90374, SENDER_LON = 116.397827, RECEIVER_LAT = 39.9146, RECEIVER_LON = 116.4112;

    private final Flow flow;
    public String senderToken, courierToken;
    public int orderId;
    public ExpressOrderDetailFragment detail;

    public DeliverySteps(Flow flow) {
        this.flow = flow;
        try {   // process-wide singletons (navigation engine, voice, file provider roots) start fresh each run
            java.lang.reflect.Field f = com.amap.api.navi.AMapNavi.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
            f = com.valderix.fro.mapGuide.VoiceBroadcaster.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
            f = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs a form to the backend as the app does and returns its JSON answer. */
    public JsonObject post(String api, String token, String... kv) throws Exception {
        StringBuilder body = new StringBuilder(token == null ? "" : "iToken=" + token);
        for (int i = 0; i < kv.length; i += 2)
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + flow.server.getPort() + "/" + api).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.next()).getAsJsonObject();
        }
    }

    private String token(String phone) throws Exception {
        return post("gettoken", null, "mobile", phone, "pwd", PWD).get("iToken").getAsString();
    }

    /**
     * A sender's order (status 1) taken by a courier whose account is on the courier side; paid
     * (status 2) when asked. The courier and the device stand near the sender.
     */
    public int acceptedOrder(boolean paid) throws Exception {
        flow.server.addUser(SENDER, PWD, "Sam Sender");
        flow.server.addUser(COURIER, PWD, "Cora Courier");
        flow.server.makeCourier(COURIER, true);
        flow.server.setLocation(COURIER, SENDER_LAT + 0.001, SENDER_LON + 0.001);
        senderToken = token(SENDER);
        courierToken = token(COURIER);
        post("changecurrentpage", courierToken, "isCourierPage", "1");
        orderId = post("postdeliveryinfo", senderToken, "senderLat", "" + SENDER_LAT, "senderLon", "" + SENDER_LON,
                "receiverLat", "" + RECEIVER_LAT, "receiverLon", "" + RECEIVER_LON, "senderAddr", "1 Start Road",
                "sendName", "Sam Sender", "sendMobile", SENDER, "receiverAddr", "9 End Street", "receiverName", "Rita Receiver",
                "receiverMobile", "13700000003").get("iDeliveryId").getAsInt();
        post("newcallthecourier", senderToken, "deliveryId", "" + orderId, "methodId", "1", "itemType", "Documents");
        JsonObject r = post("acceptdelivery", courierToken, "deliveryId", "" + orderId);
        if (r.get("iResult").getAsInt() != 0) throw new AssertionError("acceptdelivery: " + r);
        if (paid) {
            flow.server.addCoins(SENDER, "100");
            r = post("paymentfororder", senderToken, "deliveryId", "" + orderId, "transactionType", "4");
            if (r.get("iResult").getAsInt() != 0) throw new AssertionError("paymentfororder: " + r);
        }
        return orderId;
    }

    /** The courier picks the package up at the sender's place with the code and a photo (multipart, as the app sends it). */
    public void pickUp() throws Exception {
        String b = "----b" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        String[] kv = {"iToken", courierToken, "deliveryId", "" + orderId, "pickupCode", order("iPickupCode"),
                "lat", "" + SENDER_LAT, "lon", "" + SENDER_LON};
        for (int i = 0; i < kv.length; i += 2)
            head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(kv[i]).append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
        head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"myPicture1\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + flow.server.getPort() + "/courierpickup").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream os = c.getOutputStream()) {
            os.write(head.toString().getBytes("UTF-8"));
            os.write(png());
            os.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String r = s.next();
            if (!r.contains("\"iResult\":0")) throw new AssertionError("courierpickup: " + r);
        }
    }

    /** A small real PNG, as a camera would save one. */
    public static byte[] png() {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public String order(String field) {
        return flow.server.order(orderId).get(field).getAsString();
    }

    /** The courier signs with the receiver's code where the courier stands (HTTP, as the app sends it). */
    public void sign(double lat, double lon) throws Exception {
        JsonObject r = post("inputsigncode", courierToken, "signCode", order("iSignCode"), "lat", "" + lat, "lon", "" + lon, "signType", "1");
        if (r.get("iResult").getAsInt() != 0) throw new AssertionError("inputsigncode: " + r);
    }

    /** The courier logs in (device near the sender) and reaches the home list with the order. */
    public FragmentActivity courierHome() throws Exception {
        final FragmentActivity home = courierHomeScreen();
        Ui.waitFor(() -> list(home) != null && list(home).getAdapter() != null && list(home).getAdapter().getItemCount() > 0);
        return home;
    }

    /** The courier logs in (device near the sender) and reaches the courier home. */
    public FragmentActivity courierHomeScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA,
                android.Manifest.permission.CALL_PHONE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
        com.amap.api.location.AMapLocationClient.setDevicePosition(SENDER_LAT + 0.001, SENDER_LON + 0.001);
        final FragmentActivity home = (FragmentActivity) flow.login(COURIER, PWD);
        Ui.waitFor(() -> content(home) instanceof ExpressHomeFragment);
        return home;
    }

    /** Home → tap the accepted order → the order detail, loaded after the first location fix. */
    public ExpressOrderDetailFragment openDetail() throws Exception {
        final FragmentActivity home = courierHome();
        RecyclerView rv = list(home);
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        Ui.waitFor(() -> content(home) instanceof ExpressOrderDetailFragment
                && home.findViewById(R.id.expressOrderBottomSheet).getVisibility() == android.view.View.VISIBLE
                && ((android.support.v4.view.ViewPager) home.findViewById(R.id.expressOrderInfoViewPager)).getAdapter() != null);
        return detail = (ExpressOrderDetailFragment) content(home);
    }

    /** Waits for the toast with this text. */
    public static void toast(int res) throws Exception {
        final String text = RuntimeEnvironment.getApplication().getString(res);
        Ui.waitFor(() -> text.equals(Flow.lastToast()));
    }

    /** A private field of an app object (what a screen holds). */
    public static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static Fragment content(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("newcontent");
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.expressHomeAcceptOrderRv);
    }
}
