/*
 * Shows the logged-in user's invitation code and lets the user copy it, share it through WeChat,
 * text it to a picked contact, or change it once by a server request. onCreateView sizes the
 * layout, reads the code and its change state from the session, and strips a three-character
 * prefix for display. It then calls updateEditState, which switches the buttons between viewing
 * and editing mode from isEditing and changeState. "FRO" is prepended again wherever the code
 * leaves the screen: the clipboard, the share text, the SMS and the change request. Contact
 * picking runs permission request 9 and then a pick result with request code 521.
 */
package com.valderix.fro.helpCenter;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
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
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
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
 *
 * 客户邀请好友 首页
 *
 */
@SuppressWarnings("all")
public class UserInviteMain extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener, PermissionUtil.PermissionGrant {

    /**
     * The host activity, cast in onCreate, so the host must implement ContentHost or the cast
     * throws. It is used only to pop this fragment.
     */
    private ContentHost navigator;

    private View rootView;
    private EditText codeEdit;
    private Button shareButton, copyButton, editButton, saveButton;

    private View matchUtilView;

    private ClipboardManager clipboardManager;
    /**
     * Static, so every instance of this fragment shares one value. onCreate resets it to false so
     * each new screen starts in viewing mode.
     */
    private static boolean isEditing;
    /**
     * Holds the code without its three-character prefix. Every outgoing use prepends "FRO".
     */
    private String inviteCode; //邀请码
    private String activityTitle, activityDesc;

    /**
     * A value of 1 means the code was already changed. updateEditState then locks editing whatever
     * isEditing says.
     */
    private int changeState; //邀请码的更改状态
    private IWXAPI wxApi;
    /**
     * Built lazily on the first WeChat share. It is cleared after a successful change so that the
     * next share carries the new code.
     */
    private Bundle shareParams;

    /**
     * Lets onDestroyView unregister only after a registration, and only once.
     */
    private boolean receiverRegistered;

    private String tag = UserInviteMain.class.getSimpleName();

    public static UserInviteMain newInstance() {
        UserInviteMain fragment = new UserInviteMain();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isEditing = false;
        if (navigator == null) {
            navigator = (ContentHost) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.drawer_invite_main, container, false);

        //顶部导航栏
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.inviteMain_navi_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button leftBtn = (Button) rootView.findViewById(R.id.inviteMain_navi_leftBtn);
        ViewHelper.getInstance().setScaledSize(leftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setBackgroundRes(leftBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledPadding(leftBtn, ScreenDimens.scaledMargin, -1, -1, -1);
        leftBtn.setOnClickListener(this);

        Button rightBtn = (Button) rootView.findViewById(R.id.inviteMain_navi_rightBtn);
        ViewHelper.getInstance().setScaledPadding(rightBtn, -1, -1, ScreenDimens.scaledMargin, -1);
        ViewHelper.getInstance().setBackgroundRes(rightBtn, R.drawable.ic_note_info);
        ViewHelper.getInstance().setScaledSize(rightBtn, screenWidth, 50, 50);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);

        TextView midTv = (TextView) rootView.findViewById(R.id.inviteMain_navi_midTv);
        midTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        //主界面
        View mainView = rootView.findViewById(R.id.inviteMain_show_mainView);
        ViewHelper.getInstance().setScaledSize(mainView, screenWidth, 650, -1);
        ViewHelper.getInstance().setScaledMargins(mainView, -1, 30, -1, 10);

        ImageView iconImv = (ImageView) rootView.findViewById(R.id.inviteMain_top_iconImv);
        ViewHelper.getInstance().setScaledSize(iconImv, screenWidth, 600, 428);
        ViewHelper.getInstance().setScaledMargins(iconImv, -1, 30, -1, 10);

        //加载界面中间的图片
        String userInviteUrl = PrefStore.readPref("userInviteImg");
        GlideUtil.loadUrlImage(getContext(), userInviteUrl).into(iconImv);

        //邀请码描述信息
        TextView descriTv = (TextView) rootView.findViewById(R.id.inviteMain_code_descriTv);
        descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledSize(descriTv, screenWidth, 600, 80);

        //我的邀请码
        int scaledInviteCodePadding = ScreenDimens.scaleWidth(20);  //邀请码的左右padding
        View codeLayout = rootView.findViewById(R.id.inviteMain_code_layout);
        ViewHelper.getInstance().setScaledSize(codeLayout, screenWidth, 600, 85);
        codeLayout.setBackgroundResource(R.drawable.bg_round_rect_white_fill);

        TextView preTv = (TextView) rootView.findViewById(R.id.inviteMain_code_preTv);
        preTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        // The label gets twice the side padding that the code field uses, so the code sits to the
        // right of it.
        preTv.setPadding(scaledInviteCodePadding * 2, 0, 0, 0);

        shareButton = (Button) rootView.findViewById(R.id.inviteMain_code_shareBtn);
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        shareButton.setBackgroundResource(R.drawable.common_green_btn_rectleft);
        shareButton.setOnClickListener(this);

        codeEdit = (EditText) rootView.findViewById(R.id.inviteMain_code_editTv);
        codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        codeEdit.setPadding(scaledInviteCodePadding, 0, scaledInviteCodePadding, 0);
        // The transformation changes only how the code is displayed. getText still returns the
        // characters that were typed.
        codeEdit.setTransformationMethod(new InviteCodeTransformation());

        View codeOperatLayout = rootView.findViewById(R.id.inviteMain_code_operationLayout);
        ViewHelper.getInstance().setScaledSize(codeOperatLayout, screenWidth, 600, 120);

        copyButton = (Button) rootView.findViewById(R.id.inviteMain_code_copyBtn);
        ViewHelper.getInstance().setScaledSize(copyButton, screenWidth, 150, 60);
        copyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        copyButton.setBackgroundResource(R.drawable.common_white_btn);
        copyButton.setOnClickListener(this);

        editButton = (Button) rootView.findViewById(R.id.inviteMain_code_editBtn);
        ViewHelper.getInstance().setScaledSize(editButton, screenWidth, 220, 60);
        editButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        editButton.setBackgroundResource(R.drawable.common_white_btn);
        editButton.setOnClickListener(this);

        saveButton = (Button) rootView.findViewById(R.id.inviteMain_code_saveBtn);
        ViewHelper.getInstance().setScaledSize(saveButton, screenWidth, 150, 60);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        saveButton.setBackgroundResource(R.drawable.common_white_btn);
        saveButton.setOnClickListener(this);

        //邀请通讯录
        View contactLayout = rootView.findViewById(R.id.inviteMain_contact_layout);
        ViewHelper.getInstance().setScaledSize(contactLayout, screenWidth, 650, -1);

        View contactDescriView = rootView.findViewById(R.id.inviteMain_contact_descriView);
        ViewHelper.getInstance().setScaledSize(contactDescriView, screenWidth, 600, 85);
        ViewHelper.getInstance().setScaledMargins(contactDescriView, -1, 30, -1, 10);

        ImageView contactIcon = (ImageView) rootView.findViewById(R.id.inviteMain_contact_icon);
        ViewHelper.getInstance().setBackgroundRes(contactIcon, R.drawable.ic_phone_book);
        ViewHelper.getInstance().setScaledSize(contactIcon, screenWidth, 50, 50);

        TextView contactTv = (TextView) rootView.findViewById(R.id.inviteMain_contact_descriTv);
        contactTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        Button contactBtn = (Button) rootView.findViewById(R.id.inviteMain_go_contactBtn);
        ViewHelper.getInstance().setScaledSize(contactBtn, screenWidth, 180, 60);
        contactBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        contactBtn.setBackgroundResource(R.drawable.common_white_btn);
        contactBtn.setOnClickListener(this);

        Space bomSpace = (Space) rootView.findViewById(R.id.inviteMain_contact_bomSpace);
        ViewHelper.getInstance().setScaledSize(bomSpace, screenWidth, -1, 30);

        //隐藏快递员申请失败的提示控件
        TextView courierFailTitle = (TextView) rootView.findViewById(R.id.invite_courier_failTitle);
        TextView courierFailReason = (TextView) rootView.findViewById(R.id.invite_courier_failReson);
        courierFailTitle.setVisibility(View.GONE);
        courierFailReason.setVisibility(View.GONE);

        //初始化遮罩层
        matchUtilView = rootView.findViewById(R.id.inviteMain_matchUtilView);
        // Consumes every touch while visible. This blocks the controls underneath during the
        // change request.
        matchUtilView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        //点击滚动View，收起输入法软键盘
        View scrollView = rootView.findViewById(R.id.inviteMain_scroView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false, so the scroll view still scrolls after the keyboard is hidden.
                CommonUtil.setSoftInputVisible(getContext(), false, codeEdit);
                return false;
            }
        });

        // Paired with unregisterShareReceiver in onDestroyView, so share results are only received
        // while this view exists.
        registerShareReceiver();

        // The session must hold a logged-in user with a non-null code, because both are
        // dereferenced without checks.
        ContentData.LoginUserInfo userInfo = SessionUtil.getInstance().getLoginUserInfo();
        inviteCode = userInfo.iInvitationCode;
        changeState = userInfo.iIsChange;
        // Checks for "FRO" or "fro" anywhere in the code but always drops the first three
        // characters. For example, "FRO12345678" becomes "12345678".
        if (inviteCode.contains("FRO") || inviteCode.contains("fro")) {
            inviteCode = inviteCode.substring(3);
        }

        codeEdit.setText(inviteCode);

        codeLayout.setVisibility(View.VISIBLE);
        //根据状态初始化查看状态还是编辑状态
        updateEditState();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inviteMain_navi_leftBtn:
                navigator.popFragment();
                break;

            case R.id.inviteMain_navi_rightBtn:
                // The title and description are read from the invite preferences only while no
                // title is loaded. If the stored title is empty, no dialog is shown and the lookup
                // runs again on the next click.
                if (activityTitle == null || TextUtils.isEmpty(activityTitle)) {
                    SharedPreferences prefs = PrefStore.getInvitePrefs();
                    activityTitle = prefs.getString("iActivityTitle", "");
                    activityDesc  = prefs.getString("iActivityDesc", "");
                }
                if (activityTitle != null) {
                    if (TextUtils.isEmpty(activityTitle)) return;
                    DrawalsNoticeDialog dialog = new DrawalsNoticeDialog(getContext(), activityTitle, activityDesc);
                    dialog.show();
                }
                break;

            case R.id.inviteMain_code_shareBtn:
                // Sharing, contact invites and a second edit are ignored while editing, so an
                // unsaved code is never sent out.
                if (isEditing) return;
                PictureModeDialog shareDialog = new PictureModeDialog(getContext(), true);
                shareDialog.setListener(shareDialogListener);
                shareDialog.show();
                break;

            case R.id.inviteMain_code_copyBtn: {
                // In editing mode this button is labelled cancel. It discards the typed text by
                // restoring the last confirmed inviteCode.
                if (isEditing) {
                    isEditing = false;
                    //恢复显示原来的数据
                    codeEdit.setText(inviteCode);
                    updateEditState();
                }
                else {
                    if (clipboardManager == null) {
                        clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    }
                    // The clipboard gets the full code, e.g. "FRO12345678".
                    clipboardManager.setText("FRO" + inviteCode);
                    ViewHelper.getInstance().showToast(getString(R.string.invite_code_copySuccessful));
                }
                break;
            }

            case R.id.inviteMain_code_editBtn: {
                if (isEditing) return;
                isEditing = true;
                updateEditState();
                break;
            }
            case R.id.inviteMain_code_saveBtn: {
                if (isEditing) {
                    //检查是否符合规范
                    String inviteCode = codeEdit.getText().toString().trim();
                    // Accepts 8 to 10 characters, all passing CommonUtil.isLettersAndDigits,
                    // counted before "FRO" is added. For example, "ab12" fails at 4 characters and
                    // "abcd12345" passes at 9.
                    if (TextUtils.isEmpty(inviteCode) || inviteCode.length() < 8 || inviteCode.length() > 10 ||
                            !CommonUtil.isLettersAndDigits(inviteCode)) {
                        ViewHelper.getInstance().showToast(getString(R.string.invalid_code_set));
                        return;
                    }
                    CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false, null,
                            getString(R.string.sure_to_changed), getString(R.string.cancel), getString(R.string.certain));
                    dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                        @Override
                        public void onLeftClick() {

                        }

                        @Override
                        public void onRightClick() {
                            // The overlay and loading indicator go up before sending. Both
                            // onSuccess and onError take them down again.
                            matchUtilView.setVisibility(View.VISIBLE);
                            showLoading(rootView, R.id.inviteMain_matchUtilView);
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("invitationCode", "FRO" + inviteCode);
                            // This operation name is the opt value that onSuccess matches before
                            // it parses the reply.
                            webUtil.sendRequest("changeuserinvitationcode", map, null, true, true, UserInviteMain.this);
                        }
                    });
                    dialog.show();
                }
                break;
            }
            case R.id.inviteMain_go_contactBtn:{
                // Reading contacts needs READ_CONTACTS. Request code 9 routes a grant to
                // onPermissionGranted, which opens the phone-number picker.
                if (isEditing) return;

                //请求联系人读取权限
                PermissionUtil.requestFragmentPermission(UserInviteMain.this, 9,
                        Manifest.permission.READ_CONTACTS, false);
                break;
            }
        }
    }

    /**
     * Maps the share dialog's three choices. Camera shares with false, circle shares with true,
     * and album starts the same contact-permission request as the contacts button.
     */
    private PictureModeDialog.PictureModeListener shareDialogListener = new PictureModeDialog.PictureModeListener() {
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
            PermissionUtil.requestFragmentPermission(UserInviteMain.this, 9,
                    Manifest.permission.READ_CONTACTS, false);
        }
    };

    /**
     * Creates the WeChat API once and stops with a toast if WeChat is not installed. Otherwise it
     * reuses or builds the share bundle, whose title holds the prefixed code and which carries the
     * download URL, and hands it to WXEntryActivity along with the flag.
     */
    private void shareToWeChat(boolean toWechatContact) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
        }
        boolean isInstall = wxApi.isWXAppInstalled();
        if (!isInstall) {
            ViewHelper.getInstance().showToast(getString(R.string.invalid_wechat_app));
            return;
        }
        if (shareParams == null) {
            String shareTitle = getContext().getString(R.string.inviteCode_user_title, "FRO" + inviteCode);
            String shareDescri = getString(R.string.inviteCode_user_descri);
            shareParams = ShareBundleKeys.buildShareBundle(shareTitle, shareDescri, R.drawable.ic_share_wx, ScreenDimens.downloadUrl);
        }
        WXEntryActivity.launch(getContext(), shareParams, toWechatContact, 0);
    }

    /**
     * Applies the mode from isEditing, then runs the changeState check after both branches so that
     * it overrides them. With changeState 1, the field stays disabled and the edit and save
     * buttons stay hidden even in editing mode.
     */
    private void updateEditState() {
        if (isEditing) {
            shareButton.setVisibility(View.GONE);
            codeEdit.setBackgroundResource(R.drawable.common_edit_bg);
            codeEdit.setEnabled(true);
            codeEdit.requestFocus();

            copyButton.setText(getString(R.string.cancel));
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            // The overlay is hidden whenever the screen returns to viewing mode, including after a
            // successful save.
            matchUtilView.setVisibility(View.GONE);

            shareButton.setVisibility(View.VISIBLE);
            // A resource id of 0 removes the field's background, so the code reads as plain text.
            codeEdit.setBackgroundResource(0);
            codeEdit.setEnabled(false);
            codeEdit.clearFocus();

            copyButton.setText(getString(R.string.copy));
            editButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
        }
        if (changeState == 1) { //邀请码已修改过，不能再修改
            codeEdit.setEnabled(false);
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(tag, "onActivityResult ____requestCode===" + requestCode + "___data===" + data);
        // A result without data, as when nothing was picked, ends here.
        if (data == null) {
            return;
        }
        // 521 matches the request code that onPermissionGranted passes to startActivityForResult.
        if (requestCode == 521) {
            Uri uri = data.getData();
            ContentResolver cr = getActivity().getContentResolver();
            // Queries the picked phone row and reads the NUMBER column of its first record.
            Cursor cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                    String phoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    cursor.close();

                    // Dashes are removed before the number goes into the smsto address, e.g.
                    // "555-0100" becomes "5550100".
                    Uri smsToUri = Uri.parse("smsto:" + phoneNum.replaceAll("-", ""));
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                    String downloadUrl = ScreenDimens.downloadUrl;
                    String smsContent = getString(R.string.inviteCode_user_content, "FRO" + inviteCode);
                    String inviteCodeUrl = "<font color='#00FF00'>" + "<a href=\"" + downloadUrl + "\">" + downloadUrl + "</a></FONT>";
                    // The SMS body is the invitation text with the prefixed code, followed by the
                    // download address built through Html.fromHtml.
                    smsIntent.putExtra("sms_body", smsContent + Html.fromHtml("" + inviteCodeUrl));
                    smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(smsIntent);
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the outcome to PermissionUtil, which reports back through this class's
        // PermissionGrant methods.
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case 9: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The phone_v2 type makes the picker return a single phone-number row, which
                // onActivityResult then queries.
                intent.setType("vnd.android.cursor.dir/phone_v2");
                startActivityForResult(intent, 521);
            }
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        switch (requestCode) {
            case 9: {
                // After a denial, a false rationale result means the user chose not to be asked
                // again. Only then is the settings dialog offered; other denials are silently
                // ignored.
                boolean neverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_CONTACTS);
                if (neverAsk) {
                    CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false, getString(R.string.reminder),
                            getString(R.string.Permission_contact_setting), getString(R.string.cancel), getString(R.string.certain));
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
        }
    }

    @Override
    public void onError(String opt, int errorCode, int errorCode2, String jsonErrorReason) {
        // Every failure removes the overlay and the loading indicator, whatever the error code.
        hideLoading();
        matchUtilView.setVisibility(View.GONE);
        // The server refused the change, so changeState 1 is stored in the session along with the
        // current prefixed code. This screen then locks editing.
        if (errorCode == -2005) { //不能修改邀请码
            changeState = 1;
            SessionUtil.getInstance().setChangeInfo(changeState, "FRO" + inviteCode);
            updateEditState();
        }
        else {
            ErrorHandler.showError(errorCode, jsonErrorReason);
        }
    }

    @Override
    public void onSuccess(String opt, String aJSONString) {
        Logger.info(tag, "aJSONString ===" + aJSONString);
        // Only the code-change reply is handled here. The reply's fields replace the local change
        // state and code.
        if (opt.equalsIgnoreCase("changeuserinvitationcode")) {
            hideLoading();
            Gson gson = new Gson();
            ResultData.changeInviteCodeResult codeResult = gson.fromJson(aJSONString, ResultData.changeInviteCodeResult.class);
            changeState = codeResult.iIsChange;
            inviteCode  = codeResult.iInvitationCode;
            // Strips the server's code the same way onCreateView does, while the session below
            // keeps the server's full form.
            if (inviteCode.contains("FRO") || inviteCode.contains("fro")) {
                inviteCode = inviteCode.substring(3);
            }
            SessionUtil.getInstance().setChangeInfo(changeState, codeResult.iInvitationCode);
            // Cleared so the next share rebuilds its text with the new code.
            shareParams = null;
            isEditing = false;
            updateEditState();
        }
    }

    private void registerShareReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.valderix.fro.sharesuccess");
        // Registered on the application context under the "com.valderix.fro.sharesuccess" action,
        // so the registration does not depend on the host activity.
        LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext()).registerReceiver(shareResultReceiver, intentFilter);
        receiverRegistered = true;
    }

    private void unregisterShareReceiver() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
                    .unregisterReceiver(shareResultReceiver);
            receiverRegistered = false;
        }
    }

    private BroadcastReceiver shareResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(tag, "Received Share Result");
            // The "sharesuccess" extra is compared ignoring case: "1" means success, "0" means
            // cancelled and "-1" means failed. A null or any other value shows nothing.
            String result = intent.getStringExtra("sharesuccess");
            if (result == null) return;
            if (result.equalsIgnoreCase("1")) {
                ViewHelper.getInstance().showToastRes(R.string.share_success);
            } else if (result.equalsIgnoreCase("0")) {
                ViewHelper.getInstance().showToastRes(R.string.share_code_cancel);
            } else if (result.equalsIgnoreCase("-1")) {
                ViewHelper.getInstance().showToastRes(R.string.share_code_failed);
            }
        }
    };

}
