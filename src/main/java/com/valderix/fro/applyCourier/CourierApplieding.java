/*
 * Shows the page for an application still under review and lets the user invite friends by WeChat
 * chat, WeChat moments or SMS. Tapping invite opens a PictureModeDialog whose three buttons map to
 * these channels, and each choice is tracked. WeChat shares go through WXEntryActivity. SMS first
 * requests the contacts permission, then picks a phone number and opens an SMS app with a
 * prefilled message. The share outcome comes back as a local broadcast, which a receiver
 * registered in onCreateView and removed in onDestroyView turns into a toast. Request codes 9
 * (permission) and 521 (contact pick) tie the asynchronous steps together.
 */
package com.valderix.fro.applyCourier;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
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
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * 申请courier首诂页，展示提示邀请好友的信息
 */
public class CourierApplieding extends BaseFragment implements View.OnClickListener, PermissionUtil.PermissionGrant {
    private ContentHost host;
    private String tag = CourierApplieding.class.getSimpleName();

    private String imgUrl;
    //wx
    private IWXAPI wxApi;
    /**
     * Built on the first WeChat share and reused for all later ones, since its title, text, icon
     * and link are the same each time.
     */
    private Bundle shareParams;
    /**
     * Records whether shareResultReceiver is registered, so unregistering happens at most once per
     * registration.
     */
    private boolean receiverRegistered;

    public static CourierApplieding newInstance(String imgUrl){
        CourierApplieding courierApplieding = new CourierApplieding();
        Bundle bundle = new Bundle();
        bundle.putString("imgUrl", imgUrl);
        courierApplieding.setArguments(bundle);
        return courierApplieding;
    }


    /**
     * The dialog's camera, circle and album callbacks stand for WeChat chat, WeChat moments and
     * SMS. One map lives as long as the listener, and each click overwrites inviteType before the
     * event is sent.
     */
    private PictureModeDialog.PictureModeListener inviteListener = new PictureModeDialog.PictureModeListener() {
        HashMap<String, String> params = new HashMap<>();
        @Override
        public void onCameraClick() {//wx
            params.put("inviteType", "wChat");
            CommonUtil.trackEvent("Drawer_applyCourier_inviteUser", params);
            shareToWeChat(false);
        }

        @Override
        public void onCircleClick() {
            params.put("inviteType", "wChat_circle");
            CommonUtil.trackEvent("Drawer_applyCourier_inviteUser", params);
            shareToWeChat(true);
        }

        @Override
        public void onAlbumClick() {
            params.put("inviteType", "SMS");
            CommonUtil.trackEvent("Drawer_applyCourier_inviteUser", params);
            //检查权限
            PermissionUtil.requestFragmentPermission(CourierApplieding.this, 9,
                    Manifest.permission.READ_CONTACTS, false);
        }
    };

    /**
     * Reads the sharesuccess extra: 1, 0 and -1 select the success, cancel and failure toasts; a
     * missing extra or any other value shows nothing.
     */
    private BroadcastReceiver shareResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(tag, "Received Share Result");
            String shareSuccess = intent.getStringExtra("sharesuccess");
            if (shareSuccess == null) {
                return;
            }
            if (shareSuccess.equalsIgnoreCase("1")) {
                ViewHelper.getInstance().showToastRes(R.string.share_success);
            } else if (shareSuccess.equalsIgnoreCase("0")) {
                ViewHelper.getInstance().showToastRes(R.string.share_code_cancel);
            } else if (shareSuccess.equalsIgnoreCase("-1")) {
                ViewHelper.getInstance().showToastRes(R.string.share_code_failed);
            }
        }
    };

    private void registerShareReceiver() {
        // The action must equal the one the share result is broadcast with, otherwise the receiver
        // never fires and no toast appears.
        IntentFilter intentFilter = new IntentFilter("com.valderix.fro.sharesuccess");
        // Registered with the application context's LocalBroadcastManager, so it receives only
        // broadcasts sent through that same manager in this process.
        LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
                .registerReceiver(shareResultReceiver, intentFilter);
        receiverRegistered = true;
    }

    /**
     * wx分享
     */
    private void shareToWeChat(boolean sendToCircleFriends) {
        // The API object is created on first use and reused afterwards.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
        }
        // When the WeChat app is missing, the user gets a toast and nothing is launched, and
        // shareParams is not built either.
        if (!wxApi.isWXAppInstalled()) {
            ViewHelper.getInstance().showToast(getString(R.string.invalid_wechat_app));
            return;
        }

        if (shareParams == null) {
            shareParams = ShareBundleKeys.buildShareBundle(getContext().getString(R.string.applied_inviteUser_title),
                    getContext().getString(R.string.applied_inviteUser_descri), R.drawable.ic_share_wx,
                    ScreenDimens.downloadUrl);
        }

        // sendToCircleFriends chooses between chat and moments; the outcome later arrives as the
        // broadcast handled by shareResultReceiver.
        WXEntryActivity.launch(getContext(), shareParams, sendToCircleFriends, 0);
    }

    private void unregisterShareReceiver(){
        // The flag lets this run more than once without unregistering a receiver that is no longer
        // registered.
        if(receiverRegistered) {
            LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
                    .unregisterReceiver(shareResultReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        switch(requestCode){
            case 9:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The phone_v2 type limits the picker to phone-number entries, so the returned URI
                // points at a row with a NUMBER column; request code 521 is matched in
                // onActivityResult.
                intent.setType("vnd.android.cursor.dir/phone_v2");
                startActivityForResult(intent,521);
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        switch(requestCode){
            case 9:
                // The settings dialog appears unless a rationale is due for READ_CONTACTS.
                // This also covers the case where the user chose not to be asked again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    final CommonAlertDialog alertDialog = new CommonAlertDialog(getContext(), false, getString(R.string.reminder),
                            getString(R.string.Permission_contact_setting), getString(R.string.cancel),
                            getString(R.string.certain));
                    alertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                        @Override
                        public void onLeftClick() {
                        }

                        @Override
                        public void onRightClick() {
                            CommonUtil.openAppSettings(getActivity(), false);
                        }
                    });
                    alertDialog.show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(tag,"onActivityResult ____requestCode===" + requestCode + "___data===" + data);
        // Any result without an intent ends here, whatever resultCode is.
        if(null == data){
            return;
        }

        switch(requestCode){
            case 521:
                //重联系人页面返回，处理系统信息的添加
                Uri contactData = data.getData();
                Cursor cursor = getActivity().getContentResolver().query(contactData, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Only the first row is read, and the cursor is closed in both branches
                        // before the SMS intent is built.
                        String number = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        cursor.close();
                        // Dashes are removed so that, for example, 12-34-56 becomes 123456 before
                        // it goes into the smsto URI.
                        number = number.replaceAll("-", "");
                        Uri smsToUri = Uri.parse("smsto:" + number);
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                        String downUrl = ScreenDimens.downloadUrl;
                        String message =  getString(R.string.applied_inviteUser_content);
                        String add = "<font color='#00FF00'><a href=\"" + downUrl + "\">" + downUrl + "</a></FONT>";
                        // Appending the Spanned from Html.fromHtml to a String uses its toString,
                        // so the body ends with the plain link text after the message.
                        message += Html.fromHtml(add + "");
                        sendIntent.putExtra("sms_body", message);
                        // NEW_TASK starts the SMS activity in its own task.
                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(sendIntent);
                    } else {
                        cursor.close();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.applied_rootIndex_naviLeftBtn:
                host.setDrawerOpen(true);
                break;

            case R.id.applied_rootIndex_invitBtn:
                //监听
                PictureModeDialog appliedDialog = new PictureModeDialog(getContext(), true);
                appliedDialog.setListener(inviteListener);
                appliedDialog.show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null == host) {
            host = (ContentHost) getActivity();
        }

        if (getArguments() != null){
            imgUrl = getArguments().getString("imgUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.courier_root_applied, container, false);

        Toolbar toolbar = (Toolbar) inflate.findViewById(R.id.applied_rootIndex_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth,
                -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button leftBtn = (Button) inflate.findViewById(R.id.applied_rootIndex_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(leftBtn, R.drawable.ic_menu);
        //返回按钮缩放此参考高度，看图标大小
        ViewHelper.getInstance().setScaledSize(leftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(leftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        leftBtn.setOnClickListener(this);

        ImageView naviMiddImv = (ImageView) inflate.findViewById(R.id.applied_rootIndex_naviMiddleImv);
        //中间头部图标缩放参考比例
        ViewHelper.getInstance().setScaledSize(naviMiddImv, screenWidth, 80, 86);
        ViewHelper.getInstance().setBackgroundImage(naviMiddImv, R.drawable.ic_logo);

        View containerView = inflate.findViewById(R.id.applied_rootIndex_contentView);
        ViewHelper.getInstance().setScaledSize(containerView, screenWidth, 600, -1);

        /**第二块内容部分*/
        //顶部图标内容
        ImageView imageView = (ImageView) inflate.findViewById(R.id.applied_rootIndex_topIconImv);
        ViewHelper.getInstance().setScaledSize(imageView, screenWidth, 550, 440);
        ViewHelper.getInstance().setScaledMargins(imageView, -1, 25, -1, -1);
        GlideUtil.loadUrlImage(getContext(), imgUrl).into(imageView);

        //提示文字
        TextView descriTv = (TextView) inflate.findViewById(R.id.applied_rootIndex_descriTv);
        ViewHelper.getInstance().setScaledSize(descriTv, screenWidth, 550, 200);
        descriTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        //邀请按钮
        TextView inviteBtn = (TextView) inflate.findViewById(R.id.applied_rootIndex_invitBtn);
        ViewHelper.getInstance().setScaledSize(inviteBtn, screenWidth, 550, 130);
        inviteBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().recycleBackground(inviteBtn);
        inviteBtn.setOnClickListener(this);

        // Registered together with the view so that the receiver lives exactly as long as the
        // view, matching the unregister call in onDestroyView.
        registerShareReceiver();

        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterShareReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the raw result to PermissionUtil along with this fragment, which implements
        // PermissionUtil.PermissionGrant; its callbacks handle request 9.
        PermissionUtil.onFragmentPermissionsResult(this,requestCode,permissions,grantResults);
    }
}
