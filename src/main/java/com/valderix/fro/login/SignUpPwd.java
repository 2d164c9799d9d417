/*
 * Second step of sign-up: takes the phone number from the fragment arguments, collects a password,
 * its confirmation and an optional invite code, and submits them as a "completeregistration"
 * request. The agreement check box controls the OK button through updateOkButton, which runs when
 * the view is built, on every check change, and again after a failed request. onClick checks the
 * input, locks the fields and shows a loading view before sending. The WebUtil callbacks then
 * either restore the controls (onError) or open SignUpToCourier in a modal container and finish
 * the current activity (onSuccess).
 */
package com.valderix.fro.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;

import java.util.HashMap;

public class SignUpPwd extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {

    /**
     * Log tag, used only in onSuccess.
     */
    private String TAG = SignUpPwd.class.getSimpleName();
    /**
     * Host activity, cast in onCreate; used to pop this fragment on back and after the -4003
     * dialog is confirmed.
     */
    private ContentHost callback;
    private View rootView;

    private EditText passwordEdit, confirmPwdEdit, inviteCodeEdit;
    private CheckBox readCheckBox;
    private Button okButton;

    /**
     * phone comes from the arguments in onCreate; password is set only after both checks in
     * onClick pass, and both are saved to PrefStore on success.
     */
    private String phone, password;

    /**
     * Keeps the OK button in step with the agreement box: clickable with the green style when
     * checked, unclickable with white background and grey text otherwise. onError relies on this
     * to undo the lock set in onClick, so the button does not become clickable while the box is
     * unchecked.
     */
    private void updateOkButton() {
        if (readCheckBox.isChecked()) {
            okButton.setClickable(true);
            okButton.setBackgroundResource(R.drawable.common_green_btn);
            okButton.setTextColor(Color.WHITE);
        } else {
            okButton.setClickable(false);
            okButton.setBackgroundResource(R.drawable.common_white_btn);
            okButton.setTextColor(Color.parseColor("#AEAEAE"));
        }
    }


    /**
     * Packs both values into the arguments Bundle; onCreate reads back only "phone", so that key
     * must match.
     */
    public static SignUpPwd newInstance(String phone, String veriCode) {
        SignUpPwd fragment = new SignUpPwd();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putString("veriCode", veriCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    ///////////////////////////////Fragment Override Methods//////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is resolved once; getActivity() must implement ContentHost or the cast throws
        // ClassCastException.
        if (callback == null) {
            callback = (ContentHost) getActivity();
        }
        Bundle bundle = getArguments();
        // Assumes arguments were set, as newInstance does; a missing "phone" key gives null, which
        // would then be sent as the mobile parameter.
        phone = bundle.getString("phone");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_signup_pwd, container, false);

        Toolbar mainToolBar = (Toolbar) rootView.findViewById(R.id.signUpPwd_navi_toolbar);
        ViewHelper.getInstance().setScaledSize(mainToolBar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(mainToolBar);

        TextView titleTv = (TextView) rootView.findViewById(R.id.signUpPwd_navi_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        Button backBtn = (Button) rootView.findViewById(R.id.signUpPwd_navi_backBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        int backButtonSize = 64;
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, backButtonSize, backButtonSize);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        backBtn.setOnClickListener(this);

        int marginLarge = ScreenDimens.scaleWidth(80), marginTopMain = ScreenDimens.scaleWidth(30), marginMedium = ScreenDimens.scaleWidth(25);
        View rootScrollView = rootView.findViewById(R.id.signUpPwd_scroll_childView);
        ViewHelper.getInstance().setScaledSize(rootScrollView, screenWidth, 550, -1);

        TextView passwordTv = (TextView) rootView.findViewById(R.id.signUpPwd_setPwd_descriTv1);
        passwordTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        passwordTv.setMinHeight(marginLarge);
        ViewHelper.getInstance().setMargins(passwordTv, -1, marginLarge, -1, -1);
        int editHeight = 80;
        passwordEdit = (EditText) rootView.findViewById(R.id.signUpPwd_setPwd_EditTv1);
        ViewHelper.getInstance().setScaledSize(passwordEdit, screenWidth, -1, editHeight);
        passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        passwordEdit.setBackgroundResource(R.drawable.common_edit_bg);
        passwordEdit.setPadding(marginTopMain, 0, 0, 0);

        TextView confirmTv = (TextView) rootView.findViewById(R.id.signUpPwd_setPwd_descriTv2);
        confirmTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        confirmTv.setMinHeight(marginLarge);
        ViewHelper.getInstance().setMargins(confirmTv, -1, marginMedium, -1, -1);
        confirmPwdEdit = (EditText) rootView.findViewById(R.id.signUpPwd_setPwd_EditTv2);
        ViewHelper.getInstance().setScaledSize(confirmPwdEdit, screenWidth, -1, editHeight);
        confirmPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        confirmPwdEdit.setBackgroundResource(R.drawable.common_edit_bg);
        confirmPwdEdit.setPadding(marginTopMain, 0, 0, 0);

        View codeView = rootView.findViewById(R.id.signUp_pwdMain_codeView);
        ViewHelper.getInstance().setScaledSize(codeView, screenWidth, -1, editHeight);
        ViewHelper.getInstance().setScaledMargins(codeView, -1, 60, -1, marginMedium);
        TextView codeTv = (TextView) rootView.findViewById(R.id.signUp_pwdMain_codeDescriTv);
        codeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        int margin3H = ScreenDimens.scaleWidth(20);
        codeTv.setPadding(margin3H, 0, margin3H, 0);
        inviteCodeEdit = (EditText) rootView.findViewById(R.id.signUp_pwdMain_codeEditTv);
        inviteCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        inviteCodeEdit.setBackgroundResource(R.drawable.common_edit_bg);
        inviteCodeEdit.setPadding(marginTopMain, 0, 0, 0);

        View readView = rootView.findViewById(R.id.signUp_pwdMain_readView);
        ViewHelper.getInstance().setScaledSize(readView, screenWidth, -1, editHeight);
        readView.setOnClickListener(this);
        int checkSize = 38;
        readCheckBox = (CheckBox) rootView.findViewById(R.id.signUp_pwdMain_readBg);
        ViewHelper.getInstance().setScaledSize(readCheckBox, screenWidth, checkSize, checkSize);
        // Fires on every change, whether the box is tapped directly or toggled through readView's
        // performClick, so the OK button always follows the box.
        readCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            updateOkButton();
        });

        TextView readTv = (TextView) rootView.findViewById(R.id.signUp_pwdMain_aboutTv);
        ViewHelper.getInstance().setScaledMargins(readTv, 15, -1, -1, -1);
        readTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView agenTv = (TextView) rootView.findViewById(R.id.signUp_pwdMain_aboutLawTv);
        agenTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setUnderline(agenTv);
        agenTv.setOnClickListener(this);

        okButton = (Button) rootView.findViewById(R.id.signUp_pwdMain_okBtn);
        ViewHelper.getInstance().setScaledSize(okButton, screenWidth, -1, 100);
        ViewHelper.getInstance().setMargins(okButton, -1, marginLarge, -1, -1);
        okButton.setBackgroundResource(R.drawable.common_green_btn);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        okButton.setOnClickListener(this);

        //init
        updateOkButton();

        // Next on the keyboard moves focus password → confirmation → invite code; returning true
        // consumes the action so the default focus search does not also run.
        passwordEdit.setOnEditorActionListener((view, action, keyEvent) -> {
            if (action == EditorInfo.IME_ACTION_NEXT) {
                confirmPwdEdit.requestFocus();
                return true;
            }
            return false;
        });

        confirmPwdEdit.setOnEditorActionListener((view, action, keyEvent) -> {
            if (action == EditorInfo.IME_ACTION_NEXT) {
                inviteCodeEdit.requestFocus();
                return true;
            }
            return false;
        });

        // Go on the last field submits only when the agreement box is checked; the action is
        // consumed either way, so with the box unchecked Go does nothing.
        inviteCodeEdit.setOnEditorActionListener((view, action, keyEvent) -> {
            if (action == EditorInfo.IME_ACTION_GO) {
                if (readCheckBox.isChecked()) {
                    okButton.performClick();
                }
                return true;
            }
            return false;
        });

        //滚动监听
        ScrollView rootScroll = (ScrollView) rootView.findViewById(R.id.signUpPwd_scroll_scrollView);
        // Hides the keyboard on any touch-down in the scroll area; returning false leaves the
        // touch to the ScrollView so scrolling still works.
        rootScroll.setOnTouchListener((view, motionEvent) -> {
            //隐藏软键盘
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            }
            return false;
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard and drops focus whenever the fragment leaves the foreground, for
        // example when the agreement screen opens.
        CommonUtil.setSoftInputVisible(getContext(), false, rootView);
        rootView.clearFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Dispatches by view id: back, submit, open agreement, or toggle the agreement box.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.signUpPwd_navi_backBtn:
                callback.popFragment();
                break;
            case R.id.signUp_pwdMain_okBtn:
                //隐藏软键盘
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                rootView.clearFocus();
                //获取输入
                String password1 = passwordEdit.getText().toString().trim();
                // The trimmed password must have at least 8 characters; for example "  abc12345 "
                // passes as "abc12345", while "abc123" stops here with a toast and no request.
                if (password1.isEmpty() || (password1.length() < 8)) {
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_setpwd));
                    return;
                }
                String password2 = confirmPwdEdit.getText().toString().trim();
                // The confirmation must equal the trimmed first password exactly; an empty or
                // different value stops here before any field is locked.
                if (password2.isEmpty() || (!password1.equals(password2))) {
                    ViewHelper.getInstance().showToast(getString(R.string.error_invalid_pwd2));
                    return;
                }
                password = password2;
                String inviteCode = inviteCodeEdit.getText().toString().trim();

                // Locks the inputs and OK button while the request is in flight; onError undoes
                // each of these, while on success the activity is finished instead.
                passwordEdit.setClickable(false);
                confirmPwdEdit.setClickable(false);
                okButton.setClickable(false);
                inviteCodeEdit.setEnabled(false);

                showLoading(rootView, R.id.signUp_pwdMain_okBgView);
                //发送注册请求
                HashMap<String, String> tagMap = new HashMap<>();
                // The analytics tag records only whether an invite code was entered, as "1" or
                // "0", never the code itself.
                if (inviteCode.isEmpty()) {
                    tagMap.put("inviteCode_user", String.valueOf(0));
                } else {
                    tagMap.put("inviteCode_user", String.valueOf(1));
                }
                CommonUtil.trackEvent("Register_user_completeregistration", tagMap);

                // The invite code is sent even when empty; password is the trimmed, confirmed
                // value.
                HashMap<String, String> paraMap = new HashMap<>();
                paraMap.put("mobile", phone);
                paraMap.put("password", password);
                paraMap.put("invitationCode", inviteCode);
                webUtil.sendRequest("completeregistration", paraMap, null, true, false, this);

                break;

            case R.id.signUp_pwdMain_aboutLawTv://协议事件
                // Shows the agreement text in a modal container that slides in from the bottom.
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", AgreenFragment.class.getName());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_from_bottom, R.anim.no_changed);
                break;

            case R.id.signUp_pwdMain_readView:
                // Tapping anywhere on the row toggles the box, which triggers the check listener
                // and so updateOkButton.
                readCheckBox.performClick();
                break;
        }
    }

    /////////////////////////////Interface Methods//////////////////////////////////////

    @Override
    public void onError(String sAPIName, int nResultState, int nErrorCode, String sErrMsg) {
        // Undoes the lock from onClick, then chooses the message by result state: -4003 shows a
        // dialog with the invalid_signup_time text whose confirm button leaves this screen, -1009
        // shows the invite-code error toast, and every other state goes to ErrorHandler.
        hideLoading();
        updateOkButton();//恢复点击属性
        passwordEdit.setClickable(true);
        confirmPwdEdit.setClickable(true);
        inviteCodeEdit.setEnabled(true);

        if (nResultState == -4003) {
            CommonAlertDialog commonAlertDialog = new CommonAlertDialog(getActivity(), false, null,
                    getString(R.string.invalid_signup_time), null, getString(R.string.certain));
            commonAlertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {
                    // Do Nothing
                }

                @Override
                public void onRightClick() {
                    callback.popFragment();
                }
            });
            commonAlertDialog.show();
        } else if (nResultState == -1009) {
            ViewHelper.getInstance().showToast(getString(R.string.invite_userCode_error));
        } else {
            ErrorHandler.showError(nResultState, sErrMsg);
        }

    }

    /**
     * Parses the JSON into getTokenResult for the next screen's image and texts, then, only for
     * completeregistration, lets SessionUtil.handleLoginResponse store the session. Both outcomes
     * open SignUpToCourier with the same data; the boolean records whether the session was stored,
     * and only then are phone and password saved.
     */
    @Override
    public void onSuccess(String sAPIName, String sJsonString) {
        //服务端注册返回的数据
        Logger.debug(TAG, "didFinish " + sAPIName);
        Gson gson = new Gson();
        ResultData.getTokenResult getTokenResult = gson.fromJson(sJsonString, ResultData.getTokenResult.class);
        if (sAPIName.equalsIgnoreCase("completeregistration")) {
            Intent intent = new Intent();
            boolean messSuccess;
            //保存注册返回的数据
            if (SessionUtil.getInstance().handleLoginResponse(sJsonString)) {
                messSuccess = true;
                PrefStore.saveLoginPhone(phone, password);
                intent.setClass(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", SignUpToCourier.class.getName());
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, SignUpToCourier.createArguments(messSuccess,
                        getTokenResult.iAndroidImg, getTokenResult.iPactTitle, getTokenResult.iPactContent,
                        getTokenResult.iMethodTitle, getTokenResult.iMethodContent));
            } else {
                messSuccess = false;
                intent.setClass(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", SignUpToCourier.class.getName());
                intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, SignUpToCourier.createArguments(messSuccess,
                        getTokenResult.iAndroidImg, getTokenResult.iPactTitle, getTokenResult.iPactContent,
                        getTokenResult.iMethodTitle, getTokenResult.iMethodContent));
            }
            // Finishing removes this activity from the back stack, so back from SignUpToCourier
            // does not return to the password form.
            startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            getActivity().finish();

        }

    }
}
