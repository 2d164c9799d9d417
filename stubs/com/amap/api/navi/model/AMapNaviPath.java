// Stand-in for the AMap navigation SDK (not served; needs native libraries): the calculated route.
package com.amap.api.navi.model;

public class AMapNaviPath {
    private final int length, time;

    public AMapNaviPath(int length, int time) {
        this.length = length;
        this.time = time;
    }

    /** Metres. */
    public int getAllLength() {
        return length;
    }

    /** Seconds. */
    public int getAllTime() {
        return time;
    }
}
