/*
 * Shows the logged-in user's cached profile (avatar, name, email, home and work address with
 * floor) read-only, and switches to an edit mode from the right toolbar button. Address picks come
 * back from a location picker through onActivityResult; a new avatar comes from the gallery or
 * camera once the matching permission is granted. Until saving, the chosen addresses, coordinates
 * and avatar file live in fields, so leaving edit mode can restore them from userInfo. Saving
 * posts an "updateuserinfo" request with an optional image file. On success the result is merged
 * with cached values and stored, the page is popped, and updateUserInfoAction is broadcast.
 */
package com.valderix.fro.setPage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.PhotoHelper;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.user.request.UserRequestSelectLocation;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widgetPage.PhotoBrowserDialog;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class UserProfileEditPage extends BaseFragment implements View.OnClickListener,
		WebUtil.ResultListener, PermissionUtil.PermissionGrant{

	/**
	 * Frame index 0 to 3 for the decorative animation: it picks both the drawable and the slide
	 * direction. Being static, it is shared by every instance, and stopAvatarAnimation resets it
	 * to 0.
	 */
	private static int animFrame = 0;
	private final String logTag = UserProfileEditPage.class.getName();

	private View rootView;
	private ContentHost listener;

	/**
	 * editing tells whether the page is in edit mode and survives view recreation. canEditName is
	 * false for accounts with iIsCourier == 2, which also blocks avatar changes.
	 */
	private boolean editing, canEditName;
	/**
	 * Local broadcast action sent after a successful save, so other screens can refresh the user
	 * data.
	 */
	public static String updateUserInfoAction = "com.valderix.fro.updateuserinfo_result";

	private ImageView leftImv;
	private Button rightBtn;
	private ImageView avatarImv;
	private EditText nameEdit, emailEdit;
	private ImageView familyArrowImv, workArrowImv;
	private TextView familyAddrShowTv, workAddrShowTv;
	private EditText familyFloorEditTv, workFloorEditTv;
	private TextView familyFloorDescriTv, workFloorDescriTv;
	private View familyAddrEditView, workAddrEditView;

	private View matchParentUtilView;
	// 读取缓存的该用户的信息
	private ContentData.LoginUserInfo userInfo;

	/**
	 * Pending values that are sent on save. The address and coordinate strings start as copies of
	 * userInfo and are replaced by location picks. avatarPath stays null until a compressed image
	 * exists, and a non-null value means one file is uploaded.
	 */
	private String avatarPath, familyAddr, familyLat, familyLon, jobAddr, jobLat, jobLon;
	/**
	 * Set from the camera intent's "froCameraPic" extra and deleted in onDestroy. It is cleared
	 * when the capture is missing or empty.
	 */
	private String cameraPicPath; // 保存相机拍摄图片路径

	private TranslateAnimation slideInAnim, slideOutAnim;
	private View animView;
	/**
	 * Makes the animation loop: each finished slide moves the frame 0→1→2→3→0 and starts the next
	 * one. The loop stops only when stopAvatarAnimation removes this listener.
	 */
	private Animation.AnimationListener animListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// At frame 3 the index wraps to 0, so it never goes past the four cases handled in
			// startAvatarAnimation.
			if (animFrame >= 3)
				animFrame = 0;
			else
				animFrame++;

			// 循环
			startAvatarAnimation();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	/**
	 * Consumes the touch by returning true, so a tap on the overlay or background only drops focus
	 * and closes the keyboard.
	 */
	private View.OnTouchListener hideKeyboardListener = (v, ev) -> {
		hideKeyboard();
		return true;
	};

	// ============================================================
	public static UserProfileEditPage newInstance() {
		UserProfileEditPage frag = new UserProfileEditPage();
		return frag;
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The hosting activity must implement ContentHost; otherwise this cast throws. popFragment
		// is later called on it for both back and a successful save.
		if (listener == null)
			listener = (ContentHost) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.set_edit_profile_page, container, false);
		Toolbar toolbar = rootView.findViewById(R.id.editProfile_navi_toolbar);
		ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
		ViewStyles.applyAppBarStyle(toolbar);

		leftImv = rootView.findViewById(R.id.editProfile_navi_leftImv);
		ViewHelper.getInstance().setScaledSize(leftImv, screenWidth, 64, 64);
		ViewHelper.getInstance().setMargins(leftImv, ScreenDimens.scaledMargin, -1, -1, -1);
		leftImv.setOnClickListener(this);

		rightBtn = rootView.findViewById(R.id.editProfile_navi_rightBtn);
		ViewHelper.getInstance().setScaledSize(rightBtn, screenWidth, 120, 65);
		rightBtn.setBackgroundResource(R.drawable.common_green_white);
		rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
		ViewHelper.getInstance().setMargins(rightBtn, -1, -1, ScreenDimens.scaledMargin, -1);
		rightBtn.setOnClickListener(this);

		TextView midTv = rootView.findViewById(R.id.editProfile_navi_midTv);
		midTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
		ViewHelper.getInstance().setScaledSize(midTv, screenWidth, -1, ScreenDimens.itemHeight);

		// top
		View topView = rootView.findViewById(R.id.editProfile_top_bgView);
		ViewHelper.getInstance().setScaledSize(topView, screenWidth, -1, 314);
		ViewHelper.getInstance().setBackgroundImage(topView, R.drawable.profile_top_bg);

		// The slide runs from fully off the left edge (-scaledAnimWidth) to the right edge
		// (screenWidth), and slideOutAnim reverses it. Each slide takes 3000 ms and reports to
		// animListener.
		int scaledAnimWidth = ScreenDimens.scaleWidth(177);
		animView = rootView.findViewById(R.id.editProfile_animView);
		ViewHelper.getInstance().setScaledSize(animView, screenWidth, 177, -1);
		slideInAnim = new TranslateAnimation(-scaledAnimWidth, screenWidth, 0, 0);
		slideInAnim.setDuration(3000);
		slideInAnim.setAnimationListener(animListener);

		slideOutAnim = new TranslateAnimation(screenWidth, -scaledAnimWidth, 0, 0);
		slideOutAnim.setDuration(3000);
		slideOutAnim.setAnimationListener(animListener);

		// avatar
		View avaView = rootView.findViewById(R.id.editProfile_userAva_bgView);
		ViewHelper.getInstance().setScaledSize(avaView, screenWidth, 140, 140);
		ViewHelper.getInstance().setScaledMargins(avaView, -1, 200, -1, -1);
		avaView.setOnClickListener(this);

		avatarImv = rootView.findViewById(R.id.editProfile_userAva_showImv);

		TextView avaTv = rootView.findViewById(R.id.editProfile_userAva_editTv);
		avaTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setBackgroundImage(avaTv, R.drawable.set_edit_ava_tvbg);
		avaTv.setMinHeight(ScreenDimens.scaleWidth(55));

		// name
		TextView nameTv = rootView.findViewById(R.id.editProfile_userName_descriTv);
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(nameTv, screenWidth, 550, -1);

		nameEdit = rootView.findViewById(R.id.editProfile_userName_editTv);
		nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(nameEdit, screenWidth, 550, 80);
		nameEdit.setBackgroundResource(R.drawable.set_edit_default);
		// Caps the name at 20 characters as it is typed.
		nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20)});

		// email
		TextView emailTv = rootView.findViewById(R.id.editProfile_userEmail_descriTv);
		emailTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(emailTv, screenWidth, 550, -1);
		ViewHelper.getInstance().setScaledMargins(emailTv, -1, 20, -1, -1);

		emailEdit = rootView.findViewById(R.id.editProfile_userEmail_editTv);
		emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(emailEdit, screenWidth, 550, 80);
		emailEdit.setBackgroundResource(R.drawable.set_edit_default);

		View lineView = rootView.findViewById(R.id.editProfile_section_line);
		ViewHelper.getInstance().setScaledSize(lineView, screenWidth, -1, 2);
		ViewHelper.getInstance().setScaledMargins(lineView, -1, 38, -1, 30);

		// familyAddr
		TextView familyDescriTv = rootView.findViewById(R.id.editProfile_familyAddr_descriTv);
		familyDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(familyDescriTv, screenWidth, 550, -1);

		familyAddrEditView = rootView.findViewById(R.id.editProfile_familyAddr_editView);
		ViewHelper.getInstance().setScaledMargins(familyAddrEditView, -1, 5, -1, 5);
		familyAddrEditView.setOnClickListener(this);

		ImageView iconImv = rootView.findViewById(R.id.editProfile_familyAddr_iconImv);
		ViewHelper.getInstance().setScaledSize(iconImv, screenWidth, 32, 32);
		ViewHelper.getInstance().setBackgroundRes(iconImv, R.drawable.ic_home_address);

		familyArrowImv = rootView.findViewById(R.id.editProfile_familyAddr_arrowImv);
		ViewHelper.getInstance().setScaledSize(familyArrowImv, screenWidth, 48, 48);
		familyArrowImv.setBackgroundResource(R.drawable.ic_arrow_dark_selector);

		familyAddrShowTv = rootView.findViewById(R.id.editProfile_familyAddr_showTv);
		familyAddrShowTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(familyAddrShowTv, screenWidth, 550, -1);
		familyAddrShowTv.setMinHeight(ScreenDimens.scaleWidth(80));
		ViewHelper.getInstance().setScaledMargins(familyAddrShowTv, 16, -1, 16, -1);
		familyAddrShowTv.setBackgroundResource(R.drawable.set_edit_default);

		familyFloorDescriTv = rootView.findViewById(R.id.editProfile_familyAddr_floorDescriTv);
		familyFloorDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(familyFloorDescriTv, screenWidth, 550, -1);

		familyFloorEditTv = rootView.findViewById(R.id.editProfile_familyAddr_floorEditTv);
		familyFloorEditTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(familyFloorEditTv, screenWidth, 550, -1);
		familyFloorEditTv.setBackgroundResource(R.drawable.set_edit_default);
		familyFloorEditTv.setMinHeight(ScreenDimens.scaleWidth(80));

		// jobAddr
		TextView workDescriTv = rootView.findViewById(R.id.editProfile_workAddr_descriTv);
		workDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(workDescriTv, screenWidth, 550, -1);
		ViewHelper.getInstance().setScaledMargins(workDescriTv, -1, 60, -1, -1);

		workAddrEditView = rootView.findViewById(R.id.editProfile_workAddr_editView);
		ViewHelper.getInstance().setScaledMargins(workAddrEditView, -1, 5, -1, 5);
		workAddrEditView.setOnClickListener(this);

		iconImv = rootView.findViewById(R.id.editProfile_workAddr_iconImv);
		ViewHelper.getInstance().setScaledSize(iconImv, screenWidth, 32, 32);
		ViewHelper.getInstance().setBackgroundRes(iconImv, R.drawable.ic_work_address);

		workArrowImv = rootView.findViewById(R.id.editProfile_workAddr_arrowImv);
		ViewHelper.getInstance().setScaledSize(workArrowImv, screenWidth, 48, 48);
		workArrowImv.setBackgroundResource(R.drawable.ic_arrow_dark_selector);

		workAddrShowTv = rootView.findViewById(R.id.editProfile_workAddr_showTv);
		workAddrShowTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(workAddrShowTv, screenWidth, 550, -1);
		workAddrShowTv.setMinHeight(ScreenDimens.scaleWidth(80));
		ViewHelper.getInstance().setScaledMargins(workAddrShowTv, 16, -1, 16, -1);
		workAddrShowTv.setBackgroundResource(R.drawable.set_edit_default);

		workFloorDescriTv = rootView.findViewById(R.id.editProfile_workAddr_floorDescriTv);
		workFloorDescriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(workFloorDescriTv, screenWidth, 550, -1);

		workFloorEditTv = rootView.findViewById(R.id.editProfile_workAddr_floorEditTv);
		workFloorEditTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setScaledSize(workFloorEditTv, screenWidth, 550, -1);
		workFloorEditTv.setMinHeight(ScreenDimens.scaleWidth(80));
		workFloorEditTv.setBackgroundResource(R.drawable.set_edit_default);

		ScrollView scrollView = rootView.findViewById(R.id.editProfile_scrollView);

		// util
		matchParentUtilView = rootView.findViewById(R.id.editProfile_matchParent_utilView);
		matchParentUtilView.setOnTouchListener(hideKeyboardListener);
		rootView.setOnTouchListener(hideKeyboardListener);

		// Returns false, unlike hideKeyboardListener, so the ScrollView still scrolls while the
		// keyboard is hidden.
		scrollView.setOnTouchListener((view, ev) -> {
			CommonUtil.setSoftInputVisible(getContext(), false, rootView);
			return false;// 注意此处返回值
		});

		// 初始化数据
		if (userInfo == null)
			userInfo = SessionUtil.getInstance().getLoginUserInfo();

		// Copies the address fields into the pending fields, so picker results can later be
		// discarded by copying them back from userInfo.
		familyAddr = userInfo.iFamilyAddr;
		familyLat = userInfo.iFamily_lat;
		familyLon = userInfo.iFamily_lon;
		jobAddr = userInfo.iJobAddr;
		jobLat = userInfo.iJob_lat;
		jobLon = userInfo.iJob_lon;
		canEditName = userInfo.iIsCourier != 2; // iIsCourier为2的账户不可编辑名字

		// For accounts that cannot edit the name, the avatar edit label is hidden and the name
		// field is disabled. setEditing keeps it disabled even in edit mode.
		if (!canEditName) {
			avaTv.setVisibility(View.GONE);
			nameEdit.setEnabled(false);
		}

		// Reapplies the stored mode to the new views. The editing field outlives onDestroyView, so
		// a recreated view returns to the same mode.
		setEditing(editing);
		bindUserInfo();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The stop detaches the listeners so clearAnimation cannot trigger onAnimationEnd and
		// restart the loop. onResume reattaches them before starting again from frame 0.
		stopAvatarAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
		slideInAnim.setAnimationListener(animListener);
		slideOutAnim.setAnimationListener(animListener);
		startAvatarAnimation();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CommonUtil.setSoftInputVisible(getActivity(), false, rootView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending save by its action tag and removes any camera capture file still
		// recorded.
		webUtil.cancelRequests("updateuserinfo");
		PhotoHelper.getInstance().deleteFile(cameraPicPath);
	}

	/**
	 * Applies one mode to every editable widget. In edit mode the fields are enabled and get the
	 * edit background. Otherwise the backgrounds are set to 0, so the values read as plain text.
	 * The arrows become INVISIBLE rather than GONE, so the layout does not shift between modes.
	 */
	private void setEditing(boolean editing) {
		this.editing = editing;
		int ivVisibility = View.VISIBLE;

		emailEdit.setEnabled(editing);
		familyAddrEditView.setEnabled(editing);
		familyFloorEditTv.setEnabled(editing);
		workAddrEditView.setEnabled(editing);
		workFloorEditTv.setEnabled(editing);

		if (editing) {
			ViewHelper.getInstance().setBackgroundRes(leftImv, R.drawable.ic_close_dark);
			rightBtn.setText(getString(R.string.save));
			rightBtn.setTextColor(Color.parseColor("#49C690"));

			// The name is enabled only when allowed. The else branch disables it for every
			// account.
			if(canEditName) {
				nameEdit.setEnabled(editing);
				nameEdit.setBackgroundResource(R.drawable.set_edit_default);
			}

			emailEdit.setBackgroundResource(R.drawable.set_edit_default);
			familyAddrShowTv.setBackgroundResource(R.drawable.set_edit_default);
			familyFloorEditTv.setBackgroundResource(R.drawable.set_edit_default);
			workAddrShowTv.setBackgroundResource(R.drawable.set_edit_default);
			workFloorEditTv.setBackgroundResource(R.drawable.set_edit_default);
			ivVisibility = View.VISIBLE;
		} else {
			ViewHelper.getInstance().setBackgroundRes(leftImv, R.drawable.ic_back);
			rightBtn.setText(getString(R.string.edit));
			rightBtn.setTextColor(Color.parseColor("#3F3F3F"));

			nameEdit.setEnabled(false);
			nameEdit.setBackgroundResource(0);
			emailEdit.setBackgroundResource(0);
			familyAddrShowTv.setBackgroundResource(0);
			familyFloorEditTv.setBackgroundResource(0);
			workAddrShowTv.setBackgroundResource(0);
			workFloorEditTv.setBackgroundResource(0);
			ivVisibility = View.INVISIBLE;
		}

		familyArrowImv.setVisibility(ivVisibility);
		workArrowImv.setVisibility(ivVisibility);
	}

	/**
	 * Opens ModalActivityContainer, which hosts the location picker fragment named by class
	 * string. requestCode decides in onActivityResult whether the home or the work fields receive
	 * the result.
	 */
	private void startSelectLocation(int requestCode) {
		Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
		intent.putExtra("contentFragment",
				"com.valderix.fro.user.request.UserRequestSelectLocation");
		intent.putExtra(ModalActivityContainer.ARGUMENT_KEY,
				UserRequestSelectLocation.createArguments(false, ""));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Fills the widgets from userInfo, not from the pending fields, which is how cancelling an
	 * edit resets them. An avatar URL shorter than 5 characters counts as missing and shows the
	 * default image.
	 */
	private void bindUserInfo() {
		// avatar
		(userInfo.iAvatarURL != null && userInfo.iAvatarURL.length() >= 5
				? GlideUtil.loadFragmentCircleUrl(this, userInfo.iAvatarURL)
				: GlideUtil.loadFragmentCircle(this).load(Integer.valueOf(R.drawable.common_default_ava)))
				.into(avatarImv);

		// name, email
		nameEdit.setText(userInfo.iName);
		emailEdit.setText(userInfo.iEmail);

		// familyAddr
		boolean addrIsNull = userInfo.iFamilyAddr == null || userInfo.iFamilyAddr.isEmpty();
		// Null or empty addresses show a hint string instead of the address.
		familyAddrShowTv.setText(addrIsNull ? getString(R.string.edit_familyAddr_hint) : userInfo.iFamilyAddr);
		familyFloorEditTv.setText(userInfo.iHouseNumber);

		// jobAddr
		addrIsNull = userInfo.iJobAddr == null || userInfo.iJobAddr.isEmpty();
		workAddrShowTv.setText(addrIsNull ? getString(R.string.edit_workAddr_hint) : userInfo.iJobAddr);
		workFloorEditTv.setText(userInfo.iJobHouse);

		// Floor rows are hidden when the address is null or blank after trim. This method never
		// shows them again; only an address result in onActivityResult does.
		if (userInfo.iFamilyAddr == null || userInfo.iFamilyAddr.trim().length() == 0) {
			familyFloorEditTv.setVisibility(View.GONE);
			familyFloorDescriTv.setVisibility(View.GONE);
		}

		if (userInfo.iJobAddr == null || userInfo.iJobAddr.trim().length() == 0) {
			workFloorEditTv.setVisibility(View.GONE);
			workFloorDescriTv.setVisibility(View.GONE);
		}

		// Also keeps the name field from taking focus, on top of it being disabled.
		if(!canEditName) {
			nameEdit.setClickable(false);
			nameEdit.setFocusable(false);
		}
	}

	/**
	 * Even frames slide in and odd frames slide out, each with its own drawable. For example frame
	 * 1 shows profile_anim_2 moving from the right edge back off the left.
	 */
	private void startAvatarAnimation() {
		switch (animFrame) {
			case 0:
				animView.setBackgroundResource(R.drawable.profile_anim_1);
				animView.startAnimation(slideInAnim);
				break;
			case 1:
				animView.setBackgroundResource(R.drawable.profile_anim_2);
				animView.startAnimation(slideOutAnim);
				break;
			case 2:
				animView.setBackgroundResource(R.drawable.profile_anim_3);
				animView.startAnimation(slideInAnim);
				break;
			case 3:
				animView.setBackgroundResource(R.drawable.profile_anim_4);
				animView.startAnimation(slideOutAnim);
				break;
		}
	}

	/**
	 * animView is null if the view was never created. The frame is reset either way, so the next
	 * start begins at frame 0.
	 */
	private void stopAvatarAnimation() {
		if (animView != null) {
			slideInAnim.setAnimationListener(null);
			slideOutAnim.setAnimationListener(null);
			animView.clearAnimation();
		}
		animFrame = 0;
	}

	// 取消输入焦点, 隐藏输入法
	private void hideKeyboard() {
		rootView.clearFocus();
		CommonUtil.setSoftInputVisible(getContext(), false, rootView);
	}

	// ============================================================

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Hands the result to PermissionUtil, with this fragment as the PermissionGrant that
		// receives the granted or denied callback.
		PermissionUtil.onFragmentPermissionsResult(this, requestCode,
			permissions, grantResults);
	}

	@Override
	public void onPermissionGranted(int requestCode) {
		// 2: 相册, 3: 相机
		if (requestCode == 2) {
			Intent albumIntent = new Intent();
			albumIntent.setType("image/*");
			albumIntent.setAction(Intent.ACTION_PICK);
			albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The picked image returns to onActivityResult under galleryRequestCode.
			startActivityForResult(albumIntent, galleryRequestCode);
		} else if (requestCode == 3) {
			Intent intent = PhotoHelper.getInstance().createCameraIntent();
			// PhotoHelper may return no intent, and then nothing starts. Otherwise the target path
			// is kept so the result and onDestroy can find the file.
			if(intent != null) {
				cameraPicPath = intent.getStringExtra("froCameraPic");
				getActivity().startActivityForResult(intent, cameraRequestCode);
			}
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onPermissionDenied(int requestCode) {
		// The settings dialog appears only when shouldShowRequestPermissionRationale returns
		// false, for example after the user has chosen not to be asked again. Otherwise the denial
		// is silent. The left button does nothing; the right one opens the app settings.
		if(requestCode == 2) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.READ_EXTERNAL_STORAGE)) {
				// 定义CommonAlertDialog按钮点击监听
				CommonAlertDialog.OnDialogClickListener clickListener = new CommonAlertDialog.OnDialogClickListener() {
					@Override
					public void onLeftClick() {
					}

					@Override
					public void onRightClick() {
						CommonUtil.openAppSettings(getContext(), false);
					}
				};

				// 无提示再请求
				CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false,
						getString(R.string.reminder),
						getString(R.string.Permission_StorageSate_setting),
						getString(R.string.cancel),
						getString(R.string.certain));
				dialog.setListener(clickListener);
				dialog.show();
			}
		}
		else if(requestCode == 3) {
			// Same handling as the storage case, with the camera permission and the camera
			// settings message.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.CAMERA)) {
				// 定义CommonAlertDialog按钮点击监听
				CommonAlertDialog.OnDialogClickListener clickListener = new CommonAlertDialog.OnDialogClickListener() {
					@Override
					public void onLeftClick() { }
					@Override
					public void onRightClick() {
						CommonUtil.openAppSettings(getContext(), false);
					}
				};

				// 无提示再请求
				CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false,
						getString(R.string.reminder),
						getString(R.string.Permission_camera_setting),
						getString(R.string.cancel),
						getString(R.string.certain));
				dialog.setListener(clickListener);
				dialog.show();
			}
		}
	}

	// ============================================================

	final int familyAddrRequestCode = 519, workAddrRequestCode = 520;
	/**
	 * Activity request codes used to route results in onActivityResult.
	 */
	final int galleryRequestCode = 501, cameraRequestCode = 502;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the previous pending values and avatar stay.
		if (resultCode == Activity.RESULT_OK) {
			String profilePath;
			// A home address result replaces the address and both coordinates together. The floor
			// row is then shown, since an address now exists.
			if (requestCode == familyAddrRequestCode) {
				if(data == null)
					return;

				String addr = data.getStringExtra("Location");
				String lat = data.getStringExtra("Lat");
				String lon = data.getStringExtra("Lon");

				familyAddr = addr;
				familyLat = lat;
				familyLon = lon;

				familyAddrShowTv.setText(familyAddr);
				familyFloorEditTv.setVisibility(View.VISIBLE);
				familyFloorDescriTv.setVisibility(View.VISIBLE);
			} else if (requestCode == workAddrRequestCode) {
				if(data == null)
					return;
				String addr = data.getStringExtra("Location");
				String lat = data.getStringExtra("Lat");
				String lon = data.getStringExtra("Lon");

				jobAddr = addr;
				jobLat = lat;
				jobLon = lon;

				workAddrShowTv.setText(jobAddr);
				workFloorEditTv.setVisibility(View.VISIBLE);
				workFloorDescriTv.setVisibility(View.VISIBLE);
			} else if (requestCode == galleryRequestCode) {
				// Resolves a file path through the MediaStore DATA column. If the cursor is null,
				// empty or lacks that column, the URI's own path is used.
				Uri photoUri = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().getContentResolver().query(photoUri, filePathColumn,
											null, null, null);
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					profilePath = cursor.moveToFirst() && columnIndex >= 0
							? cursor.getString(columnIndex) : photoUri.getPath();
					cursor.close();
				} else {
					profilePath = photoUri.getPath();
				}

				// Only a compressed copy that exists on disk becomes avatarPath and is previewed.
				// If compression fails, the earlier avatar choice is kept.
				File picFile = PhotoHelper.getInstance().saveCompressedImage(profilePath,
						null, "profile", 500);
				if(picFile != null && picFile.exists()) {
					avatarPath = picFile.getAbsolutePath();
					GlideUtil.loadFragmentCircleUrl(this, avatarPath).into(avatarImv);
				}
			} else if (requestCode == cameraRequestCode) {
				profilePath = cameraPicPath;
				if (profilePath == null) {
					return;
				}
				File imgFile = new File(profilePath);
				Logger.log(logTag,"________profilePath===_____"+ profilePath );

				// A missing or zero-length capture is dropped and its path cleared, so onDestroy
				// has nothing to delete.
				if (imgFile.exists() && imgFile.length() > 0) {
					File picFile = PhotoHelper.getInstance().saveCompressedImage(profilePath,
							null, "profile", 500);
					if(picFile != null && picFile.exists()) {
						avatarPath = picFile.getAbsolutePath();
						GlideUtil.loadFragmentCircleUrl(this, avatarPath).into(avatarImv);
					}
				} else {
					cameraPicPath = null;
				}
			}
		}
	}

	// ============================================================

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Cancelling an edit restores the pending addresses and coordinates from userInfo,
			// drops any new avatar and rebinds every widget. Outside edit mode the tap closes the
			// page.
			case R.id.editProfile_navi_leftImv: // 退出编辑，或者关闭当前Fragment
				if (editing) {
					setEditing(false);
					familyAddr = userInfo.iFamilyAddr;
					familyLat = userInfo.iFamily_lat;
					familyLon = userInfo.iFamily_lon;
					jobAddr = userInfo.iJobAddr;
					jobLat = userInfo.iJob_lat;
					jobLon = userInfo.iJob_lon;
					avatarPath = null;
					bindUserInfo();
				} else
					listener.popFragment();
				break;

			// Saving validates in order: the trimmed name must be non-empty, and the email may be
			// empty but otherwise must pass isValidEmail. A failed check shows a toast and leaves
			// edit mode on.
			case R.id.editProfile_navi_rightBtn:
				if (editing) {
					hideKeyboard();
					String name = nameEdit.getText().toString().trim();
					if (TextUtils.isEmpty(name)) {
						ViewHelper.getInstance().showToast(getString(R.string.invaild_user_name));
						break;
					}

					String email = emailEdit.getText().toString().trim();
					if (!email.isEmpty() && !CommonUtil.isValidEmail(email)) {
						ViewHelper.getInstance().showToast(getString(R.string.invalid_email_addr));
						break;
					}

					// The overlay with a loading indicator blocks input while the request runs.
					// onError hides it again; on success the page is popped instead.
					matchParentUtilView.setVisibility(View.VISIBLE);
					showLoading(rootView, R.id.editProfile_matchParent_utilView);
					CommonUtil.trackEvent("editProfile_go_save", null);

					HashMap<String, String> paramMap = new HashMap<>();
					paramMap.put("name", name);
					paramMap.put("email", email);
					paramMap.put("familyAddr", familyAddr);
					paramMap.put("family_lat", familyLat);
					paramMap.put("family_lon", familyLon);

					// Floor text is sent only when the matching address is non-blank. The address
					// and coordinates may still be put as null values, which HashMap allows.
					if (familyAddr != null && !familyAddr.trim().isEmpty())
						paramMap.put("houseNumber", familyFloorEditTv.getText().toString());

					paramMap.put("jobAddr", jobAddr);
					paramMap.put("job_lat", jobLat);
					paramMap.put("job_lon", jobLon);

					if (jobAddr != null && !jobAddr.trim().isEmpty())
						paramMap.put("jobHouse", workFloorEditTv.getText().toString());

					// picCount tells the server how many files accompany the form: "1" with the
					// avatar under "myPicture1" as image/jpeg, otherwise "0" with an empty list.
					String picCount = "0";
					ArrayList<WebUtil.fileDataObject> paramFiles = new ArrayList<>();
					if (avatarPath != null) {
						paramFiles.add(new WebUtil.fileDataObject("myPicture1", "image/jpeg", avatarPath));
						picCount = "1";
					}

					paramMap.put("picCount", picCount);

					// Blocks a second save until onError makes the button clickable again.
					rightBtn.setClickable(false);
					webUtil.sendRequest("updateuserinfo", paramMap, paramFiles, true, true, this);
				} else
					setEditing(true);
				break;

			case R.id.editProfile_userAva_bgView:
				// iIsCourier为2的账户不可编辑头像, 点击预览头像
				if(userInfo.iIsCourier == 2) {
					if(userInfo.iAvatarURL != null) {
						if(userInfo.iAvatarURL.length() < 5)
							return;

						ArrayList<String> netPics = new ArrayList<>();
						netPics.add(ViewHelper.getInstance()
								.imageUrlForSize(userInfo.iAvatarURL,
										ViewHelper.getInstance().sizeFull));
						PhotoBrowserDialog photoBrowser = new PhotoBrowserDialog(getContext(),
								null, netPics, 0);
						photoBrowser.show();
					}
				}
				else {
					PictureModeDialog modeDialog = new PictureModeDialog(getContext());
					modeDialog.setListener(permissionCallback);
					modeDialog.show();
				}
				break;

			case R.id.editProfile_familyAddr_editView:
				startSelectLocation(familyAddrRequestCode);
				break;

			case R.id.editProfile_workAddr_editView:
				startSelectLocation(workAddrRequestCode);
				break;
		}
	}

	/**
	 * Turns the picture-source choice into a permission request. Camera uses code 3 and album code
	 * 2, which onPermissionGranted and onPermissionDenied compare against.
	 */
	private PictureModeDialog.PictureModeListener permissionCallback =
			new PictureModeDialog.PictureModeListener() {
				@Override
				public void onCameraSelected() {
					PermissionUtil.requestFragmentPermission(UserProfileEditPage.this,
							3, Manifest.permission.CAMERA, false);
				}

				@Override
				public void onAlbumSelected() {
					PermissionUtil.requestFragmentPermission(UserProfileEditPage.this,
							2, Manifest.permission.READ_EXTERNAL_STORAGE, false);
				}
			};

	// ============================================================

	@Override
	public void onSuccess(String action, String jsonResult) {
		Logger.log(logTag, "JSON:" + jsonResult);
		if (action.equals("updateuserinfo")) {
			Gson gson = new Gson();
			// The parsed user info replaces the session copy, but these fields are first
			// overwritten with the cached values. The stored session keeps the local token, push,
			// drawing-password, balance, recharge and rating data whatever the response holds.
			ResultData.getTokenResult tokenResult = gson.fromJson(jsonResult, ResultData.getTokenResult.class);

			tokenResult.iUserLoginInfo.iLoginToken = userInfo.iLoginToken;
			tokenResult.iUserLoginInfo.iPushToken = userInfo.iPushToken;
			tokenResult.iUserLoginInfo.iPushTokenLanguageCode = userInfo.iPushTokenLanguageCode;
			tokenResult.iUserLoginInfo.iHadDrawPwd = userInfo.iHadDrawPwd;
			tokenResult.iUserLoginInfo.iRechargeBalance = userInfo.iRechargeBalance;
			tokenResult.iUserLoginInfo.iHandsel = userInfo.iHandsel;
			tokenResult.iUserLoginInfo.iRechargeTitle = userInfo.iRechargeTitle;
			tokenResult.iUserLoginInfo.iRechargeDesc = userInfo.iRechargeDesc;
			tokenResult.iUserLoginInfo.iStarRating = userInfo.iStarRating;

			// The order is save, then close the page, then broadcast, so receivers read the
			// updated session.
			SessionUtil.getInstance().saveLoginUserInfo(tokenResult.iUserLoginInfo);
			listener.popFragment();

			Intent intent = new Intent(updateUserInfoAction);
			LocalBroadcastManager.getInstance(ExpressApplication.getInstance()
					.getAppContext()).sendBroadcast(intent);
		}
	}

	@Override
	public void onError(String action, int errorCode, int httpCode, String errorMsg) {
		// Undoes the save lock: hides the overlay and loading indicator, enables the button and
		// reports the error. Edit mode and the pending values stay, so the user can retry.
		matchParentUtilView.setVisibility(View.GONE);
		hideLoading();
		rightBtn.setClickable(true);
		ErrorHandler.showError(errorCode, errorMsg);
	}
}
