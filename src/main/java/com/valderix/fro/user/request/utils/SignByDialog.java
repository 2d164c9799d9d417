/*
 * Shows a centered confirmation dialog whose title, body, footer text and two buttons are sized
 * from the application's screen width, and reports only a confirm choice to a caller-supplied
 * listener. onCreate reads the width, sets the layout and window, then calls initViews, which
 * wires both buttons to this dialog's onClick. Either button closes the dialog, but only the right
 * one triggers SignByListener.onConfirm. A tap outside or a back press also closes it, with no
 * callback.
 */
package com.valderix.fro.user.request.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

public class SignByDialog extends AlertDialog implements View.OnClickListener{

    private String tag = SignByDialog.class.getSimpleName();

    private int screenWidth;

    /**
     * Optional and null until setListener is called; onClick checks for null, so confirming with
     * no listener just closes the dialog.
     */
    private SignByListener listener;     //确认回调接口
    /**
     * Single callback, fired when the right button is pressed and before the dialog is dismissed.
     */
    public interface SignByListener {
        void onConfirm();
    }

    public SignByDialog(Context context){
        super(context);
    }

    /**
     * Must run after setContentView in onCreate, since every findViewById here searches the
     * inflated layout. screenWidth must also already be set, because each setScaledSize call
     * scales against it.
     */
    private void initViews(){
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        //内容布局
        View layout = findViewById(R.id.request_signbyDialog_layout);
        ViewHelper.getInstance().setScaledSize(layout, screenWidth, 630, -1);
        layout.setBackgroundResource(R.drawable.common_white_btn);

        //标题
        TextView tv_title = (TextView) findViewById(R.id.request_signbyDialog_titleTv);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        ViewHelper.getInstance().setScaledSize(tv_title, screenWidth, 550, 150);

        //内容
        TextView tv_content = (TextView) findViewById(R.id.request_signbyDialog_showTv);
        ViewHelper.getInstance().setScaledSize(tv_content, screenWidth, 550, -1);
        tv_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        // Body text height is kept between a scaled minimum of 350 and a scaled maximum of 800, so
        // long text stays bounded.
        tv_content.setMaxHeight(ScreenDimens.scaleWidth(800));
        tv_content.setMinHeight(ScreenDimens.scaleWidth(350));

        //底部文字
        TextView bom_tv = (TextView) findViewById(R.id.request_signbyDialog_bomTv);
        ViewHelper.getInstance().setScaledSize(bom_tv, screenWidth, 550, -1);
        bom_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        ViewHelper.getInstance().setScaledMargins(bom_tv, -1, 50, -1, 20);

        //两个按钮
        Button leftBtn = (Button)findViewById(R.id.request_signbyDialog_leftBtn);
        ViewHelper.getInstance().setScaledSize(leftBtn, screenWidth, 315, 100);
        leftBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        leftBtn.setBackgroundResource(R.drawable.dialog_left_btn_selector);
        leftBtn.setOnClickListener(this);

        Button rightBtn = (Button) findViewById(R.id.request_signbyDialog_rightBtn);
        ViewHelper.getInstance().setScaledSize(rightBtn, screenWidth, 315, 100);
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        rightBtn.setBackgroundResource(R.drawable.dialog_right_btn_selector);
        rightBtn.setOnClickListener(this);
    }

    public void setListener(SignByListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The left button falls through to dismiss with no callback, acting as a cancel. The right
        // button notifies and then dismisses. Any other view returns early and leaves the dialog
        // open.
        switch (v.getId()){
            case R.id.request_signbyDialog_leftBtn:
                break;
            case R.id.request_signbyDialog_rightBtn:
                if(listener != null)
                    listener.onConfirm();
                break;
            default:
                return;
        }
        SignByDialog.this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before initViews, which passes it to every setScaledSize call.
        screenWidth = ExpressApplication.getInstance().screenWidth;

        setContentView(R.layout.user_request_signby_noti);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.pop_bom_animation);

        initViews();
    }
}
