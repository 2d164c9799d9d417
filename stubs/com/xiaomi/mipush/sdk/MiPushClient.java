// Stand-in for the MiPush SDK client (not served): keeps the push state here and delivers results to the app's receiver as broadcasts.
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    static final String EXTRA_MESSAGE = "mipush_message";

    private static String regId;
    private static String alias;

    /** Makes a regId (kept for the process) and delivers the register result to the app. */
    public static void registerPush(Context context, String appId, String appKey) {
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
        deliver(context, new MiPushCommandMessage(COMMAND_REGISTER, 0, null, Collections.singletonList(regId)), false);
    }

    public static String getRegId(Context context) {
        return regId;
    }

    public static void setAlias(Context context, String alias, String category) {
        MiPushClient.alias = alias;
        deliver(context, new MiPushCommandMessage(COMMAND_SET_ALIAS, 0, null, Collections.singletonList(alias)), false);
    }

    public static void clearNotification(Context context, int notifyId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }

    /**
     * Delivers a MiPushMessage or MiPushCommandMessage to the app's receiver as the push service
     * would: a broadcast to this package; arrived = a notification message shown on arrival.
     */
    public static void deliver(Context context, Serializable message, boolean arrived) {
        Intent intent = new Intent(arrived ? ACTION_MESSAGE_ARRIVED : ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
