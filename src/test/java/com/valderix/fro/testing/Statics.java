package com.valderix.fro.testing;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.util.ViewHelper;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric keeps the app's classes (and the libraries') loaded from one test to the next, while
 * each test gets a new application, files and screen. reset() puts the static state that holds
 * the last test's context, files, session, screen size or flags back as a fresh process has it;
 * end() ends what the test left running (screens with their timers and receivers, dialogs with
 * their threads, Glide's pools), as the system does when the process goes.
 */
public final class Statics {
    private Statics() {}

    public static void reset() throws Exception {
        for (String c : new String[]{"com.valderix.fro.util.ViewHelper:instance", "com.valderix.fro.util.ViewHelper:toast",
                "com.valderix.fro.apiUtil.SessionUtil:instance", "com.valderix.fro.apiUtil.ResponseDatabase:instance",
                "com.valderix.fro.message.MessageDbHelper:instance", "com.valderix.fro.util.PhotoHelper:instance",
                "com.valderix.fro.expressUser.deliveryMode.CarNumberProvider:instance",
                "com.valderix.fro.mapGuide.VoiceBroadcaster:instance", "com.amap.api.navi.AMapNavi:instance",
                "com.iflytek.cloud.SpeechUtility:utility", "com.valderix.fro.expressUser.location.LocationService:runningService",
                "com.valderix.fro.apiUtil.ErrorHandler:activityProvider", "com.xiaomi.mipush.sdk.MiPushClient:alias",
                "com.alipay.sdk.app.PayTask:nextResultStatus", "android.support.v4.content.LocalBroadcastManager:mInstance"}) {
            set(c, null);
        }
        set("com.valderix.fro.user.homePage.TextCountDown:handlerStopped", false);
        set("com.valderix.fro.helpCenter.UserInviteMain:isEditing", false);
        set("com.valderix.fro.comment.CommentListPage:pageCounter", 0);
        set("com.valderix.fro.setPage.UserProfileEditPage:animFrame", 0);
        set("com.valderix.fro.container.BaseActivity:CURRENT_ORDER_DETAIL_ID", -1);
        set("com.valderix.fro.container.BaseActivity:NO_CHAT_ID", -1);
        ((Map<?, ?>) get("android.support.v4.content.FileProvider:sCache")).clear();
        ExpressApplication app = ExpressApplication.getInstance();
        set("com.valderix.fro.mapGuide.GuideUtils:appContext", app.getAppContext());
        // ScreenDimens' sizes, as its initializer computes them from this test's screen width
        String d = "com.valderix.fro.cache.ScreenDimens:";
        int w = app.screenWidth, design = (Integer) get(d + "designWidth"), margin = w * (Integer) get(d + "margin") / design;
        set(d + "smallSize", 30);
        set(d + "widthScale", (float) w / design);
        set(d + "scaledMargin", margin);
        set(d + "scaledPadding", margin);
        set(d + "intScale", w / design);
        for (int dp : new int[]{18, 23, 26, 30, 40, 60}) set(d + "dp" + dp, ViewHelper.getInstance().scaleDimen(dp));
        set(d + "textSizeTiny", get(d + "dp18"));
        set(d + "textSizeSmall", get(d + "dp23"));
        set(d + "textSizeNormal", get(d + "dp26"));
        set(d + "textSizeMedium", get(d + "dp30"));
        set(d + "textSizeLarge", get(d + "dp40"));
        set("com.valderix.fro.guide.GuideAdverPage:adverImageHeight",
                app.screenHeight - com.valderix.fro.cache.ScreenDimens.scaleWidth(200));
    }

    /** Dismisses the dialogs still shown, takes every screen still open through pause, stop and destroy, and stops Glide. */
    public static void end() {
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (RuntimeException ignored) {
                // the app's own teardown fault, after the test: nothing left to check
            }
        }
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        Set<Activity> open = new LinkedHashSet<>();
        for (Stage s : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.CREATED}) {
            open.addAll(monitor.getActivitiesInStage(s));
        }
        for (Activity a : open) {
            try {
                if (monitor.getLifecycleStageOf(a) == Stage.RESUMED) host.callActivityOnPause(a);
                Stage s = monitor.getLifecycleStageOf(a);
                if (s == Stage.PAUSED || s == Stage.STARTED) host.callActivityOnStop(a);
                host.callActivityOnDestroy(a);
            } catch (RuntimeException ignored) {
                // as above
            }
        }
        com.bumptech.glide.Glide.tearDown();
    }

    private static Field field(String classAndField) throws Exception {
        String[] p = classAndField.split(":");
        Field f = Class.forName(p[0]).getDeclaredField(p[1]);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String classAndField) throws Exception {
        return field(classAndField).get(null);
    }

    private static void set(String classAndField, Object value) throws Exception {
        field(classAndField).set(null, value);
    }
}
