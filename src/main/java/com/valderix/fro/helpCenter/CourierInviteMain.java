/*
 * Shows a courier's invitation code fetched from the server, with controls to copy it, edit and
 * save a new one, share it to WeChat, or text it to a picked contact. onCreateView sizes the
 * views, registers a local receiver for share results, and either requests the code or rebinds
 * fields already loaded. The webUtil callbacks onSuccess and onError fill the shared fields and
 * redraw through bindInviteData and refreshCodeViews. Clicks depend on two flags: nothing but back
 * acts before the first load, and edit mode hides sharing and turns copy into cancel. The code is
 * stored without its "FRO" prefix, which is added back when copying, sharing, texting or
 * submitting.
 */
package com.valderix.fro.helpCenter;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.DrawalsNoticeDialog;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.applyCourier.PictureModeDialog;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.wxapi.ShareBundleKeys;
import com.valderix.fro.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * Serves as its own click listener, as the webUtil result listener and as the permission callback,
 * so every request and permission result comes back to this instance.
 */
public class CourierInviteMain extends BaseFragment implements View.OnClickListener,
		WebUtil.ResultListener, PermissionUtil.PermissionGrant{

	/**
	 * Log tag, also used by the share receiver.
	 */
	private String tag = CourierInviteMain.class.getSimpleName();
	/**
	 * Taken from the hosting activity in onCreate; the back button pops this fragment through it.
	 */
	private ContentHost drawerHost;
	private View rootView;

	/**
	 * Set by registerShareReceiver and cleared on unregister, so unregistering runs at most once
	 * per registration.
	 */
	private boolean receiverRegistered;
	/**
	 * Becomes true on the first successful code response and is never reset. It survives view
	 * recreation, so onCreateView rebinds instead of requesting again, and it gates every button
	 * except back.
	 */
	private boolean codeLoaded;
	/**
	 * True while the code field is editable; set by the edit button, cleared by cancel or by a
	 * successful change.
	 */
	private boolean editing;

	/**
	 * Value 1 with a non-blank code shows the code panel; any other value shows the failure texts.
	 */
	private int availableStatus;
	/**
	 * Value 1 locks the code: refreshCodeViews disables the field and hides edit and save. It
	 * comes from the server or from error -2005.
	 */
	private int changeStatus;
	/**
	 * Held without the FRO prefix, e.g. "12345678" for a server value "FRO12345678".
	 */
	private String inviteCode;
	private String description;
	private String descriptionSmall;
	private String imageUrl;
	private String activityTitle;
	private String activityDesc;
	/**
	 * Built lazily by shareToWeChat and set to null after a code change, so the next share uses
	 * the new code.
	 */
	private Bundle shareBundle;
	private IWXAPI wxApi;

	private View codeLayout;
	private EditText codeEditText;

	/**
	 * Overlay that swallows touches while a change request runs; shown on confirm and hidden in
	 * onError or when refreshCodeViews leaves edit mode.
	 */
	private View matchUtilView;
	private TextView descriptionText;
	private ImageView topIcon;
	private Button copyButton, editButton, saveButton;
	private Button shareButton;
	private View operationLayout, contactLayout;
	private TextView failTitleText,failReasonText;


	/**
	 * Fetched on the first copy and reused.
	 */
	private ClipboardManager clipboardManager;
	public static CourierInviteMain newInstance(){
		return new CourierInviteMain();
	}

	/**
	 * Handles the share picker's three choices: onCameraClick shares to a WeChat chat,
	 * onCircleClick passes true for the circle target, and onAlbumClick starts the same contacts
	 * permission request (type 9) as the contact button.
	 */
	private PictureModeDialog.PictureModeListener pictureModeListener = new PictureModeDialog.PictureModeListener() {
		@Override
		public void onCameraClick() {
			shareToWeChat(false);
		}

		@Override
		public void onCircleClick() {
			shareToWeChat(true);
		}

		@Override
		public void onAlbumClick() {
			PermissionUtil.requestFragmentPermission(CourierInviteMain.this, 9,
					Manifest.permission.READ_CONTACTS, false);
		}
	};

	/**
	 * Reads the "sharesuccess" extra: "1", "0" and "-1" show success, cancel and failure toasts; a
	 * missing extra or any other value shows nothing.
	 */
	private BroadcastReceiver shareResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug(tag, "Received Share Result");
			String shareSuccess = intent.getStringExtra("sharesuccess");
			if(shareSuccess == null){
				return;
			}

			if(shareSuccess.equalsIgnoreCase("1")){
				ViewHelper.getInstance().showToastRes(R.string.share_success);
			}
			else if(shareSuccess.equalsIgnoreCase("0")){
				ViewHelper.getInstance().showToastRes(R.string.share_code_cancel);
			}
			else if(shareSuccess.equalsIgnoreCase("-1")){
				ViewHelper.getInstance().showToastRes(R.string.share_code_failed);
			}
		}
	};

	/**
	 * Without the WeChat app installed, only a toast is shown. The share bundle is built on the
	 * first share and reused for later ones until the code changes.
	 */
	private void shareToWeChat(boolean circleTag){
		// Created on first use and kept for later shares.
		if(wxApi == null){
			wxApi = WXAPIFactory.createWXAPI(getActivity(),
					"YOUR_WECHAT_APP_ID", false);
		}
		if(!wxApi.isWXAppInstalled()){
			ViewHelper.getInstance().showToast(getString(R.string.invalid_wechat_app));
			return;
		}

		if(shareBundle == null){
			// Title embeds the prefixed code, e.g. "FRO12345678".
			String title = getContext().getString(R.string.inviteCode_courier_title,
					"FRO" + inviteCode);
			String descri = getString(R.string.inviteCode_courier_descri);
			shareBundle = ShareBundleKeys.buildShareBundle(title, descri, R.drawable.ic_share_wx,
					ScreenDimens.downloadUrl);
		}
		// The last argument is passed as 0 on every share.
		WXEntryActivity.launch(getContext(), shareBundle, circleTag, 0);
	}

	/**
	 * Switches the code row between edit mode (editable field, copy shown as cancel, save visible)
	 * and view mode (share, copy and edit visible). The changeStatus check runs last so it
	 * overrides both: with editing true and changeStatus 1, the field is disabled and both edit
	 * and save are hidden while copy still reads cancel.
	 */
	private void refreshCodeViews(){
		if(editing){
			shareButton.setVisibility(View.GONE);
			codeEditText.setBackgroundResource(R.drawable.common_edit_bg);
			codeEditText.setEnabled(true);
			codeEditText.requestFocus();
			copyButton.setText(getString(R.string.cancel));
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
		}
		else {
			// Only view mode hides the overlay, so leaving edit mode after a save also clears the
			// loading cover.
			matchUtilView.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
			codeEditText.setBackgroundResource(0);
			codeEditText.setEnabled(false);
			codeEditText.clearFocus();
			copyButton.setText(getString(R.string.copy));
			editButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
		}
		if(changeStatus == 1){
			codeEditText.setEnabled(false);
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends an empty parameter map; the reply arrives in onSuccess or onError under the same API
	 * name.
	 */
	private void requestInviteCode(){
		HashMap<String,String> params = new HashMap<>(1);
		webUtil.sendRequest("getcourierinvitationcode", params,
				null, true, true, this);
	}

	/**
	 * Loads the server image, sets the row mode, then shows the code panels only for a non-blank
	 * code with availableStatus 1. Every other case falls through to the failure layout, e.g. a
	 * code of "   " or availableStatus 0 shows description and descriptionSmall instead.
	 */
	private void bindInviteData(){
		// Replaces the image loaded from preferences in onCreateView.
		GlideUtil.loadUrlImage(getContext(), imageUrl).load(imageUrl).into(topIcon);
		refreshCodeViews();
		if((inviteCode != null && inviteCode.trim().length() != 0)){
			codeEditText.setText(inviteCode);
			if(availableStatus == 1){
				failTitleText.setVisibility(View.GONE);
				failReasonText.setVisibility(View.GONE);
				descriptionText.setVisibility(View.VISIBLE);
				codeLayout.setVisibility(View.VISIBLE);
				operationLayout.setVisibility(View.VISIBLE);
				contactLayout.setVisibility(View.VISIBLE);
				return;
			}
		}
		//不可用的邀请码
		failTitleText.setVisibility(View.VISIBLE);
		failReasonText.setVisibility(View.VISIBLE);
		failTitleText.setText(description);
		failReasonText.setText(descriptionSmall);
		descriptionText.setVisibility(View.GONE);
		codeLayout.setVisibility(View.GONE);
		operationLayout.setVisibility(View.GONE);
		contactLayout.setVisibility(View.GONE);
	}

	private void registerShareReceiver(){
		// Uses the application context with LocalBroadcastManager, so only broadcasts sent inside
		// this app with this action arrive.
		IntentFilter filter = new IntentFilter("com.valderix.fro.sharesuccess");
		LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
				.registerReceiver(shareResultReceiver, filter);
		receiverRegistered = true;
	}

	private void unregisterShareReceiver(){
		if(receiverRegistered){
			LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
					.unregisterReceiver(shareResultReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void onPermissionGranted(int permissionType) {
		// Type 9 is the contacts permission; on grant a phone-number picker opens, and its result
		// comes back to onActivityResult as 521.
		if(permissionType == 9){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_PICK);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(intent, 521);
		}
	}

	@Override
	public void onError(String requestAPI, int requestMode, int code, String message) {
		// Hides the loading state for every failed request, including the change request.
		hideLoading();
		matchUtilView.setVisibility(View.GONE);
		// Error -2005 is treated as "code cannot be changed": the row is locked and redrawn with
		// no error dialog. editing is left as it was, so the copy button still cancels.
		if (code == -2005) {
			changeStatus = 1;
			refreshCodeViews();
			return;
		}
		ErrorHandler.showError(code, message);
	}

	@Override
	public void onSuccess(String requestAPI, String aJSONString) {
		Logger.info(tag, "aJSONString =====" + aJSONString);
		hideLoading();
		Gson gson = new Gson();
		if (requestAPI.equalsIgnoreCase("getcourierinvitationcode")) {

			ResultData.getCourierCodeResult result = gson.fromJson(aJSONString, ResultData.getCourierCodeResult.class);
			// Set before binding so the buttons work as soon as the views are redrawn.
			codeLoaded = true;
			inviteCode = result.iInvitationCode;
			// When the code holds "FRO" or "fro", its first three characters are dropped, e.g.
			// "FRO12345678" becomes "12345678".
			if(inviteCode != null && (inviteCode.contains("FRO")||inviteCode.contains("fro"))) {

				inviteCode = inviteCode.substring(3);
			}
			availableStatus = result.iIsAvailable;
			description = result.iDescription;
			descriptionSmall = result.iDescSmall;
			imageUrl =  result.iImage;
			activityTitle = result.iActivityTitle;
			activityDesc = result.iActivityDesc;
			changeStatus = result.iIsChange;
			// Redraws the whole page, including the choice between code panel and failure texts.
			bindInviteData();
		} else if (requestAPI.equalsIgnoreCase("changecourierinvitationcode")) {
			// A successful change refreshes the code, clears the cached share bundle and leaves
			// edit mode; only the code row is redrawn, not the failure layout.
			ResultData.changeInviteCodeResult result = gson.fromJson(aJSONString, ResultData.changeInviteCodeResult.class);
			changeStatus = result.iIsChange;
			inviteCode = result.iInvitationCode;
			if(inviteCode.contains("FRO")||inviteCode.contains("fro")) {

				inviteCode = inviteCode.substring(3);
			}
			availableStatus = result.iIsAvailable;
			shareBundle = null;
			editing = false;
			refreshCodeViews();
		}
	}

	@Override
	public void onPermissionDenied(int permissionType) {
		if(permissionType == 9) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
				CommonAlertDialog smsFailedDialog =
						new CommonAlertDialog(getContext(),
								false,
								getString(R.string.reminder),
								getString(R.string.Permission_contact_setting),
								getString(R.string.cancel),
								getString(R.string.certain));
				smsFailedDialog
						.setListener(new CommonAlertDialog.OnDialogClickListener() {
							@Override
							public void onLeftClick() {

							}

							@Override
							public void onRightClick() {
								CommonUtil.openAppSettings(getActivity(), false);
							}
						});
				smsFailedDialog.show();
				return;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(tag, "onActivityResult ____requestCode===" + requestCode + "___data===" + data);
		// A cancelled pick returns null data, so nothing happens.
		if (data == null) {
			return;
		}

		if (requestCode == 521) {
			Uri contactData = data.getData();
			// A null cursor or an empty result sends nothing. The cursor is closed on both paths.
			Cursor cursor = getActivity().getContentResolver().query(contactData, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				cursor.close();
				// Hyphens are removed before building the address, e.g. "555-0100" becomes
				// "smsto:5550100".
				Uri smsToUri = Uri.parse("smsto:" + number.replaceAll("-", ""));
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				String url = ScreenDimens.downloadUrl;
				String content = getString(R.string.inviteCode_courier_content, "FRO" + inviteCode);
				// Adding the Spanned result to a String keeps only its plain text, so the color
				// and link markup are dropped and just the URL text is appended.
				content += Html.fromHtml("" + "<font color='#00FF00'><a href=\"" + url + "\">" + url + "</a></FONT>");
				intent.putExtra("sms_body", content);
				// Starts the composer in a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.inviteMain_navi_leftBtn:
				drawerHost.popFragment();
				break;
			case R.id.inviteMain_navi_rightBtn:
				if(!codeLoaded){
					return;
				}
				// Shows the activity title and description taken from the last code response.
				DrawalsNoticeDialog drawalsNoticeDialog = new DrawalsNoticeDialog(getContext(), activityTitle, activityDesc);
				drawalsNoticeDialog.show();
				break;
			case R.id.inviteMain_code_copyBtn:
				if(!codeLoaded){
					return;
				}
				// In edit mode this button is cancel: it restores the last server code into the
				// field and goes back to view mode.
				if(editing){
					editing = false;
					codeEditText.setText(inviteCode);
					refreshCodeViews();
					return;
				}
				if(clipboardManager == null){
					clipboardManager = (ClipboardManager) getContext()
							.getSystemService(Context.CLIPBOARD_SERVICE);
				}
				// The clipboard gets the prefixed form, e.g. "FRO12345678".
				clipboardManager.setText("FRO" + inviteCode);
				ViewHelper.getInstance().showToast(getString(R.string.invite_code_copySuccessful));
				break;

			case R.id.inviteMain_code_shareBtn:
				if(!codeLoaded){
					return;
				}
				// Sharing is blocked while editing, which also hides the share button.
				if(editing){
					return;
				}
				PictureModeDialog pictureModeDialog = new PictureModeDialog(getContext(), true);
				pictureModeDialog.setListener(pictureModeListener);
				pictureModeDialog.show();
				break;
			case R.id.inviteMain_code_editBtn:
				if(!codeLoaded){
					return;
				}
				if(editing){
					return;
				}
				editing = true;
				refreshCodeViews();
				break;
			// Acts only in edit mode; outside it the click does nothing.
			case R.id.inviteMain_code_saveBtn:
				if(!codeLoaded){
					return;
				}
				if(editing){
					final String editedCode = codeEditText.getText().toString().trim();
					// The trimmed input must be 8 to 10 letters or digits: "ab12" is rejected as
					// too short, while "abcd1234" passes and is sent as "FROabcd1234".
					if(TextUtils.isEmpty(editedCode) || editedCode.length() < 8
							|| editedCode.length() > 10 || !CommonUtil.isLettersAndDigits(editedCode)){
						ViewHelper.getInstance().showToast(getString(R.string.invalid_code_set));
						return;
					}
					CommonAlertDialog alertDialog = new CommonAlertDialog(getContext(), false,
							null, getString(R.string.sure_to_changed), getString(R.string.cancel),
							getString(R.string.certain));
					alertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
						@Override
						public void onLeftClick() {

						}

						@Override
						public void onRightClick() {
							// The overlay blocks touches until onSuccess or onError clears it.
							matchUtilView.setVisibility(View.VISIBLE);
							showLoading(rootView, R.id.inviteMain_matchUtilView);
							HashMap<String,String> params = new HashMap<>(2);
							// the code is submitted with the FRO prefix
							params.put("invitationCode","FRO"+editedCode);
							webUtil.sendRequest("changecourierinvitationcode", params,
									null, true, true, CourierInviteMain.this);
						}
					});
					alertDialog.show();
					return;
				}
				break;
			case R.id.inviteMain_go_contactBtn:
				if(!codeLoaded){
					return;
				}
				if(editing){
					return;
				}
				PermissionUtil.requestFragmentPermission(CourierInviteMain.this, 9,
						Manifest.permission.READ_CONTACTS, false);
				break;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (drawerHost == null) {
			drawerHost = (ContentHost) getActivity();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Sizes are set through ViewHelper against screenWidth, with -1 leaving a dimension
		// unchanged.
		rootView = inflater.inflate(R.layout.drawer_invite_main, container, false);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.inviteMain_navi_toolbar);
		ViewHelper.getInstance().setSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
		ViewStyles.applyAppBarStyle(toolbar);

		Button leftButton = (Button) rootView.findViewById(R.id.inviteMain_navi_leftBtn);
		ViewHelper.getInstance().setSize(leftButton, screenWidth, 64, 64);
		ViewHelper.getInstance().setBackgroundRes(leftButton, R.drawable.ic_back);
		ViewHelper.getInstance().setMargins(leftButton, ScreenDimens.scaledMargin, -1, -1, -1);
		leftButton.setOnClickListener(this);

		Button rightButton = (Button) rootView.findViewById(R.id.inviteMain_navi_rightBtn);
		ViewHelper.getInstance().setMargins(rightButton, -1, -1, ScreenDimens.scaledMargin, -1);
		ViewHelper.getInstance().setBackgroundRes(rightButton, R.drawable.ic_note_info);
		ViewHelper.getInstance().setSize(rightButton, screenWidth, 50, 50);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);

		TextView titleText = (TextView) rootView.findViewById(R.id.inviteMain_navi_midTv);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

		View showMainView = rootView.findViewById(R.id.inviteMain_show_mainView);
		// minimum height of the courier invite page is 800
		ViewHelper.getInstance().setSize(showMainView, screenWidth, 650, -1);
		showMainView.setMinimumHeight(ScreenDimens.scaleWidth(800));
		ViewHelper.getInstance().setScaledMargins(showMainView, -1, 30, -1, 10);

		topIcon = (ImageView) rootView.findViewById(R.id.inviteMain_top_iconImv);
		ViewHelper.getInstance().setSize(topIcon, screenWidth, 600, 428);
		ViewHelper.getInstance().setScaledMargins(topIcon, -1, 30, -1, 10);
		// Shows a stored image first; bindInviteData replaces it once the server image URL
		// arrives.
		String courierImage = PrefStore.readPref("courierApplyImg");
		GlideUtil.loadUrlImage(getContext(), courierImage).into(topIcon);

		descriptionText = (TextView) rootView.findViewById(R.id.inviteMain_code_descriTv);
		descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		ViewHelper.getInstance().setSize(descriptionText, screenWidth, 600, 80);
		int padding20 = ScreenDimens.scaleWidth(20);
		codeLayout = rootView.findViewById(R.id.inviteMain_code_layout);
		ViewHelper.getInstance().setSize(codeLayout, screenWidth, 600, 85);
		codeLayout.setBackgroundResource(R.drawable.bg_round_rect_white_fill);
		TextView preTv = (TextView) rootView.findViewById(R.id.inviteMain_code_preTv);
		preTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		preTv.setPadding(padding20 * 2, 0, 0, 0);
		shareButton = (Button) rootView.findViewById(R.id.inviteMain_code_shareBtn);
		shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		shareButton.setBackgroundResource(R.drawable.common_green_btn_rectleft);
		shareButton.setOnClickListener(this);
		codeEditText = (EditText) rootView.findViewById(R.id.inviteMain_code_editTv);
		codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		codeEditText.setPadding(padding20, 0, padding20, 0);
		// The transformation changes only how the code is displayed; getText still returns what
		// the user typed.
		codeEditText.setTransformationMethod(new InviteCodeTransformation());

		operationLayout = rootView.findViewById(R.id.inviteMain_code_operationLayout);
		ViewHelper.getInstance().setSize(operationLayout, screenWidth, 600, 120);
		copyButton = (Button) rootView.findViewById(R.id.inviteMain_code_copyBtn);
		ViewHelper.getInstance().setSize(copyButton, screenWidth, 150, 60);
		copyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		copyButton.setBackgroundResource(R.drawable.common_white_btn);
		copyButton.setOnClickListener(this);
		editButton = (Button) rootView.findViewById(R.id.inviteMain_code_editBtn);
		ViewHelper.getInstance().setSize(editButton, screenWidth, 220, 60);
		editButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		editButton.setBackgroundResource(R.drawable.common_white_btn);
		editButton.setOnClickListener(this);
		saveButton = (Button) rootView.findViewById(R.id.inviteMain_code_saveBtn);
		ViewHelper.getInstance().setSize(saveButton, screenWidth, 150, 60);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		saveButton.setBackgroundResource(R.drawable.common_white_btn);
		saveButton.setOnClickListener(this);

		contactLayout = rootView.findViewById(R.id.inviteMain_contact_layout);
		ViewHelper.getInstance().setSize(contactLayout, screenWidth, 650, -1);
		View descriView = rootView.findViewById(R.id.inviteMain_contact_descriView);
		ViewHelper.getInstance().setSize(descriView, screenWidth, 600, 85);
		ViewHelper.getInstance().setScaledMargins(descriView, -1, 30, -1, 10);
		ImageView descriIcon = (ImageView) rootView.findViewById(R.id.inviteMain_contact_icon);
		ViewHelper.getInstance().setBackgroundRes(descriIcon, R.drawable.ic_phone_book);
		ViewHelper.getInstance().setSize(descriIcon, screenWidth, 50, 50);
		TextView descriText = (TextView) rootView.findViewById(R.id.inviteMain_contact_descriTv);
		descriText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		Button goBtn = (Button) rootView.findViewById(R.id.inviteMain_go_contactBtn);
		ViewHelper.getInstance().setSize(goBtn, screenWidth, 180, 60);
		goBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
		goBtn.setBackgroundResource(R.drawable.common_white_btn);
		goBtn.setOnClickListener(this);
		Space bomSpaceView = (Space) rootView.findViewById(R.id.inviteMain_contact_bomSpace);
		ViewHelper.getInstance().setSize(bomSpaceView, screenWidth, -1, 30);

		//无法使用邀请码时
		failTitleText = (TextView) rootView.findViewById(R.id.invite_courier_failTitle);
		failTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
		ViewHelper.getInstance().setScaledMargins(failTitleText, -1, 50, -1, 10);
		failReasonText =(TextView) rootView.findViewById(R.id.invite_courier_failReson);
		failReasonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
		failReasonText.setPadding(0, 0, 0, ScreenDimens.scaleWidth(100));
		matchUtilView = rootView.findViewById(R.id.inviteMain_matchUtilView);
		// Returning true consumes every touch, so nothing under the overlay can be tapped while it
		// is visible.
		matchUtilView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Any touch on the scroll view hides the keyboard; returning false lets scrolling
		// continue.
		rootView.findViewById(R.id.inviteMain_scroView).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonUtil.setSoftInputVisible(getContext(), false, codeEditText);
				return false;
			}
		});

		// Registered on every view creation and unregistered in onDestroyView, so each view
		// lifetime holds at most one registration.
		registerShareReceiver();
		// After view recreation the fields loaded earlier are rebound without a new request.
		if(codeLoaded){
			bindInviteData();
		}
		else {
			requestInviteCode();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Unregisters here rather than in onDestroy to match the registration in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterShareReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
