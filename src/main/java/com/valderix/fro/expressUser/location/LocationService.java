package com.valderix.fro.expressUser.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.util.Logger;

import java.util.HashMap;

/**
 * Keeps continuous location running while a home page is shown, with a fix every 10 s, and sends
 * each position to the server ("updatelocation", lat and lon) while a login token is stored, so
 * that it can offer orders near the courier. Started by the user and courier home pages; stopped
 * on logout.
 */
public class LocationService extends Service implements AMapLocationListener {
    private static final String TAG = "LocationService";

    /**
     * The running service, so stopTracking can stop it without a context. Null when not running.
     */
    private static LocationService runningService;

    private AMapLocationClient locationClient;
    private final WebUtil webUtil = new WebUtil();

    /**
     * Starting again while running only delivers another start command; there is still one client.
     */
    public static void startLocationServer(Context context) {
        context.startService(new Intent(context, LocationService.class));
    }

    public static void stopTracking() {
        if (runningService != null) {
            runningService.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setInterval(10 * 1000);
        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(this);
        locationClient.startLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation == null) {
            return;
        }
        if (aMapLocation.getErrorCode() == 0) {
            Logger.debug(TAG, "position: " + aMapLocation.getLatitude() + ", " + aMapLocation.getLongitude());
            if (SessionUtil.getInstance().isLoggedIn()) {
                HashMap<String, String> params = new HashMap<>();
                params.put("lat", String.valueOf(aMapLocation.getLatitude()));
                params.put("lon", String.valueOf(aMapLocation.getLongitude()));
                webUtil.sendRequest("updatelocation", params, null, false, true, null);
            }
        } else {
            Logger.warn(TAG, "location failed, ErrCode:" + aMapLocation.getErrorCode());
        }
    }

    @Override
    public void onDestroy() {
        locationClient.stopLocation();
        locationClient.onDestroy();
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
