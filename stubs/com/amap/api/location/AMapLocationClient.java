// Stand-in for the AMap location SDK (not served; needs native libraries): the device's locator.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Between startLocation and stopLocation it reports the device position (set by
 * setDevicePosition) to its listeners on the main looper, once or every interval; without a
 * position it reports error code 12.
 */
public class AMapLocationClient {
    private static volatile double[] devicePosition;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;
    private final Runnable report = this::report;

    public AMapLocationClient(Context context) {
    }

    /** The device's part: where the device is (tests or the start set it). */
    public static void setDevicePosition(double latitude, double longitude) {
        devicePosition = new double[]{latitude, longitude};
    }

    /** The device has no fix. */
    public static void clearDevicePosition() {
        devicePosition = null;
    }

    /** {latitude, longitude}, or null without a fix. */
    public static double[] getDevicePosition() {
        return devicePosition;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        main.removeCallbacks(report);
        started = true;
        main.post(report);
    }

    public void stopLocation() {
        started = false;
        main.removeCallbacks(report);
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private void report() {
        if (!started) return;
        double[] p = devicePosition;
        AMapLocation location = new AMapLocation("gps");
        if (p != null) {
            location.setLatitude(p[0]);
            location.setLongitude(p[1]);
            location.setTime(System.currentTimeMillis());
        } else {
            location.setErrorCode(12);
            location.setErrorInfo("no location fix");
        }
        if (option.onceLocation) {
            started = false;
        } else {
            main.postDelayed(report, option.interval);
        }
        for (AMapLocationListener l : new ArrayList<>(listeners)) l.onLocationChanged(location);
    }
}
