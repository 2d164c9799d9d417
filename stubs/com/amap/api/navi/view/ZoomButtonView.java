// Stand-in for the AMap navigation SDK (not served; needs native libraries): the zoom in/out buttons.
package com.amap.api.navi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ZoomButtonView extends LinearLayout {
    private final ImageView zoomIn, zoomOut;

    public ZoomButtonView(Context context) {
        this(context, null);
    }

    public ZoomButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutParams half = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        addView(zoomIn = new ImageView(context), half);
        addView(zoomOut = new ImageView(context), new LayoutParams(half));
    }

    public ImageView getZoomInBtn() {
        return zoomIn;
    }

    public ImageView getZoomOutBtn() {
        return zoomOut;
    }
}
