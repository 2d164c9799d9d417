// Stand-in for the AMap location SDK (not served; needs native libraries): receives fixes.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
