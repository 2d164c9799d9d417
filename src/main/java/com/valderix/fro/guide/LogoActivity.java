/*
 * Shows the launch screen with a frame animation and, two seconds later, routes to the next screen
 * and finishes itself. In onCreate the images are sized first. Unless ExpressApplication.isReady()
 * is true, a debuggable build or one failing CommonUtil.checkSignature gets a dialog that exits
 * the process, and no navigation is scheduled. navigateToNextPage picks the target from PrefStore:
 * the welcome pages if the app is not marked initialized, otherwise the guide advert page while a
 * stored advert is current, else the main container or login depending on the session.
 */
package com.valderix.fro.guide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.container.BaseActivity;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.DateUtils;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class LogoActivity extends AppCompatActivity {
    /**
     * Every branch starts an activity and then reaches finish(), so the splash never stays on the
     * back stack. The initialized flag is set by WelcomePage's start button, so a first launch
     * always lands on the welcome pages.
     */
    private void navigateToNextPage() {
        boolean initialized = PrefStore.isInitialized();
        Intent intent = new Intent();
        if (initialized) {
            // The advert check comes before the login check, so a current advert is shown to
            // logged-in users too.
            if (shouldShowAdver()) {
                intent.setClass(this, ModalActivityContainer.class);
                intent.putExtra("contentFragment", "com.valderix.fro.guide.GuideAdverPage");
                intent.putExtra(ModalActivityContainer.ABSOLUTE_FULLSCREEN_KEY, true);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                if (SessionUtil.getInstance().isLoggedIn()) {
                    intent.setClass(this, RootContainerActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, android.R.anim.fade_out);
                } else {
                    intent.setClass(this, ModalActivityContainer.class);
                    intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        } else {
            Intent nextActivity = new Intent(LogoActivity.this, ModalActivityContainer.class);
            nextActivity.putExtra("contentFragment", "com.valderix.fro.guide.WelcomePage");
            startActivity(nextActivity);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        finish();
    }

    /**
     * The dialog has a null left label and an empty onLeftClick, so only the right button acts: it
     * finishes the activity and ends the process with System.exit(0).
     */
    private void showSignatureErrorDialog() {
        final CommonAlertDialog dialog = new CommonAlertDialog(this, false, getString(R.string.reminder), getString(R.string.invalid_signture_error), null, getString(R.string.certain));
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {

            }

            @Override
            public void onRightClick() {
                LogoActivity.this.finish();
                System.exit(0);
            }
        });
        dialog.show();
    }

    /**
     * Returns true only when a non-empty advert URL is stored and the computed seconds between the
     * stored expiry and now are positive; every other case clears the stored advert, so a stale or
     * empty entry is removed the first time it is checked.
     */
    private boolean shouldShowAdver() {
        SharedPreferences preferences = PrefStore.getGuideAdverPrefs();
        String adverUrl = preferences.getString("iAdverUrl", "");
        if (adverUrl == null || TextUtils.isEmpty(adverUrl)) {
            PrefStore.clearGuideAdver();
            return false;
        } else {
            String expiredTimeStr = preferences.getString("iExpiredTime", "");
            // The stored expiry goes through convertDateToLocal, and the current time is formatted
            // and re-parsed, so both Dates come from DateUtils.parseServerTime.
            expiredTimeStr = com.valderix.fro.util.DateHelper.getInstance().convertDateToLocal(expiredTimeStr, null, null);
            Date expiredTime = DateUtils.parseServerTime(expiredTimeStr);
            Date currentTime = DateUtils.parseServerTime(DateUtils.formatNow(null));
            long secondDiff = DateUtils.secondsBetween(expiredTime, currentTime);
            // A difference of exactly zero counts as expired and clears the advert.
            if (secondDiff > 0)
                return true;
            else {
                PrefStore.clearGuideAdver();
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or Android throws; with
        // FLAG_FULLSCREEN it hides the title and status bars.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_logo_main);
        int screenWidth = ExpressApplication.getInstance().screenWidth;
        ImageView bomImv = (ImageView) findViewById(R.id.logo_main_bomIcon);
        ViewHelper.getInstance().setScaledSize(bomImv, screenWidth, 200, 100);
        ViewHelper.getInstance().setBackgroundImage(bomImv, R.drawable.app_guide_adver_logo);
        ViewHelper.getInstance().setScaledMargins(bomImv, -1, -1, -1, 50);
        ImageView showImv = (ImageView) findViewById(R.id.logo_main_showImv);
        // This drawable must be an AnimationDrawable, because it is cast to one below to start the
        // animation.
        showImv.setImageResource(R.drawable.app_launch_anima);
        ViewHelper.getInstance().setScaledSize(showImv, screenWidth, 350, 330);
        ViewHelper.getInstance().setScaledMargins(showImv, -1, -1, -1, 650);
        // On a failed check onCreate returns early: the home poster is not cleared, the animation
        // is not started and navigateToNextPage is never scheduled.
        if (!ExpressApplication.isReady()) {
            // A debuggable build or a failed signature check is rejected
            boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (debuggable) {
                showSignatureErrorDialog();
                return;
            }
            if (!CommonUtil.checkSignature(getApplicationContext())) {
                showSignatureErrorDialog();
                return;
            }
        }
        PrefStore.clearHomePoster();
        BaseActivity.CURRENT_ORDER_DETAIL_ID = -1;
        BaseActivity.NO_CHAT_ID = -1;
        AnimationDrawable anim = (AnimationDrawable) showImv.getDrawable();
        anim.start();
        // Navigation runs 2000 ms later on the main thread; onKeyDown swallows the back key, so
        // the user cannot leave during this wait.
        new Handler().postDelayed(() -> navigateToNextPage(), 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonUtil.pauseStatistics(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Automatic activity duration tracking is turned off before statistics resume; onPause
        // pauses them again in step with the lifecycle.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setDebugMode(true);
        CommonUtil.resumeStatistics(this);
    }
}
