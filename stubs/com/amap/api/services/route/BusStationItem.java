// Stand-in for the AMap search SDK (not served): a bus stop.
package com.amap.api.services.route;

import java.io.Serializable;

public class BusStationItem implements Serializable {
    private final String name;

    BusStationItem(String name) {
        this.name = name;
    }

    public String getBusStationName() {
        return name;
    }
}
