/*
 * Runs the courier home screen. It fetches a home page summary from the getcourierhomepage API and
 * shows the day and week counts, the red-envelope state, the percentage button and the
 * accepted-order list. It also lets the courier switch order accepting on or off through
 * changeorderbutton. Both requests go through webUtil with this fragment as listener, and
 * onSuccess and onError branch on the API name. Each onResume checks GPS and location permission;
 * a granted permission, with notifications enabled, starts a load. A successful reply is cached in
 * homePageData and then drives the update dialog and the one-time activity poster.
 */
package com.valderix.fro.expressUser.homePage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valderix.fro.PosterDialog;
import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.AppUpdateDialog;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.CourierGpsWarnView;
import com.valderix.fro.expressUser.location.LocationService;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.LocationUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.notiPage.NotiPageMain;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.AcceptOrderWaveView;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.SpacingItemDecoration;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements ResultListener to receive both API replies, and PermissionGrant to receive location
 * permission outcomes for request code 14.
 */
public class ExpressHomeFragment extends BaseFragment implements WebUtil.ResultListener, PermissionUtil.PermissionGrant {

    private final String TAG = ExpressHomeFragment.class.getSimpleName();
    /**
     * Used both as the request name and to tell the replies apart in onSuccess and onError.
     */
    private final String homePageApi = "getcourierhomepage";
    /**
     * Used both as the request name and to tell the replies apart in onSuccess and onError.
     */
    private final String changeOrderButtonApi = "changeorderbutton";

    private View newNotificationView;
    private TextView todayAcceptNumber;
    private TextView weekAchieveNumber;
    private TextView weekIncome;
    private TextView weekIncomeHint;
    private ImageButton hongbaoButton;
    private TextView hongbaoHint;
    private Button percentageButton;
    private RecyclerView acceptOrderList;
    private ImageView emptyImage;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last parsed home page reply, null until the first success. It outlives view recreation so
     * onActivityCreated can rebind it, and requestHomePage uses its null state to decide whether
     * to show the full-screen spinner.
     */
    private ResultData.ExpressHomePage homePageData;
    private RelativeLayout bottomLayout;
    private Button startAcceptButton;
    private Button stopAcceptButton;
    private AcceptOrderWaveView waveView;
    private ProgressBar bomProgressBar;
    private View mainProgressLayout;
    private CourierGpsWarnView gpsWarnView;

    private AppUpdateDialog updateDialog;
    private CommonAlertDialog permissionDialog;

    /**
     * Set when a home page request starts; cleared on success, on error and in onDestroyView.
     * changeOrderButton refuses to run while it is true, so the accept state is not changed during
     * a reload.
     */
    private boolean isLoading = false;
    /**
     * Accept state sent by the last changeOrderButton call; it reaches the buttons only when that
     * request succeeds.
     */
    private boolean pendingOrderButton = false;
    /**
     * Set when neither location permission was granted before a request. The next
     * checkLocationPermission call, such as the onResume after the permission prompt closes,
     * clears it and returns early once.
     */
    private boolean locationPermissionRequested = false;
    /**
     * Host activity cast in onAttach; it opens the drawer, navigates to other fragments and pops
     * this page when a permission dialog is cancelled.
     */
    private ContentHost pageContainer;
    /**
     * Created on first need and then reused, so its poster and click settings come from the data
     * present at that first call.
     */
    private PosterDialog activityPopup;

    public static ExpressHomeFragment newInstance() {
        ExpressHomeFragment fragment = new ExpressHomeFragment();
        return fragment;
    }

    /**
     * Pushes a parsed reply into the views, after each successful load and again from
     * onActivityCreated with the cached data. When iShowRedEnvelope is 1, the envelope area has
     * three outcomes: a red tappable icon if iBonusList is non-empty, nothing if the week
     * difference is zero, otherwise a gray icon with the difference in the hint.
     */
    private void bindHomePage(ResultData.ExpressHomePage response) {
        bottomLayout.setVisibility(View.VISIBLE);
        // iOrderButton 1 means accepting is on, which shows the stop button and the running wave.
        updateOrderButtonView(response.iOrderButton == 1);
        emptyImage.setVisibility(
                response.iAcceptList == null || response.iAcceptList.isEmpty() ? View.VISIBLE : View.GONE);

        AcceptedOrderAdapter adapter = new AcceptedOrderAdapter(getContext(), response.iAcceptList);
        // A new adapter is built for every bind; passing false keeps the existing item views
        // instead of forcing them all to be recycled.
        acceptOrderList.swapAdapter(adapter, false);

        todayAcceptNumber.setText(response.iDayNum);
        weekAchieveNumber.setText(response.iWeekNum);
        weekIncome.setText(response.iWeekIncome);

        if (response.iShowRedEnvelope == 1) {
            weekIncome.setVisibility(View.VISIBLE);
            weekIncomeHint.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(response.iBonusList)) {
                hongbaoButton.setVisibility(View.VISIBLE);
                hongbaoHint.setVisibility(View.VISIBLE);
                hongbaoHint.setText(getString(R.string.expressHomeHongbaoLightUp));
                hongbaoButton.setImageDrawable(DrawableUtils.getDrawableRes(getContext(), R.drawable.ic_hongbao_red));
                // Only the first entry of the comma-separated iBonusList is parsed, e.g. "12,15"
                // gives 12. Dismissing the dialog reloads the page so the envelope state is
                // fetched again.
                hongbaoButton.setOnClickListener(v ->
                        new RedBagDialog(getContext(), Integer.valueOf(response.iBonusList.split(",")[0]))
                                .setDismissListener(this::requestHomePage)
                                .show());
            } else {
                // BigDecimal.equals also compares scale, so "0" hides the envelope but "0.00"
                // takes the gray branch. A non-numeric value throws, which onSuccess catches and
                // logs.
                if(new BigDecimal(response.iWeekDifference).equals(BigDecimal.ZERO)) {
                    hongbaoButton.setVisibility(View.GONE);
                    hongbaoHint.setVisibility(View.GONE);
                } else {
                    hongbaoButton.setVisibility(View.VISIBLE);
                    hongbaoHint.setVisibility(View.VISIBLE);
                    hongbaoButton.setImageDrawable(DrawableUtils.getDrawableRes(getContext(), R.drawable.ic_hongbao_gray));
                    hongbaoHint.setText(String.format(
                            Locale.getDefault(),
                            getString(R.string.expressHomeHongbaoDifferenceNumber), response.iWeekDifference));
                }
            }
        } else {
            hongbaoButton.setVisibility(View.GONE);
            hongbaoHint.setVisibility(View.GONE);
            weekIncome.setVisibility(View.GONE);
            weekIncomeHint.setVisibility(View.GONE);
            Logger.b(TAG, "Hide -----------------------------");
        }

        // Reads homePageData, the same object both callers pass in as response. INVISIBLE keeps
        // the button's space in the layout, unlike GONE.
        if (homePageData.iHasPercentage == 1) {
            percentageButton.setVisibility(View.VISIBLE);
            percentageButton.setText(response.iPercentageButton);
        } else {
            percentageButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks the server to turn accepting on (true) or off (false). It refuses with a toast while a
     * home page load is running, so the toggle cannot race a reload.
     */
    private void changeOrderButton(boolean state) {
        if (isLoading) {
            ViewHelper.getInstance().showToastRes(R.string.expressHomePleaseWaitForLoading);
            return;
        }

        // Both buttons stay disabled and the bottom spinner stays visible until onSuccess or
        // onError for changeorderbutton reverses this, which blocks repeated taps.
        startAcceptButton.setEnabled(false);
        stopAcceptButton.setEnabled(false);
        bomProgressBar.setVisibility(View.VISIBLE);
        // Remembered so onSuccess can apply exactly the state that was sent.
        pendingOrderButton = state;

        HashMap<String, String> params = new HashMap<>();
        params.put("orderButton", state ? "1" : "0");
        webUtil.sendRequest(changeOrderButtonApi, params, null, true, true, this);
    }

    /**
     * Shows the update dialog only when the installed version code is below latestVersion.
     */
    private void checkAppUpdate(int latestVersion) {
        if (CommonUtil.getVersionCode(getContext()) < latestVersion) {
            if (homePageData.iAndroidUpdate == 0) {
                // When iAndroidUpdate is 0, the dialog is skipped while the stored time is still
                // ahead of elapsedRealtime. For example, a stored 5000 against a current 3000
                // gives 2000 > 0, so it returns. Any other iAndroidUpdate value shows the dialog
                // every time.
                if (PrefStore.getRealTime() - SystemClock.elapsedRealtime() > 0) {
                    return;
                }
            }

            // Built once from the data present then; later calls reuse it with its original
            // message and update flag.
            if (updateDialog == null) {
                updateDialog = new AppUpdateDialog(
                        getActivity(), homePageData.iAndroidUpdateMsg, homePageData.iAndroidUpdate);
            }

            updateDialog.show();
        }
    }

    /**
     * Start and stop buttons are mutually exclusive, and the wave animation runs only while
     * accepting is on.
     */
    private void updateOrderButtonView(boolean isAccepted) {
        if (isAccepted) {
            startAcceptButton.setVisibility(View.GONE);
            stopAcceptButton.setVisibility(View.VISIBLE);
            waveView.setVisibility(View.VISIBLE);
            waveView.startAnimation();
        } else {
            startAcceptButton.setVisibility(View.VISIBLE);
            stopAcceptButton.setVisibility(View.GONE);
            waveView.setVisibility(View.GONE);
            waveView.stopAnimation();
        }
    }

    /**
     * Looks up views, scales text sizes, view sizes and margins from the screen width, and wires
     * the click listeners. It runs once per view creation from onViewCreated, before any data is
     * bound.
     */
    private void initViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.expressHomeToolbar);
        View infoPanel = view.findViewById(R.id.expressHomeInfoPanelLayout);
        ImageButton menuBtn = view.findViewById(R.id.expressHomeMenuBtn);
        ImageView logoImage = view.findViewById(R.id.expressHomeLogoIv);
        ImageButton notificationBtn = view.findViewById(R.id.expressHomeNotificationBtn);
        newNotificationView = view.findViewById(R.id.expressHomeNewNotificationView);
        todayAcceptNumber = view.findViewById(R.id.expressHomeTodayAcceptNumberTv);
        TextView todayAcceptNumberHint = view.findViewById(R.id.expressHomeTodayAcceptNumberHintTv);
        weekAchieveNumber = view.findViewById(R.id.expressHomeWeekAchieveNumberTv);
        TextView weekAchieveNumberHint = view.findViewById(R.id.expressHomeWeekAchieveNumberHintTv);
        weekIncome = view.findViewById(R.id.expressHomeWeekIncomeTv);
        weekIncomeHint = view.findViewById(R.id.expressHomeWeekIncomeHintTv);
        hongbaoButton = view.findViewById(R.id.expressHomeHongBaoBtn);
        hongbaoHint = view.findViewById(R.id.expressHomeHongbaoHintTv);
        percentageButton = view.findViewById(R.id.expressHomePercentageBtn);
        acceptOrderList = view.findViewById(R.id.expressHomeAcceptOrderRv);
        emptyImage = view.findViewById(R.id.expressHomeEmptyIv);
        refreshLayout = view.findViewById(R.id.expressHomeRefreshLayout);
        bottomLayout = view.findViewById(R.id.expressHomeBottomLayout);
        Button modeBtn = view.findViewById(R.id.expressHomeModeBtn);
        startAcceptButton = view.findViewById(R.id.expressHomeStartAcceptBtn);
        stopAcceptButton = view.findViewById(R.id.expressHomeStopAcceptBtn);
        waveView = view.findViewById(R.id.expressHomeWaveView);
        bomProgressBar = view.findViewById(R.id.expressHomeBomProgressBar);
        mainProgressLayout = view.findViewById(R.id.expressHomeMainProgressBarLayout);
        ProgressBar mainProgress = view.findViewById(R.id.expressHomeMainProgressBar);
        gpsWarnView = view.findViewById(R.id.expressHomeGpsInvalidView);

        // 58 design units scaled by width, e.g. a widthScale of 1.5 gives 87 px. Sizes are set in
        // pixels, so the user's font scale is not applied.
        float xlTextSize = 58 * ScreenDimens.widthScale;
        todayAcceptNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, xlTextSize);
        todayAcceptNumberHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        weekAchieveNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, xlTextSize);
        weekAchieveNumberHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        weekIncome.setTextSize(TypedValue.COMPLEX_UNIT_PX, xlTextSize);
        weekIncomeHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        hongbaoHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        percentageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        modeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        startAcceptButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        stopAcceptButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        ViewHelper.getInstance().setScaledSize(menuBtn, screenWidth, 60, 60);
        ViewHelper.getInstance().setScaledSize(logoImage, screenWidth, 80, 86);
        ViewHelper.getInstance().setScaledSize(notificationBtn, screenWidth, 60, 60);
        ViewHelper.getInstance().setScaledSize(hongbaoButton, screenWidth, 54, 39);
        ViewHelper.getInstance().setScaledSize(percentageButton, screenWidth, -1, 56);
        ViewHelper.getInstance().setScaledSize(bottomLayout, screenWidth, -1, 150);
        ViewHelper.getInstance().setScaledSize(modeBtn, screenWidth, 150, 110);
        ViewHelper.getInstance().setScaledSize(startAcceptButton, screenWidth, -1, 110);
        ViewHelper.getInstance().setScaledSize(stopAcceptButton, screenWidth, 150, 110);
        ViewHelper.getInstance().setScaledSize(newNotificationView, screenWidth, 12, 12);
        ViewHelper.getInstance().setScaledSize(mainProgress, screenWidth, 100, 100);
        ViewHelper.getInstance().setScaledSize(bomProgressBar, screenWidth, 100, 100);

        ViewHelper.getInstance().setScaledMargins(menuBtn, ScreenDimens.margin, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(notificationBtn, 0, 0, ScreenDimens.margin, 0);
        ViewHelper.getInstance().setScaledMargins(weekAchieveNumber, 0, 64, 0, 0);
        ViewHelper.getInstance().setScaledMargins(weekAchieveNumberHint, 0, 10, 0, 20);
        ViewHelper.getInstance().setScaledMargins(hongbaoHint, 0, 5, 0, 5);
        ViewHelper.getInstance().setScaledMargins(percentageButton, 0, 5, 0, 5);
        ViewHelper.getInstance().setScaledMargins(startAcceptButton, 0, 0, 32, 0);

        ViewHelper.getInstance().setMargins(waveView, 0, ViewStyles.lineWidth, 0, 0);

        // Horizontal padding and icon gap of the percentage button scale with width; its vertical
        // padding is kept.
        int padding = (int) (18 * ScreenDimens.widthScale);
        int drawablePadding = (int) (16 * ScreenDimens.widthScale);
        percentageButton.setPadding(
                padding,
                percentageButton.getPaddingTop(),
                padding,
                percentageButton.getPaddingBottom());
        percentageButton.setCompoundDrawablePadding(drawablePadding);
        weekAchieveNumber.setPadding(0, 0, 0, 0);
        weekIncome.setPadding(0, 0, 0, 0);
        hongbaoHint.setMinWidth((int) (200 * ScreenDimens.widthScale));
        hongbaoHint.setMinHeight((int) (58 * ScreenDimens.widthScale));

        ViewStyles.applyAppBarStyle(infoPanel);
        ViewStyles.setBorderBackground(toolbar, false, false, false, true);
        ViewStyles.applyLargeElevation(bottomLayout);
        ViewStyles.applyMaxElevation(gpsWarnView);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) weekIncome.getLayoutParams();
        // ConstraintLayout applies goneTopMargin only while the view that weekIncome's top is
        // constrained to is GONE.
        layoutParams.goneTopMargin = (int) (20 * ScreenDimens.widthScale);
        weekIncome.setLayoutParams(layoutParams);
        ConstraintLayout.LayoutParams _layoutParams = (ConstraintLayout.LayoutParams) weekIncomeHint.getLayoutParams();
        // Likewise, goneBottomMargin takes effect only while weekIncomeHint's bottom target is
        // GONE.
        _layoutParams.goneBottomMargin = (int) (20 * ScreenDimens.widthScale);
        weekIncomeHint.setLayoutParams(_layoutParams);

        int iconSize = (int) (32 * ScreenDimens.widthScale);
        // setCompoundDrawables uses the drawable's own bounds, so the drawable must come back with
        // iconSize-square bounds already set.
        percentageButton.setCompoundDrawables(DrawableUtils.getDrawableFromResourcesWithBounds(getResources(),
                R.drawable.ic_rating_yes, iconSize, iconSize), null, null, null);

        menuBtn.setOnClickListener(v -> pageContainer.setDrawerOpen(true));

        notificationBtn.setOnClickListener(v ->
                pageContainer.replaceFragment(
                        NotiPageMain.newInstance(-1, ""),
                        true, true, false));

        startAcceptButton.setOnClickListener(v -> changeOrderButton(true));
        stopAcceptButton.setOnClickListener(v -> changeOrderButton(false));

        modeBtn.setOnClickListener(v -> {
            CommonUtil.trackEvent("courierHome_modeBtn_click", null);
            pageContainer.slideUpFragment(ExpressModeFragment.newInstance(), true, true, false);
        });

        // The swipe indicator is stopped by onSuccess or onError for the home page API.
        refreshLayout.setOnRefreshListener(() -> requestHomePage());

        acceptOrderList.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        int spacing = (int) (10 * ScreenDimens.widthScale);
        acceptOrderList.addItemDecoration(new SpacingItemDecoration(spacing, spacing, spacing, 0));
        // Starts with an empty adapter so the list has one before the first reply; bindHomePage
        // swaps it out.
        acceptOrderList.setAdapter(
                new AcceptedOrderAdapter(getContext(), new ArrayList<>()));

        percentageButton.setOnClickListener(v -> {
            // Guards taps made before the first reply arrives.
            if (homePageData != null) {
                new ExpressCutDialog(
                        getContext(),
                        homePageData.iPercentageTitle,
                        homePageData.iPercentageDescription).show();
            }
        });
    }

    /**
     * Marks a load as running and sends the home page request. The full-screen spinner appears
     * only on the first load; later reloads keep the old content on screen.
     */
    private void requestHomePage() {
        isLoading = true;
        mainProgressLayout.setVisibility(homePageData == null ? View.VISIBLE : View.GONE);
        webUtil.sendRequest(homePageApi,
                new HashMap<>(), null, true, true, this);
    }

    /**
     * Hides or shows the GPS warning, then asks for location permission when GPS is on. The result
     * arrives through onPermissionGranted or onPermissionDenied.
     */
    private void checkLocationPermission() {
        if (locationPermissionRequested) {
            locationPermissionRequested = false;
            return;
        }

        // Removes the dialog left by an earlier denial before checking again.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        if (LocationUtils.isGpsEnabled(getContext())) {
            gpsWarnView.setVisibility(View.GONE);

            // Only when both fine and coarse location are missing is the flag set, because only
            // then will the request show a prompt.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                locationPermissionRequested = true;
            }

            // 14: location permission request code
            PermissionUtil.requestFragmentPermissions(this,
                    14, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                    }, false);
        } else {
            // With GPS off, no permission request is made, so no home page load starts from this
            // path.
            gpsWarnView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the activity poster at most once, and only when iActivityURL is non-empty,
     * iShowActivity is 1 and PrefStore has no record of an earlier showing.
     */
    private void showActivityPopup() {
        if (TextUtils.isEmpty(homePageData.iActivityURL)) {
            return;
        }

        if (homePageData.iShowActivity == 1) {
            if (PrefStore.hasShownEvent()) {
                return;
            }
        } else {
            return;
        }

        // Marked as shown before loading, so a poster that fails to load is not offered again.
        PrefStore.setEventShown(true);

        if (activityPopup == null) {
            activityPopup = new PosterDialog(
                    getActivity(),
                    homePageData.iActivityURL,
                    homePageData.iIsClick,
                    homePageData.iClickURL,
                    homePageData.iClickType,
                    homePageData.iNotifiId);
        }

        activityPopup.loadPoster();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Dismisses any denial dialog. It loads the home page only if notifications are enabled;
        // otherwise it shows a settings prompt and does not load.
        if (requestCode == 14) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }

            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(getContext());
            if (!managerCompat.areNotificationsEnabled()) {
                CommonAlertDialog alertDialog = new CommonAlertDialog(
                        getContext(),
                        false,
                        null,
                        getString(R.string.Permission_notify_setting),
                        getString(R.string.cancel), getString(R.string.certain));
                alertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {
                        // Cancel leaves this page.
                        pageContainer.popFragment();
                    }

                    @Override
                    public void onRightClick() {
                        CommonUtil.openAppSettings(
                                getActivity(), false);
                    }
                });
                alertDialog.show();
            } else {
                requestHomePage();
            }
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        if (requestCode == 14) {
            // A new dialog is built on each denial and kept in permissionDialog so
            // checkLocationPermission and onPermissionGranted can dismiss it.
            permissionDialog = new CommonAlertDialog(
                    getActivity(),
                    false,
                    getString(R.string.reminder),
                    getString(R.string.Permission_location_setting),
                    getString(R.string.cancel),
                    getString(R.string.certain)
            );
            permissionDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {
                    // Cancel leaves this page, as on the notification prompt.
                    pageContainer.popFragment();
                }

                @Override
                public void onRightClick() {
                    CommonUtil.openAppSettings(getContext(), false);
                }
            });
            permissionDialog.show();
        }
    }

    @Override
    public void onError(String api, int genericErrorCode, int detailErrorCode, String errorJson) {
        Logger.d(TAG, String.format(Locale.getDefault(), "API: %s\n\tgenericErrorCode: %d\n\tdetailErrorCode: %d\n\terrorJson: %s",
                api, genericErrorCode, detailErrorCode, errorJson));

        if (api.equals(homePageApi)) {
            // Clearing the flag lets changeOrderButton run again after a failed load.
            isLoading = false;
            refreshLayout.setRefreshing(false);
            mainProgressLayout.setVisibility(View.GONE);
        } else if (api.equals(changeOrderButtonApi)) {
            bomProgressBar.setVisibility(View.GONE);
            // The accept view is left unchanged, since pendingOrderButton is applied only on
            // success.
            startAcceptButton.setEnabled(true);
            stopAcceptButton.setEnabled(true);
        }

        // Errors with generic code -1111111 are logged above but not shown.
        if (genericErrorCode != -1111111) {
            ErrorHandler.showError(genericErrorCode, errorJson);
        }
    }

    @Override
    public void onSuccess(String api, String json) {
        Logger.b(TAG, json);

        // Parsing and binding share one try block; any exception is logged and the remaining steps
        // are skipped. isLoading and the spinners are reset before parsing, so a bad reply cannot
        // leave them set.
        try {
            if (api.equals(homePageApi)) {
                isLoading = false;
                mainProgressLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // Stored before binding so bindHomePage, checkAppUpdate and showActivityPopup all
                // read this reply.
                homePageData = new Gson().fromJson(json, ResultData.ExpressHomePage.class);
                bindHomePage(homePageData);
                checkAppUpdate(homePageData.iAndroidVersion);
                showActivityPopup();
            } else if (api.equals(changeOrderButtonApi)) {
                bomProgressBar.setVisibility(View.GONE);
                startAcceptButton.setEnabled(true);
                stopAcceptButton.setEnabled(true);
                // Applies the requested state right away, then reloads. The reload sets isLoading
                // again, which blocks further toggles until it finishes.
                updateOrderButtonView(pendingOrderButton);
                requestHomePage();
            }
        } catch (Exception e) {
            Logger.d(TAG, "Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Needs onViewCreated to have run, because the view is looked up in initViews.
     */
    public void setNewNotificationVisible(boolean visible) {
        newNotificationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Public entry point for the host to reload the page.
     */
    public void refresh() {
        requestHomePage();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the red dot from the activity's notiRedDot flag, since the view is new each
        // time.
        if (getActivity() instanceof RootContainerActivity) {
            newNotificationView.setVisibility(((RootContainerActivity) getActivity()).notiRedDot == 1 ? View.VISIBLE : View.GONE);
        }

        // When the view is recreated, the cached reply is rebound without a network call.
        if (homePageData != null) {
            bindHomePage(homePageData);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The location service is started on every attach, before any permission check.
        LocationService.startLocationServer(context);
        // The host activity must implement ContentHost, or this cast throws ClassCastException.
        pageContainer = (ContentHost) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.express_fragment_home, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the home page request is cancelled here.
        webUtil.cancelRequests(homePageApi);
        isLoading = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the wave whenever the page is hidden; onResume restarts it.
        waveView.stopAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Hands the result to PermissionUtil, which is given this fragment as its PermissionGrant.
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the wave only if the last known reply had accepting on.
        if (homePageData != null && homePageData.iOrderButton == 1) {
            waveView.startAnimation();
        }

        // Runs on every resume, so returning from settings with GPS or permission now enabled
        // leads to a load.
        checkLocationPermission();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

}
