// Stand-in for the AMap map SDK (its jar needs Android native libraries): the map view.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Draws only a plain background, keeps its map's camera across saved state and passes touches to
 * the map.
 */
public class TextureMapView extends FrameLayout {
    private static final String STATE_KEY = "amap.camera";
    private final AMap map = new AMap(this);

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFF2EFE9);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle state) {
        double[] c = state == null ? null : state.getDoubleArray(STATE_KEY);
        if (c != null) map.camera = new CameraPosition(new LatLng(c[0], c[1]), (float) c[2]);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle out) {
        out.putDoubleArray(STATE_KEY, new double[]{map.camera.target.latitude, map.camera.target.longitude, map.camera.zoom});
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(map::loaded);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.onTouch(event);
        return true;
    }
}
