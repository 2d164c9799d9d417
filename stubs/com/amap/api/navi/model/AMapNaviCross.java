// Stand-in for the AMap navigation SDK (not served; needs native libraries): a navigation report type that the stand-in never sends.
package com.amap.api.navi.model;

public class AMapNaviCross {
}
