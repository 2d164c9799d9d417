/*
 * Plays a looping intro video above a four-page swipeable pager of titles and swaps the video to
 * match whichever page is selected, with a dot indicator bound to the pager. The last page alone
 * shows a start button; pressing it marks the app as initialized in PrefStore and replaces the
 * hosting activity with the main container or the login page, depending on the session. Sizes come
 * from the inherited screen width and height, splitting the height left below a square video
 * background between titles and button.
 */
package com.valderix.fro.guide;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widgetPage.MyPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WelcomePage extends BaseFragment implements View.OnClickListener {
    private String tag = WelcomePage.class.getSimpleName();
    private ContentHost host;
    private View rootView;
    private VideoView videoView;
    private BezierRoundView indicatorView;
    /**
     * onPageSelected indexes videoResIds with the same position as the pages built from
     * titleResIds, so both arrays need the same length; the title count also sets the page and dot
     * count.
     */
    private int[] titleResIds = {R.string.welcome_title_1, R.string.welcome_title_2, R.string.welcome_title_3, R.string.welcome_title_4};
    /**
     * A raw video is addressed by appending its numeric resource id to this android.resource
     * prefix.
     */
    private String videoUriPrefix = "android.resource://com.valderix.fro/";
    private int[] videoResIds = {R.raw.welcome1, R.raw.welcome2, R.raw.welcome3, R.raw.welcome4};
    private List<View> pageViews;
    private MyPagerAdapter pagerAdapter;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Selecting page N loads videoResIds[N] and starts it; looping comes from the prepared
            // listener set in onCreateView.
            videoView.setVideoPath(videoUriPrefix + videoResIds[position]);
            videoView.start();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onClick(View v) {
        // Setting the flag first makes LogoActivity skip the welcome pages on later launches;
        // finishing the activity keeps this screen off the back stack.
        PrefStore.setInitialized(true);
        Intent intent;
        if (SessionUtil.getInstance().isLoggedIn()) {
            intent = new Intent(getActivity(), RootContainerActivity.class);
        } else {
            intent = new Intent(getActivity(), ModalActivityContainer.class);
            intent.putExtra("contentFragment", "com.valderix.fro.login.LoginMain");
        }
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
        pageViews = new ArrayList<>();
        // The hosting activity must implement ContentHost, or this cast throws ClassCastException.
        if (host == null) {
            host = (ContentHost) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.app_welcome_main, container, false);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.new_welcome_viewpager);
        View videoBgView = rootView.findViewById(R.id.new_welcome_videoBgView);
        ViewHelper.getInstance().setSize(videoBgView, screenWidth, screenWidth);
        videoView = (VideoView) rootView.findViewById(R.id.new_welcome_video);
        ViewHelper.getInstance().setScaledSize(videoView, screenWidth, 300, 300);
        videoView.setVideoPath(videoUriPrefix + videoResIds[0]);
        // Looping is switched on each time a video is prepared, both for the first video and for
        // each one loaded on page change.
        videoView.setOnPreparedListener(player -> player.setLooping(true));
        videoView.setZOrderOnTop(true);
        videoView.start();
        // Example: if restHeight is 500 px, the title gets 500*3/5 = 300, the button band 200, its
        // bottom margin (int)(200*0.8) = 160, and the indicator sits 300 + 200/2 = 400 below the
        // top.
        int restHeight = screenHeight - screenWidth - ScreenDimens.scaleWidth(295);
        int titleHeight = restHeight * 3 / 5;
        int startBtnHeight = restHeight - titleHeight;
        //计算按钮的marginBottom
        int startMarginBottom = (int) (startBtnHeight * 0.8);
        int indicatorMarginTop = titleHeight + (startBtnHeight / 2);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        indicatorView = (BezierRoundView) rootView.findViewById(R.id.new_welcome_points);
        // With four titles this is 4*60 + 4*25 = 340, passed to setScaledSize together with 60.
        int totalHeight = titleResIds.length * 60 + titleResIds.length * (10 + 15);
        ViewHelper.getInstance().setScaledSize(indicatorView, screenWidth, totalHeight, 60);
        indicatorView.setDotSize(ScreenDimens.scaleWidth(20), ScreenDimens.scaleWidth(10));
        indicatorView.setupWithPager(viewPager, titleResIds.length);
        ViewHelper.getInstance().setMargins(indicatorView, 0, indicatorMarginTop, 0, 0);

        for (int i = 0; i < titleResIds.length; i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.app_welcome_item, container, false);
            TextView titleTv = (TextView) view.findViewById(R.id.new_wecome_title);
            ViewHelper.getInstance().setSize(titleTv, ViewGroup.LayoutParams.MATCH_PARENT, titleHeight);
            // A top margin of screenWidth places each title below the screenWidth-square video
            // background.
            ViewHelper.getInstance().setMargins(titleTv, 0, screenWidth, 0, 0);
            titleTv.setMaxWidth(ScreenDimens.scaleWidth(580));
            titleTv.setText(getString(titleResIds[i]));
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
            Button startBtn = (Button) view.findViewById(R.id.new_welcome_start);
            // Only the last page's button is made visible, sized and wired to onClick.
            if (i == titleResIds.length - 1) {
                startBtn.setVisibility(View.VISIBLE);
                ViewHelper.getInstance().setScaledSize(startBtn, screenWidth, 300, 85);
                ViewHelper.getInstance().setMargins(startBtn, 0, 0, 0, startMarginBottom);
                startBtn.setText(getString(R.string.welcome_to_start));
                startBtn.setBackgroundResource(R.drawable.common_green_btn);
                startBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
                startBtn.setOnClickListener(this);
            }
            pageViews.add(view);
        }
        pagerAdapter = new MyPagerAdapter();
        pagerAdapter.setPages(pageViews, true);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        return rootView;
    }

    @Override
    public void onResume() {
        // Restarts playback when the fragment comes back to the foreground; videoView is set in
        // onCreateView, which runs before onResume.
        videoView.start();
        super.onResume();
    }
}
