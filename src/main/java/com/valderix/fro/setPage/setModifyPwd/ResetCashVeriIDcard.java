/*
 * Verifies the user by ID-card number, phone number and SMS code before moving on to the
 * new-password page. Tapping the get-code button sends a "getphoneverificationcode" request. When
 * that succeeds, a 60-second countdown runs on a Handler and updates the button every second; its
 * end time is stored on the elapsedRealtime clock. onPause stops the countdown and onResume
 * restarts it. Tapping OK validates the three fields and sends "checkphoneverificationcode"; on
 * success, ResetCashPwdSimple replaces this fragment through the ContentHost. The page type passed
 * to newInstance only chooses the title text.
 */
package com.valderix.fro.setPage.setModifyPwd;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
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
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.widgetPage.ResultStateMain;

import java.util.HashMap;

/**
 * 介绍:通过身份证号、手机号和验证码设置或找回提现密码的页面 <br>
 */
public class ResetCashVeriIDcard extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {
    //------- 主要UI控件 -------
    private Button getCodeButton;               //获取验证码按钮
    /**
     * Before any request is sent, the phone field must hold at least 11 characters and the code
     * field at least 6, after trimming.
     */
    private EditText phoneEdit, veriCodeEdit;       //输入手机号和验证码
    /**
     * Needs at least six characters after trimming to pass onClick. It is checked before the phone
     * and the code.
     */
    private EditText idCardEdit;             //输入身份证号
    private View loadingView;                   //加载view

    //------- 常量 -------
    private final int countdownMillis = 1000 * 60; //多少毫秒后结束计时的常量(60s)

    //----- 页面变量 -----
    private ContentHost containerCallback; //用于更改内容的回调接口
    private View rootView;               //onCreateView返回的根布局
    /**
     * Read in onCreate from the pageValue argument and used only to choose the title.
     */
    private int pageType;                //页面类型，等于ResultStateMain.stateCodeI时为设置提现密码，否则为找回提现密码
    /**
     * Starts at 0, holds the last value the countdown computed, and becomes -1 once the countdown
     * runs out. onResume restarts the countdown only while this is above 0.
     */
    private int remainingSeconds;  //按钮还需显示的剩余按钮倒计时秒数
    /**
     * Set to true by stopCountdown, which stops countdownTask from posting itself again.
     */
    private boolean countdownStopped;  //最近一次倒计时是否停止
    /**
     * Created when startCountdown first runs, so it is bound to the looper of the thread that
     * makes that first call.
     */
    private Handler handler;      //执行倒计时任务的处理者
    /**
     * -1 means no code has been sent yet, and startCountdown does nothing in that case. Otherwise
     * it holds an elapsedRealtime value in milliseconds, a clock that keeps counting in deep sleep
     * and is unaffected by changes to the wall clock.
     */
    private long countdownEndTime = -1;    //倒计时结束的时间点
    private String tag = ResetCashVeriIDcard.class.getSimpleName();
    /**
     * Each run works out the seconds left from the end time instead of counting down, so late
     * ticks or a paused stretch don't skew the count. For example, with 59,500 ms left, integer
     * division gives 59 and the button reads "59s".
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            long currentTime = SystemClock.elapsedRealtime();//获取系统启动距今时间毫秒
            remainingSeconds = (int) ((countdownEndTime - currentTime) / 1000);
            Logger.log(tag, "CountDown iCurrentReminTime==" + remainingSeconds);
            // With less than one second left the quotient is 0, so the button is reset just before
            // the exact end time.
            if (remainingSeconds > 0)
                getCodeButton.setText(remainingSeconds + "s");
            else {
                remainingSeconds = -1;          //倒计时结束，按钮剩余时间无意义
                // stopCountdown sets countdownStopped, so the repost check below ends the loop
                // after this run.
                stopCountdown();
                getCodeButton.setEnabled(true);
                getCodeButton.setText(getString(R.string.get_vericode));
            }
            // Keeps the loop going once a second until it is stopped here or by onPause.
            if (!countdownStopped)  //一秒后更新按钮剩余时间
                handler.postDelayed(countdownTask, 1000);
        }
    };

    /**
     * 创建类实例并返回
     *
     * @param pageValue value of page to determine the specific content to show
     * @return new instance
     */
    public static ResetCashVeriIDcard newInstance(int pageValue) {
        // The page type travels in the argument Bundle under "pageValue", so it is restored along
        // with the fragment, and onCreate reads it back.
        ResetCashVeriIDcard fragment = new ResetCashVeriIDcard();
        Bundle args = new Bundle();
        args.putInt("pageValue", pageValue);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 开始计时
     */
    private void startCountdown() {
        // There is nothing to count down before a code has been sent.
        if (countdownEndTime == -1) return;
        if (handler == null)
            handler = new Handler();
        countdownStopped = false;
        // post runs the first tick right away, so the button text updates at once rather than a
        // second later.
        handler.post(countdownTask);
    }

    /**
     * 停止计时
     */
    private void stopCountdown() {
        // Setting the flag also stops a run that is already executing from posting itself again.
        countdownStopped = true;
        if (handler != null)
            handler.removeCallbacks(countdownTask);
    }


    //------- 联网回调 -------
    @Override
    public void onSuccess(String requestTag, String sJsonString) {
        Logger.log(tag, "didFinish sJsonString====" + (sJsonString));
        hideLoading();
        loadingView.setVisibility(View.GONE);
        if (requestTag.equalsIgnoreCase("getphoneverificationcode")) { //获取验证码
            // The end time is fixed once, 60,000 ms after this reply arrives. The button stays
            // disabled from the click until the countdown reaches zero.
            countdownEndTime = SystemClock.elapsedRealtime() + countdownMillis;//计算倒计时结束时间
            startCountdown();
        } else if (requestTag.equalsIgnoreCase("checkphoneverificationcode")) { //校验验证码
            // Once the server accepts the code, the new-password page is shown in place of this
            // one through the ContentHost.
            ResetCashPwdSimple fragmentNext = ResetCashPwdSimple.newInstance();
            containerCallback.replaceFragment(fragmentNext, true, true, false);
        }
    }

    @Override
    public void onError(String requestTag, int nErrCode, int nSubErrCode, String sErrMessage) {
        // Hides the overlay for either tag, then shows the error.
        hideLoading();
        loadingView.setVisibility(View.GONE);
        ErrorHandler.showError(nErrCode, sErrMessage);
        // Only the code request re-enables the button that onClick disabled. A failed check leaves
        // the fields filled for another try.
        if (requestTag.equalsIgnoreCase("getphoneverificationcode"))//获取验证码失败
            getCodeButton.setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        // Each branch sets at most one message, and it is shown once at the end, so failed checks
        // need no early return.
        String tipString = null;    //需要toast提示的文字
        int id = view.getId();
        // Back only pops this fragment and sends no result to the caller.
        if (id == R.id.findCashPwd_navi_backBtn) //左返回按钮
            containerCallback.popFragment();
        else if (id == R.id.findCashPwd_veriCode_getBtn) { //发送验证码按钮
            CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            rootView.clearFocus();
            String phoneString = phoneEdit.getText().toString().trim();
            // A number shorter than 11 characters after trimming gets a toast and no request, and
            // the button stays enabled.
            if (phoneString.isEmpty() || phoneString.length() < 11) {
                tipString = getString(R.string.empty_invalid_phone);
            } else {
                // Disabled before sending so it can't be pressed again. onError or the end of the
                // countdown enables it again.
                getCodeButton.setEnabled(false);
                loadingView.setVisibility(View.VISIBLE);    //防点击处理
                showLoading(rootView, R.id.findCashPwd_matchParent_utilView);
                HashMap<String, String> bodyList = new HashMap<>();
                bodyList.put("phone", phoneString);
                webUtil.sendRequest(
                        "getphoneverificationcode", bodyList, null,
                        true, true, this
                );
            }
        } else if (id == R.id.findCashPwd_main_okBtn) { //保存按钮
            CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            rootView.clearFocus();
            String idCardString = idCardEdit.getText().toString().trim();
            // Checks run in the order ID card, phone, code, and the first one to fail sets the
            // message. For example, a 5-character ID card gives the identity message even if the
            // phone field is empty too.
            if (idCardString.isEmpty() || idCardString.length() < 6) {
                tipString = getString(R.string.invalid_identity_num);
            } else {
                String phoneString = phoneEdit.getText().toString().trim();
                if (phoneString.isEmpty() || phoneString.length() < 11) {
                    tipString = getString(R.string.empty_invalid_phone);
                } else {
                    String veriCodeString = veriCodeEdit.getText().toString().trim();
                    if (veriCodeString.isEmpty() || veriCodeString.length() < 6) {
                        tipString = getString(R.string.empty_invalid_veriCode);
                    } else {
                        loadingView.setVisibility(View.VISIBLE);    //防点击处理
                        showLoading(rootView, R.id.findCashPwd_matchParent_utilView);
                        HashMap<String, String> bodyList = new HashMap<>();
                        bodyList.put("phone", phoneString);
                        bodyList.put("verification", veriCodeString);
                        // All three values are sent together in one request body.
                        bodyList.put("IDCard", idCardString);
                        webUtil.sendRequest(
                                "checkphoneverificationcode", bodyList, null,
                                true, true, this
                        );
                    }
                }
            }
        }
        if (tipString != null)
            ViewHelper.getInstance().showToast(tipString);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (containerCallback == null)
            containerCallback = (ContentHost) getActivity();
        // Expects the fragment to come from newInstance. Without arguments, getArguments returns
        // null, and a missing key would read as 0.
        pageType = getArguments().getInt("pageValue");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.set_find_cash_pwd, container, false);
        //------- 顶部标题部分 -------
        Toolbar naviToolbar = (Toolbar) rootView.findViewById(R.id.findCashPwd_navi_toolbar);
        ViewHelper.getInstance().setScaledSize(naviToolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviToolbar);
        TextView title = (TextView) rootView.findViewById(R.id.findCashPwd_navi_titleTv);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        Button back = (Button) rootView.findViewById(R.id.findCashPwd_navi_backBtn);
        ViewHelper.getInstance().setBackgroundRes(back, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(back, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(
                back, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1
        );
        back.setOnClickListener(this);
        //------- 中部表单内容部分 -------
        int editPadding = ScreenDimens.scaleWidth(30);
        View scrollContentView = rootView.findViewById(R.id.findCashPwd_scroll_childView);
        ViewHelper.getInstance().setScaledSize(scrollContentView, screenWidth, 550, -1);
        TextView identityDescri = (TextView) rootView.findViewById(R.id.findCashPwd_verifyMain_identityDescriTv); //输入身份证号的说明
        identityDescri.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(
                identityDescri, -1, 80, -1, 5
        );
        idCardEdit = (EditText) rootView.findViewById(R.id.findCashPwd_verifyMain_identityEditTv);
        ViewHelper.getInstance().setScaledSize(idCardEdit, screenWidth, -1, 80);
        idCardEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        idCardEdit.setBackgroundResource(R.drawable.common_edit_bg);
        idCardEdit.setPadding(editPadding, 0, 0, 0);
        TextView phoneDescri = (TextView) rootView.findViewById(R.id.findCashPwd_phone_descriTv);
        phoneDescri.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(
                phoneDescri, -1, 60, -1, 5
        );
        phoneEdit = (EditText) rootView.findViewById(R.id.findCashPwd_phone_editTv);
        ViewHelper.getInstance().setScaledSize(phoneEdit, screenWidth, -1, 80);
        phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        phoneEdit.setBackgroundResource(R.drawable.common_edit_bg);
        phoneEdit.setPadding(editPadding, 0, 0, 0);
        TextView veriCodeDescri = (TextView) rootView.findViewById(R.id.findCashPwd_veriCode_descriTv);
        veriCodeDescri.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setMargins(
                veriCodeDescri, -1, 60, -1, -1
        );
        getCodeButton = (Button) rootView.findViewById(R.id.findCashPwd_veriCode_getBtn);
        ViewHelper.getInstance().setScaledSize(getCodeButton, screenWidth, -1, 80);
        getCodeButton.setBackgroundResource(R.drawable.common_white_rect);
        getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        getCodeButton.setOnClickListener(this);
        veriCodeEdit = (EditText) rootView.findViewById(R.id.findCashPwd_account_veriCodeEditTv);
        ViewHelper.getInstance().setScaledSize(veriCodeEdit, screenWidth, -1, 80);
        veriCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        veriCodeEdit.setBackgroundResource(R.drawable.common_edit_bg);
        veriCodeEdit.setPadding(editPadding, 0, 0, 0);
        Button okButton = (Button) rootView.findViewById(R.id.findCashPwd_main_okBtn);
        ViewHelper.getInstance().setScaledSize(okButton, screenWidth, -1, 100);
        ViewHelper.getInstance().setScaledMargins(
                okButton, -1, 80, -1, -1
        );
        okButton.setBackgroundResource(R.drawable.common_green_btn);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        okButton.setOnClickListener(this);
        //------- 滑动附加部分 -------
        loadingView = rootView.findViewById(R.id.findCashPwd_matchParent_utilView);//加载中块部分
        // Returning true consumes each touch on the overlay, which blocks the form while a request
        // is pending.
        loadingView.setOnTouchListener((view, motionEvent) -> true); //加载中屏蔽点击
        // Next moves focus from the ID card to the phone, then to the code field, and Go on the
        // code field taps OK. The keyboard can walk the whole form in order this way.
        idCardEdit.setOnEditorActionListener((view, i, keyEvent) -> { //捕捉下一项事件
            if (i == EditorInfo.IME_ACTION_NEXT) {
                phoneEdit.requestFocus();
                return true;
            }
            return false;
        });
        phoneEdit.setOnEditorActionListener((view, i, keyEvent) -> { //捕捉下一项事件
            if (i == EditorInfo.IME_ACTION_NEXT) {
                veriCodeEdit.requestFocus();
                return true;
            }
            return false;
        });
        veriCodeEdit.setOnEditorActionListener((view, i, keyEvent) -> { //捕捉提交事件
            if (i == EditorInfo.IME_ACTION_GO) {
                okButton.performClick();
                return true;
            }
            return false;
        });
        //隐藏虚拟键盘
        ((ScrollView) rootView.findViewById(R.id.findCashPwd_scroll_scrollView))
                .setOnTouchListener((view, motionEvent) -> {
                    // A touch-down on the scroll area hides the keyboard. Returning false lets the
                    // ScrollView still scroll.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                    return false;
                });
        //------- 外部传参配置部分 -------
        title.setText(getString(pageType == ResultStateMain.stateCodeI ?
                R.string.set_withdrawals_pwd  // 设置提现密码
                : R.string.find_withdrawals_pwd // 找回提现密码
        ));
        // The ID-card prompt and its field are shown for both page types.
        identityDescri.setVisibility(View.VISIBLE);    //显示输入身份证
        idCardEdit.setVisibility(View.VISIBLE);
        // The login user's name must be non-empty, because only its last character is put into the
        // identity prompt.
        String userName = SessionUtil.getInstance().getLoginUserInfo().iName;
        identityDescri.setText(getString(R.string.enter_identity_num,
                userName.substring(userName.length() - 1, userName.length())
        ));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webUtil != null) {
            // The code request and the code-check request are cancelled by tag here.
            webUtil.cancelRequests("getphoneverificationcode");
            webUtil.cancelRequests("checkphoneverificationcode");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here drops the pending tick but keeps countdownEndTime, so onResume carries on
        // from the real time left rather than from where the countdown paused.
        stopCountdown(); //暂停倒计时
        CommonUtil.setSoftInputVisible(getContext(), false, rootView); //页面切换下自动隐藏虚拟键盘
        rootView.clearFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // remainingSeconds still holds the value from the last tick before the pause. If the time
        // ran out meanwhile, the button is disabled for a moment, then the immediate first tick
        // finds no time left and enables it again.
        if (remainingSeconds > 0) {     //继续显示按钮倒计时
            getCodeButton.setEnabled(false);
            startCountdown();
        } else {
            // Also runs on first display, where it sets the button's initial text.
            getCodeButton.setEnabled(true);
            getCodeButton.setText(getString(R.string.get_vericode));
        }
    }
}
