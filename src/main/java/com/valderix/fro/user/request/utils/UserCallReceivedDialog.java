/*
 * Centered dialog that shows the call-received picture over a full-screen, semi-transparent black
 * backdrop and closes on a back press or a touch outside. onCreate reads the screen width, sets
 * the layout and gravity, then calls initViews to size the backdrop and set the picture.
 */
package com.valderix.fro.user.request.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.util.ViewHelper;

public class UserCallReceivedDialog extends AlertDialog {

    private int screenWidth;   // width of device screen

    public UserCallReceivedDialog(Context context) {
        super(context);
    }

    private void initViews(){
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // background of UserCallReceivedDialog
        View view = findViewById(R.id.userCall_received_bgLayout);
        // Sized to the full screen width and height so the translucent color covers the whole
        // display.
        ViewHelper.getInstance().setSize(view, screenWidth, ExpressApplication.getInstance().screenHeight);
        view.setBackgroundColor(Color.parseColor("#50000000"));

        // set call received image
        ImageView imageView = (ImageView)findViewById(R.id.userCall_received_imv);
        ViewHelper.getInstance().setBackgroundImage(imageView, R.drawable.user_call_long);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenWidth = ExpressApplication.getInstance().screenWidth;

        setContentView(R.layout.user_call_received);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);

        initViews();
    }

}
