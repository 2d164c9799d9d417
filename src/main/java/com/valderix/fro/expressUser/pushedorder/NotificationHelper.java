/*
 * Builds and posts the app's notifications. createNotification makes a plain message notification
 * on "channel_message". createPushOrderNotification makes an ongoing, insistent, high-priority
 * alert on "channel_push_order" with an alarm sound, vibration and lights, and can add action
 * buttons. showPushOrderAlert posts that alert under id 386 with pass and accept actions aimed at
 * PushService. It also sets an exact alarm for the given time that starts the same pass intent,
 * and PushService cancels the alert when it receives that intent. On Android O and later each call
 * also registers its channel.
 */
package com.valderix.fro.expressUser.pushedorder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.valderix.fro.R;
import com.valderix.fro.guide.LogoActivity;

public class NotificationHelper {

    /**
     * 创建通知
     */
    public static Notification createNotification(Context context, String title, String text,
                                                  Intent intent) {
        // Create Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an existing channel id again is allowed; after the first call it can
            // change only the name, not the importance.
            NotificationChannel channel = new NotificationChannel("channel_message",
                    context.getString(R.string.channelMessage), NotificationManager.IMPORTANCE_HIGH);

            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        // Create Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_message");
        builder.setSmallIcon(R.drawable.mipush_small_notification);
        builder.setContentTitle(title);
        if (text != null) {
            builder.setContentText(text);
        }
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setAutoCancel(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The parent stack of LogoActivity is placed under the target intent, so Back from the
        // opened screen leads into the app. FLAG_ONE_SHOT makes the intent usable once, and
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(LogoActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                769, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    /*
        Create Push Order Notification
     */
    public static Notification createPushOrderNotification(Context context,
                                                           String title, String content,
                                                           Intent launchIntent, NotificationCompat.Action... actions) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_push_order",
                    context.getResources().getString(R.string.channelPushOrder),
                    NotificationManager.IMPORTANCE_HIGH);

            // The pattern means no delay, vibrate 1 s, pause 1 s. On O and later the channel's
            // sound, vibration and lights apply, and on older versions the builder's do.
            channel.setVibrationPattern(new long[]{0, 1000, 1000});
            channel.setSound(
                    Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sound_comming),
                    new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).build());
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(context, R.color.colorAccent));

            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_push_order");
        builder.setSmallIcon(R.drawable.mipush_small_notification);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setAutoCancel(true);
        // Ongoing keeps the alert from being swiped away, while auto-cancel still removes it when
        // it is tapped.
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setVibrate(new long[]{0, 1000, 1000});
        builder.setSound(
                Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sound_comming));
        builder.setLights(ContextCompat.getColor(context, R.color.colorAccent), 1000, 1000);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(LogoActivity.class);
        stackBuilder.addNextIntent(launchIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                514, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Action buttons are added only on Lollipop and later; earlier versions get the alert
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        return notification;
    }

    public static void showPushOrderAlert(Context context, String title,
                                          String content, String orderJson, long time) {
        // The pass action (request code 515) and the accept action (516) both tell PushService to
        // cancel notification 386; only accept carries the order JSON and argument_accept set to
        // true. Tapping the alert body instead opens ExpressPushedOrderActivity with the order
        // JSON.
        Notification notification = createPushOrderNotification(context, title, content,
                new Intent(context, ExpressPushedOrderActivity.class)
                        .putExtra("order_json", orderJson).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                new NotificationCompat.Action(R.drawable.ic_order_pass,
                        context.getString(R.string.expressPushedOrderNotificationPass),
                        PendingIntent.getService(context, 515, new Intent(context, PushService.class)
                        .putExtra("argument_notification", 386)
                        .putExtra("argument_accept", false),
                PendingIntent.FLAG_UPDATE_CURRENT)),
                new NotificationCompat.Action(R.drawable.ic_order_accept,
                        context.getString(R.string.expressPushedOrderNotificationAccept),
                        PendingIntent.getService(context, 516, new Intent(context, PushService.class)
                        .putExtra("argument_notification", 386)
                        .putExtra("argument_order", orderJson)
                        .putExtra("argument_accept", true),
                PendingIntent.FLAG_UPDATE_CURRENT)));

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(386, notification);

            // Dismiss the order notification automatically at the given time
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // time is wall-clock milliseconds, and RTC_WAKEUP wakes the device. The alarm's
                // intent matches the pass action's, with the same request code, so PushService
                // dismisses the alert exactly as if pass had been pressed. The alarm is set only
                // when the notification was posted.
                AlarmManagerCompat.setExact(alarmManager, AlarmManager.RTC_WAKEUP, time,
                        PendingIntent.getService(context, 515, new Intent(context, PushService.class)
                        .putExtra("argument_notification", 386)
                        .putExtra("argument_accept", false),
                PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }
}
