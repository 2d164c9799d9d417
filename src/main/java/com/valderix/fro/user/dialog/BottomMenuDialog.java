/*
 * Shows a dialog anchored to the bottom of the window, holding a cancel-order button and a
 * contact-customer-service button. The constructor stores the flags. onCreate sets the content and
 * the window, then runs initViews, which sizes and sets up the buttons. Each click dismisses the
 * dialog first, then calls onCancel or onContact on the listener if one is set. setListener can be
 * called any time before a click. orderStatus 1 turns the cancel button into a disabled waiting
 * label.
 */
package com.valderix.fro.user.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;

public class BottomMenuDialog extends AlertDialog{
    private String tag = BottomMenuDialog.class.getSimpleName();
    /**
     * menuWidth is set from screenWidth in onCreate and is the reference width for all scaling in
     * initViews; orderStatus is only checked against 1.
     */
    private int menuWidth,orderStatus;
    private boolean showCancel;
    private Button cancelBtn;

    /**
     * May be null; the click handler checks it before each call.
     */
    private OnMenuClickListener listener;

    public interface OnMenuClickListener{
        void onCancel();
        void onContact();
    }

    public BottomMenuDialog(Context context,boolean needCancel,int orderStatus) {
        super(context);
        this.showCancel = needCancel;
        this.orderStatus = orderStatus;
    }

    /**
     * Looks views up with findViewById, so it only works after setContentView in onCreate.
     */
    private void initViews(){
        //設置可以取消
        setCanceledOnTouchOutside(true);
        this.setCancelable(true);
        int buttonHeight = 95;
        int cancelTopMargin = ScreenDimens.scaleWidth(20);
        //Views
        View mainLayout = findViewById(R.id.SlideView_bom_mainLayout);
        mainLayout.setBackgroundResource(R.drawable.common_white_rect);
        View menuMarView = findViewById(R.id.SlideView_bom_bomMarView);
        ViewHelper.getInstance().setScaledSize(menuMarView,menuWidth, ScreenDimens.designWidth,50);
        cancelBtn = (Button) findViewById(R.id.SlideView_bom_menuBtn1);
        Button contactBtn = (Button) findViewById(R.id.SlideView_bom_menuBtn2);
        ViewHelper.getInstance().setScaledSize(contactBtn,menuWidth,600,buttonHeight);
        contactBtn.setBackgroundResource(R.drawable.common_white_btn);
        contactBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        contactBtn.setText(getContext().getString(R.string.Contact_Customer_Service));
        contactBtn.setTextColor(Color.BLACK);
        contactBtn.setOnClickListener(menuClickListener);


        // With showCancel, the cancel button gets its size, red background and text, and the
        // contact button gets a top margin to sit apart from it.
        if(showCancel){
            ViewHelper.getInstance().setScaledSize(cancelBtn,menuWidth,600,buttonHeight);
            ViewHelper.getInstance().setScaledMargins(cancelBtn,-1,50,-1,-1);
            cancelBtn.setBackgroundResource(R.drawable.common_red_btn);
            cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
            // Status 1 shows the waiting text, disables the button and attaches no listener, so
            // onCancel cannot fire from it.
            if(orderStatus == 1){
                cancelBtn.setText(getContext().getString(R.string.wait_courier_deal));
                cancelBtn.setEnabled(false);
            }else {
                cancelBtn.setText(getContext().getString(R.string.userRequest_cancle_oder));
                cancelBtn.setOnClickListener(menuClickListener);
            }
            cancelBtn.setTextColor(Color.WHITE);
            ViewHelper.getInstance().setMargins(contactBtn,-1,cancelTopMargin,-1,-1);
        }else{
            // Without showCancel, the cancel button is INVISIBLE rather than GONE, so it still
            // takes up space; given height 50, it acts as a spacer.
            cancelBtn.setVisibility(View.INVISIBLE);
            cancelBtn.setClickable(false);
            ViewHelper.getInstance().setScaledSize(cancelBtn,menuWidth,-1,50);
        }
        // The contact button ends up GONE in both branches, after its text, size and listener have
        // been set.
        contactBtn.setVisibility(View.GONE);
    }

    public void setListener(OnMenuClickListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuWidth = ExpressApplication.getInstance().screenWidth;
        setContentView(R.layout.common_bomslide_dialog);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);//設在底部
        window.setWindowAnimations(R.style.pop_bom_animation);

        initViews();
    }
    /**
     * Dismisses before calling the listener, so the dialog is already closing when the callback
     * runs.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.SlideView_bom_menuBtn1://取消訂單
                    BottomMenuDialog.this.dismiss();
                    if(listener != null){
                        listener.onCancel();
                    }
                    break;
                case R.id.SlideView_bom_menuBtn2://聯絡客服
                    BottomMenuDialog.this.dismiss();
                    if(listener != null){
                        listener.onContact();
                    }
                    break;
            }
        }
    };
}
