// Stand-in for the AMap search SDK (not served): a railway station (the stand-in service plans no railway legs).
package com.amap.api.services.route;

public abstract class RailwayStationItem {
    public abstract String getName();
}
