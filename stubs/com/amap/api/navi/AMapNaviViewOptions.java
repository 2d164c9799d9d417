// Stand-in for the AMap navigation SDK (not served; needs native libraries): switches for the navigation view's own controls (it draws none).
package com.amap.api.navi;

public class AMapNaviViewOptions {
    public void setLayoutVisible(boolean visible) {
    }

    public void setTrafficBarEnabled(boolean enabled) {
    }
}
