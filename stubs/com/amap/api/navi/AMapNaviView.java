// Stand-in for the AMap navigation SDK (not served; needs native libraries): the navigation view.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.navi.view.NextTurnTipView;
import com.amap.api.navi.view.OverviewButtonView;
import com.amap.api.navi.view.TrafficButtonView;
import com.amap.api.navi.view.ZoomButtonView;

/**
 * Draws only a plain background. A touch unlocks it from following the car, recoverLockMode
 * locks it again and displayOverview shows the whole route (unlocked), each reported through onLockMap.
 */
public class AMapNaviView extends FrameLayout {
    public static final int CAR_UP_MODE = 0;
    public static final int NORTH_UP_MODE = 1;
    private final AMapNaviViewOptions options = new AMapNaviViewOptions();
    private AMapNaviViewListener listener;
    private int naviMode = CAR_UP_MODE;
    private boolean locked = true;

    public AMapNaviView(Context context) {
        this(context, null);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFF2EFE9);
    }

    public AMapNaviViewOptions getViewOptions() {
        return options;
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
        this.listener = listener;
    }

    public int getNaviMode() {
        return naviMode;
    }

    public void setNaviMode(int mode) {
        naviMode = mode;
    }

    public void recoverLockMode() {
        setLocked(true);
    }

    public void displayOverview() {
        setLocked(false);
    }

    private void setLocked(boolean lock) {
        if (locked == lock) return;
        locked = lock;
        if (listener != null) listener.onLockMap(lock);
    }

    /**
     * The next-turn, traffic and zoom views are ignored in this stub, unlike AMap, which drives
     * them.
     */
    public void setLazyNextTurnTipView(NextTurnTipView view) {
    }

    public void setLazyTrafficButtonView(TrafficButtonView view) {
    }

    public void setLazyZoomButtonView(ZoomButtonView view) {
    }

    public void setLazyOverviewButtonView(OverviewButtonView view) {
        view.setOnClickListener(v -> displayOverview());
    }

    /**
     * Lifecycle calls have empty bodies here, whereas AMap's navigation view forwards them to its
     * map.
     */
    public void onCreate(Bundle state) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) setLocked(false);
        return true;
    }
}
