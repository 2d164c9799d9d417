/*
 * Builds a location card: the constructor inflates a layout into this RelativeLayout and sizes its
 * parts through ViewHelper against the application's screen width. The compact or full arrangement
 * is fixed once, at construction. After that, callers only fill the card through the setters,
 * which touch just the address text and the logo view.
 */
package com.valderix.fro.user.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

public class MapLocationView extends RelativeLayout {
    private TextView addressText;
    private ImageView arrowView;
    private ImageView logoView;
    private boolean compact;

    private int width;

    public MapLocationView(Context context, boolean compact) {
        super(context);
        this.compact = compact;
        // Read once here, so every scaled size below is computed against the screen width known at
        // construction time.
        this.width = ExpressApplication.getInstance().screenWidth;

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_map_location, this, true);

        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.user_map_location_lyt);
        ViewHelper.getInstance().setScaledSize(mainLayout, width, 360, -1);
        mainLayout.setBackgroundResource(R.drawable.user_white_bg);

        addressText = (TextView)findViewById(R.id.user_map_location_address);
        addressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp18);
        addressText.setMinimumHeight(ScreenDimens.scaleWidth(80));

        arrowView = (ImageView)findViewById(R.id.user_map_location_arrow);
        logoView = (ImageView)findViewById(R.id.user_map_location_logo);

        // Compact cards drop the arrow and give the logo a larger 100 by 100 scaled box. Full
        // cards keep the arrow at 40 by 40 and shrink the logo to 30 by 30 beside a 300-wide
        // address.
        if(compact){
            arrowView.setVisibility(GONE);
            ViewHelper.getInstance().setScaledSize(logoView, width, 100, 100);
        }else{
            ViewHelper.getInstance().setScaledSize(addressText, width, 300, -1);

            ViewHelper.getInstance().setScaledSize(arrowView, width, 40, 40);
            ViewHelper.getInstance().setScaledMargins(arrowView, 10, -1, 10, -1);
            ViewHelper.getInstance().setBackgroundRes(arrowView, R.drawable.ic_arrow_dark);

            ViewHelper.getInstance().setScaledSize(logoView, width, 30, 30);
            ViewHelper.getInstance().setScaledMargins(logoView, -1, 10, -1, -1);
        }
    }

    /**
     * Sets the image content of the logo view, while setLogo sets its background, so both can show
     * on the same view at once.
     */
    public void setCourierLogo(Bitmap logo){
        logoView.setImageBitmap(logo);
    }

    public void setInfo(String addressDisplay){
        addressText.setText(addressDisplay);
    }

    public void setLogo(int res){
        ViewHelper.getInstance().setBackgroundRes(logoView, res);
    }
}
