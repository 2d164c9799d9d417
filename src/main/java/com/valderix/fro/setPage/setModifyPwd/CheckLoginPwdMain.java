/*
 * Re-checks the signed-in user's login password and, once the server accepts it, forwards to the
 * page that the pageValue state code asks for. newInstance stores the state code in the arguments
 * and onCreate reads it back. The code is then used both when building the view, where the
 * forgot-password link is wired only when modifying the login password, and when routing after
 * success. Tapping confirm or the keyboard's Go action validates the entry, shows the loading
 * overlay and sends checkloginpwd; onSuccess or onError then hides the overlay. Pending
 * checkloginpwd requests are cancelled when the view is destroyed.
 */
package com.valderix.fro.setPage.setModifyPwd;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.login.FindPwdMain;
import com.valderix.fro.setPage.ModifyPhoneEnterNew;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.ResultStateMain;

import java.util.HashMap;

public class CheckLoginPwdMain extends BaseFragment
        implements View.OnClickListener, WebUtil.ResultListener {
    private String TAG = CheckLoginPwdMain.class.getSimpleName();
    private ContentHost pageContainer;
    private View loadingView, rootView;
    private EditText pwdEditText;
    private Button certainButton;
    /**
     * Loaded from SessionUtil on the first successful check that needs the mobile number, then
     * reused.
     */
    private ContentData.LoginUserInfo userInfo;
    /**
     * A ResultStateMain state code that picks the next page and whether the forgot link is wired;
     * it stays 0 when no arguments were supplied.
     */
    private int pageValue;

    /**
     * Stores pageValue under the key that onCreate reads back. For example, CheckCashPwdMain
     * passes stateCodeResetCashPwd and ModifyPwdMain passes stateCodeModifyLoginPwd.
     */
    public static CheckLoginPwdMain newInstance(int pageValue) {
        CheckLoginPwdMain fragment = new CheckLoginPwdMain();
        Bundle args = new Bundle();
        args.putInt("pageValue", pageValue);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the same Bundle as newInstance without creating the fragment, for callers that create
     * the fragment themselves and attach the arguments.
     */
    public static Bundle createArguments(int pageValue) {
        Bundle args = new Bundle();
        args.putInt("pageValue", pageValue);
        return args;
    }

    @Override
    public void onError(String requestName, int errorCode, int statusCode, String errorMsg) {
        loadingView.setVisibility(View.GONE);
        hideLoading();
        // Error code -3001 gets its own wrong-password toast and every other code goes to the
        // shared ErrorHandler; the typed password is left in the field.
        if (errorCode == -3001){
            ViewHelper.getInstance().showToast(getString(R.string.pwd_not_correct));
        } else {
            ErrorHandler.showError(errorCode, errorMsg);
        }
    }

    @Override
    public void onSuccess(String requestName, String sJsonString) {
        Logger.log(TAG, "didFinish sJsonString====" + sJsonString);
        loadingView.setVisibility(View.GONE);
        hideLoading();

        if (requestName.equalsIgnoreCase("checkloginpwd")) {
            BaseFragment nextFragment;
            // Routing by state code: stateCodeModifyLoginPwd opens ResetLoginPwdPage with the
            // user's mobile, stateCodeLogin opens ModifyPhoneEnterNew, and any other value, such
            // as stateCodeResetCashPwd from the withdrawal page, opens ResetCashVeriIDcard.
            if (pageValue == ResultStateMain.stateCodeModifyLoginPwd) {
                // Needs SessionUtil to hold a logged-in user here, because iUserMobile is read
                // directly from the result.
                if (userInfo == null)
                    userInfo = SessionUtil.getInstance().getLoginUserInfo();
                nextFragment = ResetLoginPwdPage.newInstance(pageValue, userInfo.iUserMobile);
            } else if (pageValue == ResultStateMain.stateCodeLogin) {
                nextFragment = ModifyPhoneEnterNew.newInstance();
            } else nextFragment = ResetCashVeriIDcard.newInstance(pageValue);

            pageContainer.replaceFragment(nextFragment, true, true, false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.modifyPhone_pwdMain_naviLeftImv:
                pageContainer.popFragment();
                break;

            case R.id.modifyPhone_pwdMain_certainBtn:
                CommonUtil.setSoftInputVisible(getContext(), false, rootView); //hide keyboard
                rootView.clearFocus();

                String inputPwd = pwdEditText.getText().toString().trim();
                // Accepts eight or more characters after trimming. " abc1234 " trims to seven and
                // is rejected, while "abcd1234" passes; the field is not cleared on rejection.
                if (inputPwd.isEmpty() || inputPwd.length() < 8) {
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_password));
                    return;
                }

                loadingView.setVisibility(View.VISIBLE);
                showLoading(rootView, R.id.modifyPhone_pwdMain_matchUtilView);

                HashMap<String, String> params = new HashMap<>();
                params.put("pwd", inputPwd);
                // The password is sent with isSet as the string "0" on every check.
                params.put("isSet", "0");
                // This request name must match the string compared in onSuccess and the one
                // cancelled in onDestroyView.
                webUtil.sendRequest("checkloginpwd", params, null, true, true, this);
                break;

            case R.id.modifyPhone_pwdMain_forgetPwdBtn:
                // A forgotten login password leaves this flow for FindPwdMain, using the
                // find-login-password state code.
                BaseFragment nextFragment = FindPwdMain.newInstance(ResultStateMain.stateCodeFindLoginPwd);
                pageContainer.replaceFragment(nextFragment, true, true, false);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast to ContentHost throws if the host activity does not implement it.
        if (pageContainer == null) pageContainer = (ContentHost) getActivity();
        if (getArguments() != null) {
            pageValue = getArguments().getInt("pageValue");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.set_modify_veri_pwd, container, false);
        //navigation view
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.modifyPhone_pwdMain_toolbar);
        ViewHelper.getInstance().setSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        TextView titleText = rootView.findViewById(R.id.modifyPhone_pwdMain_naviMidTv);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        ImageView backBtn = rootView.findViewById(R.id.modifyPhone_pwdMain_naviLeftImv);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setSize(backBtn,screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1,  ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(this);

        TextView noteText = rootView.findViewById(R.id.modifyPhone_pwdMain_noteDescriTv);
        ViewHelper.getInstance().setSize(noteText, screenWidth, 550, -1);
        noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(noteText, -1, 80, -1, 10);

        pwdEditText = (EditText) rootView.findViewById(R.id.modifyPhone_pwdMain_pwdEditTv);
        ViewHelper.getInstance().setSize(pwdEditText, screenWidth, 550, 80);
        pwdEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        pwdEditText.setBackgroundResource(R.drawable.common_edit_bg);
        pwdEditText.setPadding(ScreenDimens.scaleWidth(30), 0, 0, 0);

        certainButton = (Button) rootView.findViewById(R.id.modifyPhone_pwdMain_certainBtn);
        ViewHelper.getInstance().setSize(certainButton, screenWidth, 550, 90);
        ViewHelper.getInstance().setScaledMargins(certainButton, -1, 100, -1, 20);
        certainButton.setBackgroundResource(R.drawable.common_green_btn);
        certainButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        certainButton.setOnClickListener(this);

        // This view is looked up in every state, but it is only sized, styled and given a click
        // listener in the modify-login-password state below, so its onClick case can fire only
        // from that state.
        TextView checkPwdBtn = (TextView) rootView.findViewById(R.id.modifyPhone_pwdMain_forgetPwdBtn);

        loadingView = rootView.findViewById(R.id.modifyPhone_pwdMain_matchUtilView);
        loadingView.setOnTouchListener(hideKeyboardListener);
        rootView.setOnTouchListener(hideKeyboardListener);
        pwdEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                certainButton.performClick();
                return true;
            }
            return false;
        });

        // The title is the same for every state code.
        titleText.setText(getString(R.string.modify_check_loginPwd));
        if (pageValue == ResultStateMain.stateCodeModifyLoginPwd) {
            checkPwdBtn.setVisibility(View.VISIBLE);
            ViewHelper.getInstance().setSize(checkPwdBtn, screenWidth, -1, 60);
            checkPwdBtn.setMinWidth(ScreenDimens.scaleWidth(180));
            checkPwdBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            ViewHelper.getInstance().recycleBackground(checkPwdBtn);
            checkPwdBtn.setOnClickListener(this);
        }
        return rootView;
    }

    /**
     * Touches on the root view or the loading overlay hide the keyboard, and returning true
     * consumes the event.
     */
    private View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CommonUtil.setSoftInputVisible(getContext(), false, rootView); //hide keyboard
            return true;
        }
    };

    /**
     * Leaving the page hides the keyboard and drops focus so neither stays over the next fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        CommonUtil.setSoftInputVisible(getContext(), false, rootView); //hide keyboard
        rootView.clearFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any in-flight checkloginpwd request once the views are gone, since both
        // callbacks use loadingView; webUtil is null-checked first.
        if (webUtil != null) webUtil.cancelRequests("checkloginpwd");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
