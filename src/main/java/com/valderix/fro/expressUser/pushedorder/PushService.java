/*
 * Started service that handles the order alert's pass and accept buttons and its timeout alarm.
 * Each start reads the notification id from the intent and cancels that notification. A pass or a
 * timeout stops there. An accept parses the order JSON, sends "acceptdelivery" and posts a success
 * or failure notification under the same id. Each start returns START_NOT_STICKY, so the system
 * does not restart the service after killing it.
 */
package com.valderix.fro.expressUser.pushedorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.guide.LogoActivity;
import com.valderix.fro.util.Logger;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;

public class PushService extends Service {

    public WebUtil webUtil;

    /**
     * Taken from each start intent with -1 as the default; cancelNotification acts only on a
     * positive id, and the result notifications reuse the id so they replace the alert.
     */
    private int notificationId = -1;
    /*
    Notification
     */
    private void showNotification(String message) {
        // The message becomes the title with no body text, and tapping it opens LogoActivity.
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            Notification notification = NotificationHelper.createNotification(this, message,
                    null, new Intent(this, LogoActivity.class));

            notificationManager.notify(notificationId, notification);
        }
    }

    private void notifyAcceptSuccess() {
        showNotification(getString(R.string.expressPushedOrderServiceSuccess));
    }

    private void notifyAcceptFailure() {
        showNotification(getString(R.string.expressPushedOrderServiceFail));
    }

    private void cancelNotification() {
        if (notificationId > 0) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The id has to be read before cancelNotification and before any result notification,
        // since both use the field.
        notificationId = intent.getIntExtra("argument_notification" ,-1);

        cancelNotification();

        boolean accept = intent.getBooleanExtra("argument_accept", false);
        // A pass or a timeout only dismisses the alert.
        if (!accept) return START_NOT_STICKY;

        // The lambda given to WebUtil's constructor shows the failure notification.
        webUtil = new WebUtil(this::notifyAcceptFailure);

        String orderJson = intent.getStringExtra("argument_order");

        // An accept without order JSON reports failure without sending a request.
        if (orderJson == null) {
            notifyAcceptFailure();
            return START_NOT_STICKY;
        }

        // The extra is parsed directly as the order info, with no wrapper object around it.
        ContentData.ExpressPushedOrderInfo orderInfo =
                new Gson().fromJson(orderJson, ContentData.ExpressPushedOrderInfo.class);

        HashMap<String, String> params = new HashMap<>();
        params.put("deliveryId", String.valueOf(orderInfo.iDeliveryId));
        webUtil.sendRequest("acceptdelivery", params, null, true, true,
                new WebUtil.ResultListener() {
                    @Override
                    public void onError(String api, int errorCode, int detailCode, String errMsg) {
                        Logger.d("PushService", String.format(Locale.getDefault(),
                                "Catch Order Fail:API: %s\nErrorCode: %d\nDetailCode: %d\nMessage: %s",
                                api, errorCode, detailCode, errMsg));
                        notifyAcceptFailure();
                    }

                    @Override
                    public void onSuccess(String api, String msg) {
                        Logger.info("PushService", "Catch Order Success!");
                        notifyAcceptSuccess();
                    }
                });

        return START_NOT_STICKY;
    }
}
