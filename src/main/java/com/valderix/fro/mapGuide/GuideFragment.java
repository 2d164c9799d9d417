/*
 * Fragment that shows a route from a start point to an end point and then guides along it with
 * AMap navigation. The start point, end point, address and travel mode come from the arguments
 * that launch builds, and onCreate reads them. When the engine reports that it is ready, the tab
 * for guideWay is selected, and switchRouteMode starts the calculation. Walk, ride and drive
 * routes go through the AMapNavi engine; bus routes go through RouteSearch. The result callbacks
 * turn the tabs back on and fill in the summary or the bus list. The start button then starts GPS
 * navigation and swaps in the overlay controls, while refreshTask switches the status line, every
 * 1500 ms, between the texts that onNaviInfoUpdate builds.
 */
package com.valderix.fro.mapGuide;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.NextTurnTipView;
import com.amap.api.navi.view.OverviewButtonView;
import com.amap.api.navi.view.TrafficButtonView;
import com.amap.api.navi.view.ZoomButtonView;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class GuideFragment extends BaseFragment {
    private View rootView;
    private AMapNaviView naviView;
    /**
     * The engine comes from AMapNavi.getInstance using the application context. onCreate adds
     * naviListener to it, recalculateRoute and switchRouteMode drive it, and onDestroy stops it
     * and calls destroy on it.
     */
    private AMapNavi naviEngine;
    /**
     * Holds the last fix from onLocationChange. It stays null until the engine reports a fix, and
     * until then recalculateRoute returns without doing anything.
     */
    private AMapNaviLocation currentLocation;
    /**
     * fromPoints and toPoints are one-element lists passed to calculateDriveRoute. onCreate fills
     * both from the arguments; recalculateRoute later puts the current fix in place of the origin,
     * and toPoints is not changed anywhere else in this class.
     */
    private List<NaviLatLng> fromPoints;
    private List<NaviLatLng> toPoints;
    /**
     * Becomes true only in the start button handler. exitGuide reads it to decide whether to ask
     * for confirmation, and onCalculateRouteSuccess reads it to decide whether a new route starts
     * GPS navigation at once.
     */
    private boolean naviStarted;
    /**
     * Holds the last value passed to setTabsEnabled, except after a failed calculation, where it
     * is forced to false. The start button checks it, so navigation cannot start while a
     * calculation is running or after a failure.
     */
    private boolean tabsEnabled;
    /**
     * Follows the onLockMap callback. While it is false, onNaviInfoUpdate leaves the texts
     * unchanged and refreshTask stops switching the status line.
     */
    private boolean mapLocked;
    private boolean voiceOn;
    /**
     * When false, the next refreshTask tick writes routeInfoText; when true, it writes
     * arriveTimeText. Each tick that updates the line flips the flag.
     */
    private boolean showingArrival;
    /**
     * onCreate sets both texts to guide_startGuide. onNaviInfoUpdate rebuilds them from each
     * update while the map is locked, and they reach the screen only through styleText.
     */
    private String routeInfoText;
    private String arriveTimeText;
    private NaviLatLng startPoint;
    private NaviLatLng endPoint;
    private VoiceBroadcaster voicePlayer;
    private View bottomView;
    private Toolbar naviToolbar;
    private TabLayout tabLayout;
    private TextView distanceValue;
    private TextView timeValue;
    private View busView;
    private RecyclerView busList;
    private TextView noResultView;
    private BusPathAdapter busAdapter;
    private String endAddress;
    /**
     * Created by the first startRefresh and kept after that. refreshTask posts itself on it again
     * and again, so the loop depends on paused to stop.
     */
    private Handler handler;
    private boolean paused;
    private ContentHost host;
    /**
     * Set to true by any route result: a successful walk, ride or drive calculation, or any bus
     * search result. onCreateView reads it to run the calculation for guideWay again when the
     * views are rebuilt.
     */
    private boolean routeReady;
    /*算路失败*/
    private boolean routeFailed;
    private TextView nextDistanceText;
    private TextView nextRoadNameText;
    private View controlLayout;
    private View roadInfoView;
    /**
     * onCreate replaces this with the argument value. It also serves as the tab position, so the
     * order of the tabs in the layout has to follow these codes.
     */
    private int guideWay = 2;/*0-步行 1-骑车 2-驾车 3-公交*/
    private String tag = GuideFragment.class.getSimpleName();
    private TrafficButtonView trafficButton;
    private ImageView voiceButton;
    private ImageView modeButton;
    private ImageView refreshButton;
    private TextView statusText;
    private ZoomButtonView zoomButtonView;
    private OverviewButtonView overviewButtonView;


    /**
     * A single listener serves the back button, the start button and the controls on the
     * navigation overlay. It picks the action from the id of the clicked view.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.map_guide_UI_exit:
                case R.id.map_guide_naviLeftBtn:
                    exitGuide();
                    break;
                // Only the flag and the icon change here. Each callback that speaks checks voiceOn
                // before adding a prompt, so switching it off silences later prompts but not one
                // that is already playing.
                case R.id.map_guide_UI_voice:
                    if (voiceOn) {
                        voiceOn = false;
                        ViewHelper.getInstance().setBackgroundImage(voiceButton, R.drawable.guiding_voice_close);
                    } else {
                        voiceOn = true;
                        ViewHelper.getInstance().setBackgroundImage(voiceButton, R.drawable.guiding_voice_open);
                    }
                    break;
                case R.id.map_guide_UI_refresh:
                    // The current mode is passed in. recalculateRoute ignores the request in bus
                    // mode or before the first fix.
                    recalculateRoute(guideWay);
                    break;
                case R.id.map_guide_UI_mode:
                    // Switches between the two modes. In any other navi mode, neither the view nor
                    // the icon changes.
                    if (naviView.getNaviMode() == AMapNaviView.NORTH_UP_MODE) {
                        naviView.setNaviMode(AMapNaviView.CAR_UP_MODE);
                        ViewHelper.getInstance().setBackgroundImage(modeButton, R.drawable.guiding_to_car);
                    } else if (naviView.getNaviMode() == AMapNaviView.CAR_UP_MODE) {
                        naviView.setNaviMode(AMapNaviView.NORTH_UP_MODE);
                        ViewHelper.getInstance().setBackgroundImage(modeButton, R.drawable.guiding_to_north);
                    }
                    break;
                case R.id.map_guide_UI_statue:
                    // While the map is unlocked, the status line shows the guide_reStartGuide
                    // prompt, so a tap on it asks the view to go back to locked, following mode.
                    naviView.recoverLockMode();
                    break;
                case R.id.map_guide_startBtn:
                    // The tap is ignored unless the tabs are on, which means the last calculation
                    // succeeded or a bus result arrived.
                    if (!tabsEnabled) return;
                    // mapLocked is set here so that onNaviInfoUpdate fills in the texts right
                    // away. The route-choosing views are then hidden and the navigation overlay is
                    // shown.
                    naviStarted = true;
                    mapLocked = true;
                    naviEngine.startNavi(NaviType.GPS);
                    bottomView.setVisibility(View.GONE);
                    naviToolbar.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                    controlLayout.setVisibility(View.VISIBLE);
                    roadInfoView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The tabs are turned off before the calculation starts, so another tap cannot start a
            // second calculation on top of it. Every result callback turns them back on.
            setTabsEnabled(false);
            switchRouteMode(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting a tab recalculates only after a failure. Reselecting a tab whose route
            // succeeded does nothing.
            if (routeFailed) {
                routeFailed = false;
                switchRouteMode(tab.getPosition());
            }
        }

    };

    private Runnable refreshTask = new Runnable() {
        @Override
        public synchronized void run() {
            // When paused, the task returns without posting itself again, which ends the loop.
            // startRefresh clears any copy still waiting and posts a new one.
            if (paused) return;

            // Before navigation starts, or while the map is unlocked, the status line is left
            // alone, but the task still posts itself again so it can pick up once both conditions
            // hold.
            if (mapLocked && naviStarted) {
                if (showingArrival) {
                    statusText.setText(styleText(arriveTimeText));
                } else {
                    statusText.setText(styleText(routeInfoText));
                }
                showingArrival = !showingArrival;
            }
            if (handler != null) {
                // Because the task posts itself every 1500 ms and the flag flips on each tick,
                // each text stays on screen for one 1500 ms interval before the other replaces it.
                handler.postDelayed(this, 1500);
            }
        }
    };

    /**
     * Registered on the shared engine in onCreate. Most of its callbacks are empty; the ones that
     * do something handle route results, progress updates and voice prompts.
     */
    private AMapNaviListener naviListener = new AMapNaviListener() {

        @Override
        public void onInitNaviSuccess() {
            // Selecting the tab runs onTabSelected, which disables the tabs and starts the
            // calculation for guideWay. If that tab is already the selected one, the calculation
            // is started directly, since select() would only fire onTabReselected. guideWay must
            // be a valid tab position from 0 to 3, or getTabAt returns null.
            TabLayout.Tab initTab = tabLayout.getTabAt(guideWay);
            if (initTab.isSelected()) switchRouteMode(guideWay);
            else initTab.select();//初始化成功后只算一次算路
        }

        @Override
        public void onStartNavi(int naviType) {
            // The locked camera is restored 300 ms later, after the start of navigation, by
            // posting to the navi view's own queue.
            naviView.postDelayed(() -> naviView.recoverLockMode(), 300);
            // If the player is still speaking, this prompt is dropped rather than queued behind
            // the one that is playing. The same check guards every prompt in this listener.
            if (voiceOn && voicePlayer != null && !voicePlayer.isSpeaking()) {
                voicePlayer.enqueue(getString(R.string.guide_startGuide));
                voicePlayer.playNext();
            }
        }

        @Override
        public void onTrafficStatusUpdate() {

        }

        @Override
        public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
            // Stored only so that recalculateRoute can route again from here. Nothing else reads
            // it.
            currentLocation = aMapNaviLocation;
        }

        @Override
        public void onGetNavigationText(int i, String s) {

        }

        @Override
        public void onGetNavigationText(String voiceBroadcastText) {
            // Turn-by-turn text from the engine follows the same rule: it is spoken only when
            // voice is on and nothing is playing.
            if (voiceOn && voicePlayer != null && !voicePlayer.isSpeaking()) {
                voicePlayer.enqueue(voiceBroadcastText);
                voicePlayer.playNext();
            }
        }

        @Override
        public void onEndEmulatorNavi() {
        }

        @Override
        public synchronized void onNaviInfoUpdate(NaviInfo naviInfo) {
            // While the user has unlocked the map to look around, the texts keep their last values
            // until it is locked again.
            if (mapLocked) {
                nextDistanceText.setText(GuideUtils.formatDistance(naviInfo.getPathRetainDistance(), true));
                nextRoadNameText.setText(naviInfo.getNextRoadName());
                // routeInfoText combines the remaining distance and time of the whole route.
                // arriveTimeText passes the same remaining time to GuideUtils.formatArrivalTime.
                routeInfoText = getString(R.string.guide_realTimeInfo, GuideUtils.formatDistance(naviInfo.m_RouteRemainDis, true), GuideUtils.formatDuration((long) naviInfo.m_RouteRemainTime));
                arriveTimeText = getString(R.string.guide_priArriveTime, GuideUtils.formatArrivalTime(naviInfo.m_RouteRemainTime));
            }
        }

        @Override
        public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {

        }

        @Override
        public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {

        }

        @Override
        public void showCross(AMapNaviCross aMapNaviCross) {

        }

        @Override
        public void hideCross() {

        }

        @Override
        public void showModeCross(AMapModelCross aMapModelCross) {

        }

        @Override
        public void hideModeCross() {

        }

        @Override
        public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

        }

        @Override
        public void hideLaneInfo() {

        }

        // Called for walk, ride and drive calculations, including those started by
        // recalculateRoute. Bus searches report to routeSearchListener instead.
        @Override
        public void onCalculateRouteSuccess(int[] ints) {
            setTabsEnabled(true);
            routeReady = true;
            // The summary comes from the engine's current path. formatDistance gets false here and
            // true for the navigation texts.
            AMapNaviPath path = naviEngine.getNaviPath();
            distanceValue.setText(GuideUtils.formatDistance(path.getAllLength(), false));
            timeValue.setText(GuideUtils.formatDuration((long) path.getAllTime()));
            // The overview of the whole route is shown 300 ms later on the navi view's queue.
            naviView.postDelayed(() -> naviView.displayOverview(), 300);
            // A route recalculated during navigation (the refresh button) is navigated at once.
            if (naviStarted) naviEngine.startNavi(NaviType.GPS);
        }

        @Override
        public void onCalculateRouteFailure(int i) {
            routeFailed = true;
            // The tabs can be tapped again, while the start button stays blocked. Reselecting the
            // tab at guideWay fires onTabReselected, which recalculates because routeFailed was
            // set just above; another tab starts its own calculation.
            setTabsEnabled(true);//算路失败时只能重新发起算路
            tabsEnabled = false;
        }

        @Override
        public void notifyParallelRoad(int i) {

        }

        @Override
        public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

        }

        @Override
        public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

        }

        @Override
        public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfo) {

        }

        @Override
        public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

        }

        @Override
        public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

        }

        @Override
        public void onPlayRing(int i) {

        }

        // Only announces the reroute, following the same drop-if-speaking rule. No state in this
        // fragment changes here.
        @Override
        public void onReCalculateRouteForYaw() {
            if (voiceOn && voicePlayer != null && !voicePlayer.isSpeaking()) {
                voicePlayer.enqueue(getString(R.string.guide_RouteForYaw));
                voicePlayer.playNext();
            }
        }

        // Announces a reroute caused by traffic, in the same way as a reroute after leaving the
        // route.
        @Override
        public void onReCalculateRouteForTrafficJam() {
            if (voiceOn && voicePlayer != null && !voicePlayer.isSpeaking()) {
                voicePlayer.enqueue(getString(R.string.guide_RouteForTrafficJam));
                voicePlayer.playNext();
            }
        }

        @Override
        public void onArrivedWayPoint(int i) {

        }

        @Override
        public void onGpsOpenStatus(boolean b) {

        }

        @Override
        @Deprecated
        public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {
        }

        @Override
        public void onInitNaviFailure() {
        }

        @Override
        public void onArriveDestination() {
        }
    };

    /**
     * Attached to the navi view in initNaviView. Only the back button and the lock callback do
     * anything.
     */
    private AMapNaviViewListener viewListener = new AMapNaviViewListener() {

        @Override
        public void onNextRoadClick() {
        }

        @Override
        public void onScanViewButtonClick() {
        }

        @Override
        public void onNaviViewLoaded() {

        }

        @Override
        public boolean onNaviBackClick() {
            // Returning true consumes the view's own back button. Leaving goes through exitGuide,
            // the same path as the toolbar button and the hardware back key.
            exitGuide();
            return true;
        }

        @Override
        public synchronized void onLockMap(final boolean isLocked) {
            // When unlocked, the status line becomes a blue prompt to resume and the six map
            // controls appear. When locked, the line shows the route text again and the controls
            // are hidden.
            mapLocked = isLocked;
            if (!mapLocked) {
                statusText.setTextColor(getResources().getColor(R.color.blue_btn));
                statusText.setText(getString(R.string.guide_reStartGuide));
                trafficButton.setVisibility(View.VISIBLE);
                voiceButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                zoomButtonView.setVisibility(View.VISIBLE);
                overviewButtonView.setVisibility(View.VISIBLE);
            } else {
                // With showingArrival reset to false, the next refreshTask tick writes
                // routeInfoText again before the switching goes on.
                statusText.setText(styleText(routeInfoText));
                showingArrival = false;
                trafficButton.setVisibility(View.GONE);
                voiceButton.setVisibility(View.GONE);
                modeButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                zoomButtonView.setVisibility(View.GONE);
                overviewButtonView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNaviCancel() {
        }

        @Override
        public void onNaviSetting() {
        }

        @Override
        public void onNaviMapMode(int mapMode) {
        }

        @Override
        public void onNaviTurnClick() {

        }
    };

    /**
     * switchRouteMode builds a new RouteSearch for each bus query, and every one of them reports
     * here. The drive, walk and ride callbacks are not used, because those modes go through the
     * navi engine.
     */
    RouteSearch.OnRouteSearchListener routeSearchListener = new RouteSearch.OnRouteSearchListener() {
        @Override
        public void onBusRouteSearched(BusRouteResult busRouteResult, int rCode) {
            // Any bus result, good or bad, turns the tabs back on and sets routeReady. routeFailed
            // is never set here, so reselecting the bus tab after an empty result does not search
            // again.
            setTabsEnabled(true);
            routeReady = true;
            // A success code with a null or empty path list gets the same "no result" view as an
            // error code.
            if (rCode == AMapException.CODE_AMAP_SUCCESS && busRouteResult != null && busRouteResult.getPaths() != null && busRouteResult.getPaths().size() > 0) {
                noResultView.setVisibility(View.GONE);
                busList.setVisibility(View.VISIBLE);
                busAdapter.setBuses(busRouteResult.getPaths());
            } else {
                busList.setVisibility(View.GONE);
                noResultView.setVisibility(View.VISIBLE);
                noResultView.setText(getString(R.string.guide_noBus_result));
            }
        }

        @Override
        public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

        }

        @Override
        public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

        }

        @Override
        public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

        }
    };


    /**
     * Two tags that styleText compares. Only the fact that they differ matters, not their values.
     */
    private int digitStyle = 0;
    private int unitStyle = 1;
    /**
     * The one color used by every span that styleText creates.
     */
    private ColorStateList textColor = ColorStateList.valueOf(0xFF3F3F3F);

    // digits, ':' and '.' get the larger text size, all other characters the smaller one
    private Spannable styleText(String text) {
        // changeIndex marks where the current run of same-styled characters starts, and charStyle
        // is the style of that run.
        int changeIndex = 0;
        int charStyle = unitStyle;
        Spannable styledTxt = new SpannableString(text);
        for (int i = 0; i < text.length(); i++) {
            int thisStyle;
            // Characters 0x30 to 0x3A and 0x2E form the large class, and everything else forms the
            // small class.
            if ((text.charAt(i) >= 0x30 && text.charAt(i) <= 0x3A) || text.charAt(i) == 0x2E) {
                thisStyle = digitStyle;
            } else {
                thisStyle = unitStyle;
            }
            // The first character only opens a run. A one-character string therefore gets no span
            // and keeps the TextView's own style.
            if (i == 0) {
                charStyle = thisStyle;
                changeIndex = 0;
            } else {
                boolean spanUpdate = false;
                // A run is closed when the class changes or when the last character is reached.
                // For "12km", index 2 closes a digit span over [0,3) and index 3 closes a unit
                // span over [2,4). Each span ends at i+1, so it also covers the first character of
                // the next run.
                if (charStyle != thisStyle || i == text.length() - 1) {
                    spanUpdate = true;
                }
                if (spanUpdate) {
                    if (charStyle == unitStyle) {
                        // Unit runs get text size ScreenDimens.dp30, and digit runs get dp40. The
                        // typeface is null and the style 0, so only the size and color are set.
                        TextAppearanceSpan span = new TextAppearanceSpan(null, 0, ScreenDimens.dp30, textColor, null);
                        styledTxt.setSpan(span, changeIndex, i + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    } else if (charStyle == digitStyle) {
                        TextAppearanceSpan span = new TextAppearanceSpan(null, 0, ScreenDimens.dp40, textColor, null);
                        styledTxt.setSpan(span, changeIndex, i + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    changeIndex = i;
                    charStyle = thisStyle;
                }
            }
        }
        return styledTxt;
    }

    /**
     * Must run after rootView is inflated and after onCreate has set endAddress, which is written
     * into two text views here.
     */
    private void initViews() {
        View topView = rootView.findViewById(R.id.map_guide_topView);
        ViewHelper.getInstance().setSize(topView, screenWidth, -1, ScreenDimens.itemHeight + 100);
        naviToolbar = (Toolbar) rootView.findViewById(R.id.map_guide_naviToolbar);
        ViewHelper.getInstance().setSize(naviToolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviToolbar);
        Button leftBtn = (Button) rootView.findViewById(R.id.map_guide_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(leftBtn, R.drawable.ic_back_light);
        ViewHelper.getInstance().setSize(leftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(leftBtn, ScreenDimens.scaledMargin, -1, -1, -1);
        leftBtn.setOnClickListener(buttonListener);
        TextView title = (TextView) rootView.findViewById(R.id.map_guide_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        View naviLine = rootView.findViewById(R.id.map_guide_naviLine);
        ViewHelper.getInstance().setSize(naviLine, screenWidth, -1, ScreenDimens.intScale);

        tabLayout = (TabLayout) rootView.findViewById(R.id.map_guide_table_lyt);
        ViewHelper.getInstance().setSize(tabLayout, screenWidth, -1, 100);
        tabLayout.addOnTabSelectedListener(tabListener);
        tabLayout.setSelectedTabIndicatorHeight(ScreenDimens.scaleWidth(10));
        // The tabs start turned off, so none can be tapped before onInitNaviSuccess starts the
        // first calculation.
        setTabsEnabled(false);
        bottomView = rootView.findViewById(R.id.map_guide_bottomView);
        ViewHelper.getInstance().setSize(bottomView, screenWidth, 720, 300);
        View shadow = rootView.findViewById(R.id.map_guide_shadow);
        ViewHelper.getInstance().setSize(shadow, screenWidth, 720, 1);

        View infoView = rootView.findViewById(R.id.map_guide_infoView);
        ViewHelper.getInstance().setSize(infoView, screenWidth, 630, 140);
        ViewHelper.getInstance().setScaledMargins(infoView, -1, 20, -1, -1);
        TextView endPoint = (TextView) rootView.findViewById(R.id.map_guide_endPoint);
        ViewHelper.getInstance().setSize(endPoint, screenWidth, 430, -1);
        endPoint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        endPoint.setMinHeight(ScreenDimens.scaleWidth(38));
        // If there were no arguments, endAddress is null, and string concatenation shows it as the
        // word null.
        endPoint.setText(getString(R.string.userOrder_receive_address) + "：" + endAddress);
        View cutLine = rootView.findViewById(R.id.map_guide_cutLine);
        ViewHelper.getInstance().setSize(cutLine, screenWidth, ScreenDimens.intScale, 100);
        distanceValue = (TextView) rootView.findViewById(R.id.map_guide_distanceValueTv);
        ViewHelper.getInstance().setSize(distanceValue, screenWidth, 200, 50);
        distanceValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        TextView distanceTitle = (TextView) rootView.findViewById(R.id.map_guide_distanceTv);
        ViewHelper.getInstance().setSize(distanceTitle, screenWidth, 200, 40);
        distanceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp18);
        timeValue = (TextView) rootView.findViewById(R.id.map_guide_timeTv);
        ViewHelper.getInstance().setSize(timeValue, screenWidth, 200, 50);
        timeValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        Button startBtn = (Button) rootView.findViewById(R.id.map_guide_startBtn);
        ViewHelper.getInstance().setSize(startBtn, screenWidth, 630, 100);
        ViewHelper.getInstance().setScaledMargins(startBtn, -1, 20, -1, -1);
        startBtn.setBackgroundResource(R.drawable.common_blue_btn);
        startBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        startBtn.setOnClickListener(buttonListener);

        // The bus panel holds the start and end labels, the result list and the "no result" text.
        // switchRouteMode shows it in place of bottomView only for mode 3.
        busView = rootView.findViewById(R.id.map_guide_busView);
        View locationView = rootView.findViewById(R.id.map_guide_locationView);
        ViewHelper.getInstance().setSize(locationView, screenWidth, -1, 200);
        ViewHelper.getInstance().setScaledMargins(locationView, -1, 4, -1, 4);
        View midLine = rootView.findViewById(R.id.map_guide_locationView_midLine);
        ViewHelper.getInstance().setSize(midLine, screenWidth, 580, ScreenDimens.intScale);
        ImageView greenPoint = (ImageView) rootView.findViewById(R.id.map_guide_locationView_greenPoint);
        ViewHelper.getInstance().setSize(greenPoint, screenWidth, 14, 14);
        ViewHelper.getInstance().setScaledMargins(greenPoint, 60, -1, 40, 32);
        greenPoint.setBackgroundResource(R.drawable.bg_circle_green);
        TextView currentPosition = (TextView) rootView.findViewById(R.id.map_guide_locationView_currentPosition);
        ViewHelper.getInstance().setSize(currentPosition, screenWidth, 550, -1);
        ViewHelper.getInstance().setScaledMargins(currentPosition, -1, -1, -1, 20);
        currentPosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        currentPosition.setMinHeight(ScreenDimens.scaleWidth(38));
        ImageView redPoint = (ImageView) rootView.findViewById(R.id.map_guide_locationView_redPoint);
        ViewHelper.getInstance().setSize(redPoint, screenWidth, 14, 14);
        ViewHelper.getInstance().setScaledMargins(redPoint, -1, 32, 40, -1);
        redPoint.setBackgroundResource(R.drawable.bg_circle_red);
        TextView endPosition = (TextView) rootView.findViewById(R.id.map_guide_locationView_endPosition);
        ViewHelper.getInstance().setSize(endPosition, screenWidth, 550, -1);
        ViewHelper.getInstance().setScaledMargins(endPosition, -1, 20, -1, -1);
        endPosition.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        endPosition.setMinHeight(ScreenDimens.scaleWidth(38));
        endPosition.setText(endAddress);
        busList = (RecyclerView) rootView.findViewById(R.id.map_guide_busRecyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        busList.setLayoutManager(manager);
        SpacingItemDecoration decoration = new SpacingItemDecoration(0, 3, 0, 0);
        busList.addItemDecoration(decoration);
        // Starts empty. routeSearchListener fills it through setBuses when a bus search succeeds.
        busAdapter = new BusPathAdapter();
        busList.setAdapter(busAdapter);
        noResultView = (TextView) rootView.findViewById(R.id.map_guide_noResultView);
        noResultView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
    }


    /**
     * Routes again from the last reported fix to the original endPoint using the given mode. Here
     * the parameter hides the field of the same name.
     */
    private void recalculateRoute(int guideWay) {
        if (guideWay == 3) return;//换乘时不支持中途重新算路
        if (currentLocation == null) return;//未开始定位
        // Navigation is stopped first. The origin list then holds only the current fix, so later
        // drive calculations, including those started from the tabs, begin there. Walk and ride
        // take the point directly, and startPoint is left as it was.
        naviEngine.stopNavi();
        fromPoints.clear();
        NaviLatLng from = currentLocation.getCoord();
        fromPoints.add(from);
        switch (guideWay) {
            case 0:
                naviEngine.calculateWalkRoute(from, endPoint);
                break;
            case 1:
                naviEngine.calculateRideRoute(from, endPoint);
                break;
            case 2:
                // If strategyConvert throws, strategy stays at 0 and is passed to
                // calculateDriveRoute anyway.
                int strategy = 0;
                try {
                    strategy = naviEngine.strategyConvert(true, false, false, false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                naviEngine.calculateDriveRoute(fromPoints, toPoints, null, strategy);
                break;
        }
        // Navigation restarts in onCalculateRouteSuccess, once the new route is there.
        naviView.recoverLockMode();
    }

    /**
     * Starts ModalActivityContainer, which is given this fragment's class name to host it. The
     * bundle keys must match those read in onCreate, and guideWay must be a tab position from 0 to
     * 3.
     */
    public static void launch(Activity sender, int guideWay, String endAddress, double startPointLat, double startPointLng, double endPointLat, double endPointLng) {
        Intent intent = new Intent(sender, ModalActivityContainer.class);
        // This string must be updated if the class is renamed or moved to another package.
        intent.putExtra("contentFragment", "com.valderix.fro.mapGuide.GuideFragment");
        Bundle bundle = new Bundle();
        bundle.putInt("guide_way", guideWay);
        bundle.putString("endAddress", endAddress);
        bundle.putDouble("startLat", startPointLat);
        bundle.putDouble("startLon", startPointLng);
        bundle.putDouble("endLat", endPointLat);
        bundle.putDouble("endLon", endPointLng);
        intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, bundle);
        sender.startActivity(intent);
        sender.overridePendingTransition(R.anim.enter_from_right, android.R.anim.fade_out);
    }

    /**
     * Hides the navi view's own layout and traffic bar, and hands it the custom next-turn,
     * traffic, zoom and overview widgets through the setLazy methods. Must run after onCreateView
     * has assigned naviView.
     */
    private void initNaviView(Bundle savedInstanceState) {
        AMapNaviViewOptions viewOptions = naviView.getViewOptions();
        viewOptions.setLayoutVisible(false);
        viewOptions.setTrafficBarEnabled(false);

        roadInfoView = rootView.findViewById(R.id.map_guide_UI_roadInfo);
        NextTurnTipView nextView = (NextTurnTipView) roadInfoView.findViewById(R.id.map_guide_UI_nextView);
        ViewHelper.getInstance().setSize(nextView, screenWidth, 120, 120);
        ViewHelper.getInstance().setScaledMargins(nextView, -1, 40, -1, -1);
        naviView.setLazyNextTurnTipView(nextView);
        nextDistanceText = (TextView) rootView.findViewById(R.id.map_guide_UI_nextDis);
        ViewHelper.getInstance().setScaledMargins(nextDistanceText, -1, 40, -1, -1);
        nextDistanceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp60);
        nextDistanceText.setMinHeight(ScreenDimens.scaleWidth(80));
        TextView nextInText = (TextView) rootView.findViewById(R.id.map_guide_UI_nextIn);
        ViewHelper.getInstance().setScaledMargins(nextInText, -1, 40, -1, -1);
        nextInText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp60);
        nextInText.setMinHeight(ScreenDimens.scaleWidth(80));
        nextRoadNameText = (TextView) rootView.findViewById(R.id.map_guide_UI_nextRoadName);
        nextRoadNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        nextRoadNameText.setMinHeight(ScreenDimens.scaleWidth(40));
        TextView endAddressText = (TextView) rootView.findViewById(R.id.map_guide_UI_endAddress);
        endAddressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        endAddressText.setMinHeight(ScreenDimens.scaleWidth(40));
        endAddressText.setText(getString(R.string.guide_endAddress) + endAddress);

        controlLayout = rootView.findViewById(R.id.map_guide_UI_lyt);
        trafficButton = (TrafficButtonView) rootView.findViewById(R.id.map_guide_UI_traffic);
        ViewHelper.getInstance().setSize(trafficButton, screenWidth, 120, 120);
        trafficButton.reDrawBackground(GuideUtils.decodeBitmap(R.drawable.guiding_traffic_show), GuideUtils.decodeBitmap(R.drawable.guiding_traffic_hide));
        naviView.setLazyTrafficButtonView(trafficButton);
        voiceButton = (ImageView) rootView.findViewById(R.id.map_guide_UI_voice);
        ViewHelper.getInstance().setSize(voiceButton, screenWidth, 120, 120);
        // The voice icon starts in the "open" state, matching voiceOn being set to true in
        // onCreate.
        ViewHelper.getInstance().setBackgroundImage(voiceButton, R.drawable.guiding_voice_open);
        voiceButton.setOnClickListener(buttonListener);
        refreshButton = (ImageView) rootView.findViewById(R.id.map_guide_UI_refresh);
        ViewHelper.getInstance().setSize(refreshButton, screenWidth, 120, 120);
        ViewHelper.getInstance().setBackgroundImage(refreshButton, R.drawable.guiding_refresh);
        refreshButton.setOnClickListener(buttonListener);
        modeButton = (ImageView) rootView.findViewById(R.id.map_guide_UI_mode);
        ViewHelper.getInstance().setSize(modeButton, screenWidth, 120, 120);
        ViewHelper.getInstance().setBackgroundImage(modeButton, R.drawable.guiding_to_car);
        modeButton.setOnClickListener(buttonListener);
        TextView exitButton = (TextView) rootView.findViewById(R.id.map_guide_UI_exit);
        ViewHelper.getInstance().setSize(exitButton, screenWidth, 120, 120);
        exitButton.setBackgroundResource(R.drawable.guiding_white_bg);
        exitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        exitButton.setOnClickListener(buttonListener);

        statusText = (TextView) rootView.findViewById(R.id.map_guide_UI_statue);
        ViewHelper.getInstance().setSize(statusText, screenWidth, 600, 120);
        statusText.setBackgroundResource(R.drawable.guiding_white_bg);
        // The status line is clickable and shares buttonListener, where a tap on it restores the
        // locked camera.
        statusText.setOnClickListener(buttonListener);
        zoomButtonView = (ZoomButtonView) rootView.findViewById(R.id.map_guide_UI_zoom);
        ViewHelper.getInstance().setSize(zoomButtonView, screenWidth, 120, 240);
        ViewHelper.getInstance().setBackgroundImage(zoomButtonView.getZoomInBtn(), R.drawable.guiding_enlarge);
        ViewHelper.getInstance().setBackgroundImage(zoomButtonView.getZoomOutBtn(), R.drawable.guiding_shrink);
        naviView.setLazyZoomButtonView(zoomButtonView);
        overviewButtonView = (OverviewButtonView) rootView.findViewById(R.id.map_guide_UI_zoom_overview);
        ViewHelper.getInstance().setSize(overviewButtonView, screenWidth, 120, 120);
        overviewButtonView.reDrawBackground(GuideUtils.decodeBitmap(R.drawable.guiding_over_view), GuideUtils.decodeBitmap(R.drawable.guiding_over_view));
        naviView.setLazyOverviewButtonView(overviewButtonView);

        naviView.setAMapNaviViewListener(viewListener);
        // onCreate is forwarded last, after the listener and widgets are attached. onResume,
        // onPause and onDestroy forward the other lifecycle calls.
        naviView.onCreate(savedInstanceState);
    }

    /**
     * Before navigation starts, the activity closes at once. After it starts, a confirm dialog
     * appears, and only its right button removes this fragment through host.popFragment.
     */
    private void exitGuide() {
        if (!naviStarted) {
            getActivity().finish();
            return;
        }
        CommonAlertDialog confirmDialog = new CommonAlertDialog(getActivity(), false, null, getString(R.string.guide_cancelGuiding),
                getString(R.string.cancel), getString(R.string.certain));
        confirmDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                host.popFragment();
            }
        });
        confirmDialog.show();
    }

    /**
     * Stores the mode in guideWay and starts an asynchronous calculation. The result arrives in
     * naviListener for modes 0 to 2 and in routeSearchListener for mode 3. Any other value does
     * nothing, so the tabs that onTabSelected turned off stay off.
     */
    private void switchRouteMode(int way) {
        switch (way) {
            case 0:
                guideWay = 0;
                // Walk and ride start from startPoint, while drive uses fromPoints, which
                // recalculateRoute may have changed to the last fix.
                naviEngine.calculateWalkRoute(startPoint, endPoint);
                bottomView.setVisibility(View.VISIBLE);
                busView.setVisibility(View.GONE);
                break;
            case 1:
                guideWay = 1;
                naviEngine.calculateRideRoute(startPoint, endPoint);
                bottomView.setVisibility(View.VISIBLE);
                busView.setVisibility(View.GONE);
                break;
            case 2:
                guideWay = 2;
                bottomView.setVisibility(View.VISIBLE);
                busView.setVisibility(View.GONE);
                int strategy = 0;
                try {
                    strategy = naviEngine.strategyConvert(true, false, false, false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                naviEngine.calculateDriveRoute(fromPoints, toPoints, null, strategy);
                break;
            case 3:
                guideWay = 3;
                bottomView.setVisibility(View.GONE);
                busView.setVisibility(View.VISIBLE);
                // The bus query always uses the starting coordinates from the arguments, the
                // RouteSearch.BusDefault mode and the R.string.bei_jing city string.
                RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(new RouteSearch.FromAndTo(
                        new LatLonPoint(startPoint.getLatitude(), startPoint.getLongitude()),
                        new LatLonPoint(endPoint.getLatitude(), endPoint.getLongitude())),
                        RouteSearch.BusDefault, getString(R.string.bei_jing), 1);
                RouteSearch routeSearch = new RouteSearch(getActivity());
                routeSearch.setRouteSearchListener(routeSearchListener);
                routeSearch.calculateBusRouteAsyn(query);
                break;
        }

    }

    /**
     * Calling removeCallbacks before post keeps a single refreshTask loop running, even when
     * onResume follows a pause whose last tick is still waiting.
     */
    private void startRefresh() {
        paused = false;
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * Only sets the flag. A tick that is already waiting still runs once, sees paused and stops
     * posting itself.
     */
    private void stopRefresh() {
        paused = true;
    }

    /**
     * Blocks taps by making each tab view unclickable rather than disabling the TabLayout itself.
     * Before onCreateView, tabLayout is null and only the flag is stored.
     */
    public void setTabsEnabled(boolean enabled) {
        tabsEnabled = enabled;
        if (tabLayout == null) return;
        // the tab strip holding the individual tab views
        LinearLayout topLyt = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < topLyt.getChildCount(); i++) {
            View child = topLyt.getChildAt(i);
            if (child != null) {
                child.setClickable(enabled);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == host) {
            host = (ContentHost) getActivity();
        }
        voicePlayer = VoiceBroadcaster.getInstance(getContext());
        naviEngine = AMapNavi.getInstance(ExpressApplication.getInstance());
        // Added before any calculation. Route results, progress and voice text for this fragment
        // all arrive through naviListener.
        naviEngine.addAMapNaviListener(naviListener);
        fromPoints = new ArrayList<>();//需要当前点
        toPoints = new ArrayList<>();
        naviStarted = false;
        voiceOn = true;
        routeReady = false;
        routeFailed = false;
        // Until the first progress update, both status texts show the start-of-guidance text.
        routeInfoText = getString(R.string.guide_startGuide);
        arriveTimeText = getString(R.string.guide_startGuide);

        // Without arguments, guideWay stays 2, both points stay null and the point lists stay
        // empty.
        if (getArguments() != null) {
            guideWay = getArguments().getInt("guide_way");
            endAddress = getArguments().getString("endAddress");
            double startLat = getArguments().getDouble("startLat");
            double startLng = getArguments().getDouble("startLon");
            startPoint = new NaviLatLng(startLat, startLng);
            double endLat = getArguments().getDouble("endLat");
            double endLng = getArguments().getDouble("endLon");
            endPoint = new NaviLatLng(endLat, endLng);
            fromPoints.add(startPoint);
            toPoints.add(endPoint);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.guide_fragment, container, false);
        initViews();
        // 导航界面
        if (naviView != null) naviView.onDestroy();
        naviView = (AMapNaviView) rootView.findViewById(R.id.map_guide_navi_view);
        initNaviView(savedInstanceState);
        // When the views are rebuilt after a route was already computed, the calculation for
        // guideWay runs again to fill in the new summary or bus list. If that tab is already
        // selected, switchRouteMode is called directly.
        if (routeReady) {
            TabLayout.Tab tab = tabLayout.getTabAt(guideWay);
            if (tab.isSelected()) switchRouteMode(guideWay);
            else tab.select();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 导航界面
        naviView.onDestroy();
        naviEngine.stopNavi();
        naviEngine.destroy();
        if (voicePlayer != null) voicePlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 导航界面
        naviView.onPause();
        stopRefresh();
        getView().setFocusableInTouchMode(false);
        getView().setOnKeyListener(null);
        if (voicePlayer != null) voicePlayer.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 导航界面
        naviView.onResume();
        startRefresh();
        getView().setFocusable(true);
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {
            // Only the back key is consumed. onPause removes this listener.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only ACTION_DOWN starts exitGuide, but the matching ACTION_UP is also consumed,
                // so it does not reach the activity.
                if (event.getAction() == KeyEvent.ACTION_DOWN) exitGuide();
                return true;
            }
            return false;
        });
    }

    /**
     * Lists the paths of the last bus search, one row per path. A tap on a row opens that path in
     * detail.
     */
    private class BusPathAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<BusPath> buses = new ArrayList<>();

        @Override
        public int getItemCount() {
            // Returns 0 if the list is null.
            return buses == null ? 0 : buses.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BusItemHolder itemHolder = (BusItemHolder) holder;
            BusPath path = buses.get(position);
            itemHolder.timeText.setText(GuideUtils.formatDuration(path.getDuration()));
            itemHolder.walkDisText.setText(getString(R.string.guide_walkWay) + GuideUtils.formatDistance((int) path.getWalkDistance(), true));
            itemHolder.pathLineText.setText(GuideUtils.describeRoute(path.getSteps()));
            itemHolder.stationNumText.setText(GuideUtils.countStations(path.getSteps()));
            // The cost value is joined directly to the R.string.yuan text.
            itemHolder.costText.setText(path.getCost() + getString(R.string.yuan));
            itemHolder.startStationText.setText(GuideUtils.getBoardingStopName(path.getSteps()));
            // The row opens GuideBusFragment for this path through host, with the original start
            // and end coordinates, not the current fix.
            itemHolder.itemLayout.setOnClickListener(v -> {
                GuideBusFragment busFragment = GuideBusFragment.newInstance(path, startPoint.getLatitude(), startPoint.getLongitude(), endPoint.getLatitude(), endPoint.getLongitude());
                host.replaceFragment(busFragment, true, true, false);
            });
        }

        /**
         * Copies the given paths into its own list, so later changes to the result's list do not
         * change the rows, then redraws all of them.
         */
        public void setBuses(List<BusPath> list) {
            if (buses == null) {
                buses = new ArrayList<>();
            }
            buses.clear();
            buses.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.bus_line_item, parent, false);
            return new BusItemHolder(itemView);
        }

        /**
         * Resizes and sets text sizes on its views once, when the row is created. onBindViewHolder
         * only sets the text and the click action.
         */
        class BusItemHolder extends RecyclerView.ViewHolder {
            private View itemLayout;
            private TextView timeText;
            private TextView walkDisText;
            private TextView pathLineText;
            private TextView stationNumText;
            private TextView costText;
            private TextView startStationText;

            public BusItemHolder(View itemView) {
                super(itemView);
                itemLayout = itemView;
                // One minimum height is computed once and shared by every text view in the row.
                int minSize = ScreenDimens.scaleWidth(38);
                View leftView = itemView.findViewById(R.id.bus_item_leftView);
                ViewHelper.getInstance().setScaledMargins(leftView, 40, 20, 20, 20);
                timeText = (TextView) itemView.findViewById(R.id.bus_item_timeTv);
                ViewHelper.getInstance().setSize(timeText, screenWidth, 160, -1);
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
                timeText.setMinHeight(minSize);
                walkDisText = (TextView) itemView.findViewById(R.id.bus_item_walkDisTv);
                ViewHelper.getInstance().setSize(walkDisText, screenWidth, 160, -1);
                walkDisText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
                walkDisText.setMinHeight(minSize);
                View midLine = itemView.findViewById(R.id.bus_item_midLine);
                ViewHelper.getInstance().setSize(midLine, screenWidth, ScreenDimens.intScale, 80);
                ViewHelper.getInstance().setScaledMargins(midLine, -1, 20, -1, 20);
                View rightView = itemView.findViewById(R.id.bus_item_rightView);
                ViewHelper.getInstance().setScaledMargins(rightView, 40, 20, 40, 20);
                pathLineText = (TextView) itemView.findViewById(R.id.bus_item_pathLineTv);
                pathLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
                pathLineText.setMinHeight(minSize);
                stationNumText = (TextView) itemView.findViewById(R.id.bus_item_stationNumTv);
                ViewHelper.getInstance().setSize(stationNumText, screenWidth, 100, -1);
                stationNumText.setMinHeight(minSize);
                costText = (TextView) itemView.findViewById(R.id.bus_item_costTv);
                ViewHelper.getInstance().setSize(costText, screenWidth, 100, -1);
                costText.setMinHeight(minSize);
                startStationText = (TextView) itemView.findViewById(R.id.bus_item_startStationTv);
                startStationText.setMinHeight(minSize);
            }
        }
    }
}
