/*
 * Shows the phone-and-password sign-in screen and turns a valid form into a SessionUtil login
 * call, whose callbacks route the user onward. Button taps and the keyboard's Go action both pass
 * through onClick, which checks the phone and password before calling login. The loading overlay
 * is shown before that call and hidden in onLoginFailed or onLoginSucceeded. A successful login
 * either rejects userType 1 with a dialog and a logout, or saves the credentials and swaps to
 * RootContainerActivity. Each onResume also asks for the guide-page advert until one answer has
 * arrived, storing it and preloading its image when the URL changes.
 */
package com.valderix.fro.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.guide.GuideAdverPage;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widgetPage.ResultStateMain;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class LoginMain extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener, SessionUtil.LoginCallback {
    private String TAG = LoginMain.class.getSimpleName();
    /**
     * Taken from the host activity in onCreate, so that activity must implement ContentHost or the
     * cast throws; the sign-up and forgot-password buttons navigate through it.
     */
    private ContentHost container;
    private View rootView;
    private EditText phoneEdit, passwordEdit;
    private Button signInButton;
    /**
     * Kept from the last sign-in tap so onLoginSucceeded can save the same values once the
     * asynchronous login returns.
     */
    private String phone, password;
    /**
     * Overlay shown while login runs; it shares the consuming touch listener, so taps on it hide
     * the keyboard and do not reach the form beneath.
     */
    private View progressView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (container == null) container = (ContentHost) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parameter named container shadows the ContentHost field inside this method, so here
        // it means the parent ViewGroup; attachToRoot is false because the fragment manager adds
        // the view itself.
        rootView = inflater.inflate(R.layout.login_signin_main, container, false);

        //navigation bar
        Button signUpButton = (Button) rootView.findViewById(R.id.loginMain_navi_signUpBtn);
        signUpButton.setBackgroundResource(R.drawable.common_orange_btn);
        ViewHelper.getInstance().setScaledSize(signUpButton, screenWidth, 130, 65);
        signUpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setMargins(signUpButton, ScreenDimens.scaledMargin, ScreenDimens.scaledMargin, ScreenDimens.scaledMargin, ViewGroup.LayoutParams.MATCH_PARENT);
        signUpButton.setOnClickListener(this);

        //background
        ImageView bgImage = (ImageView) rootView.findViewById(R.id.loginMain_navi_bgImv);
        ViewHelper.getInstance().setBackgroundImage(bgImage, R.drawable.courier_login_signin);
        // Height keeps the background at a 375:300 aspect ratio of the screen width, for example
        // 1080 * 300 / 375 = 864 px; the multiplication comes first so the integer division does
        // not round the ratio to 0.
        ViewHelper.getInstance().setSize(bgImage, screenWidth, screenWidth * 300 / 375);

        int paddingHorizontalSize = ScreenDimens.scaleWidth(30);
        View titleView = rootView.findViewById(R.id.loginMain_signIn_titleView);
        ViewHelper.getInstance().setScaledSize(titleView, screenWidth, 550, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView titleTv = (TextView) rootView.findViewById(R.id.loginMain_signIn_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        ViewHelper.getInstance().setScaledSize(titleTv, screenWidth, 180, 80);

        View titleLineLeft = rootView.findViewById(R.id.loginMain_signIn_titleLineLeft);
        ViewHelper.getInstance().setScaledSize(titleLineLeft, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 2);

        View titleLineRight = rootView.findViewById(R.id.loginMain_signIn_titleLineRight);
        ViewHelper.getInstance().setScaledSize(titleLineRight, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 2);

        TextView phoneTv = (TextView) rootView.findViewById(R.id.loginMain_account_descriTv);
        phoneTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(phoneTv, screenWidth, 550, 50);
        ViewHelper.getInstance().setScaledMargins(phoneTv, ViewGroup.LayoutParams.MATCH_PARENT, 10, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        phoneEdit = (EditText) rootView.findViewById(R.id.loginMain_account_numberEditTv);
        ViewHelper.getInstance().setScaledSize(phoneEdit, screenWidth, 550, 80);
        phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        phoneEdit.setBackgroundResource(R.drawable.common_edit_bg);
        phoneEdit.setPadding(paddingHorizontalSize, 0, 0, 0);

        TextView pwdTv = (TextView) rootView.findViewById(R.id.loginMain_pwd_descriTv);
        pwdTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(pwdTv, screenWidth, 550, 50);
        ViewHelper.getInstance().setScaledMargins(pwdTv, ViewGroup.LayoutParams.MATCH_PARENT, 20, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        passwordEdit = (EditText) rootView.findViewById(R.id.loginMain_account_pwdEditTv);
        ViewHelper.getInstance().setScaledSize(passwordEdit, screenWidth, 550, 80);
        passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        passwordEdit.setBackgroundResource(R.drawable.common_edit_bg);
        passwordEdit.setPadding(paddingHorizontalSize, 0, 0, 0);

        signInButton = (Button) rootView.findViewById(R.id.loginMain_signIn_goBtn);
        ViewHelper.getInstance().setScaledSize(signInButton, screenWidth, 550, 100);
        signInButton.setBackgroundResource(R.drawable.common_green_btn);
        ViewHelper.getInstance().setScaledMargins(signInButton, ViewGroup.LayoutParams.MATCH_PARENT, 60, ViewGroup.LayoutParams.MATCH_PARENT, 20);
        signInButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        signInButton.setOnClickListener(this);

        TextView buttonJump = (TextView) rootView.findViewById(R.id.loginMain_forgetPwd_goBtn);
        ViewHelper.getInstance().setScaledSize(buttonJump, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        buttonJump.setMinWidth(ScreenDimens.scaleWidth(180));
        buttonJump.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setUnderline(buttonJump);
        buttonJump.setOnClickListener(this);

        View childView = rootView.findViewById(R.id.loginMain_scroll_childView);
        progressView = rootView.findViewById(R.id.loginMain_matchParent_utilView);
        // The listener returns true, consuming every touch, so a tap anywhere outside the fields
        // hides the soft keyboard and clears focus.
        childView.setOnTouchListener(touchListener);

        rootView.setOnTouchListener(touchListener);
        progressView.setOnTouchListener(touchListener);

        // Returning true for Next tells the IME the action was handled; any other action falls
        // back to default handling.
        phoneEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordEdit.requestFocus();
                return true;
            }
            return false;
        });

        // Go routes through performClick so the same validation in onClick runs as for a real tap.
        passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                signInButton.performClick();
                return true;
            }
            return false;
        });

        // Prefills the phone field from the login preferences; with nothing stored the default
        // empty string leaves the field blank.
        String sLoginName = ExpressApplication.getInstance().getAppContext().getSharedPreferences(PrefStore.loginPrefs,
                Context.MODE_PRIVATE).getString("loginPhone", "");
        phoneEdit.setText(sLoginName);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        BaseFragment fragment = null;
        // Unknown ids return at once, so replaceFragment is reached only from the sign-up and
        // forgot-password cases, which always set fragment.
        switch (v.getId()) {
            default:
                return;

            case R.id.loginMain_signIn_goBtn:
                CommonUtil.setSoftInputVisible(getContext(), false, rootView);
                rootView.clearFocus();

                phone = phoneEdit.getText().toString().trim();
                // Any trimmed phone under 11 characters is rejected, for example a 10-digit entry;
                // 11 or more characters pass.
                if (phone.isEmpty() || phone.length() < 11) {
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_phone));
                    return;
                }

                password = passwordEdit.getText().toString().trim();
                // Passwords must be at least 8 characters after trimming spaces from both ends.
                if (password.isEmpty() || password.length() < 8) {
                    ViewHelper.getInstance().showToast(getString(R.string.empty_invalid_password));
                    return;
                }

                // The overlay must be visible before login starts, because only the login
                // callbacks hide it again.
                progressView.setVisibility(View.VISIBLE);
                showLoading(rootView, R.id.loginMain_matchParent_utilView);
                SessionUtil.getInstance().login(phone, password, this);
                return;

            case R.id.loginMain_navi_signUpBtn:
                fragment = SignUpMain.newInstance();
                break;

            case R.id.loginMain_forgetPwd_goBtn:
                fragment = FindPwdMain.newInstance(ResultStateMain.forgetPwdState);
                break;
        }

        container.replaceFragment(fragment, true, true, false);
    }


    /**
     * Errors from the advert request are dropped; since advertShown stays false, the request is
     * sent again on the next onResume.
     */
    @Override
    public void onError(String method, int code, int messageResId, String message) {
    }

    @Override
    public void onLoginFailed(int code, int messageResId, String message) {
        hideLoading();
        progressView.setVisibility(View.GONE);
        ErrorHandler.showError(code, message);
    }

    /**
     * hasSession false means the login returned without a session, which ends in the
     * invalid-name-or-password toast. With a session, userType 1 is refused, and any other type
     * proceeds into the app.
     */
    @Override
    public void onLoginSucceeded(boolean hasSession, int userType) {
        hideLoading();
        if (hasSession) {
            //判断userType是否是快递员类型，若是则提示并登出
            if (userType == 1) {
                this.hideLoading();
                progressView.setVisibility(View.GONE);

                final CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false,
                        getString(R.string.reminder), getString(R.string.invalid_courier_byInner), null,
                        getString(R.string.certain));
                dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {

                    }
                });
                dialog.show();
                // The session just created is ended, and the method returns before the credentials
                // are saved, so a refused account is never stored as the last login.
                SessionUtil.getInstance().logout(true);
                return;
            }

            // Only reached for a session whose type is not 1; stores the phone and password taken
            // at tap time.
            PrefStore.saveLoginPhone(phone, password);

            Intent intent = new Intent();
            intent.setClass(getActivity(), RootContainerActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            // Finishing the host activity removes the login screen from the back stack, so Back
            // from the main screen does not return here.
            getActivity().finish();
            return;
        }

        hideLoading();
        progressView.setVisibility(View.GONE);
        ViewHelper.getInstance().showToast(getString(R.string.invalid_login_nameOrPwd));
    }

    @Override
    public void onSuccess(String method, String sJsonString) {

        // Only the advert method is handled; the name is compared ignoring case, matching the
        // string sent in requestGuideAdver.
        if (method.equalsIgnoreCase("showposterimage")) {
            Gson gson = new Gson();
            ResultData.getGuideAdverResult result = gson.fromJson(sJsonString, ResultData.getGuideAdverResult.class);
            handleAdvert(result.iAdvertURL, result.iAdvertExpired, result.iIsClick, result.iClickURL);
        }

    }

    /**
     * Set only when an advert answer is handled, which stops requestGuideAdver from asking again
     * on later resumes of this fragment.
     */
    private boolean advertShown;

    /**
     * An empty or null URL clears any stored advert. Otherwise the stored URL is read before
     * saveAdvert overwrites it, so the comparison is against the previous answer. The expiry and
     * click data are saved on every call, but the image is fetched only when the URL is new or
     * differs ignoring case.
     */
    private void handleAdvert(String url, String expireDate, int iIsClick, String iClickUrl) {
        advertShown = true;
        if (url == null || TextUtils.isEmpty(url)) {
            PrefStore.clearGuideAdver();
            return;
        }

        boolean needToLoad;
        String preAdvertUrl = PrefStore.getGuideAdverPrefs().getString("iAdverUrl", "");
        if (preAdvertUrl == null || TextUtils.isEmpty(preAdvertUrl)) {
            needToLoad = true;
        } else {
            needToLoad = !preAdvertUrl.equalsIgnoreCase(url);
        }

        //保存服务器返回的【引导页】广告url、有效期
        PrefStore.saveAdvert(url, expireDate, iIsClick, iClickUrl);

        //广告url有变化时预加载广告图片
        if (needToLoad) {
            // Size and disk caching match the guide page's image height, so a later display of the
            // same URL at that size can be served from Glide's cache.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(screenWidth, GuideAdverPage.adverImageHeight)
                    .placeholder(R.drawable.common_default_pic); // resource placeholder to use.
            // The empty target only exists to start the download and cache it; Glide.with(this)
            // ties the request to this fragment's lifecycle.
            Glide.with(this).load(url).apply(options).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

                }
            });

        }
    }

    /**
     * Shared by the root, the scroll child and the progress overlay; returning true consumes the
     * touch so nothing beneath reacts.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            rootView.clearFocus();
            return true;
        }
    };

    /**
     * Hides the keyboard when leaving so it does not stay open over the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        CommonUtil.setSoftInputVisible(getContext(), false, rootView);
        rootView.clearFocus();
    }

    /**
     * The request carries no parameters; the answer arrives in onSuccess under the same method
     * name.
     */
    private void requestGuideAdver() {
        if (advertShown) return;

        //查询引导页广告
        Map<String, String> paramsMap = new HashMap<>();
        webUtil.sendRequest("showposterimage", paramsMap, null, false, false, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        requestGuideAdver();
    }
}
