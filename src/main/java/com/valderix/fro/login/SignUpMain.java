/*
 * Runs the first step of registration: a phone number plus an SMS verification code. The code
 * button checks the phone and sends "registermobile"; a successful answer sets a 60-second end
 * time and starts countdownTask. That task reposts itself every second through a Handler and
 * relabels the button until time runs out. The next button checks phone and code and sends
 * "checkverificationcode", and success replaces this screen with SignUpPwd carrying both values.
 * onPause stops the countdown, onResume resumes it from the stored end time, and onDestroyView
 * cancels both request methods.
 */
package com.valderix.fro.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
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
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;

import java.util.HashMap;
import java.util.Map;

public class SignUpMain extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {
    private String TAG = SignUpMain.class.getSimpleName();
    private ContentHost container;
    private View rootView;
    private Button codeButton, nextButton;
    private EditText phoneEdit, codeEdit;
    private String phone, code;
    /**
     * Created lazily in startCountdown on the calling thread's Looper, which is the main thread
     * for the onSuccess and onResume callers.
     */
    private Handler handler;
    private Runnable countdownTask;
    /**
     * Checked at the end of each tick, so a stop requested while a tick is running still prevents
     * the repost.
     */
    private boolean countdownStopped;
    /**
     * 60 000 ms, the length of the resend lock after a code is requested.
     */
    private final int countdownDuration = 1000 * 60;
    /**
     * -1 means no code has been requested yet, and startCountdown does nothing in that state;
     * otherwise it holds an elapsedRealtime deadline, which wall-clock changes do not move.
     */
    private long countdownEndTime = -1;
    /**
     * Starts at 0 and is set to -1 when a countdown finishes; onResume treats only values above 0
     * as a countdown still running.
     */
    private int remainingSeconds;

    public SignUpMain() {
        // Each tick recomputes the seconds left from the deadline instead of decrementing, so late
        // ticks or a pause do not stretch the lock. Integer division truncates: with the deadline
        // 60 000 ms ahead, the first tick a few ms later shows 59s. With 999 ms left it computes 0
        // and ends the countdown.
        countdownTask = new Runnable() {
            @Override
            public void run() {
                long nowTime = SystemClock.elapsedRealtime();
                remainingSeconds = (int) ((countdownEndTime - nowTime) / 1000);
                Logger.log(TAG, "CountDown iCurrentReminTime==" + remainingSeconds);

                if (remainingSeconds <= 0) {
                    remainingSeconds = -1;
                    // Stopping sets countdownStopped, so the check below returns and the finished
                    // task is not posted again.
                    stopCountdown();
                    codeButton.setEnabled(true);
                    codeButton.setText(getString(R.string.get_vericode));
                } else {
                    codeButton.setText(remainingSeconds + "s");
                }

                if (countdownStopped) return;
                handler.postDelayed(countdownTask, 1000);
            }
        };
    }

    public static SignUpMain newInstance() {
        return new SignUpMain();
    }

    /**
     * Posts the first tick immediately rather than after a second, so the label changes as soon as
     * the countdown starts or resumes.
     */
    private void startCountdown() {
        if (countdownEndTime == -1) return;
        if (handler == null) handler = new Handler();
        countdownStopped = false;
        handler.post(countdownTask);
    }

    /**
     * removeCallbacks drops any tick already queued; the flag covers a tick that is running at
     * that moment.
     */
    private void stopCountdown() {
        countdownStopped = true;
        if (handler != null) handler.removeCallbacks(countdownTask);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (container == null) container = (ContentHost) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_signup_main, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.signUpMain_navi_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        TextView titleTv = (TextView) rootView.findViewById(R.id.signUpMain_navi_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        Button backButton = (Button) rootView.findViewById(R.id.signUpMain_navi_backBtn);
        ViewHelper.getInstance().setBackgroundRes(backButton, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backButton, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(backButton, ScreenDimens.scaledMargin, ViewGroup.LayoutParams.MATCH_PARENT, ScreenDimens.scaledMargin, ViewGroup.LayoutParams.MATCH_PARENT);
        backButton.setOnClickListener(this);

        // Spacing values go through ScreenDimens.scaleWidth so they scale with the screen like the
        // widget sizes.
        int descriTvMinHeight = ScreenDimens.scaleWidth(100);
        int descriTvTopMargin = ScreenDimens.scaleWidth(120);
        int paddingHorizontalSize = ScreenDimens.scaleWidth(30);
        int veriCodeDescriTvTopMargin = ScreenDimens.scaleWidth(25);
        View childView = rootView.findViewById(R.id.signUpMain_scroll_childView);
        ViewHelper.getInstance().setScaledSize(childView, screenWidth, 550, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView phoneTv = (TextView) rootView.findViewById(R.id.signUpMain_account_descriTv);
        phoneTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        phoneTv.setMinHeight(descriTvMinHeight);
        ViewHelper.getInstance().setMargins(phoneTv, ViewGroup.LayoutParams.MATCH_PARENT, descriTvTopMargin, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        phoneEdit = (EditText) rootView.findViewById(R.id.signUpMain_account_numberEditTv);
        ViewHelper.getInstance().setScaledSize(phoneEdit, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 80);
        phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        phoneEdit.setBackgroundResource(R.drawable.common_edit_bg);
        phoneEdit.setPadding(paddingHorizontalSize, 0, 0, 0);

        TextView veriDescriTv = (TextView) rootView.findViewById(R.id.signUpMain_veriCode_descriTv);
        veriDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        veriDescriTv.setMinHeight(descriTvMinHeight);
        ViewHelper.getInstance().setMargins(veriDescriTv, ViewGroup.LayoutParams.MATCH_PARENT, veriCodeDescriTvTopMargin, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        codeEdit = (EditText) rootView.findViewById(R.id.signUpMain_account_veriCodeEditTv);
        ViewHelper.getInstance().setScaledSize(codeEdit, screenWidth, 350, 80);
        codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        codeEdit.setBackgroundResource(R.drawable.common_edit_bg);
        codeEdit.setPadding(paddingHorizontalSize, 0, 0, 0);

        codeButton = (Button) rootView.findViewById(R.id.signUpMain_veriCode_getBtn);
        ViewHelper.getInstance().setScaledSize(codeButton, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 80);
        codeButton.setBackgroundResource(R.drawable.common_white_rect);
        codeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        codeButton.setOnClickListener(this);

        nextButton = (Button) rootView.findViewById(R.id.signUpMain_signUp_nextBtn);
        ViewHelper.getInstance().setScaledSize(nextButton, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        ViewHelper.getInstance().setMargins(nextButton, ViewGroup.LayoutParams.MATCH_PARENT, descriTvTopMargin, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        nextButton.setBackgroundResource(R.drawable.common_green_btn);
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        nextButton.setOnClickListener(this);

        phoneEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                codeEdit.requestFocus();
                return true;
            }
            return false;
        });

        codeEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                nextButton.performClick();
                return true;
            }
            return false;
        });

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.signUpMain_scroll_scrollView);
        // The keyboard is hidden on the first touch-down, and returning false leaves the event to
        // the ScrollView so scrolling still works.
        scrollView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {//按下去
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            }

            return false;
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                return;

            // Back pops this fragment from the host's stack instead of replacing it.
            case R.id.signUpMain_navi_backBtn:
                container.popFragment();
                return;

            case R.id.signUpMain_signUp_nextBtn:
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                rootView.clearFocus();
                phone = phoneEdit.getText().toString().trim();
                // Phone entries shorter than 11 characters after trimming are rejected; the same
                // rule guards the code button below.
                if (phone.isEmpty() || phone.length() < 11) {
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_phone));
                    return;
                }

                code = codeEdit.getText().toString().trim();
                // Codes must be at least 6 characters after trimming.
                if (code.isEmpty() || code.length() < 6) {
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_veriCode));
                    return;
                }

                // The fields and the next button stay disabled while the check is pending; onError
                // turns them back on, and success leaves this screen.
                phoneEdit.setEnabled(false);
                codeEdit.setEnabled(false);
                nextButton.setEnabled(false);

                showLoading(rootView, R.id.signUpMain_signUp_nextView);
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("mobile", phone);
                paramsMap.put("verificationCode", code);
                webUtil.sendRequest("checkverificationcode", paramsMap, null, true, false, this);
                return;

            case R.id.signUpMain_veriCode_getBtn:
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                rootView.clearFocus();
                phone = phoneEdit.getText().toString().trim();
                if (phone.isEmpty() || phone.length() < 11) {
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_phone));
                    return;
                }

                showLoading(rootView, R.id.signUpMain_signUp_nextView);
                // Both buttons are locked during the request; success unlocks only the next
                // button, so the code button stays disabled through the countdown.
                codeButton.setEnabled(false);
                nextButton.setEnabled(false);

                Map<String, String> paramsMap2 = new HashMap<>();
                paramsMap2.put("mobile", phone);
                webUtil.sendRequest("registermobile", paramsMap2, null, true, false, this);
                return;
        }
    }

    @Override
    public void onError(String method, int code, int messageResId, String message) {
        hideLoading();
        // The code button is re-enabled only when sending the code failed, so a failed check
        // during a countdown does not unlock an early resend.
        if (method.equalsIgnoreCase("registermobile")) {
            codeButton.setEnabled(true);
        }

        phoneEdit.setEnabled(true);
        codeEdit.setEnabled(true);
        nextButton.setEnabled(true);

        ErrorHandler.showError(code, message);
    }

    @Override
    public void onSuccess(String method, String sJsonString) {
        Logger.log(TAG, "didFinish sJsonString====" + sJsonString);
        hideLoading();
        if (method.equalsIgnoreCase("registermobile")) {
            nextButton.setEnabled(true);
            // The deadline is set before startCountdown, which returns without posting while
            // countdownEndTime is still -1.
            countdownEndTime = SystemClock.elapsedRealtime() + countdownDuration;
            startCountdown();

        } else if (method.equalsIgnoreCase("checkverificationcode")) {
            // phone and code are the values captured when the next button was tapped.
            SignUpPwd fragment = SignUpPwd.newInstance(phone, code);
            container.replaceFragment(fragment, true, true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonUtil.setSoftInputVisible(getContext(), false, rootView);
        rootView.clearFocus();
        // Stops the ticks while the fragment is not visible; remainingSeconds keeps its last value
        // for onResume.
        stopCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A positive remainingSeconds means a countdown was interrupted, so the button stays
        // locked and ticking resumes from the unchanged deadline. Otherwise the button is unlocked
        // and its label reset, which covers a fresh screen at 0 and a finished countdown at -1.
        if (remainingSeconds > 0) {
            codeButton.setEnabled(false);
            startCountdown();
        } else {
            codeButton.setEnabled(true);
            codeButton.setText(getString(R.string.get_vericode));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels both request methods this screen sends once its views are gone; webUtil is
        // null-checked first.
        if (webUtil != null) webUtil.cancelRequests("checkverificationcode", "registermobile");
    }
}
