// Stand-in for the AMap map SDK (its jar needs Android native libraries): a marker the map keeps; icons and animations are not drawn.
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.Animation;

import java.util.ArrayList;

public class Marker {
    private LatLng position;
    private String title;
    private boolean clickable = true;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    /**
     * setIcons, setPeriod and setAnimation ignore their argument, and startAnimation plays nothing
     * yet returns true; AMap's marker draws and animates these.
     */
    public void setIcons(ArrayList<BitmapDescriptor> icons) {
    }

    public void setPeriod(int period) {
    }

    public void setAnimation(Animation animation) {
    }

    public boolean startAnimation() {
        return true;
    }
}
