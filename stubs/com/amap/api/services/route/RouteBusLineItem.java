// Stand-in for the AMap search SDK (not served): the line ridden in a transit step.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RouteBusLineItem implements Serializable {
    private final String name, type;
    private final BusStationItem departure, arrival;
    private final List<LatLonPoint> polyline;
    private final float duration;

    RouteBusLineItem(String name, String type, BusStationItem departure, BusStationItem arrival, List<LatLonPoint> polyline, float duration) {
        this.name = name;
        this.type = type;
        this.departure = departure;
        this.arrival = arrival;
        this.polyline = polyline;
        this.duration = duration;
    }

    /** Seconds. */
    public float getDuration() {
        return duration;
    }

    public String getBusLineName() {
        return name;
    }

    public String getBusLineType() {
        return type;
    }

    public BusStationItem getDepartureBusStation() {
        return departure;
    }

    public BusStationItem getArrivalBusStation() {
        return arrival;
    }

    /** Stops between departure and arrival: the stand-in's lines run non-stop. */
    public List<BusStationItem> getPassStations() {
        return new ArrayList<>();
    }

    /**
     * Always 0, like the empty stop list above, whereas the SDK counts the stops the line passes.
     */
    public int getPassStationNum() {
        return 0;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
