/*
 * Second step of password recovery: it checks the SMS verification code and, when isCourier is 2,
 * also an identity number. newInstance puts phone, isCourier, courierName and pageValue into the
 * arguments, and onCreate reads them back. When isCourier is 2, onCreateView shows the identity
 * field with a prompt built from the last character of courierName. Otherwise it hides that field
 * and uses the verification-code title. onClick checks the inputs, locks them, shows loading and
 * sends "checkphoneverificationcode" with the phone, code and identity. On success the page is
 * replaced with ResetLoginPwdPage for the same pageValue and phone.
 */
package com.valderix.fro.login;

import android.os.Bundle;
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
import com.valderix.fro.setPage.setModifyPwd.ResetLoginPwdPage;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;

import java.util.HashMap;

/**
 * 验证手机：验证码，身份证后6位
 */

public class FindPwdVerify extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {
    /**
     * Read from the arguments and passed unchanged to ResetLoginPwdPage.
     */
    private int pageValue;
    private View rootView;
    /**
     * Host activity cast to ContentHost in onCreate. It handles back navigation and the move to
     * the password reset page.
     */
    private ContentHost navigator;
    //phone
    private String phone;
    /**
     * Only the value 2 shows and requires the identity field. Every other value hides it and sends
     * an empty IDCard.
     */
    private int isCourier;
    /**
     * Only read when isCourier is 2. Its last character goes into the identity prompt.
     */
    private String courierName;
    /**
     * Both fields are always bound, even when identityEdit is hidden, because onClick and onError
     * change their clickable state in every case.
     */
    private EditText identityEdit, codeEdit;
    private Button certainButton;

    private String tag = FindPwdVerify.class.getSimpleName();

    /**
     * Every argument goes into the Bundle, because onCreate reads them all back without checking.
     */
    public static FindPwdVerify newInstance(String phone, int isCourier, String courierName, int pageValue) {
        FindPwdVerify fragment = new FindPwdVerify();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putInt("isCourier", isCourier);
        bundle.putString("courierName", courierName);
        bundle.putInt("pageValue", pageValue);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (navigator == null) {
            navigator = (ContentHost)getActivity();
        }
        // getArguments() is used without a null check, so the fragment has to be created through
        // newInstance.
        phone = getArguments().getString("phone");
        isCourier = getArguments().getInt("isCourier");
        courierName = getArguments().getString("courierName");
        pageValue = getArguments().getInt("pageValue");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.login_findpwd_verify, container, false);
        //toolbar
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.findPwd_verifyMain_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);
        //导航栏
        TextView naviTitleTv = (TextView) rootView.findViewById(R.id.findPwd_verifyMain_naviTitleTv);
        naviTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        Button naviBackBtn = (Button) rootView.findViewById(R.id.findPwd_verifyMain_naviBackBtn);
        ViewHelper.getInstance().setBackgroundRes(naviBackBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviBackBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(naviBackBtn,ScreenDimens.scaledMargin,-1,ScreenDimens.scaledMargin,-1);
        naviBackBtn.setOnClickListener(this);
        //各文本框
        int itemHeight = ScreenDimens.scaleWidth(100);
        int itemMargin = ScreenDimens.scaleWidth(30);
        int certainTopMargin = ScreenDimens.scaleWidth(120);
        // The smaller gap goes above the code prompt, while the identity prompt and the confirm
        // button use certainTopMargin.
        int codeTopMargin = ScreenDimens.scaleWidth(25);

        View scrollChildView = rootView.findViewById(R.id.findPwd_verifyMain_scrollChildView);
        ViewHelper.getInstance().setScaledSize(scrollChildView, screenWidth, 550, -1);
        TextView identityDescriTv = (TextView) rootView.findViewById(R.id.findPwd_verifyMain_identityDescriTv);
        identityDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        identityDescriTv.setMinHeight(itemHeight);
        ViewHelper.getInstance().setScaledMargins(identityDescriTv, -1, certainTopMargin,-1, -1);
        identityEdit = (EditText) rootView.findViewById(R.id.findPwd_verifyMain_identityEditTv);
        ViewHelper.getInstance().setScaledSize(identityEdit, screenWidth, -1, 80);
        identityEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        identityEdit.setBackgroundResource(R.drawable.common_edit_bg);
        identityEdit.setPadding(itemMargin,0,0,0);
        TextView codeDescriTv = (TextView) rootView.findViewById(R.id.findPwd_verifyMain_codeDescriTv);
        codeDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        codeDescriTv.setMinHeight(itemHeight);
        ViewHelper.getInstance().setScaledMargins(codeDescriTv, -1, codeTopMargin,-1, -1);
        codeEdit = (EditText) rootView.findViewById(R.id.findPwd_verifyMain_codeEditTv);
        ViewHelper.getInstance().setScaledSize(codeEdit, screenWidth, -1, 80);
        codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        codeEdit.setBackgroundResource(R.drawable.common_edit_bg);
        codeEdit.setPadding(itemMargin,0,0,0);
        certainButton = (Button) rootView.findViewById(R.id.findPwd_verifyMain_certainBtn);
        ViewHelper.getInstance().setScaledSize(certainButton, screenWidth, -1, 100);
        ViewHelper.getInstance().setScaledMargins(certainButton, -1, certainTopMargin,-1, -1);
        certainButton.setBackgroundResource(R.drawable.common_green_btn);
        certainButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        certainButton.setOnClickListener(this);

        // NEXT on the identity field moves focus to the code field, so a courier can enter both
        // values without touching the screen.
        identityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_NEXT){
                    codeEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // GO on the code field goes through performClick, so it takes the same checks and request
        // as a tap on confirm.
        codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_GO){
                    certainButton.performClick();
                    return true;
                }
                return false;
            }
        });
        //softInput消失
        ScrollView findPwdScrollView = (ScrollView) rootView.findViewById(R.id.findPwd_verifyMain_scrollView);
        // Returns false so the scroll view still handles the touch. Only ACTION_DOWN hides the
        // keyboard.
        findPwdScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CommonUtil.setSoftInputVisible(getContext(),false, rootView);
                }
                return false;
            }
        });
        //快递员属性
        int naviTitleResid = R.string.findPwd_verify_identity;
        if (isCourier == 2){
            identityDescriTv.setVisibility(View.VISIBLE);
            identityEdit.setVisibility(View.VISIBLE);
            // Takes the last character of courierName. For example, a name of "ABC" gives
            // substring(2, 3), which is "C".
            String endStr = courierName.substring(courierName.length()-1, courierName.length());
            // The character is inserted into the enter_identity_num format string as its argument.
            String identityRemind = getString(R.string.enter_identity_num, endStr);
            identityDescriTv.setText(identityRemind);
        }else {
            identityDescriTv.setVisibility(View.GONE);
            identityEdit.setVisibility(View.GONE);
            naviTitleResid = R.string.findPwd_verify_veriCode;
        }
        naviTitleTv.setText(getString(naviTitleResid));
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.findPwd_verifyMain_naviBackBtn:
                //返回
                navigator.popFragment();
                break;
            case R.id.findPwd_verifyMain_certainBtn:
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                rootView.clearFocus();
                // Stays empty unless isCourier is 2, and in that case is still sent as IDCard.
                String identity = "";
                if (isCourier == 2){
                    identity = identityEdit.getText().toString().trim();
                    // A trimmed identity shorter than 6 characters, such as "12345", shows a toast
                    // and stops here.
                    if (identity.isEmpty() || identity.length() < 6){
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_identity_num));
                        return;
                    }
                }
                String code = codeEdit.getText().toString().trim();
                // The code check runs for every user. A trimmed code of fewer than 6 characters,
                // such as "1234", is rejected.
                if (code.isEmpty() || code.length() < 6){
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_veriCode));
                    return;
                }
                // Locks all three inputs, hidden or not. Only onError unlocks them, because
                // onSuccess replaces the page.
                identityEdit.setClickable(false);
                codeEdit.setClickable(false);
                certainButton.setClickable(false);
                // The overlay covers the findPwd_verifyMain_certainView view and stays until
                // onError or onSuccess hides it.
                showLoading(rootView, R.id.findPwd_verifyMain_certainView);
                HashMap<String, String> map = new HashMap<>();
                map.put("phone", phone);
                map.put("verification", code);
                map.put("IDCard", identity);
                // The operation name must match the one checked in onSuccess and cancelled in
                // onDestroyView. The map carries phone, verification and IDCard.
                webUtil.sendRequest("checkphoneverificationcode", map,null,  true, false, this);
                break;
        }
    }

    @Override
    public void onError(String sOperationString, int sStatus, int sStatusCode, String sMessage) {
        // Removes the overlay, unlocks the confirm button and both fields, and passes the status
        // and message to ErrorHandler.
        hideLoading();
        certainButton.setClickable(true);
        identityEdit.setClickable(true);
        codeEdit.setClickable(true);
        ErrorHandler.showError(sStatus,sMessage);
    }

    @Override
    public void onSuccess(String sOperationString, String sJsonString) {
        Logger.log(tag, "didFinish sJsonString====" + sJsonString);
        hideLoading();
        // The operation name is compared ignoring case, so only a reply to the code check opens
        // the reset page.
        if (sOperationString.equalsIgnoreCase("checkphoneverificationcode")) {
            // Passes the same pageValue and phone that arrived from FindPwdMain.
            ResetLoginPwdPage resetLoginPwdPage = ResetLoginPwdPage.newInstance(pageValue, phone);
            navigator.replaceFragment(resetLoginPwdPage, true, true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard and drops focus whenever the page pauses.
        CommonUtil.setSoftInputVisible(getContext(),false, rootView);
        rootView.clearFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // webUtil is checked for null first. Only requests under "checkphoneverificationcode", the
        // name sent in onClick, are cancelled.
        if (webUtil != null){
            webUtil.cancelRequests("checkphoneverificationcode");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
