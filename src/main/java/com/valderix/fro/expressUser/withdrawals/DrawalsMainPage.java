/*
 * Runs the withdrawal screen: it loads the user's withdrawal settings through the withdrawapi
 * request, then shows either a bind prompt or a form for payee account, name, verification code
 * and amount. Requests go through the inherited webUtil with this fragment as listener, and
 * onSuccess and onError route each reply by its request tag, so server data lands in fields that
 * refreshWithdrawView and showConfirmDialog read later. With pay-way type 1, submitting computes a
 * fee, asks for a withdrawal password in DrawPwdDialog and posts executeapplyforcash with it.
 * Other types post first without a password; when the reply's iApplyType is not 1, WXEntryActivity
 * is launched, and its local broadcast brings back an auth code that reopens the fee dialog and
 * ends in weixinauthorized. A 60-second resend countdown for the code runs on a Handler against
 * elapsedRealtime, stopping in onPause and resuming in onResume. Successful submissions replace
 * this fragment with a ResultStateMain page.
 */
package com.valderix.fro.expressUser.withdrawals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.fro.DrawalsNoticeDialog;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.setPage.setModifyPwd.CheckLoginPwdMain;
import com.valderix.fro.user.payment.UserPayWayPage;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.ResultStateMain;
import com.valderix.fro.wxapi.WXEntryActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Acts as its own click handler, network result listener and password dialog listener, so every
 * callback works on the same fields instead of passing state between objects.
 */
public class DrawalsMainPage extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener,
        DrawPwdDialog.DrawPwdListener {
    /**
     * Host activity, cast to ContentHost in onCreate; used to pop this page or swap in the result
     * page, so a host that does not implement ContentHost makes the cast throw ClassCastException.
     */
    private ContentHost container;
    private String tag = DrawalsMainPage.class.getSimpleName();
    private View rootView;
    /**
     * Server flag from withdrawapi; refreshWithdrawView shows the form when it equals 1 and the
     * bind prompt otherwise.
     */
    private int hadDrawPwd;
    /**
     * Set after the first withdrawapi success. It gates the info, pay-way and confirm buttons so
     * they don't read unset fields, and lets onCreateView redraw from cached fields instead of
     * requesting again when the view is recreated.
     */
    private boolean infoLoaded;
    /**
     * authCode is filled by shareReceiver and sent by submitWeixinAuth; the other three come from
     * withdrawapi.
     */
    private String desc, descTitle, remark, authCode;
    /**
     * True when the server's iIsButton is 1; when false the confirm button is hidden and the
     * amount field disabled.
     */
    private boolean showButton;
    /**
     * Shared by the bind flow and the reset-password flow; both answer with a needRefresh extra.
     */
    private final int requestBindCode = 509;
    private final int requestPayWayCode = 510;
    /**
     * Balance as text, first from the countMoney argument and then replaced by the server value;
     * parsed with Float.valueOf as the upper bound of a valid amount, so a null or non-numeric
     * value makes every amount rejected.
     */
    private String availableCash = "0";
    /**
     * Selected pay-way code: 1 needs account and name and sends a password at submit; 2, 3 and 4
     * only change the icon and hide those rows. Replaced by the UserPayWayPage result.
     */
    private int payWayType = 1;
    private View noBankCardLayout, accountView, nameView, loadingView;
    private ScrollView scrollView;
    private TextView remainTitleTv, noteTv;
    /**
     * Hides the keyboard and consumes the touch; set on the loading overlay, it also keeps touches
     * from reaching the form underneath.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            return true;
        }
    };
    private ImageView payWayImv;
    private EditText accountEdit, nameEdit, valueEdit, veriCodeEdit;
    private Button getCodeBtn, certainBtn;
    private Handler handler;
    /**
     * Smallest accepted amount; a value above 0 but below this gets its own toast.
     */
    private int minMoney = 1;
    /**
     * Server values feeding the fee calculation, kept as text and turned into BigDecimal in
     * showConfirmDialog; inputMoney holds the amount text that passed validation and is sent as
     * money.
     */
    private String withdrawMoney, feeRate, withAmount, inputMoney;
    /**
     * Floor applied to the computed fee in showConfirmDialog.
     */
    private BigDecimal minFee = new BigDecimal(0.1);

    /**
     * Listens for the local broadcast sent after the WXEntryActivity authorization. A result of 1
     * stores the returned auth code and opens the fee dialog, which leads to submitWeixinAuth
     * through onPwdEntered; a missing extra or any value other than 1, 0 or -1 is ignored.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(tag, "Received Share Result");
            String shareResult = intent.getStringExtra("sharesuccess");
            if (shareResult == null) return;

            if (shareResult.equalsIgnoreCase("1")) { //Succeed
                authCode = intent.getStringExtra("authReqCode");
                showConfirmDialog();

            } else if (shareResult.equalsIgnoreCase("0")) { //Cancelled
                ViewHelper.getInstance().showToastRes(R.string.invalid_weChatCode_cancel);
                hideLoading();
                loadingView.setVisibility(View.GONE);

            } else if (shareResult.equalsIgnoreCase("-1")) {
                ViewHelper.getInstance().showToastRes(R.string.invalid_weChatCode_cancel);
                hideLoading();
                loadingView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Lets unregisterShareReceiver skip the unregister call when nothing is registered, such as a
     * second onDestroyView.
     */
    private boolean receiverRegistered;
    private Runnable countdownRunnable;
    /**
     * elapsedRealtime deadline for the resend timer, or -1 while no code has been requested;
     * elapsedRealtime keeps counting through pauses and wall-clock changes, so the timer resumes
     * at the right second.
     */
    private long countdownEnd = -1L;
    /**
     * Set by stopCountdown so a tick already running does not repost itself.
     */
    private boolean countdownStopped;
    private final int countdownMillis = 60000;
    /**
     * Last computed whole seconds left; onResume restarts the timer only while this is positive,
     * and it becomes -1 once time runs out.
     */
    private int countdownRemain;

    public DrawalsMainPage() {
        // Each tick recomputes the remaining seconds from the deadline instead of decrementing, so
        // late ticks don't drift. Example: 59,400 ms left gives 59 by integer division and the
        // button reads 59s; at 0 or less the timer stops and the button is re-enabled with its
        // normal label.
        countdownRunnable = new Runnable() {

            @Override
            public void run() {
                long currentTime = SystemClock.elapsedRealtime();
                countdownRemain = (int) ((countdownEnd - currentTime) / 1000);
                Logger.debug(tag, "CountDown iCurrentReminTime==" + countdownRemain);
                if (countdownRemain <= 0) {
                    countdownRemain = -1;
                    stopCountdown();
                    getCodeBtn.setEnabled(true);
                    getCodeBtn.setText(getString(R.string.get_vericode));
                } else {
                    getCodeBtn.setText(countdownRemain + "s");
                }
                // stopCountdown above sets countdownStopped, so the tick that ends the timer
                // schedules no further tick.
                if (countdownStopped) return;

                handler.postDelayed(countdownRunnable, 1000);
            }
        };
    }

    /**
     * Builds the bundle read in onCreate; totalMoney is shown as the balance until withdrawapi
     * replaces it.
     */
    public static Bundle createArguments(String totalMoney) {
        Bundle args = new Bundle();
        args.putString("countMoney", totalMoney);
        return args;
    }

    // --- fragment call back methods ---
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (container == null) container = (ContentHost) getActivity();

        // extract arguments;
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getString gives null when the key is missing, which replaces the "0" default
            // and makes amount validation reject every value until withdrawapi fills
            // availableCash.
            availableCash = args.getString("countMoney");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.courier_drawals_main, container, false);

        // set navigation bar views;
        Toolbar toolbar = rootView.findViewById(R.id.drawalsMain_navi_Toolbar);
        ViewHelper.getInstance().setSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button naviLeftBtn = rootView.findViewById(R.id.drawalsMain_navi_LeftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setSize(naviLeftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(naviLeftBtn, ScreenDimens.scaledMargin, -1,
                ScreenDimens.scaledMargin, -1);
        naviLeftBtn.setOnClickListener(this);

        Button naviRightBtn = rootView.findViewById(R.id.drawalsMain_navi_rightBtn);
        ViewHelper.getInstance().setSize(naviRightBtn, screenWidth, 50, 50);
        ViewHelper.getInstance().setMargins(naviRightBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        ViewHelper.getInstance().setBackgroundRes(naviRightBtn, R.drawable.ic_note_info);
        naviRightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        naviRightBtn.setOnClickListener(this);

        TextView naviTitleTV = rootView.findViewById(R.id.drawalsMain_navi_MidTv);
        naviTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeLarge);

        // set no bank card bind layout;
        noBankCardLayout = rootView.findViewById(R.id.drawalsMain_noBankCard_layout);
        ViewHelper.getInstance().setSize(noBankCardLayout, screenWidth, 600, -1);
        noBankCardLayout.setMinimumHeight(ScreenDimens.scaleWidth(600));

        TextView bankTitleTv = rootView.findViewById(R.id.drawalsMain_noBankCard_titleTv);
        bankTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);

        TextView bankDescriTv = rootView.findViewById(R.id.drawalsMain_noBankCard_descriTv);
        bankDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeSmall);
        ViewHelper.getInstance().setScaledMargins(bankDescriTv, 0, 10, 0, 100);

        Button bankGoBindBtn = rootView.findViewById(R.id.drawalsMain_noBankCard_goBindBtn);
        ViewHelper.getInstance().setSize(bankGoBindBtn, screenWidth, 420, 90);
        bankGoBindBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        bankGoBindBtn.setBackgroundResource(R.drawable.common_green_btn);
        bankGoBindBtn.setOnClickListener(this);

        // find scroll view and its child views;
        scrollView = rootView.findViewById(R.id.drawalsMain_valid_layout);

        remainTitleTv = rootView.findViewById(R.id.drawalsMain_valid_remainTitleTv);
        remainTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeLarge);
        ViewHelper.getInstance().setSize(remainTitleTv, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(remainTitleTv, -1, 80, -1, 10);

        TextView supplementTv = rootView.findViewById(R.id.drawalsMain_valid_supplementTv);
        supplementTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeSmall);
        ViewHelper.getInstance().setSize(supplementTv, screenWidth, 600, -1);

        noteTv = rootView.findViewById(R.id.drawalsMain_valid_noteTv);
        noteTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeSmall);
        ViewHelper.getInstance().setScaledMargins(noteTv, -1, 10, -1, 80);
        ViewHelper.getInstance().setSize(noteTv, screenWidth, 600, -1);

        View topLine = rootView.findViewById(R.id.drawalsMain_valid_topLine);
        ViewHelper.getInstance().setSize(topLine, screenWidth, -1, ScreenDimens.intScale);
        ViewHelper.getInstance().setScaledMargins(topLine, -1, -1, -1, 20);

        // Row height and label gap are scaled once and reused by the pay-way, account, name and
        // code rows.
        int height = ScreenDimens.scaleWidth(60);
        int labelGap = ScreenDimens.scaleWidth(60);

        View toWhereView = rootView.findViewById(R.id.drawalsMain_valid_toWhereView);
        ViewHelper.getInstance().setSize(toWhereView, screenWidth, 600, -1);
        toWhereView.setMinimumHeight(height);

        TextView toWhereModifyTv = rootView.findViewById(R.id.drawalsMain_valid_toWhereModifyBtn);
        toWhereModifyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        ViewHelper.getInstance().setSize(toWhereModifyTv, screenWidth, 130, 60);
        ViewHelper.getInstance().recycleBackground(toWhereModifyTv);
        toWhereModifyTv.setOnClickListener(this);

        // One minimum label width for every row keeps the labels aligned.
        int minWidth = ScreenDimens.scaleWidth(145);
        TextView toWhereDescriTv = rootView.findViewById(R.id.drawalsMain_valid_toWhereDescriTv);
        toWhereDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        toWhereDescriTv.setMinWidth(minWidth);

        payWayImv = rootView.findViewById(R.id.drawalsMain_valid_toWhrereImv);
        ViewHelper.getInstance().setSize(payWayImv, screenWidth, 140, 56);

        accountView = rootView.findViewById(R.id.drawalsMain_valid_accountView);
        ViewHelper.getInstance().setSize(accountView, screenWidth, 600, -1);
        ViewHelper.getInstance().setMargins(accountView, -1, labelGap, -1, labelGap);
        accountView.setMinimumHeight(height);

        TextView accountDescriTv = rootView.findViewById(R.id.drawalsMain_valid_accountDescriTv);
        accountDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        accountDescriTv.setMinWidth(minWidth);

        accountEdit = rootView.findViewById(R.id.drawalsMain_valid_accountEditTv);
        ViewHelper.getInstance().setSize(accountEdit, screenWidth, -1, 80);
        accountEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        accountEdit.setBackgroundResource(R.drawable.set_edit_default);

        nameView = rootView.findViewById(R.id.drawalsMain_valid_nameView);
        ViewHelper.getInstance().setSize(nameView, screenWidth, 600, -1);
        nameView.setMinimumHeight(height);

        TextView nameDescriTv = rootView.findViewById(R.id.drawalsMain_valid_nameDescriTv);
        nameDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        nameDescriTv.setMinWidth(minWidth);

        nameEdit = rootView.findViewById(R.id.drawalsMain_valid_nameEditTv);
        nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        ViewHelper.getInstance().setSize(nameEdit, screenWidth, -1, 80);
        nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        nameEdit.setBackgroundResource(R.drawable.set_edit_default);

        View centerLine = rootView.findViewById(R.id.drawalsMain_valid_centerLine);
        ViewHelper.getInstance().setSize(centerLine, screenWidth, -1, 2);
        ViewHelper.getInstance().setMargins(centerLine, -1, labelGap, -1, labelGap);
        ViewHelper.getInstance().setTiledBackground(centerLine, R.drawable.user_pay_dot_line, true, false);

        TextView enterPriceDescriTv = rootView.findViewById(R.id.drawalsMain_valid_enterPriceDescriTv);
        ViewHelper.getInstance().setSize(enterPriceDescriTv, screenWidth, 600, -1);
        enterPriceDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        ViewHelper.getInstance().setScaledMargins(enterPriceDescriTv, -1, -1, -1, 10);

        valueEdit = rootView.findViewById(R.id.drawalsMain_valid_valueEditTv);
        ViewHelper.getInstance().setSize(valueEdit, screenWidth, 600, 85);
        valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        valueEdit.setBackgroundResource(R.drawable.common_edit_bg);
        valueEdit.setPadding(ScreenDimens.scaleWidth(30), 0, 0, 0);

        View veriCodeView = rootView.findViewById(R.id.drawalsMain_valid_veriCodeView);
        ViewHelper.getInstance().setSize(veriCodeView, screenWidth, 600, -1);
        ViewHelper.getInstance().setMargins(veriCodeView, -1, labelGap, -1, -1);
        veriCodeView.setMinimumHeight(height);

        TextView veriCodeDescriTv = rootView.findViewById(R.id.drawalsMain_valid_veriCodeDescriTv);
        veriCodeDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        veriCodeDescriTv.setMinWidth(minWidth);

        getCodeBtn = rootView.findViewById(R.id.drawalsMain_veriCode_getBtn);
        ViewHelper.getInstance().setSize(getCodeBtn, screenWidth, -1, 60);
        ViewHelper.getInstance().setScaledMargins(getCodeBtn, -1, -1, 10, -1);
        getCodeBtn.setBackgroundResource(R.drawable.common_white_rect);
        getCodeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        getCodeBtn.setOnClickListener(this);

        veriCodeEdit = rootView.findViewById(R.id.drawalsMain_valid_veriCodeEditTv);
        veriCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        veriCodeEdit.setBackgroundResource(R.drawable.set_edit_default);
        ViewHelper.getInstance().setSize(veriCodeEdit, screenWidth, -1, 80);

        certainBtn = rootView.findViewById(R.id.drawalsMain_valid_certainBtn);
        ViewHelper.getInstance().setSize(certainBtn, screenWidth, 600, 90);
        ViewHelper.getInstance().setScaledMargins(certainBtn, -1, 80, -1, -1);
        certainBtn.setBackgroundResource(R.drawable.common_green_btn);
        certainBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeNormal);
        certainBtn.setOnClickListener(this);

        Space bomSpace = rootView.findViewById(R.id.drawalsMain_valid_bomSpace);
        ViewHelper.getInstance().setSize(bomSpace, screenWidth, 600, 120);

        // set loading view;
        loadingView = rootView.findViewById(R.id.drawalsMain_index_matchUtilView);

        // set view touch listener;
        loadingView.setOnTouchListener(touchListener);
        rootView.setOnTouchListener(touchListener);
        // Unlike the root listener this one returns false, so the keyboard is hidden but the
        // scroll view still scrolls.
        scrollView.setOnTouchListener((v, event) -> {
            CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            return false;
        });

        // AmountInputFilter limits what can be typed as an amount; the GO key runs the same
        // validation as tapping the confirm button.
        valueEdit.setFilters(new InputFilter[]{new AmountInputFilter()});
        valueEdit.setOnEditorActionListener((v, actionId, event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_GO:
                    certainBtn.performClick();
                    return true;
            }
            return false;
        });

        // Registered with each new view and unregistered in onDestroyView, so the receiver lives
        // as long as the view. If info was already loaded, the view is redrawn from the stored
        // fields without another request.
        registerShareReceiver();
        if (infoLoaded) {
            refreshWithdrawView();
        } else {
            requestWithdrawInfo();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterShareReceiver();

        if (webUtil != null) {
            // Asks webUtil to cancel requests under these tags before the views their callbacks
            // update go away.
            webUtil.cancelRequests("withdrawapi", "drawalsPrice", "getapplyforcashverifi");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops ticks while hidden; countdownRemain keeps its last value so onResume can restart
        // from the stored deadline.
        stopCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A positive remainder means a timer was running when paused; startCountdown recomputes
        // from countdownEnd, so time spent paused still counts. Otherwise the button is reset,
        // which also covers the first resume where countdownRemain is still 0.
        if (countdownRemain > 0) {
            getCodeBtn.setEnabled(false);
            startCountdown();
        } else {
            getCodeBtn.setEnabled(true);
            getCodeBtn.setText(getString(R.string.get_vericode));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(tag, "onActivityResult ____requestCode===" + requestCode + "___data===" + data);
        // A cancelled or failed child screen leaves the page unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        // requestBindCode is shared by the bind flow and the onSetPwd flow. Either one
        // reloads info only when it returns needRefresh.
        if (requestCode == requestBindCode) {
            if (data == null) return;
            if (data.getBooleanExtra("needRefresh", false)) {
                requestWithdrawInfo();
            }
        } else if (requestCode == requestPayWayCode) {
            if (data == null) return;
            // A result without selPayWayMode falls back to type 2.
            int selPayWayMode = data.getIntExtra("selPayWayMode", 2);
            payWayType = selPayWayMode;
            updatePayWayIcon();
        }
    }

    /**
     * Called from DrawPwdDialog to set a withdrawal password; opens CheckLoginPwdMain in
     * reset-cash-password mode under requestBindCode, so a needRefresh result reloads the info.
     */
    @Override
    public void onSetPwd() {
        Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
        intent.putExtra("contentFragment", "com.valderix.fro.setPage.setModifyPwd.CheckLoginPwdMain");
        intent.putExtra(ModalActivityContainer.ARGUMENT_KEY,
                CheckLoginPwdMain.createArguments(ResultStateMain.stateCodeResetCashPwd));
        startActivityForResult(intent, requestBindCode);
    }

    /**
     * 请求提现信息
     */
    private void requestWithdrawInfo() {
        // show loading effect;
        loadingView.setVisibility(View.VISIBLE);
        // The overlay goes up before the request; onSuccess or onError takes it down.
        showLoading(rootView, R.id.drawalsMain_index_matchUtilView);
        HashMap<String, String> params = new HashMap<String, String>();

        // No parameters are sent; the reply reaches onSuccess under the withdrawapi tag.
        webUtil.request("withdrawapi", params, null, true, true, this);
    }

    /**
     * 提交提现申请
     *
     * @param drawPwd 提现密码
     */
    private void submitWithdraw(String drawPwd) {
        // Account, name and code are read fresh from the fields, while inputMoney must already
        // hold the amount that passed onClick validation.
        CommonUtil.setSoftInputVisible(getContext(), false, rootView);
        rootView.clearFocus();
        String iAccount = accountEdit.getText().toString().trim();
        String iName = nameEdit.getText().toString().trim();
        String iVeriCode = veriCodeEdit.getText().toString().trim();
        // show loading effect;
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.drawalsMain_index_matchUtilView);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("accountNumber", "" + iAccount);
        params.put("name", "" + iName);
        params.put("verifiCode", "" + iVeriCode);
        params.put("money", "" + inputMoney);
        params.put("type", "" + payWayType);
        // Only type 1 sends the password here; other types pass null and give the password later
        // through submitWeixinAuth.
        if (payWayType == 1) {
            params.put("drawPwd", drawPwd);
        }
        webUtil.request("executeapplyforcash", params, null, true, true, this);
    }

    // 微信授权后提交提现
    private void submitWeixinAuth(String drawPwd) {
        CommonUtil.setSoftInputVisible(getContext(), false, rootView);
        rootView.clearFocus();

        // show loading effect;
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.drawalsMain_index_matchUtilView);
        HashMap<String, String> params = new HashMap<String, String>();
        // Sends the validated amount, the password from DrawPwdDialog and the auth code stored by
        // shareReceiver.
        params.put("money", "" + inputMoney);
        params.put("drawPwd", drawPwd);
        params.put("code", "" + authCode);
        webUtil.request("weixinauthorized", params, null, true, true, this);
    }

    @Override
    public void onError(String Url, int errorCode, int errorType, String errorMessage) {
        hideLoading();
        loadingView.setVisibility(View.GONE);
        ErrorHandler.showError(errorCode, errorMessage);

        // The code button was disabled on click; re-enabling it here lets the user retry after a
        // failed code request.
        if (Url.equalsIgnoreCase("getapplyforcashverifi")) {
            getCodeBtn.setEnabled(true);
        }
    }

    @Override
    public void onSuccess(String Url, String aJSONString) {
        Logger.debug(tag, "aJSONString=======" + aJSONString);
        // Routes by request tag. Unknown tags return without action, while executeapplyforcash
        // with apply type 1 and weixinauthorized both fall through to the result page at the end.
        com.google.gson.Gson resultGson = new com.google.gson.Gson();

        if (Url.equalsIgnoreCase("withdrawapi")) {
            ResultData.withdrawalsResult item = resultGson.fromJson(aJSONString, ResultData.withdrawalsResult.class);

            // Set before the redraw so later clicks and recreated views can rely on the stored
            // fields.
            infoLoaded = true;
            // hide loading effect;
            hideLoading();
            loadingView.setVisibility(View.GONE);

            hadDrawPwd = item.iHadDrawPwd;
            desc = item.iDesc;
            descTitle = item.iDescTitle;
            showButton = (item.iIsButton == 1);
            remark = item.iRemark;
            availableCash = item.iAvailableCash;
            withdrawMoney = item.iWithDrawMoney;
            feeRate = item.iProbabilityOfFee;
            withAmount = item.iWithAmount;

            refreshWithdrawView();
            return;
        } else if (Url.equalsIgnoreCase("executeapplyforcash")) {
            ResultData.executeDrawalsResult item = resultGson.fromJson(aJSONString,
                    ResultData.executeDrawalsResult.class);

            // Any apply type other than 1 needs authorization first: WXEntryActivity is launched,
            // the loading overlay stays up, and shareReceiver continues the flow.
            if (item.iApplyType != 1) {
                WXEntryActivity.launch(getContext(), null, false, 2);
                return;
            }
        } else if (Url.equalsIgnoreCase("getapplyforcashverifi")) {
            hideLoading();
            loadingView.setVisibility(View.GONE);

            // Opens a fresh 60-second window from now; the first tick shows the remaining seconds
            // on the button right away.
            countdownEnd = SystemClock.elapsedRealtime() + countdownMillis;
            startCountdown();
            veriCodeEdit.requestFocus();
            veriCodeEdit.requestFocusFromTouch();

            return;

        } else if (!Url.equalsIgnoreCase("weixinauthorized")) return;

        // Reached after a successful executeapplyforcash with apply type 1 or a successful
        // weixinauthorized; the result page replaces this fragment.
        ResultStateMain resultFragment = ResultStateMain.newInstance(ResultStateMain.stateCodeRefresh,
                getString(R.string.withdrawals_applied_submitOk),
                getString(R.string.withdrawals_applied_note));
        container.replaceFragment(resultFragment, true, true, false);
    }

    /**
     * Chooses between bind prompt and form from hadDrawPwd, then fills balance, remark and pay-way
     * icon from the stored server fields.
     */
    private void refreshWithdrawView() {
        if (hadDrawPwd != 1) {
            scrollView.setVisibility(View.GONE);
            noBankCardLayout.setVisibility(View.VISIBLE);
            return;
        }

        scrollView.setVisibility(View.VISIBLE);
        noBankCardLayout.setVisibility(View.GONE);
        remainTitleTv.setText(getString(R.string.withdrawals_remind_splitStr, "" + availableCash));
        noteTv.setText(remark);

        updatePayWayIcon();

        // Leaves the form visible but blocks submission by hiding the button and disabling the
        // amount field, which also removes the GO key route.
        if (!showButton) {
            certainBtn.setVisibility(View.INVISIBLE);
            certainBtn.setClickable(false);
            valueEdit.setEnabled(false);
        }
    }

    /**
     * Type 1 shows the account and name rows; 2, 3 and 4 hide them. Any other value returns before
     * touching the rows, leaving icon and rows as they were.
     */
    private void updatePayWayIcon() {
        int visibility = View.GONE;
        if (payWayType == 3) {
            ViewHelper.getInstance().setBackgroundImage(payWayImv, R.drawable.user_pay_wallet);
        } else if (payWayType == 1) {
            ViewHelper.getInstance().setBackgroundImage(payWayImv, R.drawable.user_pay_alipay);
            visibility = View.VISIBLE;
        } else if (payWayType == 2) {
            ViewHelper.getInstance().setBackgroundImage(payWayImv, R.drawable.user_pay_wx);
        } else if (payWayType == 4) {
            ViewHelper.getInstance().setBackgroundImage(payWayImv, R.drawable.user_pay_coin);
        } else return;

        accountView.setVisibility(visibility);
        nameView.setVisibility(visibility);
    }

    /**
     * Uses the application context, so the registration does not depend on the fragment's
     * activity; paired with unregisterShareReceiver in onDestroyView.
     */
    private void registerShareReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.valderix.fro.sharesuccess");
        Context context = ExpressApplication.getInstance().getAppContext();
        LocalBroadcastManager.getInstance(context).registerReceiver(shareReceiver, intentFilter);
        receiverRegistered = true;
    }

    private void unregisterShareReceiver() {
        if (receiverRegistered) {
            Context context = ExpressApplication.getInstance().getAppContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(shareReceiver);
            receiverRegistered = false;
        }
    }

    private void startCountdown() {
        // Does nothing until a code request has set countdownEnd; the Handler is created on first
        // use and the first tick is posted at once.
        if (countdownEnd == -1L) return;

        if (handler == null) handler = new Handler();
        countdownStopped = false;
        handler.post(countdownRunnable);
    }

    private void stopCountdown() {
        // The flag and removeCallbacks work together: removal drops a queued tick, and the flag
        // stops a tick in progress from reposting.
        countdownStopped = true;
        if (handler != null) handler.removeCallbacks(countdownRunnable);
    }

    @Override
    public void onPwdEntered(String drawPwd) {
        if (payWayType == 1) {
            submitWithdraw(drawPwd);
        } else {
            submitWeixinAuth(drawPwd);
        }
    }

    private void showConfirmDialog() {
        // Parsing needs all four text fields set: withdrawapi fills the first three and onClick
        // fills inputMoney; a null value throws NullPointerException and a non-numeric one
        // NumberFormatException.
        BigDecimal price = new BigDecimal(withdrawMoney);
        BigDecimal rate = new BigDecimal(feeRate);
        BigDecimal amount = new BigDecimal(withAmount);
        BigDecimal inputM = new BigDecimal(inputMoney);
        BigDecimal fee = BigDecimal.ZERO;
        // When withdrawMoney already reaches withAmount the whole amount is charged; when it is
        // below but the new amount crosses withAmount, only the part above withAmount is charged;
        // otherwise the fee stays zero. Example: withdrawMoney 800, withAmount 1000, rate 0.006,
        // amount 500: 1300 exceeds 1000, so 500 − 200 = 300 is charged and the fee is 1.8, shown
        // as 1.80.
        if (price.compareTo(amount) >= 0) {
            fee = inputM.multiply(rate);
        } else if (amount.compareTo(price.add(inputM)) < 0) {
            fee = inputM.subtract(amount.subtract(price)).multiply(rate);
        }

        // 计算出来的手续费小数点后要取两位, 小于0.1时按0.1算
        if (fee.compareTo(minFee) < 0) {
            fee = minFee;
        }
        // Two decimals with HALF_UP, so 1.804 shows as 1.80 and 1.805 as 1.81.
        DecimalFormat df = new DecimalFormat("0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        String feeDesc = df.format(fee);

        // The dialog shows the fee and calls back onPwdEntered with the password, or onSetPwd.
        DrawPwdDialog drawPwdDialog = new DrawPwdDialog(getContext(), feeDesc, this);
        drawPwdDialog.show();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.drawalsMain_navi_LeftBtn: {
                container.popFragment();
                break;
            }
            case R.id.drawalsMain_navi_rightBtn: {
                // Notice text comes from withdrawapi, so the dialog waits for it.
                if (!infoLoaded) return;
                DrawalsNoticeDialog dialog = new DrawalsNoticeDialog(getContext(), descTitle, desc);
                dialog.show();
                break;
            }
            case R.id.drawalsMain_noBankCard_goBindBtn: {
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.setPage.setModifyPwd.CheckLoginPwdMain");
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY,
                        CheckLoginPwdMain.createArguments(ResultStateMain.stateCodeI));
                // Result returns under requestBindCode, where a needRefresh extra reloads the
                // withdrawal info.
                startActivityForResult(intent, requestBindCode);
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                break;
            }
            case R.id.drawalsMain_veriCode_getBtn: {
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                // Stays disabled until the request fails in onError or the countdown ends, so no
                // second request goes out while one is pending or the window is open.
                getCodeBtn.setEnabled(false);
                // show loading effect;
                loadingView.setVisibility(View.VISIBLE);
                showLoading(rootView, R.id.drawalsMain_index_matchUtilView);
                HashMap<String, String> params = new HashMap<String, String>();
                webUtil.request("getapplyforcashverifi", params, null, true, true, this);
                break;
            }
            case R.id.drawalsMain_valid_toWhereModifyBtn: {
                if (!infoLoaded) return;
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.user.payment.UserPayWayPage");
                // Passes the current type to the chooser; the choice comes back under
                // requestPayWayCode.
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserPayWayPage
                        .buildArguments(UserPayWayPage.withdrawalsFromPage, payWayType));
                startActivityForResult(intent, requestPayWayCode);
                break;
            }
            case R.id.drawalsMain_valid_certainBtn: {
                if (!infoLoaded) return;
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                rootView.clearFocus();

                // Account and name are checked only for type 1, the one type whose rows are
                // visible.
                if (payWayType == 1) { // check account;
                    String iAccount = accountEdit.getText().toString().trim();
                    if (iAccount == null || iAccount.isEmpty()) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_withdrawals_account));
                        return;
                    }
                    // check name;
                    String iName = nameEdit.getText().toString().trim();
                    if (iName == null || iName.isEmpty()) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_withdrawals_accountName));
                        return;
                    }
                }
                // check verification code;
                String iVeriCode = veriCodeEdit.getText().toString().trim();
                if (iVeriCode == null || iVeriCode.isEmpty()) {
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_withdrawals_veriCode));
                    return;
                }
                // check enter money;
                String iMoney = valueEdit.getText().toString().trim();
                if (iMoney == null || iMoney.isEmpty()) {
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_withdrawals_money));
                    return;
                }
                float enterMoney = 0;
                boolean moneyValid = false;
                try {
                    // Valid means above 0 and not above availableCash; a parse failure on either
                    // value leaves moneyValid false and reaches the generic invalid-amount toast.
                    // Example: with availableCash 50, 60 is rejected, 0.5 passes here but fails
                    // minMoney, and 20 goes on.
                    enterMoney = Float.valueOf(iMoney);
                    moneyValid = !(enterMoney > Float.valueOf(availableCash) || enterMoney <= 0);
                } catch (Exception e) {
                }
                if (moneyValid) {
                    if (enterMoney < minMoney) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_withdrawals_minMoney));
                        return;
                    } else {
                        // Type 1 shows the fee dialog first and submits after the password; other
                        // types submit without a password and get their fee dialog after
                        // authorization.
                        inputMoney = iMoney;
                        if (payWayType == 1) {
                            showConfirmDialog();
                        } else {
                            submitWithdraw(null);
                        }
                        return;
                    }
                }
                ViewHelper.getInstance().showToast(getString(R.string.invalid_withdrawals_money));
                break;
            }
            default:
                break;
        }
    }
}
