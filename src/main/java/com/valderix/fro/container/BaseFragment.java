/*
 * Gives every content fragment a WebUtil, the screen size read from the application at creation,
 * and a progress bar that is built on first use. The WebUtil is made in onCreate and made again in
 * onResume if it is missing or its client has been released. It is always handed a callback that
 * opens the invalid-token dialog. That dialog's confirm button logs out any active session and
 * sends the user to the login screen in a new modal container. showLoading and hideLoading share
 * the single loadingBar field, which onDestroyView clears.
 */
package com.valderix.fro.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.widget.CommonAlertDialog;

public class BaseFragment extends Fragment {
    protected WebUtil webUtil;
    protected int screenWidth;
    protected int screenHeight;
    private ProgressBar loadingBar;

    /**
     * The left button is null, so the dialog shows one confirm button, and the dialog cannot be
     * cancelled. onRightClick opens the login fragment, named by its class, in
     * ModalActivityContainer and finishes the current host. If that host is not
     * RootContainerActivity, it also finishes the activity the application reports as current.
     */
    private void showInvalidTokenDialog() {
        CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, getString(R.string.reminder), getString(R.string.invalid_token_error), null, getString(R.string.certain));
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {}
            @Override
            public void onRightClick() {
                if (SessionUtil.getInstance().isLoggedIn()) {
                    SessionUtil.getInstance().logout(false);
                }

                // The activity is kept in a local so the same instance gets the transition and the
                // finish call after the new activity has been started.
                final Activity activity = getActivity();
                Intent modalIntent = new Intent(getActivity(), ModalActivityContainer.class);
                modalIntent.putExtra("contentFragment","com.valderix.fro.login.LoginMain");
                startActivity(modalIntent);
                activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                activity.finish();
                if(activity instanceof RootContainerActivity){
                    return;
                }
                ExpressApplication.getInstance().getCurrentActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * The first call builds the bar inside the view with containerId and centres it. Later calls
     * only make it visible again. The container must be a RelativeLayout, because the cast of the
     * bar's layout params fails for other parent types.
     */
    protected void showLoading(View rootView, int containerId) {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
            return;
        }

        ViewGroup loadingContainer = (ViewGroup)rootView.findViewById(containerId);
        loadingBar = new ProgressBar(getActivity());
        loadingBar.setVisibility(View.VISIBLE);
        loadingContainer.addView(loadingBar);
        // bringToFront keeps the bar above sibling views that were added earlier in the same
        // container.
        loadingBar.bringToFront();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)loadingBar.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    protected void hideLoading() {
        if (loadingBar != null)
            loadingBar.setVisibility(View.GONE);
    }

    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenWidth = ExpressApplication.getInstance().screenWidth;
        screenHeight = ExpressApplication.getInstance().screenHeight;

        webUtil = new WebUtil(() -> showInvalidTokenDialog());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field makes the next showLoading build a bar in the new view hierarchy
        // instead of reusing one attached to the destroyed view.
        loadingBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes a fresh WebUtil with the same invalid-token callback when the old one has released
        // its client.
        if (webUtil == null || webUtil.isClientReleased())
            webUtil = new WebUtil(() -> showInvalidTokenDialog());
    }
}
