package com.valderix.fro.guide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.ViewHelper;

/**
 * Full-screen start-up ad opened by LogoActivity while the stored ad is unexpired. It shows the
 * stored image for a few seconds, then moves on as LogoActivity would: home when logged in,
 * otherwise login. Skip moves on at once; a tap on the image opens the click URL when the ad is
 * clickable.
 */
public class GuideAdverPage extends BaseFragment implements View.OnClickListener {
    /**
     * Height of the ad image: the screen above a scaled 200 band at the bottom. The preloads in
     * RootContainerActivity and LoginMain use the same size, so the image comes from Glide's cache.
     */
    public static int adverImageHeight = ExpressApplication.getInstance().screenHeight - ScreenDimens.scaleWidth(200);

    private static final int SHOW_SECONDS = 3;

    private TextView skipText;
    private Handler handler = new Handler();
    private int secondsLeft = SHOW_SECONDS;
    private boolean finished = false;
    private String clickUrl;

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft <= 0) {
                goNextPage();
                return;
            }
            skipText.setText(getString(R.string.guideAdver_skip_seconds, secondsLeft));
            handler.postDelayed(this, 1000);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.guide_adver_page, container, false);
        SharedPreferences prefs = PrefStore.getGuideAdverPrefs();
        // iIsClick 1 makes the image clickable, and only when a click URL was stored.
        if (prefs.getInt("iIsClick", 0) == 1) {
            clickUrl = prefs.getString("iClickURL", "");
        }

        ImageView adverImv = (ImageView) rootView.findViewById(R.id.guide_adver_imv);
        ViewHelper.getInstance().setSize(adverImv, -1, adverImageHeight);
        GlideUtil.loadUrlImage(getContext(), prefs.getString("iAdverUrl", "")).into(adverImv);
        adverImv.setOnClickListener(this);

        skipText = (TextView) rootView.findViewById(R.id.guide_adver_skipTv);
        skipText.setText(getString(R.string.guideAdver_skip_seconds, secondsLeft));
        skipText.setOnClickListener(this);

        handler.postDelayed(countdownTask, 1000);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_adver_skipTv:
                goNextPage();
                break;
            case R.id.guide_adver_imv:
                if (TextUtils.isEmpty(clickUrl) || finished) {
                    return;
                }
                // The next page is opened first, so leaving the browser lands there.
                String url = clickUrl;
                goNextPage();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
        }
    }

    /**
     * Runs once: later calls from the timer or a second tap do nothing.
     */
    private void goNextPage() {
        if (finished || getActivity() == null) {
            return;
        }
        finished = true;
        handler.removeCallbacks(countdownTask);
        Intent intent;
        if (SessionUtil.getInstance().isLoggedIn()) {
            intent = new Intent(getActivity(), RootContainerActivity.class);
        } else {
            intent = new Intent(getActivity(), ModalActivityContainer.class);
            intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
        }
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(countdownTask);
    }
}
