/*
 * Shows a GPS warning banner that starts hidden and is sized from the application's screenWidth.
 * setWarnVisible shows or hides it. The close button stores PrefStore.setClosedShown(true) and
 * hides the banner. The set link hides the banner and opens the system location settings screen.
 */
package com.valderix.fro.user;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.cache.PrefStore;

public class UserGpsWarnView extends RelativeLayout implements View.OnClickListener{
    private String tag = UserGpsWarnView.class.getSimpleName();

    public UserGpsWarnView(Context context) {
        this(context,null);
    }

    public UserGpsWarnView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * The one- and two-argument constructors both end up here. The layout is inflated into this
     * view, and the view ends GONE, so nothing shows until setWarnVisible(true) is called.
     */
    public UserGpsWarnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.user_gps_warn,this);
        int screenWidth = ExpressApplication.getInstance().screenWidth;
        // === Views ===
        Button closeBtn = (Button)findViewById(R.id.userGps_closeBtn);
        ViewHelper.getInstance().setScaledMargins(closeBtn,15,-1,15,-1);
        ViewHelper.getInstance().setScaledSize(closeBtn,screenWidth,42,42);
        ViewHelper.getInstance().setBackgroundImage(closeBtn,R.drawable.gps_hint_close);
        closeBtn.setOnClickListener(this);
        TextView goSetTv = (TextView)findViewById(R.id.userGps_goSetBtn);
        goSetTv.setMinWidth(ScreenDimens.scaleWidth(60));
        ViewHelper.getInstance().setUnderline(goSetTv);
        ViewHelper.getInstance().setScaledMargins(goSetTv,15,-1,15,-1);
        goSetTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);
        goSetTv.setOnClickListener(this);
        TextView descriTv = (TextView)findViewById(R.id.userGps_descriTv);
        descriTv.setMinHeight(ScreenDimens.scaleWidth(80));
        descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp23);

        setVisibility(GONE);
    }

    /**
     * Logs the value it is given, then switches between VISIBLE and GONE.
     */
    public void setWarnVisible(boolean isShow){
        Logger.log(tag,"isShow======" + isShow);
        this.setVisibility(isShow ? VISIBLE :GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.userGps_closeBtn:
                // Only the close button stores this flag. Leaving through the settings link hides
                // the banner without storing it.
                PrefStore.setClosedShown(true);
                this.setVisibility(GONE);
                break;
            case R.id.userGps_goSetBtn:
                this.setVisibility(GONE);
                // Settings.ACTION_LOCATION_SOURCE_SETTINGS opens the system screen where location
                // sources such as GPS are switched on.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getContext().startActivity(intent);
                break;
        }
    }
}
