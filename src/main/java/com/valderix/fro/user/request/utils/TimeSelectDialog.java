/*
 * Presents a bottom-anchored, screen-wide time picker dialog with a realtime button and a submit
 * button, and relays the choice through TimeSelectListener. onCreate sizes the window and inflates
 * the layout. initViews then finds the views, scales them against screenWidth and attaches the
 * shared clickListener. A click on either button notifies the listener and then calls dismiss, and
 * the overridden dismiss follows with onDismissed, so a selection produces two callbacks in that
 * order. The listener may be null or replaced through setListener, and every call to it is
 * guarded.
 */
package com.valderix.fro.user.request.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.util.ViewHelper;

public class TimeSelectDialog extends AlertDialog{

    private int screenWidth;
    /**
     * Assigned in initViews; the submit handler reads the chosen time from it, and that handler
     * can only run once the dialog has been created.
     */
    private TimeSelectorView timeSelector;   //选取时间视图

    private TimeSelectListener listener; //时间选定回调接口
    /**
     * On submit the order is onTimeSubmitted, then onDismissed; on the realtime button it is
     * onRealTimeSelected, then onDismissed.
     */
    public interface TimeSelectListener{
        void onRealTimeSelected();
        void onTimeSubmitted(String time);
        void onDismissed();
    }

    /**
     * Shared by both buttons; an unrecognized view id returns without dismissing, so only the two
     * known buttons close the dialog from here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.userRequest_setTime_realTimeBtn:
                    if(listener != null)
                        listener.onRealTimeSelected();
                    break;
                case R.id.userRequest_setTime_submitBtn:
                    if(listener != null)
                        listener.onTimeSubmitted(timeSelector.getSelectedTime());
                    break;
                default:
                    return;
            }
            TimeSelectDialog.this.dismiss();
        }
    };


    /**
     * The listener is stored immediately, but the views are built only later in onCreate, when the
     * dialog is first shown.
     */
    public TimeSelectDialog(Context context, TimeSelectListener listener){
        super(context);
        setListener(listener);
    }

    /**
     * 初始化视图
     */
    private void initViews(){
        //dialog标题视图
        View titleView = findViewById(R.id.userRequest_setTime_titleView);
        ViewHelper.getInstance().setScaledSize(titleView, screenWidth, 660, 100);
        TextView titleTv = (TextView) findViewById(R.id.userRequest_setTime_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        ImageView titleIcon = (ImageView) findViewById(R.id.userRequest_setTime_titleIcon);
        ViewHelper.getInstance().setScaledSize(titleIcon, screenWidth, 40, 40);
        ViewHelper.getInstance().setBackgroundRes(titleIcon, R.drawable.ic_time_dark);

        //立即按钮
        Button realTimeBtn = (Button)findViewById(R.id.userRequest_setTime_realTimeBtn);
        ViewHelper.getInstance().setScaledSize(realTimeBtn, screenWidth, 124, 48);
        realTimeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        realTimeBtn.setBackgroundResource(R.drawable.user_request_time_selector);
        realTimeBtn.setOnClickListener(clickListener);

        //时间视图
        timeSelector = (TimeSelectorView) findViewById(R.id.userRequest_setTime_selector);
        ViewHelper.getInstance().setScaledSize(timeSelector, screenWidth, 660, 320);

        //确认按钮
        Button submitBtn = (Button)findViewById(R.id.userRequest_setTime_submitBtn);
        ViewHelper.getInstance().setScaledSize(submitBtn, screenWidth, 600, 90);
        // Adds a scaled top margin of 20 above the submit button.
        ViewHelper.getInstance().setScaledMargins(submitBtn, -1, 20, -1, -1);
        submitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        submitBtn.setBackgroundResource(R.drawable.common_green_btn);
        submitBtn.setOnClickListener(clickListener);

        View bottomView = findViewById(R.id.userRequest_setTime_bomUtilView);
        ViewHelper.getInstance().setScaledSize(bottomView, screenWidth, -1, 50);

    }

    public void setListener(TimeSelectListener listener){
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(listener != null)
            listener.onDismissed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenWidth = ExpressApplication.getInstance().screenWidth;

        setContentView(R.layout.user_request_time_dialog);
        Window window = getWindow();
        // Anchored to the bottom and stretched to screenWidth, so the picker spans the screen
        // width; its height wraps the content.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.pop_bom_animation);

        initViews();
    }
}
