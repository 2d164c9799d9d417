/*
 * First step of password recovery: it collects a phone number and sends it to the server as a
 * "getphoneverificationcode" request. newInstance stores pageValue in the arguments, and onCreate
 * reads it back and takes the host activity as the ContentHost navigator. onCreateView inflates
 * and sizes the views, makes the keyboard's GO action press Next, and hides the keyboard on a
 * touch in the scroll view. onClick checks the phone, locks the inputs, shows loading and sends
 * the request. onError unlocks the inputs. onSuccess parses the reply and replaces this page with
 * FindPwdVerify, passing the phone, the courier fields and pageValue. onDestroyView cancels the
 * pending request by the same operation name.
 */
package com.valderix.fro.login;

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
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.customServer.CustomServerFragment;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.ResultStateMain;
import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 找回密码main
 */

public class FindPwdMain extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {
    /**
     * Read from the arguments. It is passed on to FindPwdVerify and compared with
     * ResultStateMain.stateCodeFindLoginPwd to build the request's fifth argument.
     */
    private int pageValue;
    private View rootView;
    /**
     * The host activity cast to ContentHost. The cast throws ClassCastException if the activity
     * does not implement that interface. Back navigation and the move to the next page both go
     * through it.
     */
    private ContentHost navigator;
    //phone
    private String phone;
    /**
     * Kept as fields so onError can make the phone field and Next button clickable again after
     * onClick locked them.
     */
    private EditText phoneEdit;
    private Button nextButton;

    private String tag = FindPwdMain.class.getSimpleName();

    /**
     * Goes through the arguments Bundle so pageValue is still there when the fragment is
     * recreated.
     */
    public static FindPwdMain newInstance(int pageValue) {
        FindPwdMain fragment = new FindPwdMain();
        Bundle bundle = new Bundle();
        bundle.putInt("pageValue", pageValue);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance starts with navigator null, so it is set on the first onCreate.
        if (navigator == null){
            navigator = (ContentHost)getActivity();
        }
        // Without arguments, pageValue keeps its default of 0.
        if (getArguments() != null){
            pageValue = getArguments().getInt("pageValue");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.login_findpwd_main, container, false);
        //toolbar
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.findPwd_navi_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);
        //导航栏
        TextView naviTitleTv = (TextView) rootView.findViewById(R.id.findPwd_main_naviTitleTv);
        naviTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        Button naviBackBtn = (Button) rootView.findViewById(R.id.findPwd_main_naviBackBtn);
        ViewHelper.getInstance().setBackgroundRes(naviBackBtn,R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviBackBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(naviBackBtn,ScreenDimens.scaledMargin,-1,ScreenDimens.scaledMargin,-1);
        naviBackBtn.setOnClickListener(this);
        //各文本框
        int itemHeight = ScreenDimens.scaleWidth(100);
        int itemMargin = ScreenDimens.scaleWidth(30);
        int certainTopMargin = ScreenDimens.scaleWidth(120);

        //填写手机
        View scrollChildView = rootView.findViewById(R.id.findPwd_main_scrollChildView);
        ViewHelper.getInstance().setScaledSize(scrollChildView, screenWidth, 550, -1);
        TextView descriTv = (TextView) rootView.findViewById(R.id.findPwd_main_descriTv);
        descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        descriTv.setMinHeight(itemHeight);
        ViewHelper.getInstance().setScaledMargins(descriTv, -1, 120,-1, 50);
        TextView phoneNumDescriTv = (TextView) rootView.findViewById(R.id.findPwd_main_phoneNumDescriTv);
        phoneNumDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        phoneNumDescriTv.setMinHeight(itemHeight);
        phoneEdit = (EditText) rootView.findViewById(R.id.findPwd_main_phoneNumEditTv);
        ViewHelper.getInstance().setScaledSize(phoneEdit, screenWidth, -1, 80);
        phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        phoneEdit.setBackgroundResource(R.drawable.common_edit_bg);
        phoneEdit.setPadding(itemMargin,0,0,0);
        nextButton = (Button) rootView.findViewById(R.id.findPwd_main_certainBtn);
        ViewHelper.getInstance().setScaledSize(nextButton, screenWidth, -1, 100);
        ViewHelper.getInstance().setScaledMargins(nextButton, -1,certainTopMargin,-1, -1);
        nextButton.setBackgroundResource(R.drawable.common_green_btn);
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        nextButton.setOnClickListener(this);
        TextView customerServiceBtn = (TextView) rootView.findViewById(R.id.findPwd_main_customerServiceBtn);
        customerServiceBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        customerServiceBtn.setMinHeight(certainTopMargin);
        ViewHelper.getInstance().recycleBackground(customerServiceBtn);
        customerServiceBtn.setOnClickListener(this);

        // The keyboard's GO action goes through performClick, so it takes the same checks and
        // request path as a tap on Next. Returning true consumes GO, and any other action falls
        // back to the default handling.
        phoneEdit.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_GO){
                nextButton.performClick();
                return true;
            }
            return false;
        });
        //softInput消失
        ScrollView findPwdScrollView = (ScrollView) rootView.findViewById(R.id.findPwd_main_scrollView);
        // Only ACTION_DOWN hides the keyboard. The listener returns false, so the scroll view
        // still gets the touch and keeps scrolling.
        findPwdScrollView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                CommonUtil.setSoftInputVisible(getContext(),false, rootView);
            }
            return false;
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.findPwd_main_naviBackBtn:
                //返回
                navigator.popFragment();
                break;
            case R.id.findPwd_main_customerServiceBtn:
                //联系客服
                CustomServerFragment.start(getActivity(), true);
                break;
            case R.id.findPwd_main_certainBtn:
                //下一步
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                rootView.clearFocus();
                phone = phoneEdit.getText().toString().trim();
                // Trimmed input shorter than 11 characters is rejected. For example, "1380013" (7
                // characters) shows the toast and sends nothing, while any input of 11 or more
                // characters passes.
                if (phone.isEmpty() || phone.length() < 11){
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_phone));
                    return;
                }
                // Both views stay locked while the request is in flight. Only onError unlocks
                // them, because onSuccess replaces the page.
                phoneEdit.setClickable(false);
                nextButton.setClickable(false);
                showLoading(rootView, R.id.findPwd_main_scrollChildView);
                HashMap<String, String> map = new HashMap<>();
                map.put("phone", phone);
                // The fifth argument is true only when pageValue equals
                // ResultStateMain.stateCodeFindLoginPwd.
                webUtil.sendRequest("getphoneverificationcode", map, null, true, pageValue == ResultStateMain.stateCodeFindLoginPwd,this);
                break;
        }
    }

    @Override
    public void onError(String sOperationString, int sStatus, int sStatusCode, String sMessage) {
        // Removes the overlay from onClick, unlocks the inputs and passes the status and message
        // to ErrorHandler.
        hideLoading();
        nextButton.setClickable(true);
        phoneEdit.setClickable(true);
        ErrorHandler.showError(sStatus,sMessage);
    }

    @Override
    public void onSuccess(String sOperationString, String sJsonString) {
        Logger.log(tag, "didFinish sJsonString====" + sJsonString);
        hideLoading();
        // The operation name is compared ignoring case, so only a reply to the code request moves
        // on.
        if (sOperationString.equalsIgnoreCase("getphoneverificationcode")) {
            // Gson maps the JSON into checkPhoneVeriCodeResult. Its iIsCourier and iCourierName
            // fields decide, in FindPwdVerify, whether the identity field is shown.
            ResultData.checkPhoneVeriCodeResult walletResult = new Gson().fromJson(sJsonString, ResultData.checkPhoneVeriCodeResult.class);
            FindPwdVerify findPwdVerify = FindPwdVerify.newInstance(phone, walletResult.iIsCourier, walletResult.iCourierName, pageValue);
            navigator.replaceFragment(findPwdVerify, true, true, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // webUtil is checked for null first. Only requests under "getphoneverificationcode", the
        // name used in onClick, are cancelled.
        if (webUtil != null){
            webUtil.cancelRequests("getphoneverificationcode");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard and drops focus whenever the page pauses, for example when it is
        // replaced or the app goes to the background.
        CommonUtil.setSoftInputVisible(getContext(),false, rootView);
        rootView.clearFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
