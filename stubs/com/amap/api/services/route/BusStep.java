// Stand-in for the AMap search SDK (not served): one transit step: a walk, then a line to ride (either may be missing).
package com.amap.api.services.route;

import java.io.Serializable;
import java.util.List;

public class BusStep implements Serializable {
    private final RouteBusWalkItem walk;
    private final List<RouteBusLineItem> busLines;

    BusStep(RouteBusWalkItem walk, List<RouteBusLineItem> busLines) {
        this.walk = walk;
        this.busLines = busLines;
    }

    public RouteBusWalkItem getWalk() {
        return walk;
    }

    public List<RouteBusLineItem> getBusLines() {
        return busLines;
    }

    public RouteBusLineItem getBusLine() {
        return busLines.isEmpty() ? null : busLines.get(0);
    }

    /** The stand-in plans no railway legs. */
    public RouteRailwayItem getRailway() {
        return null;
    }

    /** Only subway legs have an exit; the stand-in plans none. */
    public Doorway getExit() {
        return null;
    }
}
