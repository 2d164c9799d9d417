/*
 * Shows a dismissible notice with a title and a scrollable message body. The constructor only
 * stores the two texts. onCreate reads the screen width, sets the layout, centres the window with
 * a custom animation and then calls initViews, which scales the views and fills in the texts. The
 * close button dismisses the dialog, and because the dialog is cancelable, back or an outside
 * touch dismiss it as well.
 */
package com.valderix.fro;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

public class DrawalsNoticeDialog extends AlertDialog implements View.OnClickListener {
    private String tag = DrawalsNoticeDialog.class.getSimpleName();
    private int screenWidth;
    private String title, message;

    public DrawalsNoticeDialog(Context context, String title, String message){
        super(context);
        this.title = title;
        this.message = message;
    }

    /**
     * This must run after setContentView in onCreate, because the findViewById lookups find views
     * only once the content exists, and screenWidth must already be set for the scaling calls.
     */
    private void initViews(){
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        int scaledHeight = 630;

        View mainLayout = findViewById(R.id.drawals_notiDialog_layout);
        ViewHelper.getInstance().setScaledSize(mainLayout, screenWidth, scaledHeight, -1);
        mainLayout.setBackgroundResource(R.drawable.common_white_btn);

        TextView titleView = (TextView)findViewById(R.id.drawals_notiDialog_titleTv);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        ViewHelper.getInstance().setScaledSize(titleView, screenWidth, 550, 150);

        Button closeBtn = (Button)findViewById(R.id.drawals_notiDialog_closeBtn);
        ViewHelper.getInstance().setBackgroundRes(closeBtn, R.drawable.dialog_close_btn_bg);
        ViewHelper.getInstance().setScaledSize(closeBtn, screenWidth, 64, 64);
        closeBtn.setOnClickListener(this);

        TextView showTv = (TextView)findViewById(R.id.drawals_notiDialog_showTv);
        ViewHelper.getInstance().setScaledSize(showTv, screenWidth, 550, -1);
        showTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        showTv.setMaxHeight(ScreenDimens.scaleWidth(800));
        showTv.setMinHeight(ScreenDimens.scaleWidth(450));

        // Together with the maximum height, this lets a long message scroll inside the text view
        // instead of making the dialog taller.
        showTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        Space bomSpace = (Space)findViewById(R.id.drawals_notiDialog_bomSpace);
        ViewHelper.getInstance().setScaledSize(bomSpace, screenWidth, 550, 50);

        // Texts are set last, after all sizing; a null title or message shows as empty.
        titleView.setText(title);
        showTv.setText(message);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.drawals_notiDialog_closeBtn:
                this.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The width is read here rather than in the constructor, but before initViews, which needs
        // it for scaling.
        screenWidth = ((ExpressApplication)ExpressApplication.getInstance()).screenWidth;

        setContentView(R.layout.courier_drawals_noti);
        Window mWindow = this.getWindow();
        mWindow.setGravity(Gravity.CENTER);
        mWindow.setWindowAnimations(R.style.pop_bom_animation);

        initViews();
    }
}
