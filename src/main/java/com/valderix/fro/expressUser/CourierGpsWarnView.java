/*
 * Shows a full-screen prompt asking the courier to turn on GPS, and consumes touches that land on
 * it outside its buttons. The constructor inflates the layout, then sizes and places each child
 * against the application's screen width. A single click handler switches on the view id for both
 * buttons. The menu button opens the current activity's drawer. The open button sends the user to
 * the system location settings, or shows a toast when the device has no GPS provider.
 */
package com.valderix.fro.expressUser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.expressUser.util.LocationUtils;
import com.valderix.fro.util.ViewHelper;

/**
 * GPS警告页面
 */
public class CourierGpsWarnView extends RelativeLayout implements View.OnClickListener {
    public CourierGpsWarnView(Context context) {
        this(context, null);
    }

    public CourierGpsWarnView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CourierGpsWarnView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.courier_gps_warn, this);

        // The width is read once and passed to every scaled-size call, so all children are sized
        // against the same value.
        int screenWidth = ExpressApplication.getInstance().screenWidth;

        //设置菜单按钮
        Button naviLeftBtn = (Button) findViewById(R.id.courierGps_hintView_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_menu_white);
        ViewHelper.getInstance().setScaledSize(naviLeftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(naviLeftBtn, 32, 24, -1, -1);
        // Both buttons register this view as their listener, and onClick tells them apart by id.
        naviLeftBtn.setOnClickListener(this);

        ImageView iconImv = (ImageView)findViewById(R.id.courierGps_hintView_iconImv);
        ViewHelper.getInstance().setBackgroundRes(iconImv, R.drawable.gps_icon_map_bg);
        ViewHelper.getInstance().setScaledSize(iconImv, screenWidth, 306, 306);

        TextView closedDescrTv1 = (TextView) findViewById(R.id.courierGps_hintView_closedDescriTv1);
        ViewHelper.getInstance().setScaledSize(closedDescrTv1, screenWidth, 650, -1);
        closedDescrTv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(closedDescrTv1, -1, 80, -1, 10);

        TextView closedNoteTv = (TextView) findViewById(R.id.courierGps_hintView_closedNoteTv);
        ViewHelper.getInstance().setScaledSize(closedNoteTv, screenWidth, 650, -1);
        closedNoteTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);


        //设置点击事件
        Button goOpenBtn = (Button) findViewById(R.id.courierGps_hintView_goOpenBtn);
        ViewHelper.getInstance().setScaledSize(goOpenBtn, screenWidth, 450, 100);
        ViewHelper.getInstance().setScaledMargins(goOpenBtn, -1, 80, -1, -1);
        goOpenBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        goOpenBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.courierGps_hintView_naviLeftBtn:
                // The drawer belongs to whatever activity the application reports as current, not
                // to the context this view was inflated with.
                ExpressApplication.getInstance().getCurrentActivity().setDrawerOpen(true);
                break;

            case R.id.courierGps_hintView_goOpenBtn:
                //判断设备是否支持GPS定位
                if (LocationUtils.hasGpsProvider(getContext())) {
                    //系统定位设置页面
                    final Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // The intent starts from the view's own context.
                    getContext().startActivity(intent);
                } else {
                    // Reached when LocationUtils reports no GPS provider, so the settings screen
                    // is never opened on such devices.
                    ViewHelper.getInstance().showToastRes(R.string.deviceNoGps);
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Always returning true consumes every touch that reaches this view, so taps on its blank
        // area never fall through to views stacked beneath it. The child buttons still get their
        // clicks, because children see a touch before the parent's onTouchEvent runs.
        return true;
    }
}
