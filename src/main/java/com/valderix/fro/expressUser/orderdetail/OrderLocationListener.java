/*
 * Streams AMap location fixes to registered callbacks while the owning lifecycle is resumed.
 * Locating starts once startLocating has been called, immediately if the lifecycle is already
 * started and otherwise on the next ON_RESUME. ON_PAUSE stops and destroys the client. Each new
 * client polls every second with GPS first; after its first successful fix it switches to a
 * 10-second interval.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.valderix.fro.util.Logger;

import java.util.ArrayList;

public class OrderLocationListener implements LifecycleObserver, AMapLocationListener {
  private android.content.Context context;
  private AMapLocationClient locationClient;
  private ArrayList<LocationCallback> listeners;
  /**
   * Remembers that locating was requested, so each ON_RESUME restarts the client.
   */
  private boolean startRequested = false;
  /**
   * True from client creation until the first successful fix, which triggers the switch to slow
   * polling.
   */
  private boolean fastFixPending;
  private android.arch.lifecycle.Lifecycle lifecycle;

  private final String logTag = getClass().getSimpleName();

  OrderLocationListener(
      Context context,
      android.arch.lifecycle.Lifecycle lifecycle
  ) {
    this.context = context;
    this.lifecycle = lifecycle;
    listeners = new ArrayList<>();
  }

  public void startLocating() {
    startRequested = true;
    if (lifecycle.getCurrentState().isAtLeast(android.arch.lifecycle.Lifecycle.State.STARTED)) {
      startClient();
    }
  }
  /**
   * Skips creating a client while the current one is running; otherwise it builds a new client.
   */
  private void startClient() {
    if (locationClient != null && locationClient.isStarted()) {
      Logger.debug(logTag, "client already running!!!");
      return;
    }
    locationClient = new AMapLocationClient(context);

    AMapLocationClientOption locationClientOption = new AMapLocationClientOption();
    locationClientOption.setInterval(1000);
    locationClientOption.setGpsFirst(true);
    locationClient.setLocationOption(locationClientOption);
    fastFixPending = true;
    locationClient.startLocation();

    locationClient.setLocationListener(this);
  }

  public interface LocationCallback {
    void onLocation(LatLng latLng);
  }

  void addListener(LocationCallback listener) {
    listeners.add(listener);
  }

  @Override
  public void onLocationChanged(AMapLocation aMapLocation) {
    // Fixes with a nonzero error code reach no callback and leave fast polling in place.
    if (aMapLocation.getErrorCode() == 0) {
      if (listeners != null && !listeners.isEmpty()) {
        for (LocationCallback listener : listeners) {
          listener.onLocation(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()));
        }
      }
      // 切换定位频率
      if (fastFixPending) {
        // The client is stopped before the option change. The new option sets only the 10-second
        // interval, not GPS first.
        locationClient.stopLocation();

        AMapLocationClientOption newLocationClientOption = new AMapLocationClientOption();
        newLocationClientOption.setInterval(10 * 1000);
        locationClient.setLocationOption(newLocationClientOption);
        locationClient.startLocation();

        fastFixPending = false;
      }
    }
  }

  @OnLifecycleEvent(android.arch.lifecycle.Lifecycle.Event.ON_RESUME)
  void start() {
    if (startRequested) startClient();
  }

  @OnLifecycleEvent(android.arch.lifecycle.Lifecycle.Event.ON_PAUSE)
  public void stop() {
    if (locationClient != null) {
      locationClient.stopLocation();
      locationClient.unRegisterLocationListener(this);
      locationClient.onDestroy();
    }
  }
}
