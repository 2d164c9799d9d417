/*
 * Application object that keeps a static reference to itself, so other classes can reach the
 * screen size, the app context and the current RootContainerActivity. onCreate stores the
 * instance, records the display's pixel width and height, and registers for push messages only
 * when it is running in the main process.
 */
package com.valderix.fro;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class ExpressApplication extends MultiDexApplication {
    private static ExpressApplication instance;
    private RootContainerActivity currentActivity;

    public int screenWidth, screenHeight;
    public boolean ready;

    /**
     * This reads the static instance, so it must not be called before onCreate has run.
     */
    public static boolean isReady(){
        return instance.ready;
    }

    public static ExpressApplication getInstance(){
        return instance;
    }

    public Context getAppContext(){ return getApplicationContext(); }

    public void setCurrentActivity(RootContainerActivity activity){
        currentActivity = activity;
    }

    public RootContainerActivity getCurrentActivity(){
        return currentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Looks for the running-process entry whose pid matches this process, then checks that its
     * name equals the package name, which is the default name of the main process; with no match
     * the method returns false.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The flag is cleared on every start, so isReady() reports false until other code sets it.
        instance.ready = false;

        // init screen size
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // register push only once, in the main process
        if(isMainProcess()){
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }
    }
}
