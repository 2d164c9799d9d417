/*
 * Single-fragment activity that shows the Fragment named by the "contentFragment" intent extra in
 * modalMain_content_container, tagged "newcontent". Optional extras choose a full-screen window
 * mode, pass an argument bundle to the fragment, and ask for commitNow. The fragment tagged
 * "newcontent" is saved in onSaveInstanceState and put back in onCreate when the activity is
 * recreated. Each navigation method replaces the same container with the same tag, so the save and
 * restore path always finds the current content. Permission and activity results are forwarded to
 * every fragment. While the activity is in front, it registers itself as ErrorHandler's activity
 * provider. While it is started, it marks itself in shared preferences.
 */
package com.valderix.fro.container;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;

import java.util.List;

public class ModalActivityContainer extends BaseActivity implements ContentHost{
    /**
     * Intent extra key for the Bundle that becomes the hosted fragment's arguments.
     */
    public static String ARGUMENT_KEY = "argument";
    /**
     * Boolean extra: hide the title and status bar and let the layout extend under the navigation
     * bar; the method depends on the API level.
     */
    public static String TRANSPARENT_FULLSCREEN_KEY = "isTransparentFullScreen";
    /**
     * Boolean extra for a full-screen window with no title. It is only checked when the
     * transparent flag is false.
     */
    public static String ABSOLUTE_FULLSCREEN_KEY = "isAbsoluteFullScreen";
    /**
     * Boolean extra that makes the first fragment transaction use commitNow instead of commit.
     */
    public static String COMMIT_NOW_KEY = "isCommitNow";
    /**
     * Handed to ErrorHandler in onResume and taken back in onPause, so ErrorHandler only sees this
     * activity while it is in the foreground.
     */
    private ErrorHandler.ActivityProvider activityProvider = () -> this;

    static {
        // Static initialiser, so vector drawables from resources are enabled before any instance
        // inflates a layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void initViews() {
        pageNavigator = this;
    }

    @Override
    protected void initEvents() {
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.info("ModalActivityContainer","onRequestPermissionsResult:"+requestCode+"resultCode"+requestCode);
        // Forwards the result to each fragment this activity's fragment manager returns. Each call
        // has its own try/catch, so one failing fragment does not keep the others from getting the
        // result.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if(fragmentList!=null) {
            for (Fragment fragment : fragmentList) {
                try {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    Logger.warn("ModalActivityContainer", "onRequestPermissionsResult error exception!"+e.getMessage());
                }
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent  data){
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("ModalActivityContainer","onActivityResult:"+requestCode+"resultCode"+resultCode+"___"+data);
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if(fragmentList!=null) {
            for (Fragment fragment : fragmentList) {
                try {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    Logger.warn("ModalActivityContainer", "onActivityResult error exception!");
                }
            }
        }
    }
    @Override
    public void onBackPressed(){
        // Back goes through popFragment, so a fragment back stack is unwound before the activity's
        // default back handling runs.
        popFragment();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current "newcontent" fragment under "myfragment" before the superclass saves
        // state; onCreate reads it back under that key.
        Fragment f = getSupportFragmentManager().findFragmentByTag("newcontent");
        Logger.debug("ModalActivityContainer","ModalActivityContainer onSaveInstanceState myfragment====="+f);
        if (f != null)
            getSupportFragmentManager().putFragment(outState, "myfragment", f);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("ModalActivityContainer","ModalActivityContainer onCreate");

        Bundle extras = getIntent().getExtras();
        String fragmentName = extras.getString("contentFragment");

        // Optional full-screen window modes requested by the caller
        if(extras != null) {
            // The window setup must happen before setContentView below; requestWindowFeature is
            // not accepted after the content has been set.
            if (extras.getBoolean(TRANSPARENT_FULLSCREEN_KEY, false)) {
                if (Build.VERSION.SDK_INT < 21) {
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    setTheme(R.style.FullscreenTheme);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                }
            } else if(extras.getBoolean(ABSOLUTE_FULLSCREEN_KEY, false)){
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                }
            }
        }

        setContentView(R.layout.activity_modal_main);

        // On recreation the saved fragment is put back into the container. If nothing was saved
        // under "myfragment", onCreate returns early and the container stays empty.
        if (savedInstanceState != null) {
            Logger.debug("ModalActivityContainer","ModalActivityContainer onRestoreInstanceState---->BackStackEntryCount==="+getSupportFragmentManager().getBackStackEntryCount());
            final FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            Fragment myFragment = getSupportFragmentManager().getFragment(savedInstanceState, "myfragment");
            if (myFragment == null) {
                return;
            }
            transaction.replace(R.id.modalMain_content_container,
                    myFragment,
                    "newcontent");
            transaction.commit();
        } else {
            // First launch: the class named by fragmentName is made by reflection. The class must
            // be a Fragment with a public no-argument constructor. Any failure, including a null
            // name, is logged and leaves the container empty.
            Bundle argument = extras.getBundle(ARGUMENT_KEY);
            try {
                Fragment newFragment = (Fragment) Class.forName(fragmentName).newInstance();
                newFragment.setArguments(argument);
                FragmentTransaction transaction =
                        getSupportFragmentManager().beginTransaction();
                // commitNow runs the replace synchronously, before onCreate returns; commit queues
                // it for later on the main thread.
                if(extras!=null&&extras.getBoolean(COMMIT_NOW_KEY,false)) {
                    transaction.replace(R.id.modalMain_content_container,
                            newFragment,
                            "newcontent").commitNow();
                }
                else{
                    transaction.replace(R.id.modalMain_content_container,
                            newFragment,
                            "newcontent").commit();
                }
            } catch (Exception e) {
                Logger.error("ModalActivityContainer", "oncreatView replace failed!---------e==" + e.getMessage());
            }
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        Logger.debug("ModalActivityContainer", "ModalActivityContainer onStart()====" + this.toString());
        // The key joins the marker prefix with this instance's toString, so several open modal
        // containers each get their own entry; onStop removes it.
        SharedPreferences preference = getSharedPreferences(APP_STATE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(MODAL_ACTIVE_MARK_KEY + this.toString(), true);
        editor.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("ModalActivityContainer", "ModalActivityContainer onStop()====" + this.toString());
        SharedPreferences preference = getSharedPreferences(APP_STATE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove(MODAL_ACTIVE_MARK_KEY + this.toString());
        editor.apply();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("ModalActivityContainer","ModalActivityContainer onResume");
        CommonUtil.resumeStatistics(this);
        ErrorHandler.activityProvider = activityProvider;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("ModalActivityContainer","ModalActivityContainer onPause");
        CommonUtil.pauseStatistics(this);
        ErrorHandler.activityProvider = null;
    }

    @Override
    public void setDrawerOpen(boolean open){

    }

    @Override
    public void replaceFragment(Fragment newFragment, boolean addToBackstack, boolean animations, boolean isSlideIn) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animations){
            transaction.setCustomAnimations(
                    R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
        }

        if (addToBackstack) {
            transaction.replace(R.id.modalMain_content_container, newFragment, "newcontent").addToBackStack(null).commit();
        } else {
            transaction.replace(R.id.modalMain_content_container, newFragment, "newcontent").commit();
        }
    }

    @Override
    public void slideUpFragment(Fragment newFragment, boolean addToBackstack, boolean animations, boolean isReplaceRoot) {
        Logger.debug("ModalActivityContainer","ModalActivityContainer slideUpNewFragment");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animations){
            transaction.setCustomAnimations(
                    R.anim.enter_from_bottom, R.anim.exit_to_top,
                    0, R.anim.exit_to_bottom);
        }

        if (addToBackstack) {
            transaction.replace(R.id.modalMain_content_container, newFragment, "newcontent").addToBackStack(null).commit();
        } else {
            transaction.replace(R.id.modalMain_content_container, newFragment, "newcontent").commit();
        }
    }

    /**
     * Sets RESULT_OK with the given intent for the caller of startActivityForResult, then closes
     * this modal.
     */
    public void finishWithResult(Intent result) {
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public int popFragment() {
        Logger.debug("ModalActivityContainer","ModalActivityContainer popContentFragment");
        int remainingChild = getSupportFragmentManager().getBackStackEntryCount();
        Logger.debug("ModalActivityContainer","remainingChild ======="+remainingChild);
        if (remainingChild == 0) {
            super.onBackPressed();
            Logger.debug("ModalActivityContainer", "ModalActivityContainer Back button pressed");
            return remainingChild;
        } else {
            getSupportFragmentManager().popBackStack();
            return remainingChild;
        }
    }

    @Override
    public int popAllFragments() {
        // Immediately pops the entry with id 0 and every entry above it, as
        // POP_BACK_STACK_INCLUSIVE requires. It returns 0 whatever the stack held.
        getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return 0;
    }

}
