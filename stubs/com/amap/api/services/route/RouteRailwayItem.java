// Stand-in for the AMap search SDK (not served): a railway leg (the stand-in service plans none).
package com.amap.api.services.route;

import java.util.List;

public abstract class RouteRailwayItem {
    public abstract String getTrip();

    public abstract RailwayStationItem getDeparturestop();

    public abstract RailwayStationItem getArrivalstop();

    public abstract List<RailwayStationItem> getViastops();
}
