/*
 * Collects an appeal against a penalty on an order: an order number, penalty reasons from three
 * check boxes, a free-text explanation and up to three photos. Photos come from the album or the
 * camera after a runtime permission request and reach ExpressAppealImagesAdapter through
 * onActivityResult. The adapter's change callback and each add re-run updateAddButtonState, which
 * shows the add button only while fewer than three photos are held. On submit, postData2 validates
 * the fields, sets isPosting, shows the loading layout and runs ImageSaveTask to compress the
 * photos in the background. The task's callback builds the file parts and sends the request, and
 * onSuccess or onError then deletes the compressed temporary files.
 */
package com.valderix.fro.expressUser.appeal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.setPage.PictureModeDialog;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.PhotoHelper;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.TagCheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用户申诉
 */
public class ExpressAppealFragment extends BaseFragment implements WebUtil.ResultListener, PermissionUtil.PermissionGrant {
    private final String TAG = "ExpressAppealFragment";
    /**
     * Tag sent with the appeal request and matched in onSuccess; onDestroy cancels pending
     * requests under it.
     */
    private final String requestTag = "postappeal";
    private View rootView;
    private EditText orderIdEdit;
    /**
     * Rebuilt by the check-box listener on every toggle as each checked box's text followed by
     * ';'. It stays null until a box is first toggled, which postData2 treats the same as empty.
     */
    private String reasonText;//惩罚原因（复选框）
    private EditText reasonEdit;//申诉原因（编辑框）
    private RelativeLayout progressLayout;//等待提示
    /**
     * Set in postData2 before compression starts and cleared only in onError, so further submit
     * taps return at once while a request is in flight.
     */
    private boolean isPosting = false;//true:等待回应
    private ExpressAppealImagesAdapter imageAdapter;//图片适配器
    /**
     * Latest compression task, kept so its temporary files can be deleted after the response or
     * when the fragment is destroyed.
     */
    private ImageSaveTask imageTask;
    /**
     * Handed to the adapter so that deleting a photo from the list re-runs the three-photo limit
     * check.
     */
    private ExpressAppealImagesAdapter.OnImagesChangedListener imageChangeListener = () -> updateAddButtonState();
    /**
     * Assigned in onCreateView by casting the hosting activity, which must implement ContentHost
     * or the cast throws; used to pop this fragment.
     */
    private ContentHost host;
    private Button addPhotoBtn;

    /**
     * Returns the arguments Bundle. onViewCreated reads the "orderCode" key
     * to prefill the order field.
     */
    public static Bundle newArguments(String orderCode) {
        Bundle args = new Bundle();
        args.putString("orderCode", orderCode);
        return args;
    }

    /**
     * Checks the input in order and stops with a toast at the first failure: empty order number,
     * an order number that is not exactly 12 characters, then neither a penalty reason nor an
     * explanation. Either a reason or an explanation alone is enough. Example: order
     * "123456789012" with only box 1 checked and an empty explanation sends orderCode, reason and
     * picCount, with no explain key.
     */
    private void postData2() {
        Logger.debug(TAG, "postData()");
        //等待回复,返回
        if (isPosting) return;

        HashMap<String, String> parameters = new HashMap<>();
        //订单号
        String orderNo = orderIdEdit.getEditableText().toString();
        if (TextUtils.isEmpty(orderNo)) {
            ViewHelper.getInstance().showToastRes(R.string.expressAppealEmptyOrderId);
            return;
        }else if (orderNo.length()!=12){
            ViewHelper.getInstance().showToastRes(R.string.expressAppealWrongFormOrderId);
            return;
        }
        parameters.put("orderCode", orderNo);
        //惩罚原因：多选项
        boolean emptyReason2 = true;
        if (!TextUtils.isEmpty(reasonText)) {
            parameters.put("reason", reasonText);
            emptyReason2 = false;
        }
        //申诉原因：编辑框
        String reasonStr = reasonEdit.getEditableText().toString();
        if (!TextUtils.isEmpty(reasonStr)) {
            parameters.put("explain", reasonStr);
        } else if (emptyReason2) {
            ViewHelper.getInstance().showToastRes(R.string.appealEmptyPunishReason);
            return;
        }
        //图片
        parameters.put("picCount", String.valueOf(imageAdapter.getItemCount()));

        //加载动画
        isPosting = true;
        progressLayout.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.expressAppealProgressLayout);

        //在后台处理图片文件，然后提交
        imageTask = new ImageSaveTask().setCallback(imagePaths -> {
            ArrayList<WebUtil.fileDataObject> fileData = new ArrayList<>();
            for (int i = 0; i < imagePaths.size(); i++) {
                fileData.add(new WebUtil.fileDataObject(
                        "myPicture" + (i + 1), "image/jpeg", imagePaths.get(i)));
            }
            // The fragment is the result listener, so onSuccess or onError follows.
            webUtil.sendRequest(requestTag, parameters, fileData, true, true, this);
        });
        //开启压缩任务
        imageTask.execute(imageAdapter.getPaths().toArray(new String[0]));
    }

    /**
     * While the adapter is missing or holds fewer than three photos, the button is shown and
     * enabled. Otherwise it is hidden but keeps its space (INVISIBLE) and is disabled. This runs
     * after setup, after each add in onActivityResult, and through the adapter's change listener.
     */
    private void updateAddButtonState() {
        //不超过3张图片
        if (imageAdapter == null || imageAdapter.getItemCount() < 3) {
            addPhotoBtn.setVisibility(View.VISIBLE);
            addPhotoBtn.setEnabled(true);
        } else {
            addPhotoBtn.setVisibility(View.INVISIBLE);
            addPhotoBtn.setEnabled(false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View parentView) {
        Toolbar toolbar = (Toolbar) parentView.findViewById(R.id.expressAppealToolbar);
        ImageButton backBtn = (ImageButton) parentView.findViewById(R.id.expressAppealBackBtn);
        TextView titleTv = (TextView) parentView.findViewById(R.id.expressAppealTittleTv);
        View contentLayout = parentView.findViewById(R.id.expressAppealContentLayout);
        TextView noteTv = (TextView) parentView.findViewById(R.id.expressAppealNoteTv);
        TextView orderIdHintTv = (TextView) parentView.findViewById(R.id.expressAppealOrderIdHintTv);
        orderIdEdit = (EditText) parentView.findViewById(R.id.expressAppealOrderIdTv);
        TextView punishReasonHintTv = (TextView) parentView.findViewById(R.id.expressAppealPunishReasonHintTv);
        TagCheckBox reasonCb1 = (TagCheckBox) parentView.findViewById(R.id.expressAppealReasonPickupDelayTv);
        TagCheckBox reasonCb2 = (TagCheckBox) parentView.findViewById(R.id.expressAppealReasonArriveDelayTv);
        TagCheckBox reasonCb3 = (TagCheckBox) parentView.findViewById(R.id.expressAppealReasonLocationUpdateTv);
        TextView reasonHintTv = (TextView) parentView.findViewById(R.id.expressAppealReasonHintTv);
        reasonEdit = (EditText) parentView.findViewById(R.id.expressAppealReasonTv);
        RecyclerView imagesRecyclerView = (RecyclerView) parentView.findViewById(R.id.expressAppealImagesRecyclerView);//图片
        addPhotoBtn = (Button) parentView.findViewById(R.id.expressAppealPhotoAddBtn);
        Button submitBtn = (Button) parentView.findViewById(R.id.expressAppealSubmitBtn);
        progressLayout = (RelativeLayout) parentView.findViewById(R.id.expressAppealProgressLayout);
        //字号
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        noteTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        orderIdHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        orderIdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        punishReasonHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        reasonCb1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        reasonCb2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        reasonCb3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        reasonHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        reasonEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        addPhotoBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        submitBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        //大小
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 100, 100);
        ViewHelper.getInstance().setScaledSize(imagesRecyclerView, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 150);
        ViewHelper.getInstance().setScaledSize(addPhotoBtn, screenWidth, 120, 120);
        ViewHelper.getInstance().setScaledSize(submitBtn, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 100);
        //边距
        ViewHelper.getInstance().setScaledMargins(backBtn, ScreenDimens.margin, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(noteTv, 0, 40, 0, 0);
        ViewHelper.getInstance().setScaledMargins(orderIdHintTv, 0, 40, 0, 0);
        ViewHelper.getInstance().setScaledMargins(orderIdEdit, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(punishReasonHintTv, 0, 40, 0, 0);
        ViewHelper.getInstance().setScaledMargins(reasonCb1, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(reasonCb2, 20, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(reasonCb3, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(reasonHintTv, 0, 40, 0, 0);
        ViewHelper.getInstance().setScaledMargins(reasonEdit, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(imagesRecyclerView, 0, 40, 0, 0);
        ViewHelper.getInstance().setScaledMargins(submitBtn, 0, 40, 0, 40);
        // Padding goes through toPx: a widthScale of 1.5 would turn 20 into 30 pixels.
        int inner = toPx(20);
        orderIdEdit.setPadding(inner, inner, inner, inner);
        reasonEdit.setPadding(inner, inner, inner, inner);
        addPhotoBtn.setPadding(0, toPx(10), 0, toPx(10));
        // Limits the explanation to 500 characters of input.
        reasonEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});

        //tool bar
        ViewStyles.applyAppBarStyle(toolbar);

        // The icon gets explicit bounds because setCompoundDrawables uses the drawable's own
        // bounds rather than its intrinsic size.
        Drawable d = DrawableUtils.getDrawableRes(getContext(), R.drawable.ic_plus_big);
        d.setBounds(0, 0, toPx(50), toPx(50));
        addPhotoBtn.setCompoundDrawables(null, d, null, null);

        imageAdapter = new ExpressAppealImagesAdapter(getContext(), imageChangeListener);
        imagesRecyclerView.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        imagesRecyclerView.setAdapter(imageAdapter);

        // Touching the content area hides the soft keyboard, and returning true consumes the
        // touch.
        contentLayout.setOnTouchListener((v, event) -> {
            CommonUtil.setSoftInputVisible(getContext(), false, rootView);
            return true;
        });

        backBtn.setOnClickListener(v -> host.popFragment());

        //惩罚原因 多选按照原文输出
        CompoundButton.OnCheckedChangeListener reasonListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.debug(TAG, "onCheckedChange()");
                StringBuilder builder = new StringBuilder();
                //选中多个
                if (reasonCb1.isChecked()) {
                    builder.append(reasonCb1.getText());
                    builder.append(";");
                }
                //选中多个：
                if (reasonCb2.isChecked()) {
                    builder.append(reasonCb2.getText());
                    builder.append(";");
                }
                //选中多个：
                if (reasonCb3.isChecked()) {
                    builder.append(reasonCb3.getText());
                    builder.append(";");
                }
                reasonText = builder.toString();
            }
        };
        reasonCb1.setOnCheckedChangeListener(reasonListener);
        reasonCb2.setOnCheckedChangeListener(reasonListener);
        reasonCb3.setOnCheckedChangeListener(reasonListener);

        //添加图片
        addPhotoBtn.setOnClickListener(v -> {
            // Enforces the three-photo limit here as well, apart from the button's visibility.
            if (imageAdapter.getItemCount() >= 3)
                return;//只能添加三张

            showPhotoPicker();

        });

        //提交
        submitBtn.setOnClickListener(view -> postData2());

        // Sets the initial button state once the adapter exists.
        updateAddButtonState();
    }

    /**
     * Each choice requests its permission under its own code, 18 for the camera and 17 for
     * storage, and the same codes are matched in onPermissionGranted and onPermissionDenied.
     */
    private PictureModeDialog.PictureModeListener pickerListener = new PictureModeDialog.PictureModeListener() {
        @Override
        public void onCameraSelected() {
            PermissionUtil.requestFragmentPermission(ExpressAppealFragment.this, 18, Manifest.permission.CAMERA, false);
        }

        @Override
        public void onAlbumSelected() {
            PermissionUtil.requestFragmentPermission(ExpressAppealFragment.this, 17, Manifest.permission.READ_EXTERNAL_STORAGE, false);
        }
    };

    private void showPhotoPicker() {
        PictureModeDialog dialog = new PictureModeDialog(getContext());
        dialog.setListener(pickerListener);
        dialog.show();
    }

    /**
     * Scales a design value by ScreenDimens.widthScale and truncates toward zero.
     */
    private int toPx(float dp) {
        return (int) (dp * ScreenDimens.widthScale);
    }

    /**
     * Activity-result codes matched in onActivityResult, separate from the permission codes 17 and
     * 18.
     */
    private final int REQUEST_PICK_IMAGE = 525;
    private final int REQUEST_CAMERA = 526;
    /**
     * Output file path read from the camera intent's froCameraPic extra; checked for existence and
     * size when the camera result comes back.
     */
    private String cameraPicPath;

    @Override
    public void onPermissionGranted(int requestCode) {
        Logger.info(TAG, "grantedSuccess=====" + requestCode);
        switch (requestCode) {
            case 17://读写权限
                Intent pickIntent = new Intent();
                pickIntent.setType("image/*");
                pickIntent.setAction(Intent.ACTION_PICK);
                pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
                break;
            case 18://请求照相成功
                Intent intent = PhotoHelper.getInstance().createCameraIntent();
                if (intent != null) {
                    cameraPicPath = intent.getStringExtra("froCameraPic");
                    getActivity().startActivityForResult(intent, REQUEST_CAMERA);
                }
                break;
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onPermissionDenied(int requestCode) {
        Logger.info(TAG, "granterFailed=====" + requestCode);
        switch (requestCode) {
            case 17://读写权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    return;
                }
                CommonAlertDialog libDialog = new CommonAlertDialog(getActivity(), false
                        , getString(R.string.reminder), getString(R.string.Permission_StorageSate_setting)
                        , getString(R.string.cancel), getString(R.string.certain));
                libDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        CommonUtil.openAppSettings(getContext(), false);
                    }
                });
                libDialog.show();
                break;
            case 18://请求照相失败
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {
                    return;
                }
                CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false
                        , getString(R.string.reminder), getString(R.string.Permission_camera_setting)
                        , getString(R.string.cancel), getString(R.string.certain));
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
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
        Logger.info(TAG, "onRequestPermissionsResult=====" + requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;

        String path;
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                Uri uri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};
                assert uri != null;
                Cursor cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
                // Uses the media DATA column as the file path, and falls back to the URI path when
                // the query yields no readable row.
                if (cursor != null) {
                    int column_index = cursor.getColumnIndex(proj[0]);
                    path = cursor.moveToFirst() && column_index >= 0
                            ? cursor.getString(column_index) : uri.getPath();
                    cursor.close();
                } else {
                    path = uri.getPath();
                }
                break;

            // The camera photo is kept only when the recorded file exists and is non-empty;
            // otherwise the stored path is cleared and nothing is added.
            case REQUEST_CAMERA:
                path = cameraPicPath;
                if (path == null) {
                    return;
                }
                File chkFile = new File(path);
                Logger.info(TAG, "________profilePath===_____" + path);
                if (!chkFile.exists() || chkFile.length() <= 0) {
                    cameraPicPath = null;
                    return;
                }
                break;

            default:
                return;
        }
        imageAdapter.addItem(path);
        updateAddButtonState();
    }


    @Override
    public void onSuccess(String tag, String response) {
        Logger.debug(TAG, tag + response);
        if (imageTask != null) imageTask.deleteTempFiles();
        if (tag.equals(requestTag)) {
            ViewHelper.getInstance().showToastRes(R.string.expressAppealSuccess);
            host.popFragment();
        }
    }


    @Override
    public void onError(String tag, int errorCode, int errorType, String errorMsg) {
        isPosting = false;
        progressLayout.setVisibility(View.GONE);
        hideLoading();
        if (imageTask != null) imageTask.deleteTempFiles();

        //订单号暂时查不到，可能订单不存在
        if (errorCode == -7) {
            ViewHelper.getInstance().showToastRes(R.string.expressAppealErrorOrderNotExit);
            return;
        }

        ErrorHandler.showError(errorCode, errorMsg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.express_fragment_appeal, container, false);
        host = (ContentHost) getActivity();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webUtil.cancelRequests(requestTag);
        if (imageTask != null && !imageTask.cancel(true)) imageTask.deleteTempFiles();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        if (getArguments() != null) {
            String orderCode = getArguments().getString("orderCode");
            orderIdEdit.setText(orderCode);
        }
    }

    @FunctionalInterface
    private interface ImagePathsCallback {
        void onPathsReady(List<String> paths);
    }

    /**
     * On a background thread, compresses each photo path into a temporary file and records every
     * file so deleteTempFiles can remove it later, then hands the new paths to the callback on
     * completion. The class is static and holds no implicit fragment reference, though the
     * callback lambda passed in captures the fragment.
     */
    private static class ImageSaveTask extends AsyncTask {
        private ImagePathsCallback callback = null;
        private ArrayList<File> tempFiles = new ArrayList<>();

        /**
         * Names the output "appeal" plus the index, such as appeal0 and appeal1, and records the
         * file before returning its path.
         */
        private String compressPhoto(String url, int i) {
            File compressFile = PhotoHelper.getInstance().saveCompressedImage(
                    url, null, "appeal" + i, 500);
            tempFiles.add(compressFile);
            return compressFile.getAbsolutePath();
        }

        public ImageSaveTask setCallback(ImagePathsCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Passing the loop index keeps the file names distinct within one run.
         */
        protected List<String> compressAll(String... images_url) {
            List<String> imagesCompressed = new ArrayList<>();
            for (int i = 0; i < images_url.length; i++) {
                imagesCompressed.add(compressPhoto(images_url[i], i));
            }
            return imagesCompressed;
        }

        /**
         * Removes only files that still exist and never clears the list, so repeated calls do no
         * harm.
         */
        public void deleteTempFiles() {
            for (File file : tempFiles) {
                if (file.exists()) file.delete();
            }
        }

        /**
         * Called from onPostExecute on the main thread with the list built in doInBackground.
         */
        protected void deliverResult(List<String> result) {
            super.onPostExecute(result);
            if (callback != null) callback.onPathsReady(result);
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            return compressAll((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((List<String>) o);
        }

        @Override
        protected void onCancelled(Object o) {
            // Runs once doInBackground has stopped, so every file it wrote is removed here.
            deleteTempFiles();
        }
    }
}
