/*
 * Lets the user type a new withdrawal password twice and submit it to the server. onCreateView
 * sets up two fields capped at six characters, the OK button and a loading overlay that swallows
 * touches. onClick checks that the first entry has six characters and that the confirmation
 * matches, then sends a "changenewdrawpwd" request with this fragment as the listener. onSuccess
 * records in SessionUtil that a withdrawal password now exists and closes the hosting activity
 * with a needRefresh result. onError only hides the overlay and shows the error, and the back
 * button pops this fragment from the ContentHost.
 */
package com.valderix.fro.setPage.setModifyPwd;

import android.content.Intent;
import android.os.Bundle;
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
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;

import java.util.HashMap;

/**
 * 介绍:设置新提现密码的页面 <br>
 */
public class ResetCashPwdSimple extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {
    //----- 主要UI控件 -----
    private Button okButton;                    //确定按钮
    /**
     * Filters set in onCreateView cap both fields at six characters, so text read here is never
     * longer than six.
     */
    private EditText pwdEdit, confirmPwdEdit;   //密码输入端
    /**
     * Full-screen overlay shown while a request is pending. Its touch listener consumes every
     * touch, so the form can't be used until onSuccess or onError hides it.
     */
    private View loadingView;                   //加载view

    //----- 页面变量 -----
    private ContentHost containerCallback; //用于更改内容的回调接口
    /**
     * Also the view used to hide the soft keyboard and clear focus in onClick and onPause.
     */
    private View rootView;                      //onCreateView返回的根布局
    /**
     * Set from the confirmation field just before the request is sent, and put into the request
     * body under newDrawPwd.
     */
    private String newPwd;                      //保存需要设置的新密码
    private String tag = ResetCashPwdSimple.class.getSimpleName();

    /**
     * Takes no arguments, so nothing is read from getArguments on this page.
     */
    public static ResetCashPwdSimple newInstance() {
        ResetCashPwdSimple fragment = new ResetCashPwdSimple();
        return fragment;
    }

    /**
     * 按需退出界面
     *
     * @param needRefresh 是否需要数据刷新
     */
    private void exitWithRefresh(boolean needRefresh) {
        // With a refresh, the whole ModalActivityContainer activity finishes and returns
        // needRefresh=true to its caller. Without one, only this fragment is popped and the
        // previous page shows again. The cast requires the host activity to be a
        // ModalActivityContainer.
        if (needRefresh) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("needRefresh", true);
            ((ModalActivityContainer) getActivity()).finishWithResult(returnIntent);
            // Called after finishing so the closing screen slides out to the right while the
            // previous one slides in from the left.
            getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else
            containerCallback.popFragment();
    }

    //------- 联网回调 -------
    @Override
    public void onSuccess(String requestTag, String sJsonString) {
        Logger.log(tag, "didFinish sJsonString====" + (sJsonString));
        // Both the shared loading indicator and the overlay are hidden first, for any tag, so the
        // page is usable again.
        hideLoading();
        loadingView.setVisibility(View.GONE);
        // Only the password-change tag leads on, and it is compared ignoring case.
        if (requestTag.equalsIgnoreCase("changenewdrawpwd")) {//修改提现密码
            // Records in the session that a withdrawal password now exists, before the page exits
            // and asks its caller to refresh.
            SessionUtil.getInstance().setHadDrawPwd(1);
            exitWithRefresh(true);
        }
    }

    @Override
    public void onError(String requestTag, int nErrCode, int nSubErrCode, String sErrMessage) {
        // A failure changes no state: the fields keep their text and the user can press OK again.
        hideLoading();
        loadingView.setVisibility(View.GONE);
        ErrorHandler.showError(nErrCode, sErrMessage);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.resetCashPwd_navi_backBtn://左返回按钮
                exitWithRefresh(false);
                break;
            case R.id.resetCashPwd_main_okBtn:  //确定按钮
                // The keyboard is hidden and focus cleared before the fields are read, whether or
                // not validation passes.
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                rootView.clearFocus();
                String pwdString = pwdEdit.getText().toString().trim();
                // With the six-character filter, this passes only at exactly six characters after
                // trimming. For example, "12345" gives 5 < 6 and a toast, while "123456" goes on.
                if (pwdString.isEmpty() || pwdString.length() < 6) {
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_setpwd));
                } else {
                    String confirmPwdString = confirmPwdEdit.getText().toString().trim();
                    // The confirmation must be non-empty and, after trimming, equal to the first
                    // entry. For example, "123456" and "123465" differ, so the error_invalid_pwd2
                    // toast shows and no request is sent.
                    if (!confirmPwdString.isEmpty() && pwdString.equals(confirmPwdString)) {
                        newPwd = confirmPwdString;
                        // The overlay goes up before the request so that a second tap can't send
                        // it again while it is pending.
                        loadingView.setVisibility(View.VISIBLE);    //防点击处理
                        showLoading(rootView, R.id.resetCashPwd_matchParent_utilView);
                        HashMap<String, String> bodyList = new HashMap<>();
                        bodyList.put("newDrawPwd", newPwd);
                        // webUtil comes from BaseFragment. The reply arrives in onSuccess or
                        // onError above, carrying the tag "changenewdrawpwd".
                        webUtil.sendRequest(
                                "changenewdrawpwd", bodyList,
                                null, true, true, this
                        );
                    } else
                        ViewHelper.getInstance().showToast(getString(R.string.error_invalid_pwd2));
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is taken as the ContentHost, so it must implement that interface or
        // the cast throws ClassCastException.
        if (containerCallback == null)
            containerCallback = (ContentHost) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.set_reset_cash_pwd, container, false
        );
        //------- 顶部标题部分 -------
        Toolbar naviToolbar = (Toolbar) rootView.findViewById(R.id.resetCashPwd_navi_toolbar);
        ViewHelper.getInstance().setScaledSize(naviToolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviToolbar);
        TextView title = (TextView) rootView.findViewById(R.id.resetCashPwd_navi_titleTv);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        Button back = (Button) rootView.findViewById(R.id.resetCashPwd_navi_backBtn);
        ViewHelper.getInstance().setBackgroundRes(back, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(back, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(
                back, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1
        );
        back.setOnClickListener(this);
        //------- 中部表单内容部分 -------
        int editPadding = ScreenDimens.scaleWidth(30);
        View scrollContentView = rootView.findViewById(R.id.resetCashPwd_scroll_childView);
        ViewHelper.getInstance().setScaledSize(scrollContentView, screenWidth, 550, -1);
        TextView inputDescri1 = (TextView) rootView.findViewById(R.id.resetCashPwd_setPwd_descriTv1);
        inputDescri1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(
                inputDescri1, -1, 80, -1, 5
        );
        TextView inputDescriNote = (TextView) rootView.findViewById(R.id.resetCashPwd_setPwd_descriNoteTv);
        inputDescriNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(
                inputDescriNote, -1, -1, -1, 10
        );
        pwdEdit = (EditText) rootView.findViewById(R.id.resetCashPwd_setPwd_EditTv1);
        ViewHelper.getInstance().setScaledSize(pwdEdit, screenWidth, -1, 80);
        pwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        pwdEdit.setBackgroundResource(R.drawable.common_edit_bg);
        pwdEdit.setPadding(editPadding, 0, 0, 0);
        // Caps input at six characters. Together with the minimum-length check in onClick, this
        // makes six the only length accepted.
        pwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        TextView inputDescri2 = (TextView) rootView.findViewById(R.id.resetCashPwd_setPwd_descriTv2);
        inputDescri2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(
                inputDescri2, -1, 60, -1, 5
        );
        confirmPwdEdit = (EditText) rootView.findViewById(R.id.resetCashPwd_setPwd_EditTv2);
        ViewHelper.getInstance().setScaledSize(confirmPwdEdit, screenWidth, -1, 80);
        confirmPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        confirmPwdEdit.setBackgroundResource(R.drawable.common_edit_bg);
        confirmPwdEdit.setPadding(editPadding, 0, 0, 0);
        // Same cap as the first field, so a longer confirmation can't be typed.
        confirmPwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        okButton = (Button) rootView.findViewById(R.id.resetCashPwd_main_okBtn);
        ViewHelper.getInstance().setScaledSize(okButton, screenWidth, -1, 100);
        ViewHelper.getInstance().setScaledMargins(
                okButton, -1, 80, -1, -1
        );
        okButton.setBackgroundResource(R.drawable.common_green_btn);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        okButton.setOnClickListener(this);
        //------- 滑动附加部分 -------
        loadingView = rootView.findViewById(R.id.resetCashPwd_matchParent_utilView);//加载中块部分

        // Returning true consumes each touch on the overlay, which blocks the form beneath it
        // while it is visible.
        loadingView.setOnTouchListener((view, motionEvent) -> true); //加载中屏蔽点击
        // The keyboard's Next action on the first field moves focus to the confirmation field. Any
        // other action returns false and gets default handling.
        pwdEdit.setOnEditorActionListener((view, i, keyEvent) -> { //捕捉下一项事件
            if (i == EditorInfo.IME_ACTION_NEXT) {
                confirmPwdEdit.requestFocus();
                return true;
            }
            return false;
        });
        confirmPwdEdit.setOnEditorActionListener((view, i, keyEvent) -> { //捕捉提交事件
            // Go on the confirmation field runs the same path as tapping OK, validation included.
            if (i == EditorInfo.IME_ACTION_GO) {
                okButton.performClick();
                return true;
            }
            return false;
        });
        //隐藏虚拟键盘
        ((ScrollView) rootView.findViewById(R.id.resetCashPwd_scroll_scrollView))
                .setOnTouchListener((view, motionEvent) -> {
                    // Any touch-down on the scroll area hides the keyboard. Returning false passes
                    // the event on to the ScrollView, so scrolling still works.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                        CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                    return false;
                });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webUtil != null) {
            // Cancels the request sent by onClick under its tag, because onSuccess and onError
            // touch views of this layout.
            webUtil.cancelRequests("changenewdrawpwd");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the page is switched away from.
        CommonUtil.setSoftInputVisible(getContext(), false, rootView); //页面切换下自动隐藏虚拟键盘
        rootView.clearFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
