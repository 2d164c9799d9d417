// Stand-in for the AMap navigation SDK (not served; needs native libraries): progress along the route.
package com.amap.api.navi.model;

public class NaviInfo {
    /** Metres and seconds left on the route. */
    public int m_RouteRemainDis, m_RouteRemainTime;

    public NaviInfo(int remainDistance, int remainTime) {
        m_RouteRemainDis = remainDistance;
        m_RouteRemainTime = remainTime;
    }

    /** Metres to the next manoeuvre: the stand-in's routes have none before the end. */
    public int getPathRetainDistance() {
        return m_RouteRemainDis;
    }

    /** The stand-in knows no road names. */
    public String getNextRoadName() {
        return "";
    }
}
