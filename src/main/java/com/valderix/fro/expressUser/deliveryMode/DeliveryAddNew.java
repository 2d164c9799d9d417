/*
 * Shows the three delivery methods the server returns, lets the user pick one, and submits an
 * application for it. onCreateView builds and scales the views. On first creation it calls
 * loadDeliveryMethods, and onSuccess takes the first three returned entries as the public, moto
 * and car methods. bindDeliveryInfo writes their names and statuses and then calls
 * refreshTypeViews, which styles the rows and the confirm button for selectedType. For iId 3,
 * confirming also needs a plate, a date and two photos: a photo tap sets pickTarget, asks for a
 * permission, starts the gallery or camera, and onActivityResult stores the compressed file's
 * path. The fields outlive the view, so a recreated view rebinds from dataLoaded without a new
 * request.
 */
package com.valderix.fro.expressUser.deliveryMode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.setPage.PictureModeDialog;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.PhotoHelper;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Acts as its own click listener, network result listener and permission callback. The same
 * instance is handed to webUtil.sendRequest and PermissionUtil, so every network and permission
 * result comes back through the overrides below.
 */
public class DeliveryAddNew extends BaseFragment implements View.OnClickListener,
        WebUtil.ResultListener, PermissionUtil.PermissionGrant{


    private Resources resources;
    private ContentHost container;
    /**
     * Set to true as soon as a getalldeliverymethod response arrives, even when it holds fewer
     * than three methods. onCreateView reads it to decide between rebinding stored data and
     * sending a new request.
     */
    private boolean dataLoaded; //标志是否获取服务器数据填充到界面上了
    /**
     * Stays null until a response with at least three methods arrives. motoInfo and carInfo are
     * assigned in the same step, so bindDeliveryInfo and refreshTypeViews use the null check on
     * publicInfo alone as their guard for all three.
     */
    private DeliveryInfo publicInfo; //商业物流信息
    private DeliveryInfo motoInfo; //摩托车物流信息
    private DeliveryInfo carInfo; //车辆物流信息
    /**
     * Assigned only inside refreshTypeViews, so it remains null until data has been bound. The
     * confirm handler shows a toast instead of submitting while it is null.
     */
    private DeliveryInfo selectedInfo; //用户选择的物流信息

    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    /**
     * Holds the date as year-month-day with a 1-based month and no zero padding. It is restored
     * onto carDateBtn when the view is recreated. Submission reads the button text, not this
     * field.
     */
    private String carDate;
    private ArrayAdapter plateAdapter;
    private ArrayAdapter provinceAdapter;
    /**
     * Plate prefixes for the currently selected province, kept in a field so that a recreated view
     * can rebuild the spinner adapter without knowing the province again.
     */
    private String[] plateOptions;
    /**
     * Prefixed to the typed number to form the carNumber parameter, so for prefix P and input
     * 12345 the server receives P12345.
     */
    private String selectedPlate;
    /**
     * Absolute paths of the compressed copies written by PhotoHelper. Both stay null until a photo
     * is picked for that slot, and submission for iId 3 refuses to proceed while either is null.
     */
    private String carPicPath;
    private String carIdPicPath;

    private View rootView;
    /**
     * Its touch listener in onCreateView consumes every touch, so while it is visible the form
     * underneath cannot be used.
     */
    private View loadingView; //整个界面的遮罩loadingView, 请求数据时使用

    private ImageButton publicIcon;
    private TextView publicNameTv; //物流名称
    private TextView publicWeightTv; //物流描述
    private TextView publicStatusTv; //申请状态

    private ImageButton motoIcon;
    private TextView motoNameTv; //物流名称
    private TextView motoWeightTv; //物流描述
    private TextView motoStatusTv; //申请状态

    private ImageButton carIcon;
    private TextView carNameTv; //物流名称
    private TextView carWeightTv; //物流描述
    private TextView carStatusTv; //申请状态

    private View carDetailView;
    private Spinner plateSpinner;
    private EditText carNumberEdit;
    private Button carDateBtn;
    private ImageView carPicImv;
    private ImageView carIdImv;

    private TextView okBtn;

    private String tag = DeliveryAddNew.class.getSimpleName();

    private final int TYPE_PUBLIC = 0;
    private final int TYPE_MOTO = 1;
    private final int TYPE_CAR = 2;
    /**
     * Kept across view recreation. Tapping a row before data arrives still changes it, and the
     * matching styles appear once bindDeliveryInfo runs.
     */
    private int selectedType = TYPE_PUBLIC;

    /**
     * These two are never passed to startActivityForResult. They are stored in pickTarget to tell
     * onActivityResult which image slot the chosen photo fills.
     */
    private final int REQ_CAR_PIC = 9;
    private final int REQ_CAR_ID = 10;
    /**
     * The gallery and camera results come back with these codes, which onPermissionGranted starts
     * them with.
     */
    private final int REQ_GALLERY = 506;
    private final int REQ_CAMERA = 507;

    /**
     * Output file path read from the camera intent's extra before the camera starts.
     * onActivityResult reads it back, sets it to null when the captured file is missing or empty,
     * and onDestroy hands it to PhotoHelper for deletion.
     */
    private String cameraPicPath;
    /**
     * -1 means no slot has been chosen. A gallery or camera result that arrives while it is -1
     * still gets compressed, but neither path field nor image view is updated.
     */
    private int pickTarget = -1;

    /**
     * Each option only requests a permission. Code 5 (camera) and code 4 (storage) come back
     * through onRequestPermissionsResult and PermissionUtil to onPermissionGranted or
     * onPermissionDenied, which is where the actual picker starts.
     */
    private PictureModeDialog.PictureModeListener pickListener = new PictureModeDialog.PictureModeListener() {
        @Override
        public void onCameraSelected() {
            PermissionUtil.requestFragmentPermission(DeliveryAddNew.this, 5, Manifest.permission.CAMERA, false);
        }

        @Override
        public void onAlbumSelected() {
            PermissionUtil.requestFragmentPermission(DeliveryAddNew.this, 4, Manifest.permission.READ_EXTERNAL_STORAGE, false);
        }
    };


    /**
     * 请求服务器获取全部物流方式信息
     */
    private void loadDeliveryMethods() {
        // Both the mask and the base-class loading indicator are shown here. onSuccess and onError
        // each hide both, so every request started here must end in one of those callbacks.
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.deliveryMode_addNew_matchUitlView);

        HashMap<String, String> hashMap = new HashMap<>();
        // Sends no parameters. The reply arrives in onSuccess or onError tagged with this API
        // name, which onDestroyView also cancels.
        webUtil.sendRequest("getalldeliverymethod", hashMap, null, true, true, this);
    }

    /**
     * 拿到物流信息后，为界面元素填充物流信息
     */
    private void bindDeliveryInfo() {
        // Guard for a response that had fewer than three methods, or for a call from onCreateView
        // before any data exists. Nothing is written and the rows keep their layout defaults.
        if (publicInfo == null) {
            return;
        }

        publicNameTv.setText(publicInfo.iMethodName);
        publicWeightTv.setText(publicInfo.iWeight);

        motoNameTv.setText(motoInfo.iMethodName);
        motoWeightTv.setText(motoInfo.iWeight);

        carNameTv.setText(carInfo.iMethodName);
        carWeightTv.setText(carInfo.iWeight);

        // iIsHad drives each status label: 1 means already owned, 2 means an application is
        // pending, and any other value means the user can still apply.
        if (publicInfo.iIsHad == 1) { //已申请，当前用户已拥有商业物流
            publicStatusTv.setText(getString(R.string.deliveryMode_addNew_applied));
            publicStatusTv.setTextColor(Color.WHITE);
            publicStatusTv.setBackgroundResource(R.drawable.bg_round_rect_green_fill);
        }
        else if (publicInfo.iIsHad == 2) { //申请中，当前用户正在申请商业物流
            publicStatusTv.setText(getString(R.string.deliveryMode_addNew_applying));
            publicStatusTv.setTextColor(resources.getColor(R.color.colorTextDark));
            publicStatusTv.setBackgroundResource(R.drawable.bg_round_rect_white_fill);
            // The pending state also disables the label. Nothing in this fragment re-enables it,
            // so the disabled state lasts as long as the view.
            publicStatusTv.setEnabled(false);
            publicStatusTv.setFocusable(false);
        }else { //未申请，当用户没有该物流方式，可以提交申请，直接按「确认」按钮即可
            publicStatusTv.setText(getString(R.string.deliveryMode_addNew_notApply));
            publicStatusTv.setTextColor(Color.parseColor("#AEAEAE"));
            publicStatusTv.setBackgroundResource(0);
        }

        if (motoInfo.iIsHad == 1) { //已申请，当前用户已拥有摩托车物流
            motoStatusTv.setText(getString(R.string.deliveryMode_addNew_applied));
            motoStatusTv.setTextColor(Color.WHITE);
            motoStatusTv.setBackgroundResource(R.drawable.bg_round_rect_green_fill);
        }else if (motoInfo.iIsHad == 2) { //申请中，当前用户正在申请摩托车物流
            motoStatusTv.setText(getString(R.string.deliveryMode_addNew_applying));
            motoStatusTv.setTextColor(resources.getColor(R.color.colorTextDark));
            motoStatusTv.setBackgroundResource(R.drawable.bg_round_rect_white_fill);
            motoStatusTv.setEnabled(false);
            motoStatusTv.setFocusable(false);
        }else { //未申请，当用户没有该物流方式，可以提交申请，直接按「确认」按钮即可
            motoStatusTv.setText(getString(R.string.deliveryMode_addNew_notApply));
            motoStatusTv.setTextColor(Color.parseColor("#AEAEAE"));
            motoStatusTv.setBackgroundResource(0);
        }

        // For an owned or pending car method the detail form is hidden here. refreshTypeViews
        // shows it again only when the car row is selected and iIsHad is neither 1 nor 2.
        if (carInfo.iIsHad == 1 || carInfo.iIsHad == 2) { //已申请或申请中

            if (carInfo.iIsHad == 1) {
                carStatusTv.setText(getString(R.string.deliveryMode_addNew_applied));
                carStatusTv.setTextColor(Color.WHITE);
                carStatusTv.setBackgroundResource(R.drawable.bg_round_rect_green_fill);
            }else if (carInfo.iIsHad == 2){ //申请中，当前用户正在申请车辆物流
                carStatusTv.setText(getString(R.string.deliveryMode_addNew_applying));
                carStatusTv.setTextColor(Color.parseColor("#AEAEAE"));
                carStatusTv.setBackgroundResource(R.drawable.bg_round_rect_white_fill);
                carStatusTv.setEnabled(false);
            }

            carDetailView.setVisibility(View.GONE);
        }else {
            carStatusTv.setText(getString(R.string.deliveryMode_addNew_notApply));
            carStatusTv.setTextColor(Color.parseColor("#AEAEAE"));
            carStatusTv.setBackgroundResource(0);
        }

        // Run last so that the highlight, selectedInfo and the confirm button match the
        // selectedType chosen before the data arrived, which is the public type by default.
        refreshTypeViews();
    }

    /**
     * 用户选择了某一种类型后，刷新所有界面元素
     * 如文字颜色/文字样式/背景/是否可操作等
     */
    private void refreshTypeViews() {
        // Before data arrives a row tap only records selectedType. Styling is deferred until
        // bindDeliveryInfo calls this method.
        if (publicInfo == null) {
            return;
        }

        // Every branch follows the same pattern. It points selectedInfo at the chosen method,
        // gives that icon its pressed drawable and the others their normal drawable, and uses dark
        // text for the chosen row and light text for the rest. The confirm button's label,
        // background and enabled state come from that method's iIsHad.
        if (selectedType == TYPE_PUBLIC) {
            selectedInfo = publicInfo;
            carDetailView.setVisibility(View.GONE);

            ViewHelper.getInstance().setBackgroundRes(publicIcon, R.drawable.deliver_public_press);
            ViewHelper.getInstance().setBackgroundRes(motoIcon, R.drawable.deliver_moto_nor);
            ViewHelper.getInstance().setBackgroundRes(carIcon, R.drawable.deliver_car_nor);

            publicNameTv.setTextColor(resources.getColor(R.color.colorTextDark));
            publicWeightTv.setTextColor(resources.getColor(R.color.colorTextDark));

            motoNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
            motoWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));

            carNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
            carWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));

            // Values 1 and 2 disable the button with the white style. Any other value, including 0
            // or an unexpected number, enables it with the green style.
            if (publicInfo.iIsHad == 1) {
                okBtn.setText(getString(R.string.deliveryMode_addNew_applied));
                okBtn.setEnabled(false);
                okBtn.setBackgroundResource(R.drawable.common_white_btn);
                okBtn.setTextColor(Color.parseColor("#AEAEAE"));
            }else if(publicInfo.iIsHad == 2) {
                okBtn.setText(getString(R.string.deliveryMode_addNew_applying));
                okBtn.setEnabled(false);
                okBtn.setBackgroundResource(R.drawable.common_white_btn);
                okBtn.setTextColor(Color.parseColor("#AEAEAE"));
            }else {
                okBtn.setText(getString(R.string.deliveryMode_addNew_goApply));
                okBtn.setEnabled(true);
                okBtn.setBackgroundResource(R.drawable.common_green_btn);
                okBtn.setTextColor(Color.WHITE);
            }

        } else if (selectedType == TYPE_MOTO) {
            selectedInfo = motoInfo;
            carDetailView.setVisibility(View.GONE);

            ViewHelper.getInstance().setBackgroundRes(publicIcon, R.drawable.deliver_public_nor);
            ViewHelper.getInstance().setBackgroundRes(motoIcon, R.drawable.deliver_moto_press);
            ViewHelper.getInstance().setBackgroundRes(carIcon, R.drawable.deliver_car_nor);

            publicNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
            publicWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));

            motoNameTv.setTextColor(resources.getColor(R.color.colorTextDark));
            motoWeightTv.setTextColor(resources.getColor(R.color.colorTextDark));

            carNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
            carWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));

            if (motoInfo.iIsHad == 1) {
                okBtn.setText(getString(R.string.deliveryMode_addNew_applied));
                okBtn.setEnabled(false);
                okBtn.setBackgroundResource(R.drawable.common_white_btn);
                okBtn.setTextColor(Color.parseColor("#AEAEAE"));
            }else if(motoInfo.iIsHad == 2) {
                okBtn.setText(getString(R.string.deliveryMode_addNew_applying));
                okBtn.setEnabled(false);
                okBtn.setBackgroundResource(R.drawable.common_white_btn);
                okBtn.setTextColor(Color.parseColor("#AEAEAE"));
            }else {
                okBtn.setText(getString(R.string.deliveryMode_addNew_goApply));
                okBtn.setEnabled(true);
                okBtn.setBackgroundResource(R.drawable.common_green_btn);
                okBtn.setTextColor(Color.WHITE);
            }

        } else if (selectedType == TYPE_CAR) {
            // Unlike the other two branches, this one does not hide carDetailView up front. The
            // form becomes visible only when the car method can still be applied for.
            selectedInfo = carInfo;

            ViewHelper.getInstance().setBackgroundRes(publicIcon, R.drawable.deliver_public_nor);
            ViewHelper.getInstance().setBackgroundRes(motoIcon, R.drawable.deliver_moto_nor);
            ViewHelper.getInstance().setBackgroundRes(carIcon, R.drawable.deliver_car_press);

            publicNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
            publicWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));

            motoNameTv.setTextColor(resources.getColor(R.color.colorTextLight));
            motoWeightTv.setTextColor(resources.getColor(R.color.colorTextLight));

            carNameTv.setTextColor(resources.getColor(R.color.colorTextDark));
            carWeightTv.setTextColor(resources.getColor(R.color.colorTextDark));

            if (carInfo.iIsHad == 1) {
                carDetailView.setVisibility(View.GONE);
                okBtn.setText(getString(R.string.deliveryMode_addNew_applied));
                okBtn.setEnabled(false);
                okBtn.setBackgroundResource(R.drawable.common_white_btn);
                okBtn.setTextColor(Color.parseColor("#AEAEAE"));
            }else if(carInfo.iIsHad == 2) {
                carDetailView.setVisibility(View.GONE);
                okBtn.setText(getString(R.string.deliveryMode_addNew_applying));
                okBtn.setEnabled(false);
                okBtn.setBackgroundResource(R.drawable.common_white_btn);
                okBtn.setTextColor(Color.parseColor("#AEAEAE"));
            }else {
                carDetailView.setVisibility(View.VISIBLE);
                okBtn.setText(getString(R.string.deliveryMode_addNew_goApply));
                okBtn.setEnabled(true);
                okBtn.setBackgroundResource(R.drawable.common_green_btn);
                okBtn.setTextColor(Color.WHITE);
            }
        }
    }


    @Override
    public void onPermissionGranted(int requestCode) {
        // Code 4 comes from onAlbumSelected. The picker result comes back to this fragment with
        // REQ_GALLERY.
        if (requestCode == 4) {
            // Picks one image from the shared image collection. The returned content URI is
            // resolved to a file path in onActivityResult.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQ_GALLERY);

        } else if (requestCode == 5) {
            // When PhotoHelper returns null, no camera is started and cameraPicPath keeps its
            // earlier value.
            Intent cameraIntent = PhotoHelper.getInstance().createCameraIntent();
            if (cameraIntent != null) {
                cameraPicPath = cameraIntent.getStringExtra("froCameraPic");
                // Started from the host activity, so the result with REQ_CAMERA goes to the
                // activity's onActivityResult. The REQ_CAMERA branch below runs only when that
                // result reaches this fragment.
                getActivity().startActivityForResult(cameraIntent, REQ_CAMERA);
            }
        }
    }

    @Override
    public void onError(String sAPI, int statusCode, int errorCode, String errorText) {
        // Only hides the masks and reports the error. dataLoaded stays false after a failed load,
        // so the next onCreateView sends the request again.
        loadingView.setVisibility(View.GONE);
        hideLoading();
        ErrorHandler.showError(statusCode, errorText);
    }

    @Override
    public void onSuccess(String sAPI, String sJsonString) {
        Logger.d(tag, "didFinish sJsonString====" + sJsonString);
        Gson gson = new Gson();
        loadingView.setVisibility(View.GONE);
        hideLoading();

        // The API name is compared without regard to case, and responses with any other name are
        // ignored apart from hiding the masks.
        if (sAPI.equalsIgnoreCase("getalldeliverymethod")) {
            // Set before the size check, so a short list still counts as loaded, and a recreated
            // view calls bindDeliveryInfo, which returns early on the null publicInfo.
            dataLoaded = true;
            ResultData.getAllDeliveryModeResult result = gson.fromJson(sJsonString,
                    ResultData.getAllDeliveryModeResult.class);
            ArrayList<DeliveryInfo> methodList = new ArrayList<>();
            // A null or empty list leaves methodList empty, which the size check below then
            // rejects.
            if (result.iMethodList != null && result.iMethodList.size() > 0) {
                methodList.addAll(result.iMethodList);
            }

            // For example, a list of two methods returns here. All three infos stay null and
            // selectedInfo stays null, so the confirm button only shows a toast.
            if (methodList.size() < 3) {
                return;
            }
            // The methods are matched by position alone: index 0 is treated as public, 1 as moto
            // and 2 as car, whatever their iId values are. Entries after the third are ignored.
            publicInfo = methodList.get(0);
            motoInfo = methodList.get(1);
            carInfo = methodList.get(2);

            bindDeliveryInfo();

        } else if (sAPI.equalsIgnoreCase("adddeliverymethod")) {
            //提交成功，刷新外面界面，并，关闭本界面
            Intent intent = new Intent();
            intent.putExtra("needRefresh", true);
            ModalActivityContainer container = (ModalActivityContainer) getActivity();
            container.finishWithResult(intent);
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onPermissionDenied(int requestCode) {
        // shouldShowRequestPermissionRationale returns false when the system will not explain the
        // request again, for example after the user chose not to be asked again. Only then does
        // the dialog below offer to open the app settings.
        if (requestCode == 4) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }

            CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, getString(R.string.reminder),
                    getString(R.string.Permission_StorageSate_setting), getString(R.string.cancel),
                    getString(R.string.certain));
            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {

                }

                @Override
                public void onRightClick() {
                    CommonUtil.openAppSettings(getContext(), false);

                }
            });
            dialog.show();

        } else if (requestCode == 5) {
            // Same rule as code 4, applied to the camera permission and its own message text.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                return;
            }

            CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, getString(R.string.reminder),
                    getString(R.string.Permission_camera_setting), getString(R.string.cancel),
                    getString(R.string.certain));
            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {

                }

                @Override
                public void onRightClick() {
                    CommonUtil.openAppSettings(getContext(), false);

                }
            });
            dialog.show();
        }
    }

    /**
     * provinceCode is the position selected in the province spinner. The provider's array must be
     * non-empty, because its first entry becomes selectedPlate before the user touches the plate
     * spinner.
     */
    public void loadPlateOptions(int provinceCode) {
        plateOptions = CarNumberProvider.getInstance().getCarNumbers(provinceCode);
        plateAdapter = new ArrayAdapter(getContext(), R.layout.courier_delivery_spinner_view,
                plateOptions);
        plateAdapter.setDropDownViewResource(R.layout.express_statics_date_spinner_dropdown_item);
        plateSpinner.setAdapter(plateAdapter);
        selectedPlate = plateOptions[0];
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so a slot that already holds a picture keeps
        // it.
        if (resultCode == Activity.RESULT_OK) {
            File file = null;
            if (requestCode == REQ_GALLERY) {
                // Assumes a non-null intent whenever a gallery result is RESULT_OK.
                Uri uri = data.getData();
                // Resolves a file path from the content URI through the DATA column. The raw URI
                // path is used when the query yields no readable row.
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(uri, proj, null,
                        null, null);
                // Starts from the URI's own path so that a missing cursor, a missing DATA column
                // or a null value still leaves a candidate path for compression.
                String pickPath = uri.getPath();
                if (cursor != null) {
                    try {
                        int col = cursor.getColumnIndex(proj[0]);
                        if (cursor.moveToFirst() && col >= 0 && !cursor.isNull(col)) {
                            pickPath = cursor.getString(col);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // PhotoHelper writes a compressed copy of the source image. A null or missing
                // result aborts, and the stored paths and image views stay unchanged.
                file = PhotoHelper.getInstance().saveCompressedImage(pickPath,
                        null, "profile", 500);
                if (file == null || !file.exists()) {
                    return;
                }

                // pickTarget was set when the user tapped one of the two image views, so the same
                // result fills whichever slot was tapped last.
                if (pickTarget == REQ_CAR_PIC) {
                    carPicPath = file.getAbsolutePath();
                    GlideUtil.loadFragmentUrlWithLoading(this, carPicPath).into(carPicImv);
                }else if (pickTarget == REQ_CAR_ID) {
                    carIdPicPath = file.getAbsolutePath();
                    GlideUtil.loadFragmentUrlWithLoading(this, carIdPicPath).into(carIdImv);
                }

            } else if (requestCode == REQ_CAMERA) {
                // Read from the field that onPermissionGranted filled, because the camera writes
                // to that path rather than returning image data.
                String profilePath = cameraPicPath;
                if (profilePath == null) {
                    return;
                }
                File imgFile = new File(profilePath);
                Logger.d(tag, "________profilePath===_____" + profilePath);
                // An empty or missing capture is treated as a failure. Clearing cameraPicPath
                // makes a later camera result return early until a new camera intent sets the path
                // again.
                if (imgFile.exists() && imgFile.length() > 0) {
                    file = PhotoHelper.getInstance().saveCompressedImage(profilePath,
                            null, "profile", 500);
                    if (file == null || !file.exists()) {
                        return;
                    }

                    if (pickTarget == REQ_CAR_PIC) {
                        carPicPath = file.getAbsolutePath();
                        GlideUtil.loadFragmentUrlWithLoading(this, carPicPath).into(carPicImv);
                    }else if (pickTarget == REQ_CAR_ID) {
                        carIdPicPath = file.getAbsolutePath();
                        GlideUtil.loadFragmentUrlWithLoading(this, carIdPicPath).into(carIdImv);
                    }

                } else {
                    cameraPicPath = null;
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Handles the back button, the three method rows, the date button, both photo slots and
        // the confirm button. Other view ids fall through with no effect.
        switch (view.getId()) {
            case R.id.deliveryMode_addNew_naviLeftBtn: //返回按钮
                container.popFragment();
                break;

            case R.id.deliveryMode_addNew_publicBtnView: //商业物流方式
                // Tapping the row that is already selected returns without restyling.
                if (selectedType == TYPE_PUBLIC) {
                    return;
                }
                selectedType = TYPE_PUBLIC;
                refreshTypeViews();
                break;

            case R.id.deliveryMode_addNew_motoBtnView: //摩托车物流方式
                if (selectedType == TYPE_MOTO) {
                    return;
                }
                selectedType = TYPE_MOTO;
                refreshTypeViews();
                break;

            case R.id.deliveryMode_addNew_carBtnView: //车辆物流方式
                if (selectedType == TYPE_CAR) {
                    return;
                }
                selectedType = TYPE_CAR;
                refreshTypeViews();
                break;

            case R.id.deliveryMode_addNew_carDateBtn:
                // The dialog is created once and then reused, so it keeps the user's last choice.
                // Its starting date and its latest allowed date both come from calendar, which was
                // captured when the view was created.
                if (datePickerDialog == null) {
                    final int year = calendar.get(Calendar.YEAR);
                    final int month = calendar.get(Calendar.MONTH);
                    final int day = calendar.get(Calendar.DAY_OF_MONTH);

                    datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                            // DatePicker months are 0-based, so m is 0 for the first month and the
                            // text shows 1.
                            carDate = y + "-" + (m + 1) + "-" + d;
                            carDateBtn.setText(carDate);
                        }
                    }, year, month, day);
                    // Dates after the moment calendar was captured cannot be chosen.
                    datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                }

                datePickerDialog.show();

                break;

            case R.id.deliveryMode_addNew_carPicImv: //行车证照片
                // Recorded before the dialog opens because the result arrives later in
                // onActivityResult, which reads it to pick the slot.
                pickTarget = REQ_CAR_PIC;
                PictureModeDialog dialog = new PictureModeDialog(getContext());
                dialog.setListener(pickListener);
                dialog.show();
                break;

            case R.id.deliveryMode_addNew_carIDImv: //身份证照片
                pickTarget = REQ_CAR_ID;
                PictureModeDialog dialog2 = new PictureModeDialog(getContext());
                dialog2.setListener(pickListener);
                dialog2.show();
                break;

            case R.id.deliveryMode_addNew_okBtn: //确认按钮
                if (selectedInfo == null) {
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_selected));
                    return;
                }
                // Only iIsHad 1 is rejected here. A pending method is already blocked by the
                // disabled button that refreshTypeViews set.
                if (selectedInfo.iIsHad == 1) {
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_applyRepeat));
                    return;
                }

                HashMap<String, String> hashMap = new HashMap<>();
                ArrayList<WebUtil.fileDataObject> fileList = new ArrayList<>();

                // Only the method with iId 3 needs the extra form fields and the two photo
                // uploads. Every other method sends methodId alone.
                if (selectedInfo.iId == 3) {
                    String carNumber = carNumberEdit.getText().toString().trim();
                    // The trimmed number must have at least five characters. For example, AB12 has
                    // four and is rejected, while AB123 passes.
                    if (carNumber.isEmpty() || carNumber.length() < 5) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_carNumber));
                        return;
                    }

                    // This local shadows the field and reads the button text, which onCreateView
                    // fills with today's date. In normal use it is therefore never empty.
                    String carDate = carDateBtn.getText().toString().trim();
                    if (carDate.isEmpty()) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_carDate));
                        return;
                    }

                    if (carPicPath == null) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_carPic));
                        return;
                    }

                    // The first photo is added before the second one is checked. If the second is
                    // missing the method returns, and the partly filled list is discarded with it.
                    WebUtil.fileDataObject carPicFile = new WebUtil.fileDataObject("myPicture1",
                            "image/jpeg", carPicPath);
                    fileList.add(carPicFile);

                    if (carIdPicPath == null) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_deliveryMode_carIDPic));
                        return;
                    }

                    WebUtil.fileDataObject carIdFile = new WebUtil.fileDataObject("myPicture2",
                            "image/jpeg", carIdPicPath);
                    fileList.add(carIdFile);

                    hashMap.put("carNumber", selectedPlate + carNumber);
                    hashMap.put("carDate", carDate);
                    hashMap.put("carPic", "2");
                }

                // Sent for every method. For iId 3 it goes alongside the car fields and the two
                // files in the same request.
                hashMap.put("methodId", "" + selectedInfo.iId);

                loadingView.setVisibility(View.VISIBLE);
                showLoading(rootView, R.id.deliveryMode_addNew_matchUitlView);
                // The file list is empty for methods other than iId 3. Success ends in onSuccess,
                // which closes the screen with needRefresh.
                webUtil.sendRequest("adddeliverymethod", hashMap, fileList, true, true, this);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached once from the host activity and kept across view recreation. The back button uses
        // it to pop this fragment.
        if (container == null) {
            container = (ContentHost)getActivity();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inside this method the container parameter shadows the ContentHost field of the same
        // name, so the field must be reached as this.container here.
        rootView = inflater.inflate(R.layout.courier_delivery_addnew, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.deliveryMode_addNew_toolbar);
        // Sizes are passed as design values and scaled against screenWidth by ViewHelper, with -1
        // leaving that dimension unchanged. The same pattern repeats for the views below.
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button naviLeftBtn = (Button) rootView.findViewById(R.id.deliveryMode_addNew_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviLeftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(naviLeftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviLeftBtn.setOnClickListener(this);

        TextView midTV = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_naviMidTv);
        midTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        // One scaled height used as the minimum height of every text row, so the rows line up
        // across the three method blocks.
        final int viewHeight = ScreenDimens.scaleWidth(50);

        TextView titleTv = (TextView)rootView.findViewById(R.id.deliveryMode_addNew_titleTv);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(titleTv, screenWidth, 600, 130);

        View publicBtnView = rootView.findViewById(R.id.deliveryMode_addNew_publicBtnView);
        publicBtnView.setOnClickListener(this);
        publicIcon = (ImageButton) rootView.findViewById(R.id.deliveryMode_addNew_publicIcon);
        ViewHelper.getInstance().setScaledSize(publicIcon, screenWidth, 90, 90);

        publicNameTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_publicNameTv);
        publicNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        publicNameTv.setMinHeight(viewHeight);

        publicWeightTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_publicWeightTv);
        publicWeightTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        publicWeightTv.setMinHeight(viewHeight);

        publicStatusTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_publicApplyStatusTv);
        publicStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(publicStatusTv, screenWidth, 150, -1);
        publicStatusTv.setMinHeight(viewHeight);

        View motoBtnView = rootView.findViewById(R.id.deliveryMode_addNew_motoBtnView);
        motoBtnView.setOnClickListener(this);

        motoIcon = (ImageButton) rootView.findViewById(R.id.deliveryMode_addNew_motoIcon);
        ViewHelper.getInstance().setScaledSize(motoIcon, screenWidth, 90, 90);

        motoNameTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_motoNameTv);
        motoNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        motoNameTv.setMinHeight(viewHeight);

        motoWeightTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_motoWeightTv);
        motoWeightTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        motoWeightTv.setMinHeight(viewHeight);

        motoStatusTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_motoApplyStatusTv);
        motoStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(motoStatusTv, screenWidth, 150, -1);
        motoStatusTv.setMinHeight(viewHeight);

        View carBtnView = rootView.findViewById(R.id.deliveryMode_addNew_carBtnView);
        carBtnView.setOnClickListener(this);

        carIcon = (ImageButton) rootView.findViewById(R.id.deliveryMode_addNew_carIcon);
        ViewHelper.getInstance().setScaledSize(carIcon, screenWidth, 90, 90);

        carNameTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carNameTv);
        carNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        carNameTv.setMinHeight(viewHeight);

        carWeightTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carWeightTv);
        carWeightTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        carWeightTv.setMinHeight(viewHeight);

        carStatusTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carApplyStatusTv);
        carStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        ViewHelper.getInstance().setScaledSize(carStatusTv, screenWidth, 150, -1);
        carStatusTv.setMinHeight(viewHeight);

        View bottomLineView = rootView.findViewById(R.id.deliveryMode_addNew_bomInfoLine);
        ViewHelper.getInstance().setScaledSize(bottomLineView, screenWidth, -1, ScreenDimens.columnCount);
        ViewHelper.getInstance().setScaledMargins(bottomLineView, -1, 20, -1, -1);

        carDetailView = rootView.findViewById(R.id.deliveryMode_addNew_carDetailView);
        ViewHelper.getInstance().setScaledSize(carDetailView, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(carDetailView, -1, 20, -1, 20);

        TextView carNumberTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carNumberTv);
        carNumberTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        carNumberTv.setMinHeight(viewHeight);

        final Spinner provinceSpinner = (Spinner) rootView.findViewById(R.id.deliveryMode_carNum_province);
        ViewHelper.getInstance().setScaledSize(provinceSpinner, screenWidth, 200, 80);
        plateSpinner = (Spinner) rootView.findViewById(R.id.deliveryMode_carNum_valueTv);
        ViewHelper.getInstance().setScaledSize(plateSpinner, screenWidth, 200, 80);
        carNumberEdit = (EditText) rootView.findViewById(R.id.deliveryMode_addNew_carNumberEditTv);
        carNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(carNumberEdit, screenWidth, -1, 80);
        carNumberEdit.setPadding(ScreenDimens.scaleWidth(10), 0, ScreenDimens.scaleWidth(10), 0);

        TextView carDateTv = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carDateTv);
        carDateTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        carDateTv.setMinHeight(viewHeight);

        ImageButton dateArrow = (ImageButton) rootView.findViewById(R.id.deliveryMode_addNew_carDateArrow);
        ViewHelper.getInstance().setScaledSize(dateArrow, screenWidth, 28, 28);
        ViewHelper.getInstance().setBackgroundRes(dateArrow, R.drawable.ic_triangle_right);
        carDateBtn = (Button) rootView.findViewById(R.id.deliveryMode_addNew_carDateBtn);
        carDateBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(carDateBtn, screenWidth, -1, 80);
        carDateBtn.setPadding(ScreenDimens.scaleWidth(30), 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(carDateBtn, -1, -1, -1, 20);
        carDateBtn.setOnClickListener(this);

        View picView = rootView.findViewById(R.id.deliveryMode_addNew_carImvView);
        ViewHelper.getInstance().setScaledSize(picView, screenWidth, 600, -1);
        ViewHelper.getInstance().setScaledMargins(picView, -1, 30, -1, -1);

        carPicImv = (ImageView) rootView.findViewById(R.id.deliveryMode_addNew_carPicImv);
        carPicImv.setOnClickListener(this);

        TextView carPicDescri = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carPicDescriTv);
        carPicDescri.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        carPicDescri.setMinHeight(viewHeight);

        carIdImv = (ImageView) rootView.findViewById(R.id.deliveryMode_addNew_carIDImv);
        carIdImv.setOnClickListener(this);

        TextView carIDDescri = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_carIDDescriTv);
        carIDDescri.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        carIDDescri.setMinHeight(viewHeight);

        ViewHelper.getInstance().setScaledSize(carPicImv, screenWidth, 280, 203);
        ViewHelper.getInstance().setScaledSize(carIdImv, screenWidth, 280, 203);
        ViewHelper.getInstance().setBackgroundImage(carPicImv, R.drawable.deliver_car_pic_default);
        ViewHelper.getInstance().setBackgroundImage(carIdImv, R.drawable.deliver_car_pic_default);

        ViewHelper.getInstance().setScaledSize(carPicDescri, screenWidth, 280, -1);
        ViewHelper.getInstance().setScaledSize(carIDDescri, screenWidth, 280, -1);

        okBtn = (TextView) rootView.findViewById(R.id.deliveryMode_addNew_okBtn);
        okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(okBtn, screenWidth, 500, 85);
        ViewHelper.getInstance().setScaledMargins(okBtn, -1, 20, -1, 20);
        okBtn.setOnClickListener(this);

        loadingView = rootView.findViewById(R.id.deliveryMode_addNew_matchUitlView);
        // Returning true swallows every touch event while the mask is visible, so nothing
        // underneath can be tapped during a request.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // Assigned before bindDeliveryInfo and loadDeliveryMethods run further down, because both
        // the status colours and the date defaults depend on these two fields.
        resources = getResources();
        calendar = Calendar.getInstance();

        String[] provinces = CarNumberProvider.getInstance().getProvinceList();
        provinceAdapter = new ArrayAdapter(getContext(), R.layout.courier_delivery_spinner_view, provinces);
        provinceAdapter.setDropDownViewResource(R.layout.express_statics_date_spinner_dropdown_item);
        provinceSpinner.setAdapter(provinceAdapter);
        // Each province selection replaces the plate adapter and resets selectedPlate to that
        // province's first prefix.
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadPlateOptions(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        plateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps selectedPlate equal to whatever the plate spinner currently shows, and
                // that value is used on submit.
                selectedPlate = (String)plateAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // When the view is recreated after data arrived, the stored date and plate options are
        // restored and the views are rebound without a new request. The plate spinner gets a new
        // adapter because the old one belonged to the destroyed view.
        if (dataLoaded) {
            carDateBtn.setText(carDate);

            plateAdapter = new ArrayAdapter(getContext(), R.layout.courier_delivery_spinner_view,
                    plateOptions);
            plateAdapter.setDropDownViewResource(R.layout.express_statics_date_spinner_dropdown_item);
            plateSpinner.setAdapter(plateAdapter);

            bindDeliveryInfo();

        }else{
            // Before data arrives the confirm button looks inactive but is still enabled. Tapping
            // it then only shows the toast for a null selectedInfo.
            okBtn.setBackgroundResource(R.drawable.common_white_btn);
            okBtn.setTextColor(Color.parseColor("#AEAEAE"));

            loadPlateOptions(0);
            // Sets today's date as the default, using the same 1-based month format as the date
            // dialog, so the date field is never empty on submit.
            carDate = "" + calendar.get(Calendar.YEAR) + "-" +
                    (calendar.get(Calendar.MONTH) +1) + "-"
                    + calendar.get(Calendar.DAY_OF_MONTH);
            carDateBtn.setText(carDate);

            loadDeliveryMethods();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the camera capture file once the fragment itself is destroyed, not merely when
        // its view is destroyed.
        PhotoHelper.getInstance().deleteFile(cameraPicPath);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webUtil != null) {
            // Cancels both tagged requests so that no callback runs against views from this
            // destroyed layout.
            webUtil.cancelRequests("getalldeliverymethod", "adddeliverymethod");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system result to PermissionUtil together with this fragment, whose
        // PermissionGrant callbacks handle request codes 4 and 5.
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }


    @Override
    public void onResume() {
        super.onResume();

    }
}
