/*
 * Asks the user for the six-digit withdrawal password and checks it with the server before letting
 * them reset it. Typing the sixth digit, pressing the keyboard's Go action or tapping next all
 * lead into the same next-button click handler. That handler checks the length, shows the loading
 * overlay and sends a checkdrawpwd request with this fragment as the listener. The result arrives
 * in onSuccess or onError, and both hide the overlay and clear the entry; only success moves on to
 * ResetCashPwdSimple. A forgotten password instead goes through CheckLoginPwdMain with the
 * reset-withdrawal-password state code.
 */
package com.valderix.fro.setPage.setModifyPwd;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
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
import com.valderix.fro.widget.SixPwdEditView;
import com.valderix.fro.widgetPage.ResultStateMain;

import java.util.HashMap;

/**
 * Forward and back navigation both go through the hosting ContentHost, so this fragment must live
 * in an activity that implements it.
 */
public class CheckCashPwdMain extends BaseFragment
        implements View.OnClickListener, WebUtil.ResultListener {
    private String TAG = CheckCashPwdMain.class.getSimpleName();
    private ContentHost pageContainer;
    private View loadingView, rootView;
    private SixPwdEditView pwdEditView;
    private Button nextButton;
    private int pageValue;


    /**
     * Runs for a failed checkdrawpwd request: hides both loading indicators, empties the six-digit
     * field so the next attempt starts from the first digit, then passes the code and message to
     * ErrorHandler.
     */
    @Override
    public void onError(String requestName, int errorCode, int statusCode, String errorMsg) {
        loadingView.setVisibility(View.GONE);
        hideLoading();
        pwdEditView.setText(null);
        ErrorHandler.showError(errorCode, errorMsg);
    }

    @Override
    public void onSuccess(String requestName, String sJsonString) {
        Logger.log(TAG, "didFinish sJsonString====" + sJsonString);
        loadingView.setVisibility(View.GONE);
        hideLoading();

        // Only the checkdrawpwd response leads anywhere; any other request name just hides the
        // overlay and logs the body.
        if (requestName.equalsIgnoreCase("checkdrawpwd")) {
            // The field is cleared before the page is replaced, so it is empty if the user
            // navigates back here.
            pwdEditView.setText(null);
            ResetCashPwdSimple nextFragment = ResetCashPwdSimple.newInstance();
            pageContainer.replaceFragment(nextFragment, true, true, false);

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.modifyPwd_cashMain_naviLeftImv:
                pageContainer.popFragment();
                break;

            case R.id.modifyPwd_cashMain_forgetPwdBtn:
                BaseFragment nextFragment = CheckLoginPwdMain.newInstance(ResultStateMain.stateCodeResetCashPwd);
                pageContainer.replaceFragment(nextFragment, true, true, false);
                break;

            case R.id.modifyPwd_cashMain_nextBtn:
                // The keyboard is closed and focus dropped before any check, so this happens
                // whether or not the input passes.
                CommonUtil.setSoftInputVisible(getContext(), false, rootView); //hide keyboard
                rootView.clearFocus();

                String inputPwd = pwdEditView.getText().toString().trim();
                // Anything other than exactly six characters after trimming is rejected; for
                // example "12345" (5) or "1234567" (7) shows the invalid-password toast and clears
                // the field without sending a request.
                if (inputPwd.isEmpty() || inputPwd.length() != 6) {
                    ViewHelper.getInstance().showToast(getString(R.string.Invalid_withdrawals_password));
                    pwdEditView.setText(null);
                    return;
                }

                // The overlay is shown before sending, and touches on it are consumed by
                // hideKeyboardListener while the request runs.
                loadingView.setVisibility(View.VISIBLE);
                showLoading(rootView, R.id.modifyPwd_cashMain_matchUtilView);
                HashMap<String, String> params = new HashMap<>();
                params.put("drawPwd", inputPwd);
                // The request name is also the key that onSuccess compares against, so both
                // strings must stay the same.
                webUtil.sendRequest("checkdrawpwd", params, null, true, true, this);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An existing host is kept; otherwise the activity is cast to ContentHost, which throws
        // ClassCastException if it does not implement that interface.
        if (pageContainer == null) pageContainer = (ContentHost) getActivity();
        if (getArguments() != null) {
            pageValue = getArguments().getInt("pageValue");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.set_modify_pwd_cash_main, container, false);

        //navigation view
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.modifyPwd_cashMain_toolbar);
        ViewHelper.getInstance().setSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        TextView titleText = rootView.findViewById(R.id.modifyPwd_cashMain_naviMidTv);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        ImageView backBtn = rootView.findViewById(R.id.modifyPwd_cashMain_naviLeftImv);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setSize(backBtn,screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1,  ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(this);


        TextView descriText = rootView.findViewById(R.id.modifyPwd_cashMain_descriTv);
        descriText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setSize(descriText, screenWidth, 550, -1);
        ViewHelper.getInstance().setScaledMargins(descriText, -1, 100, -1, 20);

        pwdEditView = rootView.findViewById(R.id.modifyPwd_cashMain_pwdLayout);
        ViewHelper.getInstance().setSize(pwdEditView, screenWidth, 552, 92);

        nextButton = rootView.findViewById(R.id.modifyPwd_cashMain_nextBtn);
        ViewHelper.getInstance().setSize(nextButton, screenWidth, 550, 100);
        nextButton.setBackgroundResource(R.drawable.common_green_btn);
        ViewHelper.getInstance().setMargins(nextButton, -1, 100, -1, -1);
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        nextButton.setOnClickListener(this);

        TextView checkPwdBtn = rootView.findViewById(R.id.modifyPwd_cashMain_forgetPwdBtn);
        ViewHelper.getInstance().setSize(checkPwdBtn, screenWidth, 550, 60);
        checkPwdBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().recycleBackground(checkPwdBtn);
        checkPwdBtn.setOnClickListener(this);

        loadingView = rootView.findViewById(R.id.modifyPwd_cashMain_matchUtilView);
        loadingView.setOnTouchListener(hideKeyboardListener);
        rootView.setOnTouchListener(hideKeyboardListener);
        // The keyboard's Go action reuses the next-button path, so validation lives in one place.
        pwdEditView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                nextButton.performClick();
                return true;
            }
            return false;
        });

        pwdEditView.addTextChangedListener (new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int textLength = s.toString().length();
                Logger.log(TAG, "textLength====" + textLength);
                // Submits automatically once six characters are present, so the user need not tap
                // next; the click handler still does the full length check.
                if (textLength >= 6){
                    nextButton.performClick();
                }
            }
        });
        return rootView;
    }

    /**
     * Shared by the root view and the loading overlay: any touch hides the keyboard, and returning
     * true marks the event as consumed.
     */
    private View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CommonUtil.setSoftInputVisible(getContext(), false, rootView); //hide keyboard
            return true;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard when the views are torn down, so it does not stay open over the next
        // page.
        CommonUtil.setSoftInputVisible(getContext(), false, rootView); //hide keyboard
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
