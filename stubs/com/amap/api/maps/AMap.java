// Stand-in for the AMap map SDK (its jar needs Android native libraries): the map behind a map view.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, markers and lines the app sets, and calls the app's listeners where a real
 * map would.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int LOCATION_TYPE_LOCATE = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
    private boolean loaded, dragging;
    private float downX, downY, lastX, lastY;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerListener;
    private OnMapClickListener clickListener;
    private OnMapTouchListener touchListener;
    private OnMapLoadedListener loadedListener;

    AMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Moves at once; the camera listener hears of it on the main looper, as from a real map. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition now = camera = update.apply(camera, view.getWidth(), view.getHeight());
        main.post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChange(now);
                cameraListener.onCameraChangeFinish(now);
            }
        });
    }

    /**
     * This jumps to the new camera at once through moveCamera, where the real AMap moves the
     * camera there in an animation over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(polylines, options);
        polylines.add(line);
        return line;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * Traffic is ignored in this stub, unlike the real AMap, which draws a live traffic layer over
     * the map when this is enabled.
     */
    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * The map type is ignored here, while the real AMap switches the map's style, such as normal
     * or satellite.
     */
    public void setMapType(int type) {
    }

    /**
     * In this stub this does nothing, whereas the real AMap shows the user's own location on the
     * map and starts locating for it.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setMyLocationType(int type) {
    }

    public void setCustomRenderer(CustomRenderer renderer) {
    }

    /**
     * The adapter is dropped here, so marker info windows never use it, unlike the real AMap,
     * which builds its info windows from the adapter.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        loadedListener = listener;
    }

    void loaded() {
        if (loaded) return;
        loaded = true;
        if (loadedListener != null) loadedListener.onMapLoaded();
    }

    /** A drag pans the camera; a tap hits the nearest clickable marker, else the map. */
    void onTouch(MotionEvent e) {
        if (touchListener != null) touchListener.onTouch(e);
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!uiSettings.scrollGestures || !dragging
                        && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    break;
                }
                dragging = true;
                camera = new CameraPosition(latLngAt(view.getWidth() / 2f - (x - lastX), view.getHeight() / 2f - (y - lastY)), camera.zoom);
                lastX = x;
                lastY = y;
                if (cameraListener != null) cameraListener.onCameraChange(camera);
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (cameraListener != null) cameraListener.onCameraChangeFinish(camera);
                    break;
                }
                Marker hit = markerAt(x, y);
                if (hit != null) {
                    if (markerListener == null || !markerListener.onMarkerClick(hit)) hit.showInfoWindow();
                } else if (clickListener != null) {
                    clickListener.onMapClick(latLngAt(x, y));
                }
                break;
        }
    }

    private double scale() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private LatLng latLngAt(float px, float py) {
        double nx = worldX(camera.target.longitude) + (px - view.getWidth() / 2f) / scale();
        double ny = worldY(camera.target.latitude) + (py - view.getHeight() / 2f) / scale();
        return new LatLng(latitudeAt(ny), nx * 360 - 180);
    }

    private Marker markerAt(float px, float py) {
        float radius = 24 * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.isClickable() || m.getPosition() == null) continue;
            double sx = view.getWidth() / 2f + (worldX(m.getPosition().longitude) - worldX(camera.target.longitude)) * scale();
            double sy = view.getHeight() / 2f + (worldY(m.getPosition().latitude) - worldY(camera.target.latitude)) * scale();
            if (Math.hypot(sx - px, sy - py) <= radius) return m;
        }
        return null;
    }

    // Web Mercator, the world as a unit square.
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double r = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    static double latitudeAt(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
