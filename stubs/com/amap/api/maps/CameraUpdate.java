// Stand-in for the AMap map SDK (its jar needs Android native libraries): a camera move: to a target and zoom, or to fit a box in the view.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, for a view of the given size in pixels. */
    CameraPosition apply(CameraPosition from, int width, int height) {
        if (bounds == null) return new CameraPosition(target != null ? target : from.target, zoom);
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        double x0 = AMap.worldX(sw.longitude), x1 = AMap.worldX(ne.longitude);
        double y0 = AMap.worldY(ne.latitude), y1 = AMap.worldY(sw.latitude);
        LatLng center = new LatLng(AMap.latitudeAt((y0 + y1) / 2), (sw.longitude + ne.longitude) / 2);
        double w = Math.max(1, (width > 0 ? width : 500) - 2 * padding), h = Math.max(1, (height > 0 ? height : 500) - 2 * padding);
        double z = Math.min(Math.log(w / 256 / Math.max(x1 - x0, 1e-9)), Math.log(h / 256 / Math.max(y1 - y0, 1e-9))) / Math.log(2);
        return new CameraPosition(center, (float) Math.max(3, Math.min(20, z)));
    }
}
