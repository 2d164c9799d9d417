// Stand-in for the AMap map SDK (its jar needs Android native libraries): a marker animation (not played: markers are not drawn).
package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

public class Animation {
    public void setDuration(long duration) {
    }

    public void setInterpolator(Interpolator interpolator) {
    }
}
