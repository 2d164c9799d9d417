/*
 * Receives Xiaomi push callbacks and routes each message to the app. Pass-through and arrived
 * notification messages both go to handleNotification. It parses the content as JSON and drops
 * type -1. If no user is logged in, or the message's uid is not the logged-in uid, it cancels
 * every notification. Type 1 orders clear their own notification, then open
 * ExpressPushedOrderActivity when the app is in the foreground, or go to handlePushedOrder
 * otherwise. Other types are broadcast locally only while in the foreground; taps reopen
 * RootContainerActivity, command results are logged, and a successful registration makes the
 * current activity upload its push token.
 */
package com.valderix.fro.notiPage;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.expressUser.util.DateUtils;
import com.valderix.fro.expressUser.pushedorder.ExpressPushedOrderActivity;
import com.valderix.fro.expressUser.pushedorder.NotificationHelper;
import com.google.gson.Gson;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state, so each callback works only from its arguments and app-wide singletons
 * such as SessionUtil and ExpressApplication.
 */
public class MIPushNotifiReceiver extends PushMessageReceiver {
    private final static String TAG = "MIPushNotifiReceiver";

    /**
     * Cancels every notification this app has posted, not only push ones, so pushes meant for
     * another or no user disappear from the tray.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    // 接收服务器推送的透传消息
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // The superclass handling runs first; this class's own routing follows only when the
        // message has content.
        super.onReceivePassThroughMessage(context, message);
        Logger.debug(TAG, "[MyReceiver] 接收到推送下来的透传信息" + message.toString());
        int notificationId = message.getNotifyId();
        Logger.debug(TAG, "[MyReceiver] 接收到推送下来的透传信息的ID: " + notificationId);
        String messageString = message.getContent();
        // Empty content returns early, so no JSONException is raised for blank pushes.
        if (messageString == null || messageString.isEmpty()) {
            return;
        }
        // Parsing errors (missing iType or uid, invalid JSON) and any runtime failure while
        // routing are logged here rather than thrown back into the push SDK.
        try {
            handleNotification(message, messageString, notificationId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info(TAG, "handleNotificationReceived e===" + e.getMessage());
        }
    }

    // 接收服务器推送的通知消息
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Logger.debug(TAG, "[MyReceiver] 接收到推送下来的通知" + message.toString());
        int notificationId = message.getNotifyId();
        Logger.debug(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
        String messageString = message.getContent();
        if (messageString == null || messageString.isEmpty()) {
            return;
        }
        // Same guard as the pass-through path, so both delivery kinds fail the same way.
        try {
            handleNotification(message, messageString, notificationId);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info(TAG, "handleNotificationReceived e===" + e.getMessage());
        }
    }

    private void handleNotification(final MiPushMessage message, String messageString,int notificationId) throws JSONException {
        String notifTitle = message.getTitle();
        Logger.debug(TAG, "Title=" + notifTitle + " Message=" + messageString);
        if (messageString != null) {
            if (!TextUtils.isEmpty(messageString)) {
                JSONObject json = new JSONObject(messageString);
                // getInt throws JSONException when the key is missing or not numeric, e.g.
                // {"iType":1,"uid":42} passes while {"uid":42} reaches the caller's catch.
                int iType = json.getInt("iType");
                Logger.debug(TAG, "Received Notification of type"+iType);

                // Type -1 returns before the uid check, so it never cancels existing
                // notifications.
                if (iType==-1) {
                    return;
                }
                int targetUid=json.getInt("uid");
                Logger.debug(TAG, "Received Notification of targetUid==="+targetUid);
                // A stored UID of zero or below counts as logged out: loginUid stays -1 and isLog
                // stays false.
                int loginUid=-1;
                boolean isLog=false;
                if(SessionUtil.getInstance().getLoginUserInfo().iUID >0){
                    loginUid=SessionUtil.getInstance().getLoginUserInfo().iUID;
                    isLog=true;
                }
                Logger.debug(TAG, "loginUid==="+loginUid);
                // The application context is used instead of the callback's context for every
                // later call.
                Context context = ExpressApplication.getInstance().getAppContext();
                if(!isLog)
                {
                    cancelAllNotifications(context);
                    return ; // for not login account
                }
                // With targetUid 42 and loginUid 7, all notifications are cancelled and nothing is
                // shown.
                if(targetUid!=loginUid){
                    cancelAllNotifications(context);
                    return; // for not login account in multiple accounts system
                }
                boolean appForeground = CommonUtil.isAppForeground();
                Logger.info(TAG, "appForeground=====" + appForeground);
                if (iType == 1) {
                    // Removes the SDK's notification with this id so the order is presented only
                    // through the app's own screen or alert.
                    MiPushClient.clearNotification(context, notificationId);

                    Logger.debug(TAG, "Foreground: " + appForeground);
                    if (appForeground) {
                        Intent pushedOrderIntent = new Intent(context, ExpressPushedOrderActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from an
                        // application context, not an activity.
                        pushedOrderIntent.putExtra("order_json", messageString).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(pushedOrderIntent);
                    } else {
                        handlePushedOrder(context, messageString);
                    }
                } else {
                    // Non-order messages are dropped while the app is in the background; no
                    // broadcast is sent.
                    if(!appForeground){
                        return;
                    }

                    // In-app receivers registered for NEW_NOTIFICATION_ACTION get the title, raw
                    // JSON and notification id as extras.
                    Intent notificationActionIntent = new Intent(NotiActionKeys.NEW_NOTIFICATION_ACTION);
                    notificationActionIntent.putExtra("title", notifTitle);
                    notificationActionIntent.putExtra("jsonString", messageString);
                    notificationActionIntent.putExtra("notificationId", notificationId);
                    // Notify all in-app activities.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(notificationActionIntent);
                }
            }
        }
    }

    // 当用户点击通知时，启动主页面
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // The callback's context is replaced by the application context before starting the
        // activity.
        context = ExpressApplication.getInstance().getAppContext();
        handleNotificationTapped(context, message.getContent(), message.getNotifyId());
    }

    // 记录各命令的执行结果
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Logger.info(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments become null and appear as "null" in the log text.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log;
        if ("register".equals(command)) {
            // A result code of 0 is treated as success; any other value takes the failure branch.
            if (message.getResultCode() == 0L) {
                log = "register_success(mRegId===" + cmdArg1 + ")";
            } else {
                log = "register_fail";
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "set_alias_success(mAlias===" + cmdArg1 + ")";
            } else {
                log = "set_alias_fail(" + message.getReason() + ")";
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "unset_alias_success(mAlias===" + cmdArg1 + ")";
            } else {
                log = "unset_alias_fail(" + message.getReason() + ")";
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "set_account_success(mAccount===" + cmdArg1 + ")";
            } else {
                log = "set_account_fail(" + message.getReason() + ")";
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "unset_account_success(mAccount===" + cmdArg1 + ")";
            } else {
                log = "unset_account_fail(" + message.getReason() + ")";
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "subscribe_topic_success(mTopic===" + cmdArg1 + ")";
            } else {
                log = "subscribe_topic_fail(" + message.getReason() + ")";
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "unsubscribe_topic_success(mTopic===" + cmdArg1 + ")";
            } else {
                log = "unsubscribe_topic_fail(" + message.getReason() + ")";
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "set_accept_time_success(mStartTime==" + cmdArg1 + ",  mEndTime===" + cmdArg2;
            } else {
                log = "set_accept_time_fail(" + message.getReason() + ")";
            }
        } else {
            // Commands not matched above log only the SDK's reason string.
            log = message.getReason();
        }
        Logger.info(TAG, "onCommandResult  log====" + log);
    }

    // 接收注册结果，注册成功后上传推送令牌
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Logger.info(TAG, "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String log;
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "register_success(mRegId===" + cmdArg1 + ")";
                // Without a current activity the method returns early, so the token is not
                // uploaded now and the result line below is not logged.
                if (ExpressApplication.getInstance().getCurrentActivity() == null) {
                    Logger.debug(TAG, "[MyReceiver] 接收到推送下来的自定义消息: getRootActivity()==null");
                    return;
                }
                // Upload is triggered only on a successful register command.
                ExpressApplication.getInstance().getCurrentActivity().uploadPushToken();

            } else {
                log = "register_fail";
            }
        } else {
            log = message.getReason();
        }
        Logger.info(TAG, "onCommandResult  onReceiveRegisterResult====" + log);
    }

    private void handleNotificationTapped(Context context, String messageString, int notificationId) {
        // NEW_TASK plus CLEAR_TOP brings an existing RootContainerActivity to the top and finishes
        // activities above it; the extras mark the launch as "notif" and carry the raw content and
        // id under "notifactionId".
        final Intent intent = new Intent(context, RootContainerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(NotiActionKeys.INTENT_TYPE_KEY, "notif");
        intent.putExtra(NotiActionKeys.INTENT_CONTENT_KEY, messageString);
        intent.putExtra("notifactionId", notificationId);
        Logger.info(TAG, "handleNotificationTapped FLAG_ACTIVITY_NEW_TASK===");
        context.startActivity(intent);
    }

    private void handlePushedOrder(Context context, String orderJson) {
        Logger.debug(TAG, "handlePushedOrder: " + orderJson);
        // A null result from Gson stops here; a JSON structure that does not match
        // ExpressPushedOrderInfo throws out to handleNotification's caller.
        ContentData.ExpressPushedOrderInfo order = new Gson().fromJson(orderJson, ContentData.ExpressPushedOrderInfo.class);
        if (order == null)
            return;
        // Holds the order's end time in epoch milliseconds, not the receipt time, and is what the
        // alert receives.
        long pushedTime = DateUtils.parseServerTime(order.iEndTime).getTime();

        // Remaining time is end time minus now, e.g. an end at 10:00:05 checked at 10:00:04.500
        // gives 500 ms.
        long remainingTime = DateUtils.parseServerTime(order.iEndTime).getTime()
                - System.currentTimeMillis();
        Logger.debug(TAG, "Alarm Time: " + DateUtils.formatDateString(order.iEndTime, "HH:mm:ss") + " " + remainingTime);
        // Orders ending within one second, or already past, produce no alert; the 500 ms example
        // stops here.
        if (remainingTime <= 1000L) return;
        // The alert gets a fixed title resource, the receiver address as text, the full order JSON
        // and the end time.
        NotificationHelper.showPushOrderAlert(context,
                context.getString(R.string.expressPushedOrderNotificationTitle),
                order.iReceiverAddr, orderJson, pushedTime);
    }
}
