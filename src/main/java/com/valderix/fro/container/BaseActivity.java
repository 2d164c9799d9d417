/*
 * Base activity that reacts to in-app push notifications and to notification intents that launch
 * it. For each notification type and the logged-in role, it either refreshes the fragment tagged
 * "newcontent", shows a dialog, or opens a new page. While the activity is resumed, a local
 * broadcast receiver handles live notifications and passes the ones that need navigation to
 * redirectToPage; onResume also reads the launching intent once and sends it through the same
 * method. Subclasses build their screen in initViews and initEvents and must leave pageNavigator
 * set, because onCreate casts it to the host Activity right after and all in-activity navigation
 * goes through it. onResume also drives a READ_PHONE_STATE request, and a denial offers the
 * settings page or ends the process.
 */
package com.valderix.fro.container;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.expressUser.homePage.CancelReasonDialog;
import com.valderix.fro.expressUser.homePage.ExpressHomeFragment;
import com.valderix.fro.expressUser.orderdetail.ExpressOrderDetailFragment;
import com.valderix.fro.expressUser.pushedorder.ExpressPushedOrderActivity;
import com.valderix.fro.message.ChatMsgListPage;
import com.valderix.fro.notiPage.NotiActionKeys;
import com.valderix.fro.notiPage.NotiDetailPage;
import com.valderix.fro.notiPage.NotiPageMain;
import com.valderix.fro.user.homePage.NormalUserHome;
import com.valderix.fro.user.orderDetail.UserCancelDialog;
import com.valderix.fro.user.orderDetail.UserOrderMain;
import com.valderix.fro.user.payment.UserPaymentMain;
import com.valderix.fro.user.request.UserRequestCall;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONObject;

/**
 * 包含公共信息：
 * 1) 公共属性
 * 2) 事件
 * 3) 方法
 */

public abstract class BaseActivity extends AppCompatActivity implements PermissionUtil.PermissionGrant {
    public static String APP_STATE_KEY = "appstate";
    public static String ROOT_ACTIVE_KEY = "Root_active";
    public static String MODAL_ACTIVE_MARK_KEY = "Modal_active_mark";
    /**
     * Chat id (the payload's iP0) that, while the chat list page is showing, makes a chat
     * notification only refresh that list instead of opening a chat.
     */
    public static int NO_CHAT_ID = -1;
    /**
     * Static, so it is shared by every instance of every subclass; each handler compares a
     * notification's iDeliveryId with it to tell whether that delivery's detail page is already
     * open. It starts at -1, so while unchanged only an iDeliveryId of -1 counts as a match.
     */
    public static int CURRENT_ORDER_DETAIL_ID = -1;

    /**
     * Log tag; it is always "BaseActivity", whatever the concrete subclass is.
     */
    private String tag = BaseActivity.class.getSimpleName();

    /**
     * Host used by every replaceFragment call here; it is not assigned in this class, and onCreate
     * requires it to also be an Activity.
     */
    protected ContentHost pageNavigator;
    /**
     * Passed into CancelReasonDialog and UserCancelDialog; it is not assigned in this class.
     */
    protected WebUtil webUtil;
    /**
     * pageNavigator seen as an Activity; redirectToPage checks whether it is a
     * ModalActivityContainer to decide whether to finish after opening an order detail.
     */
    private Activity hostActivity;

    // 接收应用内的通知广播，根据当前页面刷新或弹框
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        // Reads the JSON payload from the "jsonString" extra and the push id from
        // "notificationId", which defaults to -1. Branches that end in an explicit return leave
        // the system notification in place. Every other path reaches the clearing step at the end,
        // including types with no branch here, such as 8, and types whose role check fails. Any
        // exception, such as invalid JSON or a missing key, is caught and logged, and the
        // notification is then not cleared.
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(tag, "Notification receiver receive notification");
            String jsonString = intent.getStringExtra("jsonString");
            int notificationId = intent.getIntExtra("notificationId", -1);

            try {
                Logger.info(tag, "jsonString==" + jsonString);
                JSONObject object = new JSONObject(jsonString);
                int notifyType = object.getInt("iType");
                Logger.info(tag, "Received Notification of type" + notifyType);

                // Only a fragment added under this tag is found; otherwise myfragment is null.
                // Each refresh below checks the fragment's type before casting, by instanceof or
                // by case-insensitive simple class name.
                String CURRENT_FRAGMENT_TAG = "newcontent";
                final Fragment myfragment = getSupportFragmentManager().findFragmentByTag
                        (CURRENT_FRAGMENT_TAG);
                Logger.debug(tag, "-------onReceive----myfragment-------------" + myfragment);

                // Role comes from the session, where iIsCourierPage 1 means courier view. Each
                // type acts only for the role it targets. For example, a type 2 notification
                // received in courier view does nothing here and is then cleared.
                boolean isCourier = SessionUtil.getInstance().getLoginUserInfo().iIsCourierPage == 1;
                // Couriers get new orders opened at once through redirectToPage, which starts the
                // pushed-order screen.
                if (notifyType == 1) {// 新订单通知
                    if (isCourier) {
                        redirectToPage(jsonString, object, notifyType);
                    }
                } else if (notifyType == 2) {
                    if (!isCourier) {
                        redirectToPage(jsonString, object, notifyType);
                    }
                } else if (notifyType == 3) {
                    // Courier order update: if this delivery's detail page is open, refresh it;
                    // otherwise refresh the home list if it is showing. On any other page it
                    // returns early, so the notification stays.
                    if (isCourier) {
                        int iDeliveryId = object.getInt("iDeliveryId");
                        if (iDeliveryId == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment instanceof ExpressOrderDetailFragment) {
                            ((ExpressOrderDetailFragment) myfragment).refresh();
                        } else if (myfragment != null && myfragment instanceof ExpressHomeFragment) {
                            ((ExpressHomeFragment) myfragment).refresh();
                        } else {
                            return;
                        }
                    }
                } else if (notifyType == 4) {// 聊天消息
                    int chatId = object.getInt("iP0");
                    int iDeliveryId = object.getInt("iDeliveryId");
                    // A chat id equal to NO_CHAT_ID with the chat list on screen only refreshes
                    // the list. Any other chat message is handled by the sender side in
                    // iIsCourier, and only when that matches the current role.
                    if (chatId == NO_CHAT_ID && myfragment != null && myfragment instanceof ChatMsgListPage) {
                        ((ChatMsgListPage) myfragment).refresh();
                    } else {
                        boolean isExpressUser = object.getInt("iIsCourier") == 1;
                        if (isExpressUser) {
                            if (isCourier) {
                                // If this delivery's detail page is open, it is refreshed and the
                                // code falls through to clear the notification. Otherwise the home
                                // page is refreshed if it is showing, and the return keeps the
                                // notification in both cases.
                                if (iDeliveryId == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(ExpressOrderDetailFragment
                                        .class.getSimpleName())) {
                                    ((ExpressOrderDetailFragment) myfragment).refresh();
                                } else {
                                    if (myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(ExpressHomeFragment.class.getSimpleName())) {
                                        ((ExpressHomeFragment) myfragment).refresh();
                                    }
                                    return;
                                }
                            }
                        } else {
                            if (!isCourier) {
                                // Same rule on the user side, with UserOrderMain as the detail
                                // page and NormalUserHome as the home page.
                                if (iDeliveryId == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(UserOrderMain.class
                                        .getSimpleName())) {
                                    ((UserOrderMain) myfragment).refresh();
                                } else {
                                    if (myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(NormalUserHome.class.getSimpleName())) {
                                        ((NormalUserHome) myfragment).refresh();
                                    }
                                    return;
                                }
                            }
                        }
                    }
                } else if (notifyType == 5) {// 订单取消
                    if (isCourier) {
                        String iUserName = object.getString("iUserName");
                        // Each literal backslash followed by n in the reason becomes a real
                        // newline, so a reason sent as one line with that escape shows on two
                        // lines in the dialog.
                        String iReason = object.getString("iReason").replace("\\n", "\n");
                        String iDescription = object.getString("iDescription");
                        String iReasonId = object.getString("iReasonId");
                        final int iDeliveryId = object.getInt("iDeliveryId");

                        // When the cancelled delivery is the open detail page, it is only
                        // refreshed. Otherwise the cancel-reason dialog appears, and if the home
                        // list is on screen it is refreshed now and again after the courier agrees
                        // or refuses.
                        if (iDeliveryId == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment instanceof ExpressOrderDetailFragment) {
                            ((ExpressOrderDetailFragment) myfragment).refresh();
                        } else {
                            CancelReasonDialog cancelDialog = new CancelReasonDialog(
                                    BaseActivity.this, true, iUserName, iReason, iDescription, iReasonId, iDeliveryId, webUtil);
                            if (myfragment instanceof ExpressHomeFragment) {
                                ((ExpressHomeFragment) myfragment).refresh();
                                cancelDialog.setCallback(new CancelReasonDialog.CancelReasonCallback() {

                                    @Override
                                    public void onAgreed() {
                                        ((ExpressHomeFragment) myfragment).refresh();
                                    }

                                    @Override
                                    public void onRefused() {
                                        ((ExpressHomeFragment) myfragment).refresh();
                                    }
                                });
                            }

                            // Shown on whatever page is current; when the home list is not
                            // showing, no callback is set.
                            cancelDialog.show();
                        }
                    }
                } else if (notifyType == 6 || notifyType == 7) {
                    // Types 6 and 7 act only in user view: refresh the matching detail page, or
                    // else the home page. On any other page it returns early and keeps the
                    // notification.
                    Logger.debug(tag, "iUserOrderDetailID===" + CURRENT_ORDER_DETAIL_ID);
                    if (!isCourier) {
                        int iDeliveryId = object.getInt("iDeliveryId");

                        if (iDeliveryId == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(UserOrderMain.class
                                .getSimpleName())) {
                            ((UserOrderMain) myfragment).refresh();
                        } else if (myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(NormalUserHome.class.getSimpleName())) {
                            ((NormalUserHome) myfragment).refresh();
                        } else {
                            return;
                        }
                    }
                } else if (notifyType == 23) {
                    // Type 23 does nothing here, and its notification is kept.
                    return;
                } else if (notifyType == 9 || notifyType == 13) {
                    if (!isCourier) {
                        // The notification list is refreshed only when it is the page on screen;
                        // any other page returns early.
                        if (myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(NotiPageMain.class.getSimpleName())) {
                            ((NotiPageMain) myfragment).refresh();
                        } else {
                            return;
                        }
                    }
                } else if (notifyType == 10 || notifyType == 11 || notifyType == 12 || notifyType == 14 || notifyType == 20
                        || notifyType == 21 || notifyType == 22 || notifyType == 24 || notifyType == 25) {
                    // Courier-side notification types follow the same rule as the user-side list
                    // above.
                    if (isCourier) {
                        if (myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(NotiPageMain.class.getSimpleName())) {
                            ((NotiPageMain) myfragment).refresh();
                        } else {
                            return;
                        }
                    }
                } else if (notifyType == 16 || notifyType == 19) {
                    // Types 16 and 19 follow the same rule as 6 and 7.
                    if (!isCourier) {
                        Logger.debug(tag, "iUserOrderDetailID===" + CURRENT_ORDER_DETAIL_ID);
                        int iDeliveryId = object.getInt("iDeliveryId");

                        if (iDeliveryId == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(UserOrderMain.class
                                .getSimpleName())) {
                            ((UserOrderMain) myfragment).refresh();
                        } else if (myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(NormalUserHome.class.getSimpleName())) {
                            ((NormalUserHome) myfragment).refresh();
                        } else {
                            return;
                        }
                    }
                } else if (notifyType == 17) {
                    // Type 17 shows a refusal dialog in user view, whichever page is current; the
                    // dialog's result decides what happens next.
                    if (!isCourier) {
                        String iCourierName = object.getString("iCourierName");
                        String iReceiverName = object.getString("iReceiverName");
                        int iDeliveryId = object.getInt("iDeliveryId");
                        final String iPostage = object.getString("iPostage");
                        String iRefuseReason = object.getString("iRefuseReason");
                        String iImage = object.getString("iImage");
                        String iEndTime = object.getString("iEndTime");
                        // True unless this delivery's UserOrderMain is the page on screen. With
                        // CURRENT_ORDER_DETAIL_ID 42, iDeliveryId 42 and UserOrderMain showing, it
                        // is false; any other id or page makes it true.
                        boolean notOnDetailPage = iDeliveryId != CURRENT_ORDER_DETAIL_ID || myfragment == null || !(myfragment instanceof UserOrderMain);
                        // Final copies for the listener below to capture.
                        final int finDeliveryId = iDeliveryId;
                        final String finEndTime = iEndTime;
                        UserCancelDialog userCancelDialog = new UserCancelDialog(BaseActivity.this, iCourierName, iReceiverName, iRefuseReason, iImage, notOnDetailPage, iDeliveryId, webUtil);
                        userCancelDialog.setListener(new UserCancelDialog.RefuseResultListener() {
                            @Override
                            public void onRefused() {
                                // Uses the fragment found when the broadcast arrived, so it
                                // refreshes only if the detail page was current at that time.
                                if (myfragment instanceof UserOrderMain) ((UserOrderMain) myfragment).refresh();
                            }

                            @Override
                            public void onCancelled() {
                                //跳转到支付页面
                                UserPaymentMain paymentMain = UserPaymentMain.newInstance(finDeliveryId,
                                        iPostage, iPostage, finEndTime, false);
                                // Opens payment for this delivery, passing iPostage for both
                                // amount arguments and iEndTime from the payload.
                                pageNavigator.replaceFragment(paymentMain, true, true, false);
                            }
                        });
                        userCancelDialog.show();

                    }
                } else if (notifyType == 18) {
                    Logger.debug(tag, "iUserOrderDetailID===" + CURRENT_ORDER_DETAIL_ID);
                    // Courier type 18 refreshes, in order of preference, the matching detail page,
                    // the notification list, or the home list. On any other page it returns early.
                    if (isCourier) {
                        int iDeliveryId = object.getInt("iDeliveryId");
                        if (iDeliveryId == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment instanceof ExpressOrderDetailFragment) {
                            ((ExpressOrderDetailFragment) myfragment).refresh();
                        } else if (myfragment != null && myfragment instanceof NotiPageMain) {
                            ((NotiPageMain) myfragment).refresh();
                        } else if (myfragment instanceof ExpressHomeFragment) {
                            ((ExpressHomeFragment) myfragment).refresh();
                        } else {
                            return;
                        }
                    }
                } else if (notifyType == 26 && !isCourier) {
                    // Only handled in user view. A courier receiving type 26 matches no branch, so
                    // the code falls through and the notification is cleared.
                    if (object.getInt("iDeliveryId") == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment instanceof UserOrderMain) {
                        ((UserOrderMain) myfragment).refresh();
                    } else {
                        return;
                    }
                }

                // -1 is the extra's default and means no id was sent, so there is nothing to
                // clear.
                if (notificationId != -1) {
                    MiPushClient.clearNotification(ExpressApplication.getInstance().getAppContext(), notificationId);
                }
            } catch (Exception e) {
                Logger.info(tag, "Notification receiver e==" + e.getMessage());
            }
        }
    };

    /**
     * Called from onCreate before initEvents. pageNavigator has to be assigned by the end of these
     * two calls, since onCreate reads it next.
     */
    public abstract void initViews();

    /**
     * Called from onCreate right after initViews.
     */
    protected abstract void initEvents();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initEvents();
        // Throws ClassCastException if pageNavigator is set to something that is not an Activity;
        // a null pageNavigator leaves hostActivity null.
        hostActivity = (Activity) pageNavigator;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(tag, "onNewIntent  ");
        // Stored so the handleNotificationIntent call in the following onResume reads the new
        // notification intent instead of the old one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so live notifications are handled only while
        // this activity is in the foreground. A broadcast sent while it is paused is not received
        // here, and its system notification stays.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notificationReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code passed in requestPhoneStatePermission, so results are routed back.
        if (requestCode == REQUEST_CODE_PHONE_STATE) {
            // PermissionUtil turns the result into a call to onPermissionGranted or
            // onPermissionDenied on this activity.
            PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(tag, tag + "onResume()=======" + hostActivity);
        // This handles the phone-state permission request. The flag makes
        // every other onResume skip the request, so the resume that follows the system permission
        // prompt does not immediately prompt again.
        requestPhoneStatePermission();
        //动态注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(NotiActionKeys.NEW_NOTIFICATION_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(notificationReceiver,
                filter);
        //处理通知启动本Activity
        handleNotificationIntent();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private int lastNotificationId = -1;

    private void handleNotificationIntent() {
        // Runs on every resume, but the setIntent(null) at the end means a launch intent is
        // handled once, unless onNewIntent stores a new one.
        if (getIntent() == null) return;
        Intent intent = getIntent();
        // Only intents without data that carry extras are considered, and only those whose type
        // extra is "notif" are acted on.
        if (intent.getData() == null && intent.getExtras() != null) {
            String type = intent.getExtras().getString(NotiActionKeys.INTENT_TYPE_KEY);
            if (type != null) {
                if (type.equals("notif")) {
                    // If the extra is missing, getInt returns 0, which is then treated as the id.
                    int notifactionId = intent.getExtras().getInt("notifactionId");
                    // 同一条通知不重复处理
                    Logger.warn(tag, "iNotiId====" + lastNotificationId);
                    Logger.debug(tag, "notifactionId===" + notifactionId);
                    // An id equal to the last one still pending is skipped. The id is reset to -1
                    // only after redirectToPage returns, so a payload that fails to parse keeps
                    // its id, and the same notification is skipped if it arrives again.
                    if (lastNotificationId == notifactionId) {
                        return;
                    }
                    lastNotificationId = notifactionId;
                    // Cleared before parsing, so the tray entry goes away even when the payload
                    // then fails.
                    MiPushClient.clearNotification(getApplicationContext(), lastNotificationId);
                    String jsonString = intent.getExtras().getString(NotiActionKeys
                            .INTENT_CONTENT_KEY);
                    Logger.info(tag, "handleIntent=" + jsonString);
                    try {
                        JSONObject object = new JSONObject(jsonString);
                        int notifyType = object.getInt("iType");
                        redirectToPage(jsonString, object, notifyType);
                        lastNotificationId = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug(tag, "handleIntent e===" + e);
                    }
                }
            }
            // Drops the intent once its extras have been read, so the next onResume returns at the
            // null check. An intent that has data or no extras is kept as it is.
            setIntent(null);
        }
    }


    //必须动态权限操作的，在Activity resume()的时候检测权限有否弹框
    private boolean permissionRequested = false;//上次resume时是否已申请过权限
    /**
     * Settings prompt created on denial. It is kept so that a later request or a grant can dismiss
     * it.
     */
    private CommonAlertDialog permissionDialog = null;

    private void requestPhoneStatePermission() {

        // Trace: the first resume requests and sets the flag; the next resume resets it and
        // returns; the one after that requests again, and so on alternately.
        if (permissionRequested) {
            permissionRequested = false;
            return;
        }
        // Closes the prompt from an earlier denial before asking again, so it does not stay open
        // behind the new request.
        if (permissionDialog != null) permissionDialog.dismiss();
        PermissionUtil.requestPermission(this, REQUEST_CODE_PHONE_STATE, "android.permission.READ_PHONE_STATE");
        permissionRequested = true;
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // A grant closes any open settings prompt from an earlier denial.
        if (requestCode == REQUEST_CODE_PHONE_STATE)//申请权限有结果了
        {
            if (permissionDialog != null) permissionDialog.dismiss();
        }
    }

    /**
     * Acts on a notification by type and role. It opens the screen or page for the payload,
     * refreshes the page already showing it, or, when the notification is for the other role,
     * calls showRoleChangeDialog naming the role needed. The receiver calls it for types 1 and 2,
     * and handleNotificationIntent calls it for any type. Types with no branch do nothing, and
     * exceptions such as a missing key are caught and logged, leaving the screen as it was.
     */
    public void redirectToPage(String jsonString, org.json.JSONObject object, int notifyType) {
        try {

            if (object == null) {
                return;
            }
            //快递员角色
            boolean isCourier = SessionUtil.getInstance().getLoginUserInfo().iIsCourierPage == 1;

            String CURRENT_FRAGMENT_TAG = "newcontent";
            Fragment myfragment = getSupportFragmentManager().findFragmentByTag
                    (CURRENT_FRAGMENT_TAG);
            Logger.debug(tag, "-------redirectToPage----myfragment-------------" + myfragment);

            if (notifyType == 1) {
                Logger.warn(tag, "RealTime Order Received");
                if (isCourier)//快递员角色
                {
                    // The pushed-order screen receives the payload as a Gson serialization of the
                    // JSONObject under "order_json".
                    String string = new Gson().toJson(object);
                    Intent intent = new Intent(this, ExpressPushedOrderActivity.class)
                            .putExtra("order_json", string);

                    startActivity(intent);
                } else {
                    showRoleChangeDialog(true);
                }

            } else if (notifyType == 2) {
                int iDeliveryId = object.getInt("iDeliveryId");
                Logger.debug(tag, "deliveryId====" + iDeliveryId);
                if (!isCourier)//当前是普通用户角色
                {
                    // If the request page is on screen, it shows the pay prompt itself and no new
                    // screen opens.
                    if (myfragment != null && myfragment instanceof UserRequestCall) {
                        ((UserRequestCall) myfragment).showPayNotification(iDeliveryId);
                        return;
                    }
                    // Opens the modal container, naming UserOrderMain by its full class name, with
                    // arguments built for this delivery.
                    Intent intent = new Intent(this, ModalActivityContainer.class);
                    intent.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
                    intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserOrderMain.newArguments(iDeliveryId));
                    startActivity(intent);
                    Logger.debug(tag, "-------deliveryId-------------" + iDeliveryId);
                    // Inside a modal container, the old one finishes, so the new detail screen
                    // takes its place instead of stacking on it.
                    if (hostActivity instanceof ModalActivityContainer) {
                        finish();
                    }
                } else {
                    showRoleChangeDialog(false);
                }
            }
            //快递员订单详情
            else if (notifyType == 3 || notifyType == 5 || notifyType == 23) {
                if (isCourier)//当前是快递员角色
                {
                    int iDeliveryId = object.getInt("iDeliveryId");
                    // A matching open detail page is refreshed; any other case pushes a new detail
                    // page for this delivery.
                    if (iDeliveryId == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment instanceof ExpressOrderDetailFragment) {
                        ((ExpressOrderDetailFragment) myfragment).refresh();
                    } else {
                        ExpressOrderDetailFragment expressOrderDetailFragment = ExpressOrderDetailFragment.newInstance(iDeliveryId);
                        pageNavigator.replaceFragment(expressOrderDetailFragment, true, true, false);

                    }
                } else {
                    showRoleChangeDialog(true);
                }
            }
            //聊天消息
            else if (notifyType == 4) {
                int chatId = object.getInt("iP0");
                // Same shortcut as in the receiver: NO_CHAT_ID with the chat list showing only
                // refreshes it.
                if (chatId == NO_CHAT_ID && myfragment != null && myfragment.getClass().getSimpleName().equalsIgnoreCase(ChatMsgListPage.class.getSimpleName())) {
                    ((ChatMsgListPage) myfragment).refresh();
                    return;
                }

                // The sender side, iIsCourier, must match the current role. Otherwise the dialog
                // asks the user to switch to that side.
                boolean isExpressUser = object.getInt("iIsCourier") == 1;
                if (isExpressUser) {
                    if (isCourier)//当前是快递员角色
                    {
                        ChatMsgListPage chatMsgListPage = ChatMsgListPage.newInstance(chatId, object.getInt("iDeliveryId"),
                                object.getString("iAvatarURL"),
                                false, object.getInt("isHistory") == 1);
                        pageNavigator.replaceFragment(chatMsgListPage, true, true, false);
                    } else {
                        showRoleChangeDialog(true);
                    }
                } else {
                    if (!isCourier)//当前是普通用户角色
                    {
                        ChatMsgListPage chatMsgListPage = ChatMsgListPage.newInstance(chatId, object.getInt("iDeliveryId"),
                                object.getString("iAvatarURL"),
                                false, object.getInt("isHistory") == 1);
                        pageNavigator.replaceFragment(chatMsgListPage, true, true, false);
                    } else {
                        showRoleChangeDialog(false);
                    }
                }
            }
            //用户订单详情
            else if (notifyType == 6 || notifyType == 7 || notifyType == 16 || notifyType == 17) {
                if (!isCourier)//当前是普通用户角色
                {
                    int iDeliveryId = object.getInt("iDeliveryId");
                    // When the id matches the open detail, nothing new opens, and the page is
                    // refreshed only if UserOrderMain is the tagged fragment. Type 26 below
                    // differs: it opens the detail whenever that page is not showing it.
                    if (iDeliveryId == CURRENT_ORDER_DETAIL_ID) {
                        if (myfragment != null && myfragment instanceof UserOrderMain) {
                            ((UserOrderMain) myfragment).refresh();
                        }
                    } else {
                        Intent intent = new Intent(this, ModalActivityContainer.class);
                        intent.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
                        intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserOrderMain.newArguments(iDeliveryId));
                        startActivity(intent);
                    }
                } else {
                    showRoleChangeDialog(false);
                }
            }
            //用户通知详情
            else if (notifyType == 9 || notifyType == 13 || notifyType == 25) {
                if (!isCourier)//当前是普通用户角色
                {
                    // Opens the notification detail from the payload's iTitle and notifiId.
                    NotiDetailPage notiDetailPage = NotiDetailPage.newInstance(object.getString
                            ("iTitle"), object.getInt("notifiId"));
                    pageNavigator.replaceFragment(notiDetailPage, true, true, false);
                } else {
                    showRoleChangeDialog(false);
                }
            }
            //快递员通知详情
            else if (notifyType == 10 || notifyType == 11 || notifyType == 12 || notifyType == 14 || notifyType == 20 || notifyType == 24) {
                // Courier-side notification types open the same detail page as the user-side ones.
                if (isCourier)//当前是快递员角色
                {
                    NotiDetailPage notiDetailPage = NotiDetailPage.newInstance(object.getString
                            ("iTitle"), object.getInt("notifiId"));
                    pageNavigator.replaceFragment(notiDetailPage, true, true, false);
                } else {
                    showRoleChangeDialog(true);
                }
            } else if (notifyType == 18) {
                Logger.debug(tag, "iUserOrderDetailID===" + CURRENT_ORDER_DETAIL_ID);
                if (isCourier)//当前是快递员角色
                {
                    NotiDetailPage notiDetailPage = NotiDetailPage.newInstance(object.getString
                            ("iTitle"), object.getInt("notifiId"));
                    pageNavigator.replaceFragment(notiDetailPage, true, true, false);
                } else {
                    showRoleChangeDialog(true);
                }
            } else if (notifyType == 19) {
                // Type 19 uses the same user-side rule as 6, 7, 16 and 17.
                if (isCourier) {
                    showRoleChangeDialog(false);
                } else {
                    Logger.debug(tag, "iUserOrderDetailID===" + CURRENT_ORDER_DETAIL_ID);
                    int iDeliveryId = object.getInt("iDeliveryId");
                    if (iDeliveryId == CURRENT_ORDER_DETAIL_ID) {
                        if (myfragment != null && myfragment instanceof UserOrderMain) {
                            ((UserOrderMain) myfragment).refresh();
                        }
                    } else {
                        Intent intent = new Intent(this, ModalActivityContainer.class);
                        intent.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
                        intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserOrderMain.newArguments(iDeliveryId));
                        startActivity(intent);
                    }
                }
            } else if (notifyType == 26) {
                if (isCourier) {
                    showRoleChangeDialog(false);
                } else {
                    Logger.debug(tag, "iUserOrderDetailID===" + CURRENT_ORDER_DETAIL_ID);
                    int iDeliveryId = object.getInt("iDeliveryId");
                    // Refreshes only when this delivery's UserOrderMain is on screen. For example,
                    // with 42 stored but a different page showing, a new detail screen for 42
                    // opens.
                    if (iDeliveryId == CURRENT_ORDER_DETAIL_ID && myfragment != null && myfragment instanceof UserOrderMain) {
                        ((UserOrderMain) myfragment).refresh();
                    } else {
                        Intent intent = new Intent(this, ModalActivityContainer.class);
                        intent.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
                        intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, UserOrderMain.newArguments(iDeliveryId));
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();

            Logger.debug(tag, "redirectToPage e===" + e);
        }

    }

    // 提示需要切换到快递员/用户角色
    private void showRoleChangeDialog(boolean isCourier) {
        // true asks the user to switch to courier view, false to user view. For example, a
        // courier-only type received in user view calls this with true.
        String content = getString(isCourier ? (R.string.need_changeTo_courier) : R.string.need_changeTo_user);

        // Passes null as the left button text and the confirm string as the right one; it only
        // informs, and the role is not changed here.
        new CommonAlertDialog(this, false,
                getString(R.string.reminder),
                content,
                null,
                getString(R.string.certain)).show();

    }

    /**
     * The phone-state permission request's code, in requestPhoneStatePermission and its results.
     */
    private static final int REQUEST_CODE_PHONE_STATE = 1;

    @Override
    public void onPermissionDenied(int requestCode) {
        // A denial shows a prompt whose buttons either end the app or open its settings page.
        if (requestCode == REQUEST_CODE_PHONE_STATE)//申请权限被拒绝
        {
            permissionDialog = new CommonAlertDialog(this, false,
                    getString(R.string.reminder),
                    getString(R.string.Permission_phoneState_setting),
                    getString(R.string.cancel),
                    getString(R.string.certain));
            permissionDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {//cancel取消app退出

                    // Ends the whole process, not just this activity.
                    System.exit(0);
                }

                @Override
                public void onRightClick() {//ok去设置页
                    // Opens this app's settings page. When the user comes back, the next onResume
                    // that is not skipped dismisses this prompt and asks again.
                    CommonUtil.openAppSettings(BaseActivity.this, false);
                }
            });
            permissionDialog.show();

        }
    }
}
