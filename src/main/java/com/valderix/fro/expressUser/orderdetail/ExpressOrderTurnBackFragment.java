/*
 * Collects a reason, an optional note of at most 30 characters and one to three camera photos,
 * then submits them to turn back a delivery. The reason check boxes, the note watcher and the
 * photo adapter feed the fields that submit() checks. Photos come from the camera once permission
 * is granted. On submit, ImagePathTask compresses them off the main thread, and its callback sends
 * the multipart request. onSuccess or onError then clears the busy state, and success closes the
 * screen through the host.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.appeal.ExpressAppealImagesAdapter;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.PhotoHelper;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.TagCheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the courier turn back a delivery with a reason, an optional note and photos.
 */

public class ExpressOrderTurnBackFragment extends BaseFragment implements WebUtil.ResultListener, PermissionUtil.PermissionGrant{

  private final String logTag = ExpressOrderTurnBackFragment.class.getSimpleName();

  /**
   * Used both as the request action and to recognise this request's reply in onSuccess.
   */
  private final String refuseSignAction = "refusedtosign"; // 拒收（快递员操作）

  private EditText supplementInput;
  private Button addPhotoButton;
  private FrameLayout progressLayout;

  /**
   * Blocks a second submit while one is in flight; onError and onSuccess reset it.
   */
  private boolean submitting = false;
  /**
   * Text of the checked reason box. It becomes null when the last checked box is unchecked, which
   * submit rejects through TextUtils.isEmpty.
   */
  private String selectedReason = "";
  private ContentHost host;
  private ExpressAppealImagesAdapter photoAdapter;
  /**
   * Output path the camera intent carries; read before launching so onActivityResult knows which
   * file to add.
   */
  private String cameraPicPath;
  /**
   * Kept so onDestroy can cancel the task or delete its temporary files.
   */
  private ImagePathTask imageLoadTask;
  private ResultCallback<Integer> resultCallback;

  /**
   * Scales by screen width and truncates, e.g. 20 dp with widthScale 1.5 gives 30 px.
   */
  private int dpToPx(float dp) {
    return (int) (dp * ScreenDimens.widthScale);
  }

  /**
   * Checks run in order: busy, then reason, then at least one photo. Each failure shows its own
   * toast and sends nothing.
   */
  private void submit() {
    if (submitting) return;
    if (TextUtils.isEmpty(selectedReason)) {
      ViewHelper.getInstance().showToastRes(R.string.expressTurnBackReasonNotChoose);
      return;
    }
    if (photoAdapter.getItemCount() == 0) {
      ViewHelper.getInstance().showToastRes(R.string.expressTurnBackReasonNotPhoto);
      return;
    }

    // Set before the background work starts, so taps during compression or upload are ignored.
    submitting = true;
    progressLayout.setVisibility(View.VISIBLE);
    HashMap<String, String> args = new HashMap<>();
    // Bundle.getInt yields 0 if the fragment was not built through newInstance.
    args.put("deliveryId", String.valueOf(getArguments().getInt("deliveryId")));
    args.put("reason", selectedReason);
    args.put("addReason", supplementInput.getText().toString());
    args.put("picCount", String.valueOf(photoAdapter.getItemCount()));

    // A fresh task per submit, because an AsyncTask can be executed only once.
    imageLoadTask = new ImagePathTask();
    // Runs on the main thread from onPostExecute and names the parts myPicture1, myPicture2 and so
    // on in photo order.
    imageLoadTask.setCallback(files -> {
      ArrayList<WebUtil.fileDataObject> fileList = new ArrayList<>();
      for (int i = 0; i < files.size(); i++) {
        fileList.add(new WebUtil.fileDataObject(
            "myPicture" + (i + 1),
            "image/jpeg",
            files.get(i)
        ));
      }
      webUtil.sendRequest(
        refuseSignAction,
        args,
        fileList,
        true,
        true,
        this
      );
    });
    // Passes the original photo paths; the task writes compressed copies and hands those paths to
    // the callback.
    imageLoadTask.execute(photoAdapter.getPaths().toArray(new String[0]));

  }

  public static ExpressOrderTurnBackFragment newInstance(int deliveryId) {

      Bundle args = new Bundle();
      args.putInt("deliveryId", deliveryId);
      ExpressOrderTurnBackFragment fragment = new ExpressOrderTurnBackFragment();
      fragment.setArguments(args);
      return fragment;
  }

  /**
   * Separate codes keep camera results apart from permission results.
   */
  private final int cameraRequestCode = 769;
  private final int permissionRequestCode = 770;

  /**
   * Does nothing at three photos. Without camera permission it requests it, and
   * onPermissionGranted calls back here to launch the camera.
   */
  private void openCamera() {
    if (photoAdapter.getItemCount() >= 3) return;
    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      Intent intent = PhotoHelper.getInstance().createCameraIntent();
      cameraPicPath = intent.getStringExtra("froCameraPic");
      startActivityForResult(
          intent,
          cameraRequestCode
      );
    } else {
      PermissionUtil.requestFragmentPermissions(
          this,
          permissionRequestCode,
          new String[]{Manifest.permission.CAMERA},
          false
      );
    }
  }

  /*
   * Widgets related
   * */
  private void initViews(View view) {
    Toolbar appBar = view.findViewById(R.id.expressTurnBackToolbar);
    appBar.setMinimumHeight(ScreenDimens.scaleWidth(ScreenDimens.itemHeight));
    ImageButton backButton = view.findViewById(R.id.expressTurnBackBackBtn);
    TextView title = view.findViewById(R.id.expressTurnBackTitleTv);
    View contentLayer = view.findViewById(R.id.expressTurnBackContentLayout);
    TextView note = view.findViewById(R.id.expressTurnBackNoteTv);
    TextView reasonHint = view.findViewById(R.id.expressTurnBackReasonHintTv);
    TagCheckBox reasonRefuse = view.findViewById(R.id.expressTurnBackReasonRefuseSignCb);
    TagCheckBox reasonBodyHome = view.findViewById(R.id.expressTurnBackReasonNoBodyHomeCb);
    TagCheckBox reasonExpressBroken = view.findViewById(R.id.expressTurnBackReasonExpressBrokenCb);
    TagCheckBox reasonPackageBroken = view.findViewById(R.id.expressTurnBackReasonPackageBrokenCb);
    TextView supplementHint = view.findViewById(R.id.expressTurnBackSupplementHintTv);
    supplementInput = view.findViewById(R.id.expressTurnBackSupplementEtv);
    RecyclerView uploadPhotos = view.findViewById(R.id.expressTurnBackPhotoRv);
    TextView photoHint = view.findViewById(R.id.expressTurnBackExpressPhotoHintTv);
    addPhotoButton = view.findViewById(R.id.expressTurnBackAddPhotoBtn);
    Button submitButton = view.findViewById(R.id.expressTurnBackSubmitBtn);
    progressLayout = view.findViewById(R.id.expressTurnBackProgressLayout);

    // Sizes are in pixels already scaled by ScreenDimens, so COMPLEX_UNIT_PX avoids scaling them
    // twice.
    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
    note.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    reasonHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    reasonRefuse.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    reasonBodyHome.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    reasonExpressBroken.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    reasonPackageBroken.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    supplementHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    supplementInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    photoHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    addPhotoButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
    submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

    // Sizes and margins are given in design units and scaled against screenWidth by ViewHelper.
    ViewHelper.getInstance().setScaledSize(backButton, screenWidth, 80, 80);
    ViewHelper.getInstance().setScaledSize(uploadPhotos, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 150);
    ViewHelper.getInstance().setScaledSize(addPhotoButton, screenWidth, 120, 120);

    ViewHelper.getInstance().setScaledMargins(backButton, ScreenDimens.margin, 0, 0, 0);
    ViewHelper.getInstance().setScaledMargins(note, 0, 50, 0, 0);
    ViewHelper.getInstance().setScaledMargins(reasonHint, 0, 50, 0, 0);
    ViewHelper.getInstance().setScaledMargins(reasonRefuse, 0, 20, 0, 0);
    ViewHelper.getInstance().setScaledMargins(reasonPackageBroken, 0, 20, 0, 0);
    ViewHelper.getInstance().setScaledMargins(supplementHint, 0, 40, 0, 0);
    ViewHelper.getInstance().setScaledMargins(supplementInput, 0, 20, 0, 0);
    ViewHelper.getInstance().setScaledMargins(photoHint, 0, 40, 0, 0);
    ViewHelper.getInstance().setScaledMargins(uploadPhotos, 0, 20, 0, 0);
    ViewHelper.getInstance().setScaledMargins(addPhotoButton, 0, 35, 0, 0);
    ViewHelper.getInstance().setScaledMargins(submitButton, 0, 0, 0, 40);

    note.setLineSpacing(dpToPx(8), 1);
    supplementInput.setPadding(
        dpToPx(20),
        dpToPx(20),
        dpToPx(20),
        dpToPx(20)
    );
    addPhotoButton.setPadding(
        0,
        dpToPx(10),
        0,
        dpToPx(10)
    );

    ViewStyles.applyAppBarStyle(appBar);
    // setCompoundDrawables draws with the drawable's own bounds, so they must be set first.
    Drawable addIcon = DrawableUtils.getDrawableRes(getContext(), R.drawable.ic_plus_big);
    addIcon.setBounds(0, 0, dpToPx(50), dpToPx(50));
    addPhotoButton.setCompoundDrawables(null, addIcon, null, null);

    // Whenever the adapter invokes this and fewer than three photos remain, the add button shows
    // again; onActivityResult hides it at three.
    photoAdapter = new ExpressAppealImagesAdapter(getContext(), () -> {
      if (photoAdapter.getItemCount() < 3)
        addPhotoButton.setVisibility(View.VISIBLE);
    });
    uploadPhotos.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    uploadPhotos.setAdapter(photoAdapter);

    // Events
    backButton.setOnClickListener(view1 -> host.popFragment());
    submitButton.setOnClickListener(view12 -> submit());
    // Makes the four boxes act as a single choice. Checking one unchecks the others, and each
    // uncheck re-enters this listener with checked false. Those calls return early while a box is
    // still checked, e.g. checking the broken-express box while refuse is checked leaves
    // selectedReason as the broken-express text.
    CompoundButton.OnCheckedChangeListener reasonSelectedListener = (compoundButton, checked) -> {
      String tempReason = null;
      if (checked) {
        if (compoundButton.getId() == R.id.expressTurnBackReasonRefuseSignCb) {
          reasonBodyHome.setChecked(false);
          reasonExpressBroken.setChecked(false);
          reasonPackageBroken.setChecked(false);
        } else if (compoundButton.getId() == R.id.expressTurnBackReasonNoBodyHomeCb) {
          reasonRefuse.setChecked(false);
          reasonExpressBroken.setChecked(false);
          reasonPackageBroken.setChecked(false);
        } else if (compoundButton.getId() == R.id.expressTurnBackReasonExpressBrokenCb) {
          reasonRefuse.setChecked(false);
          reasonBodyHome.setChecked(false);
          reasonPackageBroken.setChecked(false);
        } else if (compoundButton.getId() == R.id.expressTurnBackReasonPackageBrokenCb) {
          reasonRefuse.setChecked(false);
          reasonBodyHome.setChecked(false);
          reasonExpressBroken.setChecked(false);
        }
        tempReason = compoundButton.getText().toString();
      } else {
        if (reasonRefuse.isChecked() || reasonRefuse.isChecked() || reasonExpressBroken.isChecked() || reasonPackageBroken.isChecked()) {
          return;
        }
      }
      selectedReason = tempReason;
    };
    reasonRefuse.setOnCheckedChangeListener(reasonSelectedListener);
    reasonBodyHome.setOnCheckedChangeListener(reasonSelectedListener);
    reasonExpressBroken.setOnCheckedChangeListener(reasonSelectedListener);
    reasonPackageBroken.setOnCheckedChangeListener(reasonSelectedListener);

    // The same three-photo cap as openCamera, checked before any permission prompt.
    addPhotoButton.setOnClickListener(view13 -> {
      if (photoAdapter.getItemCount() >= 3) return;
      openCamera();
    });

    supplementInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Cuts the note to its first 30 characters, e.g. pasting 35 keeps 30. The rewrite calls
        // this watcher again, but at length 30 it does nothing.
        if (editable.length() > 30) {
          Logger.debug(logTag, "Delete: " + editable.length());
          char [] temp1 = new char[30];
          editable.getChars(0, 30, temp1, 0);
          editable.clear();
          editable.append(String.valueOf(temp1));
        }
      }
    });

    // Tapping outside the input hides the soft keyboard.
    contentLayer.setOnClickListener(view14 -> CommonUtil.setSoftInputVisible(getContext(), false, supplementInput));
  }

  /**
   * Returns this for chaining; onSuccess reports 1 through the callback.
   */
  ExpressOrderTurnBackFragment setResultCallback(ResultCallback<Integer> resultCallback) {
    this.resultCallback = resultCallback;
    return this;
  }

  /*
   * Permission related
   * */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Hands the result to PermissionUtil; this fragment's onPermissionGranted and
    // onPermissionDenied implement its PermissionGrant interface.
    PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
  }

  @Override
  public void onPermissionGranted(int requestCode) {
    if (requestCode == permissionRequestCode) {
      openCamera();
    }
  }

  @Override
  public void onPermissionDenied(int requestCode) {
    if (requestCode == permissionRequestCode) {
      ViewHelper.getInstance().showToastRes(R.string.expressTurnBackNoPermission);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled capture adds nothing, so cameraPicPath is ignored.
    if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) {
      Logger.debug(logTag, "onActivityResult: " + cameraPicPath);
      photoAdapter.addItem(cameraPicPath);
      if (photoAdapter.getItemCount() >= 3) {
        addPhotoButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The hosting context must implement ContentHost, or this cast throws.
    host = (ContentHost) getContext();
    return inflater.inflate(
        R.layout.express_fragment_turnback,
        container,
        false
    );
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // cancel(true) returns false if the task already finished or was cancelled, so the files are
    // removed here; when cancel succeeds, onCancelled removes them instead.
    if (imageLoadTask != null && !imageLoadTask.cancel(true)) {
      imageLoadTask.deleteTempFiles();
    }
  }

  // Writes the chosen photos to temporary upload files in the background; the files are deleted on request.
  private static class ImagePathTask extends AsyncTask {

    /**
     * Every file written by loadPaths, so either cleanup path can delete them.
     */
    private ArrayList<File> tempFiles = new ArrayList<>();

    public ImagePathTask setCallback(FileListCallback callback) {
      this.callback = callback;
      return this;
    }

    private FileListCallback callback = null;

    @FunctionalInterface
    private interface FileListCallback {
      void onFilesReady(List<String> filePaths);
    }

    /**
     * Writes one compressed copy per input path, named courier_turnback plus its index, and
     * returns their absolute paths in input order.
     */
    protected List<String> loadPaths(String... bitmaps) {
      List<String> filePaths = new ArrayList<>();
      for (int i = 0; i < bitmaps.length; i++) {
        String path = bitmaps[i];
        File tempFile = PhotoHelper.getInstance().saveCompressedImage(path, null, "courier_turnback" + i, 500);
        tempFiles.add(tempFile);
        filePaths.add(tempFile.getAbsolutePath());
      }
      return filePaths;
    }
    public void deleteTempFiles() {
      for (File f : tempFiles) {
        if (f.exists()) f.delete();
      }
    }
    /**
     * Delivers the compressed paths to the callback set by setCallback, if one was set.
     */
    protected void notifyCallback(List<String> paths) {
      super.onPostExecute(paths);
      if (callback != null) {
        callback.onFilesReady(paths);
      }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      // The cast holds because submit passes a String[] as the varargs array.
      return loadPaths((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
      notifyCallback((List<String>) o);
    }

    @Override
    protected void onCancelled(Object o) {
      // Runs once doInBackground has stopped, so every file it wrote is removed here.
      deleteTempFiles();
    }
  }
  /*
   * Web related
   * */
  @Override
  public void onError(String action, int responseCode, int resultCode, String message) {
    // Clears the busy state so the user can retry; errors with this response code show no message.
    submitting = false;
    progressLayout.setVisibility(View.GONE);
    if (responseCode != -1111111) {
      ErrorHandler.showError(responseCode, message);
    }
  }

  @Override
  public void onSuccess(String action, String data) {
    // Replies to other actions are ignored and leave the busy state set.
    if (action.equals(refuseSignAction)) {
      submitting = false;
      progressLayout.setVisibility(View.GONE);
      if (resultCallback != null) {
        resultCallback.onResult(1);
      }

      ViewHelper.getInstance().showToastRes(R.string.expressTurnBackSuccess);

      // The screen closes only after the callback and the toast.
      host.popFragment();
    }
  }
}
