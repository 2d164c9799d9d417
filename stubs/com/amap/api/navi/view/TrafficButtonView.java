// Stand-in for the AMap navigation SDK (not served; needs native libraries): a navigation-view button showing the app's image.
package com.amap.api.navi.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TrafficButtonView extends ImageView {
    public TrafficButtonView(Context context) {
        super(context);
    }

    public TrafficButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reDrawBackground(Bitmap normal, Bitmap pressed) {
        setImageBitmap(normal);
    }
}
