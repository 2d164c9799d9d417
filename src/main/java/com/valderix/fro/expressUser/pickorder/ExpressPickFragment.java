/*
 * Runs the courier's pickup confirmation: it shows a photo read from a file path in the fragment
 * arguments and takes a six-character pickup code. Confirm first checks that GPS is on, then
 * requests location permission with code 14. When permission is granted, submitPickup checks the
 * code, shows a blocking overlay and starts an AMap location request. When a fix arrives,
 * onLocationChanged uploads the code, coordinates and photo file as "courierpickup". Success
 * finishes the activity with RESULT_OK. The submitting flag spans these steps and is cleared on
 * each failure path.
 */
package com.valderix.fro.expressUser.pickorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.valderix.fro.expressUser.util.LocationUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.SixPwdEditView;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class ExpressPickFragment extends BaseFragment implements AMapLocationListener, WebUtil.ResultListener, PermissionUtil.PermissionGrant {

    /**
     * Argument key whose value is a file path; the path is decoded for the preview and uploaded
     * again as the request's image file.
     */
    public static String photoArgKey = "Bitmap";
    /**
     * The same name is used to send the request, to filter onSuccess and to cancel pending
     * requests when the view is destroyed.
     */
    private final String apiName = "courierpickup";

    private View rootView;
    private SixPwdEditView pickCodeInput;
    /**
     * Overlay shown from submission until a failure or the activity finishing; its touch listener
     * consumes every touch.
     */
    private View matchView;
    /**
     * Kept so the decoded bitmap can be recycled in onDestroy.
     */
    private Bitmap photo;

    /**
     * Set when submitPickup passes its guard and cleared on a short code, a failed location fix or
     * a request error. A success does not clear it because the activity finishes.
     */
    private boolean submitting = false;
    /**
     * Created lazily on the first valid submission, reused after that and destroyed in onDestroy.
     */
    private AMapLocationClient locationClient;


    /**
     * Returns at once if a submission is pending. Otherwise it validates the code and starts a
     * location request whose result continues the flow in onLocationChanged.
     */
    private void submitPickup() {
        if (submitting) return;
        submitting = true;
        String pickupCode = pickCodeInput.getText().toString();
        // Any code shorter than six characters is rejected. For example, "12345" clears the input,
        // shows a toast and resets the flag, and no location request is made.
        if (TextUtils.isEmpty(pickupCode) || pickupCode.length() < 6) {
            pickCodeInput.setText(null);
            ViewHelper.getInstance().showToast(getString(R.string.empty_pickup_code));
            submitting = false;
            return;
        }
        matchView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.expressConfirmPick_confirm_matchUtilView);

        if (locationClient == null) {
            locationClient = new AMapLocationClient(getContext());
            locationClient.setLocationOption(new AMapLocationClientOption()
                    .setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn));
        }
        // The listener is registered again on each attempt because onLocationChanged unregisters
        // it. Stopping before starting makes each attempt begin a new location request.
        locationClient.setLocationListener(this);
        locationClient.stopLocation();
        locationClient.startLocation();
    }

    /**
     * If GPS is off, only a dialog offering the location settings is shown and nothing is
     * submitted, so the user must tap confirm again afterwards. Otherwise the permission request's
     * result returns through the PermissionGrant callbacks.
     */
    private void checkLocationPermission() {
        if (!LocationUtils.isGpsEnabled(getContext())) {
            CommonAlertDialog alertDialog = new CommonAlertDialog(getContext(), false,
                    getContext().getString(R.string.expressOrderGPSTitle),
                    getContext().getString(R.string.expressOrderGPSMessage),
                    getContext().getString(R.string.expressGPSDialogCancel),
                    getContext().getString(R.string.expressGPSDialogGoSetting));
            alertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {
                }

                @Override
                public void onRightClick() {
                    LocationUtils.openLocationSettings(ExpressPickFragment.this);
                }
            });
            alertDialog.show();
        } else {
            // This request code must match the checks in onPermissionGranted and
            // onPermissionDenied, which ignore any other code.
            final int requestCode = 14;
            PermissionUtil.requestFragmentPermissions(ExpressPickFragment.this, requestCode, LocationUtils.REQUIRED_PERMISSIONS, false);
        }
    }


    /********** UI **********/

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View rootView) {
        Toolbar appBar = rootView.findViewById(R.id.expressConfirmToolbar);
        TextView titlleTv = rootView.findViewById(R.id.orderPickTitleTv);
        ImageButton backBtn = rootView.findViewById(R.id.expressConfirmBackBtn);
        ImageView photoPreview = rootView.findViewById(R.id.expressConfirmPhotoPreviewIv);
        TextView pickCodeHintTv = rootView.findViewById(R.id.expressConfirmPickCodeHintTv);
        pickCodeInput = rootView.findViewById(R.id.expressConfirmPickCodeTv);
        Button confirmBtn = rootView.findViewById(R.id.expressConfirmPickBtn);
        matchView = rootView.findViewById(R.id.expressConfirmPick_confirm_matchUtilView);

        titlleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        // Sizes are given in design units and scaled against the screen width, so the layout keeps
        // its proportions on different screens.
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledSize(appBar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewHelper.getInstance().setScaledSize(photoPreview, screenWidth, 500, 500);
        ViewHelper.getInstance().setScaledSize(pickCodeHintTv, screenWidth, 500, -1);
        ViewHelper.getInstance().setScaledSize(pickCodeInput, screenWidth, 500, 100);
        ViewHelper.getInstance().setScaledSize(confirmBtn, screenWidth, 500, 90);

        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(photoPreview, -1, 60, -1, -1);
        ViewHelper.getInstance().setScaledMargins(pickCodeHintTv, -1, 60, -1, -1);
        ViewHelper.getInstance().setScaledMargins(pickCodeInput, -1, 20, -1, -1);
        ViewHelper.getInstance().setScaledMargins(confirmBtn, -1, 80, -1, -1);

        pickCodeHintTv.setMinHeight(ScreenDimens.scaleWidth(30));

        ViewStyles.applyAppBarStyle(appBar);
        pickCodeInput.setShowText(true);

        //hide keyboard
        this.rootView.setOnTouchListener((View v1, MotionEvent event) -> {
            CommonUtil.setSoftInputVisible(getContext(), false, pickCodeInput);
            return true;
        });

        //prevent clicking on rootView
        matchView.setOnTouchListener((View v2, MotionEvent event) -> true);

        //set event handlers
        backBtn.setOnClickListener((View v3) -> {
            // Leaving with the back button reports RESULT_CANCELED to the calling activity.
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        });

        // Confirm never submits directly; it always goes through the GPS and permission checks
        // first.
        confirmBtn.setOnClickListener((View v4) -> checkLocationPermission());


        // Requires arguments holding the photo path under photoArgKey; the decoded bitmap is kept
        // in photo so it can be recycled later.
        photo = BitmapFactory.decodeFile(getArguments().getString(photoArgKey));
        photoPreview.setImageBitmap(photo);
    }


    /********** Permission Interface **********/

    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 14) {
            submitPickup();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        if (requestCode == 14) {
            // On denial, the dialog's right button opens the app settings. The submitting flag was
            // never set on this path, so confirm can be tapped again.
            CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false,
                    getString(R.string.reminder),
                    getString(R.string.expressOrderDetailNoLocationPermission),
                    getString(R.string.cancel), getString(R.string.certain));
            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {
                }

                @Override
                public void onRightClick() {
                    CommonUtil.openAppSettings(getActivity(), false);
                }
            });
            dialog.show();
        }
    }


    /********** Location Interface **********/

    @Override
    public void onLocationChanged(AMapLocation location) {
        // An error code of 0 means the fix succeeded. The code is read again from the input at
        // this point, and picCount "1" matches the single file "myPicture1" attached below.
        if (location.getErrorCode() == 0) {
            HashMap<String, String> textParams = new HashMap<>();
            textParams.put("picCount", "1");
            textParams.put("pickupCode", pickCodeInput.getText().toString());
            textParams.put("lat", String.valueOf(location.getLatitude()));
            textParams.put("lon", String.valueOf(location.getLongitude()));


            ArrayList<WebUtil.fileDataObject> files = new ArrayList<>();
            files.add(new WebUtil.fileDataObject("myPicture1", "image/jpeg", getArguments().getString(photoArgKey)));
            // The fragment itself receives the result through onError and onSuccess.
            webUtil.sendRequest(apiName, textParams, files, true, true, this);
        } else {
            // A failed fix resets the flag and overlay and shows a toast, so the user can tap
            // confirm again.
            submitting = false;
            matchView.setVisibility(View.GONE);
            hideLoading();
            ViewHelper.getInstance().showToastRes(R.string.expressPickPoitionError);
        }
        // Runs after both branches so a later location update cannot start a second upload;
        // submitPickup registers the listener again on the next attempt.
        locationClient.stopLocation();
        locationClient.unRegisterLocationListener(this);
    }


    /********** WebUtil Interface **********/

    @Override
    public void onError(String apiName, int genericErrorCode, int detailErrorCode, String jsonMsg) {
        // Clears the code input as well, so the user has to re-enter the code before retrying.
        submitting = false;
        pickCodeInput.setText(null);
        ErrorHandler.showError(genericErrorCode, jsonMsg);
        matchView.setVisibility(View.GONE);
        hideLoading();
    }

    @Override
    public void onSuccess(String apiName, String stringResult) {
        // Acts only on this fragment's own API. The submitting flag stays set because the activity
        // is finished here.
        if (apiName.equals(this.apiName)) {
            ViewHelper.getInstance().showToastRes(R.string.expressPickSuccess);
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }


    /********** Fragment lifecycle **********/

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because bindViews attaches its keyboard-hiding listener to this.rootView
        // rather than to its parameter, and the loading overlay is shown inside it.
        rootView = inflater.inflate(R.layout.express_fragment_pickup_confirm, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, after onCreateView has assigned rootView, which bindViews depends
        // on.
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The bitmap is recycled and the location client is unregistered, destroyed and set to
        // null, so any later submitPickup would build a new client.
        super.onDestroy();
        if (photo != null)
            photo.recycle();
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(this);
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels requests still pending under apiName when the view is torn down.
        webUtil.cancelRequests(apiName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the system result to PermissionUtil together with this fragment, which implements
        // its PermissionGrant callbacks.
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

}
