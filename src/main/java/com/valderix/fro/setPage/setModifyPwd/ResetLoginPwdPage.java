/*
 * Shows a screen where the user types a new login password twice and submits it as the
 * "changenewpassword" request. newInstance packs the page type and phone into the arguments, and
 * onCreate reads them back. The page type decides whether the request carries the phone with no
 * session or only the password under the logged-in session. This fragment receives both the clicks
 * and the web result: onClick checks the input and locks the controls, and onError unlocks them.
 * onSuccess logs out any current session, saves the phone and password, opens the login screen and
 * finishes this activity.
 */
package com.valderix.fro.setPage.setModifyPwd;

import android.content.Intent;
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
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.widgetPage.ResultStateMain;

import java.util.HashMap;

public class ResetLoginPwdPage extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener{
    /**
     * Set in onCreate by casting the hosting activity, so that activity must implement ContentHost
     * or the cast throws. The back button uses it to pop this fragment.
     */
    private ContentHost host;
    private String tag = ResetLoginPwdPage.class.getSimpleName();
    private View rootView;
    /**
     * Compared with the ResultStateMain codes in onClick; a value matching none of them makes the
     * OK click return without sending anything.
     */
    private int pageType;
    /**
     * phone comes from the arguments and can be null for page types that never send it;
     * newPassword is set only after both fields pass the checks, so onSuccess saves the confirmed
     * value.
     */
    private String phone,newPassword;

    //Views
    private EditText newPwdEdit,confirmPwdEdit;
    private Button okBtn;

    /**
     * pageValue decides which request parameters are sent. phone is sent only for forgetPwdState, but
     * it is always saved after success.
     */
    public static ResetLoginPwdPage newInstance(int pageValue,String phone){
        ResetLoginPwdPage fragment = new ResetLoginPwdPage();
        Bundle bundle = new Bundle();
        // These keys must match the ones onCreate reads, or the phone comes back null and the page
        // type comes back 0.
        bundle.putString("phone",phone);
        bundle.putInt("pageValue",pageValue);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onError(String jsonMethod, int code, int errorCode, String message) {
        hideLoading();
        this.okBtn.setClickable(true);
        this.newPwdEdit.setClickable(true);
        this.confirmPwdEdit.setClickable(true);
        ErrorHandler.showError(code,message);
    }

    @Override
    public void onSuccess(String jsonMethod, String sJsonString) {
        Logger.log(tag,"didFinish sJsonString====" + sJsonString);
        if (jsonMethod.equalsIgnoreCase("changenewpassword")){
            //**忘記密碼後設定密碼成功
            if(SessionUtil.getInstance().isLoggedIn()){//再次帳號切換：登出之前的帳號
                SessionUtil.getInstance().logout(false);
            }
            // newPassword holds the trimmed, confirmed text from onClick. phone is the value from
            // the arguments, whatever the page type.
            PrefStore.saveLoginPhone(phone,newPassword);
            Intent intent = new Intent(getActivity(),ModalActivityContainer.class);
            intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
            startActivity(intent);
            // overridePendingTransition has to come right after startActivity so the slide
            // animation applies to that transition.
            getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

            // Finishing the activity removes this page, so Back from the login screen does not
            // come back to it.
            getActivity().finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.resetPwd_navi_backBtn:
                host.popFragment();
                break;
            case R.id.resetPwd_setLoginPwd_okBtn:
                // The keyboard is hidden and focus cleared before the checks, so this also happens
                // when a check fails and shows a toast.
                CommonUtil.setSoftInputVisible(getContext(),false,rootView);
                rootView.clearFocus();

                String newPwd = newPwdEdit.getText().toString().trim();
                // Uses the trimmed text, so it needs at least 8 characters once the ends are
                // stripped; for example "  abc1234  " trims to 7 characters and is rejected.
                if(newPwd.isEmpty() || newPwd.length()<8){
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_setpwd));
                    return;
                }
                String rePwd = confirmPwdEdit.getText().toString().trim();
                // Both values are trimmed before the exact comparison, so "password1 " and
                // "password1" count as equal.
                if(rePwd.isEmpty() || !newPwd.equals(rePwd)){
                    ViewHelper.getInstance().showToast(getString(R.string.error_invalid_pwd2));
                    return;
                }
                newPassword = rePwd;
                // The fields and the button stay unclickable while the request runs; onError makes
                // them clickable again, and on success the activity finishes.
                newPwdEdit.setClickable(false);
                confirmPwdEdit.setClickable(false);
                this.okBtn.setClickable(false);
                showLoading(rootView,R.id.resetPwd_setLoginPwd_okBgView);
                boolean isLogin;
                HashMap<String,String> params = new HashMap<>();
                // forgetPwdState sends the phone with no session (isLogin false). The others
                // send only the password and rely on the logged-in session.
                if(pageType == ResultStateMain.forgetPwdState){
                    params.put("phone",phone);
                    params.put("newPwd",this.newPassword);
                    isLogin = false;
                }else if(pageType == ResultStateMain.stateCodeModifyLoginPwd ||
                        pageType == ResultStateMain.stateCodeFindLoginPwd){
                    params.put("newPwd",this.newPassword);
                    isLogin = true;
                }else{
                    return;
                }
                // The result comes back to this fragment's onError or onSuccess under the same
                // method name that onDestroyView cancels.
                webUtil.sendRequest("changenewpassword",params,null,true,isLogin,this);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(host == null){
            host = (ContentHost)getActivity();
        }
        phone = getArguments().getString("phone");
        pageType = getArguments().getInt("pageValue");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_reset_pwd,container,false);
        // Tool Bar
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.resetPwd_navi_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar,screenWidth,-1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);
        TextView titleTv = (TextView) rootView.findViewById(R.id.resetPwd_navi_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp40);
        //Back
        Button backBtn = (Button)rootView.findViewById(R.id.resetPwd_navi_backBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(backBtn,screenWidth,64,64);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin,-1, ScreenDimens.scaledMargin,-1);
        backBtn.setOnClickListener(this);

        // These sizes are design values turned into pixels by ScreenDimens.scaleWidth, so they
        // grow and shrink with the screen.
        int descriHeight = ScreenDimens.scaleWidth(100);
        int tbMargin = ScreenDimens.scaleWidth(120);
        int setLeftPadding = ScreenDimens.scaleWidth(30);
        int setMiddleMargin = ScreenDimens.scaleWidth(25);

        // == Child View ==
        View scrollView = rootView.findViewById(R.id.resetPwd_scroll_childView);
        ViewHelper.getInstance().setScaledSize(scrollView, screenWidth,550,-1);
        //-- Set Password
        TextView descriTv1 = (TextView)rootView.findViewById(R.id.resetPwd_setPwd_descriTv1);
        descriTv1.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        descriTv1.setMinHeight(descriHeight);
        ViewHelper.getInstance().setMargins(descriTv1,-1,tbMargin,-1,-1);
        newPwdEdit = (EditText)rootView.findViewById(R.id.resetPwd_setPwd_EditTv1);
        ViewHelper.getInstance().setScaledSize(newPwdEdit,screenWidth,-1,80);
        newPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        newPwdEdit.setBackgroundResource(R.drawable.common_edit_bg);
        newPwdEdit.setPadding(setLeftPadding,0,0,0);

        TextView descriTv2 = (TextView)rootView.findViewById(R.id.resetPwd_setPwd_descriTv2);
        descriTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        descriTv2.setMinHeight(descriHeight);
        ViewHelper.getInstance().setMargins(descriTv2,-1,setMiddleMargin,-1,-1);
        confirmPwdEdit = (EditText)rootView.findViewById(R.id.resetPwd_setPwd_EditTv2);
        ViewHelper.getInstance().setScaledSize(confirmPwdEdit,screenWidth,-1,80);
        confirmPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        confirmPwdEdit.setBackgroundResource(R.drawable.common_edit_bg);
        confirmPwdEdit.setPadding(setLeftPadding,0,0,0);
        //-- Ok
        okBtn = (Button) rootView.findViewById(R.id.resetPwd_setLoginPwd_okBtn);
        ViewHelper.getInstance().setScaledSize(okBtn,screenWidth,-1,100);
        ViewHelper.getInstance().setMargins(okBtn,-1,tbMargin,-1,-1);
        okBtn.setBackgroundResource(R.drawable.common_green_btn);
        okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        okBtn.setOnClickListener(this);

        // The keyboard's Next action moves the cursor to the confirm field; returning true tells
        // the system the action was handled.
        newPwdEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                confirmPwdEdit.requestFocus();
                return true;
            }
            return false;
        });
        // The keyboard's Go action on the confirm field clicks OK, so it runs the same checks and
        // request as tapping the button.
        confirmPwdEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                okBtn.performClick();
                return true;
            }
            return false;
        });

        ScrollView scroll = (ScrollView) rootView.findViewById(R.id.resetPwd_scroll_scrollView);
        // Touching down on the scroll area hides the keyboard. Returning false lets the ScrollView
        // still handle the touch and scroll.
        scroll.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                CommonUtil.setSoftInputVisible(getContext(),false,rootView);
            }
            return false;
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webUtil != null){
            webUtil.cancelRequests("changenewpassword");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonUtil.setSoftInputVisible(getContext(),false,rootView);
        rootView.clearFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
