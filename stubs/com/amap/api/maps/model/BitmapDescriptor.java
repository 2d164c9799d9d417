// Stand-in for the AMap map SDK (its jar needs Android native libraries): an icon handle; the stand-in renderer does not draw icons.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    final Object source;

    BitmapDescriptor(Object source) {
        this.source = source;
    }
}
