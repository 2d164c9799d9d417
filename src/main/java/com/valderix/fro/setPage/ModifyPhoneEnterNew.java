/*
 * Lets the user enter a new phone number, request a verification code for it, and then submit the
 * number with the code. The get-code button sends "getcodefornewmobile". When that succeeds, a
 * deadline one minute ahead is stored on the elapsed-realtime clock, and a Handler-driven task
 * relabels the button with the seconds left until it re-enables it. The confirm button sends
 * "checkverificode", and its success replaces this page with a result page. Controls are locked
 * while a request is in flight and unlocked in onError. onPause and onResume stop and restart the
 * countdown against the same deadline.
 */
package com.valderix.fro.setPage;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.ResultStateMain;

import java.util.HashMap;

/**
 * Module:       ModifyPhoneEnterNew.java
 * Description:  输入新手机号页面
 * <p>
 */
public class ModifyPhoneEnterNew extends BaseFragment implements View.OnClickListener,WebUtil.ResultListener{

    /**
     * Host activity, cast once in onCreate; used to pop this page on back and to swap in the
     * result page after a successful check.
     */
    private ContentHost container;
    private EditText phoneEdit;
    private EditText veriCodeEdit;
    private Button okButton;
    private Button getCodeButton;

    private View rootView;
    private String tag = ModifyPhoneEnterNew.class.getSimpleName();
    private Handler handler;
    /**
     * Set by stopCountDown and read by countDownTask at the end of each tick; while it is true the
     * task stops reposting itself.
     */
    private boolean countDownStopped;  //重新获取验证码的等待显示
    private final int countDownDuration = 60000;  //一分钟为周期
    /**
     * Absolute end of the code wait on the SystemClock.elapsedRealtime clock. It stays -1 until
     * the first code request succeeds, which keeps startCountDown from running before then.
     */
    private long deadlineMillis = -1;
    /**
     * Seconds left as of the last tick. It is set to -1 once the wait ends, so the "> 0" check in
     * onResume only restarts a countdown that was still running when the page paused.
     */
    private int remainingSeconds;

    public static ModifyPhoneEnterNew newInstance() {
        ModifyPhoneEnterNew fragment = new ModifyPhoneEnterNew();
        return fragment;
    }

    /* =============================== <CountDown> ================================ */

    private void startCountDown() {
        // No deadline means no code has been requested yet, so there is nothing to count down.
        if (deadlineMillis == -1) return;
        // Created on first start and reused afterwards; stopCountDown tolerates it still being
        // null.
        if (handler == null) {
            handler = new Handler();
        }
        countDownStopped = false;
        // Posts the first tick at once, so the label changes immediately rather than a second
        // later.
        handler.post(countDownTask);
    }

    private void stopCountDown() {
        countDownStopped = true;
        if (handler == null) return;
        handler.removeCallbacks(countDownTask);
    }

    private Runnable countDownTask = new Runnable() {
        @Override
        public void run() {
            long requestTime = SystemClock.elapsedRealtime();
            // Integer division truncates. With 59,400 ms left the label shows "59s"; with 800 ms
            // left the result is 0, which ends the wait.
            remainingSeconds = (int) ((deadlineMillis - requestTime) / 1000);
            Logger.debug(tag,"CountDown iCurrentReminTime==" + remainingSeconds);
            if (remainingSeconds <= 0) {
                remainingSeconds = -1;
                // stopCountDown sets the flag as well as removing pending posts. The flag is what
                // matters here, because removeCallbacks cannot stop the repost further down in
                // this same run.
                stopCountDown();
                getCodeButton.setEnabled(true);
                getCodeButton.setText(getString(R.string.get_vericode));
            } else {
                getCodeButton.setText(remainingSeconds + "s");
            }
            // Every tick recomputes from the deadline rather than counting ticks, so the label
            // stays correct after a late tick or a pause.
            if (!countDownStopped) {
                // Run this task again in approximately 1s
                handler.postDelayed(this, 1000);
            }
        }
    };
    /* =============================== </CountDown> =============================== */

    @Override
    public void onResume() {
        super.onResume();
        // A positive value means the wait was still running at pause. Restarting recomputes from
        // the stored deadline, so time spent paused is already counted off.
        if (remainingSeconds > 0) {
            getCodeButton.setEnabled(false);
            startCountDown();
        } else {
            getCodeButton.setEnabled(true);
            getCodeButton.setText(getString(R.string.get_vericode));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard, drops focus and stops ticking, so no posted tick touches the button
        // while the page is not in front.
        CommonUtil.setSoftInputVisible(getContext(),false,rootView);
        rootView.clearFocus();
        stopCountDown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (container == null) {
            // The hosting activity must implement ContentHost; any other activity makes this cast
            // throw ClassCastException.
            container = (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.set_modify_phone_enternew,
                container, false);

        Toolbar navibar = (Toolbar) rootView.findViewById(R.id.enterNewPhone_navi_toolbar);
        // Sizes are given in design units and scaled against the screen width by the shared
        // ViewHelper; the same pattern repeats for each view below.
        ViewHelper.getInstance().setScaledSize(navibar,screenWidth,-1,ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(navibar);

        TextView naviTitleTv = (TextView) rootView.findViewById(R.id.enterNewPhone_navi_titleTv);
        naviTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp40);

        Button naviBackBtn = (Button) rootView.findViewById(R.id.enterNewPhone_navi_backBtn);
        ViewHelper.getInstance().setBackgroundRes(naviBackBtn,R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviBackBtn,screenWidth,64,64);
        ViewHelper.getInstance().setScaledPadding(naviBackBtn,ScreenDimens.scaledMargin,-1,ScreenDimens.scaledMargin,-1);
        naviBackBtn.setOnClickListener(this);

        // Spacing values are converted once from design units to pixels with
        // ScreenDimens.scaleWidth and reused for the fields below.
        int itemHeight2 = ScreenDimens.scaleWidth(100);
        int okButtonTopSpace = ScreenDimens.scaleWidth(120);
        int paddingLeft = ScreenDimens.scaleWidth(30);
        int miniTopMargin = ScreenDimens.scaleWidth(25);

        View centerView = rootView.findViewById(R.id.enterNewPhone_scroll_childView);
        ViewHelper.getInstance().setScaledSize(centerView,screenWidth, 550, -1);

        TextView account_descriTv = (TextView) rootView.findViewById(R.id.enterNewPhone_account_descriTv);
        account_descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(account_descriTv,-1,80,-1,-1);
        account_descriTv.setMinHeight(itemHeight2);

        phoneEdit = (EditText) rootView.findViewById(R.id.enterNewPhone_account_numberEditTv);
        ViewHelper.getInstance().setScaledSize(phoneEdit,screenWidth,-1,80);
        phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        phoneEdit.setBackgroundResource(R.drawable.common_edit_bg);
        phoneEdit.setPadding(paddingLeft,0,0,0);

        TextView veriCode_descriTv = (TextView) rootView.findViewById(R.id.enterNewPhone_veriCode_descriTv);
        veriCode_descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        veriCode_descriTv.setMinHeight(itemHeight2);
        ViewHelper.getInstance().setScaledPadding(veriCode_descriTv,-1,miniTopMargin,-1,-1);

        veriCodeEdit = (EditText)rootView.findViewById(R.id.enterNewPhone_account_veriCodeEditTv);
        ViewHelper.getInstance().setScaledSize(veriCodeEdit,screenWidth,350,80);
        veriCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        veriCodeEdit.setBackgroundResource(R.drawable.common_edit_bg);
        veriCodeEdit.setPadding(paddingLeft,0,0,0);

        getCodeButton = (Button) rootView.findViewById(R.id.enterNewPhone_veriCode_getBtn);
        ViewHelper.getInstance().setScaledSize(getCodeButton,screenWidth,-1,80);
        getCodeButton.setBackgroundResource(R.drawable.common_white_rect);
        getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        getCodeButton.setOnClickListener(this);

        okButton = (Button) rootView.findViewById(R.id.enterNewPhone_certain_okBtn);
        ViewHelper.getInstance().setScaledSize(okButton,screenWidth,-1,100);
        ViewHelper.getInstance().setScaledPadding(okButton,-1,okButtonTopSpace,-1,-1);
        okButton.setBackgroundResource(R.drawable.common_green_btn);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        okButton.setOnClickListener(this);

        // Keyboard Next on the phone field moves focus to the code field. Any other action returns
        // false and is left to default handling.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    veriCodeEdit.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        veriCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Go on the code field runs the confirm button's click, so it passes through the
                // same validation and request path.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    okButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.enterNewPhone_scroll_scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard when a touch starts on the scroll area. Returning false
                // leaves the touch for the ScrollView to scroll.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CommonUtil.setSoftInputVisible(getContext(),false,rootView);
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId){
            case R.id.enterNewPhone_navi_backBtn:{
                container.popFragment();
                break;
            }
            case R.id.enterNewPhone_veriCode_getBtn:{
                CommonUtil.setSoftInputVisible(getContext(),false,rootView);
                rootView.clearFocus();

                String lastestMobileCode = phoneEdit.getText().toString().trim();
                // Only the trimmed length is checked: 11 or more characters pass, and the
                // characters themselves are not inspected.
                if (lastestMobileCode.isEmpty() || lastestMobileCode.length() < 11){
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_phone));
                }else {
                    showLoading(rootView,R.id.enterNewPhone_certain_layout);
                    // The get-code button stays disabled through the request and, after success,
                    // through the whole countdown. Only onError or the countdown's end re-enables
                    // it.
                    getCodeButton.setEnabled(false);
                    okButton.setEnabled(false);

                    HashMap<String,String> params = new HashMap<>();
                    params.put("newMobile",lastestMobileCode);
                    webUtil.sendRequest("getcodefornewmobile",params,null,true,true,this);
                }
                break;
            }
            case R.id.enterNewPhone_certain_okBtn:{
                CommonUtil.setSoftInputVisible(getContext(),false,rootView);
                rootView.clearFocus();
                String lastestMobileCode = phoneEdit.getText().toString().trim();
                if (lastestMobileCode.isEmpty() || lastestMobileCode.length() < 11){
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_phone));
                }else {
                    String veriCode = veriCodeEdit.getText().toString().trim();
                    // The code must be at least 6 characters after trimming; a shorter one shows a
                    // toast and sends nothing.
                    if (veriCode.isEmpty() || veriCode.length() < 6) {
                        ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_veriCode));
                    }else {
                        // Both inputs and the confirm button are locked so the number and code
                        // cannot change while the check is pending; onError unlocks them.
                        phoneEdit.setEnabled(false);
                        veriCodeEdit.setEnabled(false);
                        okButton.setEnabled(false);
                        showLoading(rootView,R.id.enterNewPhone_certain_layout);

                        HashMap<String,String> params = new HashMap<>();
                        params.put("newMobile",lastestMobileCode);
                        params.put("verifiCode",veriCode);
                        webUtil.sendRequest("checkverificode",params,null,true,true,this);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels both request actions by name when the view goes away, since the result callbacks
        // update views held in this fragment's fields.
        if(webUtil != null) webUtil.cancelRequests("getcodefornewmobile","checkverificode");
    }

    // WebUtil.ResultListener
    @Override
    public void onError(String actionName, int errorCode, int bizCode, String errorMessage) {
        hideLoading();
        if (actionName.equalsIgnoreCase("getcodefornewmobile")){
            // Only a failed code request re-enables the get-code button; a failed check leaves it
            // in whatever state the countdown set.
            getCodeButton.setEnabled(true);
        }
        phoneEdit.setEnabled(true);
        veriCodeEdit.setEnabled(true);
        okButton.setEnabled(true);
        ErrorHandler.showError(errorCode,errorMessage);
    }

    @Override
    public void onSuccess(String actionName, String aJSONString) {
        Logger.debug(tag,"didFinish sJsonString====" + aJSONString);
        hideLoading();
        if (actionName.equalsIgnoreCase("getcodefornewmobile")){
            // Re-enables the confirm button, which was disabled when the code was requested, then
            // starts a fresh 60-second wait from now.
            okButton.setEnabled(true);
            deadlineMillis = SystemClock.elapsedRealtime() + countDownDuration;
            startCountDown();
        }else if (actionName.equalsIgnoreCase("checkverificode")){
            ResultStateMain result = ResultStateMain.newInstance(
                    ResultStateMain.stateCodeLogin,getString(R.string.modify_phone_success),
                    getString(R.string.modify_phone_success_note));
            // A successful check moves on to the result page instead of returning here.
            container.replaceFragment(result,true,true,false);
        }
    }
}
