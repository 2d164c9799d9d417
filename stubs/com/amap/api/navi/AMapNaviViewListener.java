// Stand-in for the AMap navigation SDK (not served; needs native libraries): what the navigation view reports.
package com.amap.api.navi;

public interface AMapNaviViewListener {
    void onNaviSetting();

    void onNaviCancel();

    boolean onNaviBackClick();

    void onNaviMapMode(int mode);

    void onNaviTurnClick();

    void onNextRoadClick();

    void onScanViewButtonClick();

    void onLockMap(boolean isLocked);

    void onNaviViewLoaded();
}
