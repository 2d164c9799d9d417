/*
 * A dialog-style fragment collects a six-character sign code, a sign type and, for two of the
 * types, a remark. It then takes one high-accuracy location fix and submits all of these as the
 * "inputsigncode" request. Control runs from the confirm button through a GPS check and a location
 * permission request, then into startLocating, onLocationChanged and finally onSuccess or onError.
 * The requesting flag is shared by these steps so that a second confirm tap is ignored while an
 * attempt is in flight; the failure and cancel branches clear it. The host activity's window state
 * is saved on create and restored when the view is destroyed.
 */
package com.valderix.fro.expressUser.signorder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.LocationUtils;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.SixPwdEditView;

import java.util.HashMap;
import java.util.Locale;

/**
 * The class is its own location listener, web result listener and permission callback, so each
 * asynchronous step of a sign attempt reports back to this same instance and can read the fields
 * set by the step before it.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class ExpressSignDialog extends BaseFragment implements AMapLocationListener, WebUtil.ResultListener, PermissionUtil.PermissionGrant {
    private final String TAG = ExpressSignDialog.class.getSimpleName();
    // Request code passed when the GPS dialog sends the user to the system location settings.
    private final int gpsRequestCode = 0x1001;
    // Read only when signType is 2 or 3, which are the types that make the remark group visible.
    private EditText remarkEditText;
    @FunctionalInterface
    public interface ResultCallback {
        void onResult(String info);
    }
    private ContentHost hostActivity;
    private AMapLocationClient locationClient;
    private SixPwdEditView codeView;
    private TextView codeErrorTv;
    // Covers the form from the moment a valid code starts locating until onError or a failed
    // location fix hides it again.
    private View progressBarLayout;
    // Captured in onCreate before the soft-input mode is changed, and given back to the window in
    // onDestroyView.
    private Bundle windowState;
    // The radio listener sets receiver to 1, others to 2 and courier to 3; the default of 1
    // matches the receiver button that initViews checks.
    private int signType = 1; // 1-收件人本人签收；2-他人签收；3-快递员签收
    private ResultCallback resultCallback;
    // Enforced by the TextWatcher on remarkEditText rather than by an input filter.
    private final int maxRemarkLength = 120;

    // Set when confirm starts an attempt and cleared on each failure or cancel path, so repeated
    // taps cannot start overlapping location or network requests.
    private boolean requesting = false;

    // Returns a float pixel size for text; for example, with widthScale 1.5 a size of 20 gives
    // 30.0 px.
    private float scaleSize(float size) {
        return ScreenDimens.widthScale * size;
    }

    /**
     * 新建一个dialog类
     * @return 当前dialog类
     */
    public static ExpressSignDialog newInstance() {
        return new ExpressSignDialog();
    }

    // Same scaling as scaleSize but truncated to int; for example, widthScale 1.33 and size 70
    // give 93.1, stored as 93.
    private int toPixels(float size) { return (int)(ScreenDimens.widthScale * size); }

    // Sizes every view to the screen-width scale and wires all listeners; it needs the inflated
    // view, so it runs from onViewCreated.
    private void initViews(View contentView) {
        ConstraintLayout contentLayout = contentView.findViewById(R.id.expressSignContentLayout);

        ViewHelper.getInstance().setScaledSize(contentLayout, screenWidth, 550, -1);
        contentLayout.setMinHeight((int)(ScreenDimens.widthScale * 480));

        View bgView = contentView.findViewById(R.id.expressSignBgView);
        ViewHelper.getInstance().setScaledMargins(bgView, 0, 20, 0, 0);
        TextView titleTv = contentView.findViewById(R.id.expressSignTitleTv);
        ViewHelper.getInstance().setScaledSize(titleTv, screenWidth, 256, 64);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        TextView codeHintTv = contentView.findViewById(R.id.expressSignCodeHintTv);
        codeHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(codeHintTv, -1, 54, -1, 10);
        codeHintTv.setMinHeight(ScreenDimens.scaleWidth(80));

        codeView = contentView.findViewById(R.id.expressSignCodeView);
        ViewHelper.getInstance().setScaledSize(codeView, screenWidth, 480, 90);
        codeView.setShowText(true);

        codeErrorTv = contentView.findViewById(R.id.expressSignCodeErrorTv);
        ViewHelper.getInstance().setScaledMargins(codeErrorTv, 0, 10, 0, 0);
        codeErrorTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(codeErrorTv, screenWidth, 480, -1);

        ScrollView scrollView = contentView.findViewById(R.id.expressSignScrollView);

        final RadioButton receiverSignRb = contentView.findViewById(R.id.expressSignReceiverSignRb);
        final RadioButton courierSignRb = contentView.findViewById(R.id.expressSignCourierSignRb);
        final RadioButton othersSignRb  = contentView.findViewById(R.id.expressSignOthersSignRb);

        TextView receiverHintTv = contentView.findViewById(R.id.expressSignReceiverSignHint);
        TextView othersSignTv = contentView.findViewById(R.id.expressSignOthersSignHint);
        TextView courierSignTv =  contentView.findViewById(R.id.expressSignCourierSignHint);
        receiverHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(20));
        othersSignTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(20));
        courierSignTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(20));

        ViewHelper.getInstance().setScaledMargins(receiverSignRb, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledPadding(receiverHintTv, 0, 12, 0, 0);
        // goneBottomMargin applies only while the view this hint's bottom is constrained to is
        // GONE, giving the hint its own bottom spacing.
        ConstraintLayout.LayoutParams constraintParam = (ConstraintLayout.LayoutParams) receiverHintTv.getLayoutParams();
        constraintParam.goneBottomMargin = (int)(ScreenDimens.widthScale * 20);
        receiverHintTv.setLayoutParams(constraintParam);

        // limit the scroll view height once it has been measured
        scrollView.post(()->{
            ConstraintLayout.LayoutParams constraintParam2 = (ConstraintLayout.LayoutParams) scrollView.getLayoutParams();
            constraintParam2.matchConstraintMinHeight = scrollView.getHeight();
            constraintParam2.matchConstraintMaxHeight = scrollView.getHeight() + toPixels(70);
            constraintParam2.constrainedHeight = true;
            scrollView.setLayoutParams(constraintParam2);
        });

        final Group remarkGroup = contentView.findViewById(R.id.expressSignRemarkGroup);
        TextView remarkHintTv = contentView.findViewById(R.id.expressSignRemarkHint);
        remarkEditText = contentView.findViewById(R.id.expressSignRemarkEtv);
        TextView maxCharTv = contentView.findViewById(R.id.expressSignRemarkNote);
        remarkHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(24));
        remarkEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(26));
        maxCharTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(20));

        ViewHelper.getInstance().setScaledPadding(remarkHintTv, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledPadding(remarkEditText, 0, 12, 0, 0);
        ViewHelper.getInstance().setScaledPadding(maxCharTv, 0, 12, 0, 20);

        Button cancelBtn = contentView.findViewById(R.id.expressSignCancelBtn);
        ViewHelper.getInstance().setScaledSize(cancelBtn, screenWidth, -1, 100);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        Button confirmBtn = contentView.findViewById(R.id.expressSignConfirmBtn);
        ViewHelper.getInstance().setScaledSize(confirmBtn, screenWidth, -1, 100);
        confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        progressBarLayout = contentView.findViewById(R.id.expressSignProgressBarLayout);

        // Cancel leaves without calling resultCallback.
        cancelBtn.setOnClickListener((View v)-> hostActivity.popFragment());

        confirmBtn.setOnClickListener((View v)-> checkLocationPermission());

        // Scrolls back to the top when the code field gains focus, so the field and its error text
        // are not left scrolled out of view.
        codeView.setOnFocusChangeListener((View v, boolean hasFocus)-> {
            if(hasFocus) {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        RadioButton othersRb = othersSignRb, corierRb = courierSignRb;
        // Makes the three buttons mutually exclusive by hand: the checked one unchecks the other
        // two. Those unchecks re-enter this listener with isChecked false and are ignored, so the
        // calls do not cascade.
        CompoundButton.OnCheckedChangeListener signTypeRbListener = (CompoundButton buttonView, boolean isChecked)-> {
            if(isChecked) {
                int checkedId = buttonView.getId();
                switch (checkedId){
                    case R.id.expressSignOthersSignRb:
                        receiverSignRb.setChecked(false);
                        corierRb.setChecked(false);
                        remarkGroup.setVisibility(View.VISIBLE);
                        signType = 2;
                        // Posted so the scroll runs after the newly visible remark group has been
                        // laid out; scrolling at once would stop short of it.
                        scrollView.post(()->scrollView.fullScroll(ScrollView.FOCUS_DOWN));
                        break;
                    case R.id.expressSignCourierSignRb:
                        receiverSignRb.setChecked(false);
                        othersRb.setChecked(false);
                        remarkGroup.setVisibility(View.VISIBLE);
                        signType = 3;
                        scrollView.post(()->scrollView.fullScroll(ScrollView.FOCUS_DOWN));
                        break;
                    case R.id.expressSignReceiverSignRb:
                        corierRb.setChecked(false);
                        othersRb.setChecked(false);
                        signType = 1;
                        remarkGroup.setVisibility(View.GONE);
                        break;
                }
            }
        };
        // The hint labels act as larger tap targets that check their radio button and go through
        // the same listener.
        receiverHintTv.setOnClickListener((View v)-> receiverSignRb.setChecked(true));
        courierSignTv.setOnClickListener((View v)-> courierSignRb.setChecked(true));
        othersSignTv.setOnClickListener((View v)-> othersSignRb.setChecked(true));
        receiverSignRb.setOnCheckedChangeListener(signTypeRbListener);
        othersSignRb.setOnCheckedChangeListener(signTypeRbListener);
        courierSignRb.setOnCheckedChangeListener(signTypeRbListener);
        // Done after the listeners are attached so that the listener sets signType to 1 and hides
        // the remark group.
        receiverSignRb.setChecked(true);

        remarkEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Logger.debug(TAG, String.format(Locale.CHINA,"before: \n\t%s\n\tstart: %d\n\tcount: %d\n\tafter: %d",
                        charSequence, i, i1, i2));
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Logger.debug(TAG, String.format(Locale.CHINA,"on: \n\t%s\n\tstart: %d\n\tbefore: %d\n\tcount: %d",
                        charSequence, i, i1, i2));
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // truncate the remark to the maximum length
                if(editable.length() > maxRemarkLength) {
                    Logger.debug(TAG, "Delete: "+editable.length());
                    char[] temp = new char[maxRemarkLength];
                    editable.getChars(0, maxRemarkLength, temp, 0);
                    editable.clear();
                    editable.append(String.valueOf(temp));
                }
            }
        });
    }

    @SuppressWarnings("all")
    private void showLocationPermissionDialog(){
        CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false,
                getString(R.string.reminder), getString(R.string.permission_explanation_location_sign),
                getString(R.string.cancel), getString(R.string.certain));
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {
                requesting = false;
            }

            @Override
            public void onRightClick() {
                if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    PermissionUtil.requestFragmentPermissions(ExpressSignDialog.this, 14,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, false);
                } else {
                    CommonUtil.openAppSettings(getContext(), false);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case 14:
                startLocating();
                break;
        }
    }

    public void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }
    // error callback
    @Override
    public void onError(String originalUrl, int type, int subType, String errorCode) {
        requesting = false;
        ErrorHandler.showError(type, errorCode);
        codeErrorTv.setVisibility(View.VISIBLE);
        codeView.setText(null);
        progressBarLayout.setVisibility(View.GONE);
    }

    // success callback
    @Override
    public void onSuccess(String originUrl, String r) {
        Logger.debug(TAG, "didFinishLoading");
        if(resultCallback!=null) {
            hostActivity.popFragment();
            resultCallback.onResult("");
        }
    }

    // Entry point for the confirm button. It returns at once if an attempt is already running, and
    // hides any earlier code error before a new attempt.
    public void checkLocationPermission() {
        Logger.info(TAG, "checkPermission isRequesting===" + requesting);
        if(requesting)
            return;
        requesting = true;
        codeErrorTv.setVisibility(View.INVISIBLE);
        // With GPS off, no permission is requested. Both dialog buttons clear requesting, so after
        // returning from settings the user must tap confirm again.
        if (LocationUtils.isGpsEnabled(getContext())) {
            PermissionUtil.requestFragmentPermissions(this, 14,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, false);
        } else {
            CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false,
                    getContext().getString(R.string.expressSignGPSTitle), getContext().getString(R.string.expressSignGPSMessage),
                    getContext().getString(R.string.expressGPSDialogCancel), getContext().getString(R.string.expressGPSDialogGoSetting));
            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {
                    requesting = false;
                }

                @Override
                public void onRightClick() {
                    requesting = false;
                    LocationUtils.openLocationSettingsForResult(ExpressSignDialog.this, gpsRequestCode);
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        switch (requestCode){
            case 14:
                requesting = false;
                showLocationPermissionDialog();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    // Checks the code before any location work; for example, "12345" has length 5 and ends the
    // attempt with a toast. The client is created once with a one-shot, high-accuracy option and
    // then reused. The listener is set again on each call because onLocationChanged unregisters
    // it.
    public void startLocating() {
        signCode = codeView.getText().toString();
        if(TextUtils.isEmpty(signCode) || signCode.length()<6)  {
            ViewHelper.getInstance().showToast(getString(R.string.empty_sign_code));
            requesting = false;
            return;
        }
        progressBarLayout.setVisibility(View.VISIBLE);
        CommonUtil.setSoftInputVisible(getContext(), true, codeView);
        if(locationClient==null) {
            locationClient = new AMapLocationClient(getContext());
            AMapLocationClientOption clientOption = new AMapLocationClientOption()
                    .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                    .setOnceLocation(true);
            locationClient.setLocationOption(clientOption);
        }
        locationClient.setLocationListener(this);
        locationClient.startLocation();
    }

    // Captured in startLocating, so the value submitted is the one that passed the length check
    // even if the field changes while locating.
    private String signCode = null;
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if(aMapLocation.getErrorCode()==0) {
            HashMap<String, String> map = new HashMap<>();
            map.put("signCode", signCode);
            map.put("lat", String.valueOf(aMapLocation.getLatitude()));
            map.put("lon", String.valueOf(aMapLocation.getLongitude()));
            map.put("signType", String.valueOf(signType));
            if(signType==2||signType==3) {
                map.put("signRemark", remarkEditText.getEditableText().toString());
            }

            // The result arrives in onSuccess or onError, since this fragment is passed as the
            // listener.
            webUtil.sendRequest("inputsigncode", map, null, true, true, this);
        } else {
            requesting = false;
            progressBarLayout.setVisibility(View.GONE);
            ViewHelper.getInstance().showToastRes(R.string.invalid_sign_location);
        }
        locationClient.unRegisterLocationListener(this);
        locationClient.stopLocation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = (ContentHost) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window =  getActivity().getWindow();
        if(window!=null) {
            windowState = window.saveHierarchyState();
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.express_sign_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        CommonUtil.setSoftInputVisible(getContext(), false, codeErrorTv);
        if(windowState!=null)
            getActivity().getWindow().restoreHierarchyState(windowState);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if(locationClient!=null) {
            locationClient.unRegisterLocationListener(this);
            locationClient.onDestroy();
            locationClient = null;
        }
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        CommonUtil.setSoftInputVisible(getContext(), true, codeView);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }
}
