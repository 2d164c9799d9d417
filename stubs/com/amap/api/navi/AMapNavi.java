// Stand-in for the AMap navigation SDK (not served; needs native libraries): the navigation engine, a device.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * It is ready at once, plans straight legs between the given points (length from the
 * coordinates, time at a walking, riding or driving speed) and reports on the main looper.
 */
public class AMapNavi {
    private static final float WALK_SPEED = 1.2f, RIDE_SPEED = 4f, DRIVE_SPEED = 8f; // metres per second
    private static AMapNavi instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<>();
    private AMapNaviPath path;
    private int routeId;

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) instance = new AMapNavi();
        return instance;
    }

    /** The engine is ready, so the new listener hears onInitNaviSuccess. */
    public void addAMapNaviListener(AMapNaviListener listener) {
        listeners.add(listener);
        main.post(() -> {
            if (listeners.contains(listener)) listener.onInitNaviSuccess();
        });
    }

    /** The stand-in has a single strategy. */
    public int strategyConvert(boolean avoidCongestion, boolean avoidHighway, boolean avoidCost,
                               boolean prioritiseHighway, boolean multipleRoute) {
        return 0;
    }

    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        return calculate(Arrays.asList(from, to), WALK_SPEED);
    }

    public boolean calculateRideRoute(NaviLatLng from, NaviLatLng to) {
        return calculate(Arrays.asList(from, to), RIDE_SPEED);
    }

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        List<NaviLatLng> points = new ArrayList<>();
        points.add(from == null || from.isEmpty() ? null : from.get(0));
        if (wayPoints != null) points.addAll(wayPoints);
        points.add(to == null || to.isEmpty() ? null : to.get(0));
        return calculate(points, DRIVE_SPEED);
    }

    private boolean calculate(List<NaviLatLng> points, float speed) {
        if (points.contains(null)) {
            report(l -> l.onCalculateRouteFailure(3));
            return false;
        }
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            NaviLatLng a = points.get(i - 1), b = points.get(i);
            length += AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()), new LatLng(b.getLatitude(), b.getLongitude()));
        }
        path = new AMapNaviPath((int) Math.round(length), (int) Math.round(length / speed));
        int[] ids = {++routeId};
        report(l -> l.onCalculateRouteSuccess(ids));
        return true;
    }

    public AMapNaviPath getNaviPath() {
        return path;
    }

    /** Reports the start, the device's position (if it has a fix) and the whole route ahead. */
    public boolean startNavi(int naviType) {
        if (path == null) return false;
        NaviInfo info = new NaviInfo(path.getAllLength(), path.getAllTime());
        double[] p = AMapLocationClient.getDevicePosition();
        report(l -> {
            l.onStartNavi(naviType);
            if (p != null) l.onLocationChange(new AMapNaviLocation(new NaviLatLng(p[0], p[1])));
            l.onNaviInfoUpdate(info);
        });
        return true;
    }

    public void stopNavi() {
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listeners.clear();
        path = null;
        synchronized (AMapNavi.class) {
            if (instance == this) instance = null;
        }
    }

    private interface Report {
        void to(AMapNaviListener listener);
    }

    private void report(Report report) {
        main.post(() -> {
            for (AMapNaviListener l : new ArrayList<>(listeners)) report.to(l);
        });
    }
}
