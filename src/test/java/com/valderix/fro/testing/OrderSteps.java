package com.valderix.fro.testing;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valderix.fro.R;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/**
 * User-side order steps: an order made over HTTP with the params the app sends (postdeliveryinfo,
 * newcallthecourier), a courier who accepts, picks up, turns back or signs it, and the sender's
 * way from login through the home order panel to the order screen.
 */
public final class OrderSteps {
    public static final String SENDER = "13800000011", COURIER = "13900000012", OTHER = "13800000013", PWD = "password1";
    public static final double S_LAT = 31.2300, S_LON = 121.4700, R_LAT = 31.2400, R_LON = 121.4800;

    private final Flow flow;
    public String senderToken, courierToken;
    public int orderId;

    public OrderSteps(Flow flow) {
        this.flow = flow;
    }

    /** POSTs a form (or, with a picture part, a multipart form) as the app does; returns the JSON. */
    public JsonObject post(String api, String token, String picturePart, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + flow.server.getPort() + "/" + api).openConnection();
        c.setDoOutput(true);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (token != null) kv = concat(kv, "iToken", token);
        if (picturePart == null) {
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2)
                b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            body.write(b.toString().getBytes("UTF-8"));
        } else {
            String bd = "----orderSteps";
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + bd);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2)
                b.append("--").append(bd).append("\r\nContent-Disposition: form-data; name=\"").append(kv[i])
                        .append("\"\r\n\r\n").append(kv[i + 1]).append("\r\n");
            b.append("--").append(bd).append("\r\nContent-Disposition: form-data; name=\"").append(picturePart)
                    .append("\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEG\r\n--").append(bd).append("--\r\n");
            body.write(b.toString().getBytes("UTF-8"));
        }
        try (OutputStream os = c.getOutputStream()) {
            body.writeTo(os);
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JsonObject r = new JsonParser().parse(s.next()).getAsJsonObject();
            if (r.get("iResult").getAsInt() != 0) throw new AssertionError(api + ": " + r);
            return r;
        }
    }

    private static String[] concat(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public String token(String phone) throws Exception {
        return post("gettoken", null, null, "mobile", phone, "pwd", PWD).get("iToken").getAsString();
    }

    /** The sender's new order, called and accepted by the courier (status 1); paid with coins (status 2) if asked. */
    public int acceptedOrder(boolean paid) throws Exception {
        if (senderToken == null) {
            flow.server.addUser(SENDER, PWD, "Sam Sender");
            flow.server.addUser(COURIER, PWD, "Cody Courier");
            flow.server.makeCourier(COURIER, true);
            flow.server.setLocation(COURIER, S_LAT + 0.001, S_LON + 0.001);
            senderToken = token(SENDER);
            courierToken = token(COURIER);
        }
        orderId = post("postdeliveryinfo", senderToken, null, "senderLat", "" + S_LAT, "senderLon", "" + S_LON,
                "receiverLat", "" + R_LAT, "receiverLon", "" + R_LON, "senderAddr", "1 Start Road", "senderHouse", "Flat 2",
                "sendName", "Sam Sender", "sendMobile", SENDER, "receiverAddr", "9 End Street", "receiverHouse", "Room 9",
                "receiverName", "Rita Receiver", "receiverMobile", "13700000014").get("iDeliveryId").getAsInt();
        post("newcallthecourier", senderToken, null, "deliveryId", "" + orderId, "methodId", "1", "itemType", "Documents",
                "isReserve", "0", "isNight", "0", "isPeak", "0", "remarks", "Fragile");
        post("acceptdelivery", courierToken, null, "deliveryId", "" + orderId);
        if (paid) {
            flow.server.addCoins(SENDER, "100");
            post("paymentfororder", senderToken, null, "deliveryId", "" + orderId, "transactionType", "4");
        }
        return orderId;
    }

    public String order(String field) {
        return flow.server.order(orderId).get(field).getAsString();
    }

    /** The courier cancels the unpaid order. */
    public void courierCancel() throws Exception {
        post("couriercancelorder", courierToken, null, "deliveryId", "" + orderId);
    }

    /** The courier picks the paid order up at the sender's place (status 3). */
    public void pickUp() throws Exception {
        post("courierpickup", courierToken, null, "pickupCode", order("iPickupCode"), "lat", "" + S_LAT, "lon", "" + S_LON);
    }

    /** The receiver refused: the courier turns the picked-up order back with a reason and a photo. */
    public void turnBack() throws Exception {
        post("refusedtosign", courierToken, "myPicture1", "deliveryId", "" + orderId, "reason", "Receiver refused");
    }

    /** The courier signs the picked-up order with the receiver's code (status 4). */
    public void sign() throws Exception {
        post("inputsigncode", courierToken, null, "signCode", order("iSignCode"), "lat", "" + R_LAT, "lon", "" + R_LON, "signType", "1");
    }

    /** A paid order the courier picked up and signed (status 4). */
    public void signedOrder() throws Exception {
        acceptedOrder(true);
        pickUp();
        sign();
    }

    /** n signed orders, each rated by the sender (4 stars, comment "Comment i"). */
    public void ratedOrders(int n) throws Exception {
        for (int i = 1; i <= n; i++) {
            signedOrder();
            post("postcommentforcourier", senderToken, null, "deliveryId", "" + orderId, "starRating", "4", "comment", "Comment " + i, "labelId", "");
        }
    }

    /** The sender logs in (device at the sender's place) and reaches the home map. */
    public FragmentActivity senderHome() throws Exception {
        return home(SENDER);
    }

    /** A user logs in with the host's permissions granted (device at the sender's place) and reaches the home map. */
    public FragmentActivity home(String phone) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        AMapLocationClient.setDevicePosition(S_LAT, S_LON);
        return (FragmentActivity) flow.login(phone, PWD);
    }

    /** Home → the order panel's first order → the screen the app opens for it (UserOrderMain or UserOrderComment). */
    public FragmentActivity openFromPanel(final FragmentActivity home) throws Exception {
        Ui.waitFor(() -> {
            RecyclerView rv = home.findViewById(R.id.normal_user_order_list);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
        });
        RecyclerView rv = home.findViewById(R.id.normal_user_order_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        return (FragmentActivity) Flow.next(home);
    }

    /** The sender's order screen with the order loaded. */
    public FragmentActivity openOrder() throws Exception {
        final FragmentActivity detail = openFromPanel(senderHome());
        Ui.waitFor(() -> detail.findViewById(R.id.userOrderDetailBottomScrollView) != null
                && detail.findViewById(R.id.userOrderDetailBottomScrollView).getVisibility() == View.VISIBLE);
        return detail;
    }

    public static Fragment content(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("newcontent");
    }
}
