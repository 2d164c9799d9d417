/*
 * Shows one pushed delivery order to a courier with a countdown and lets the courier accept it.
 * onCreate parses the order JSON from the arguments into orderInfo. onCreateView inflates the
 * layout, sizes and fills the views, then starts the map view and centres it on the sender.
 * onResume starts a one-second Handler countdown and takes over the back key, and onPause stops
 * both, so the countdown runs only while the page is visible. Accepting goes through a confirm
 * dialog and then sends an "acceptdelivery" request with this fragment as listener. onSuccess and
 * onError then either close the page or, for one error code, put it back in its pre-accept state.
 */
package com.valderix.fro.expressUser.pushedorder;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.DateUtils;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.ExpressPushedProgressbar;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 快递端界面<br>
 * 系统推送接单
 */
@SuppressWarnings("FieldCanBeLocal")
public class ExpressPushedOrderFragment extends BaseFragment implements WebUtil.ResultListener {

    /**
     * Runtime simple class name, used as the Logger tag in onError and onSuccess.
     */
    private String logTag = getClass().getSimpleName();

    private View rootView;

    private TextView titleView;

    private ExpressPushedProgressbar countdownBar;

    private TextureMapView mapView;

    private Button pickOrderButton;

    private ProgressBar loadingView;

    private TextView remarksView;

    /**
     * Parsed in onCreate and read by initViews, initMap, startCountdown and the accept request, so
     * it must be set before onCreateView runs.
     */
    private ContentData.ExpressPushedOrderInfo orderInfo;

    /**
     * Host activity, cast once in onCreate; closePage pops this fragment through it.
     */
    private ContentHost callback;

    /**
     * Set true when the user confirms, and showPickConfirm returns early while it is true; only
     * the -201 branch of onError sets it back to false.
     */
    public boolean isAccepting = false;

    /**
     * Pulsing alpha animation on the title while the accept request is in flight;
     * stopTitleAnimator cancels it and drops the reference.
     */
    private ObjectAnimator titleAnimator;

    /*
    Time
     */
    private boolean countdownRunning;
    /**
     * Created lazily by the first startCountdown on the calling thread, which is the main thread
     * from onResume, and reused for every tick.
     */
    private Handler countdownHandler;
    /**
     * Seconds left; each tick shows it as the bar's progress and then decrements it.
     */
    private int remainingSeconds;

    /**
     * Shared by the back button and the accept button and dispatched on the view id, so other ids
     * do nothing.
     */
    private View.OnClickListener clickListener = view -> {
        int id = view.getId();
        switch (id) {
            case R.id.new_pushedOrder_backBtn:
                closePage();
                break;
            case R.id.new_pushedOrder_pickOrder_btn:
                showPickConfirm();
                break;
            default:
                break;
        }
    };

    /**
     * Converts the server date to local "HH:mm" and "yyyy-MM-dd", then prefixes the today or
     * tomorrow label when the year matches and the day-of-year gap is 0 or 1. Otherwise it returns
     * the full date, a space and the time. Example: now is day 100 and the order is on day 101 at
     * 09:30, so the result is the tomorrow label plus "09:30". A next-day order across New Year
     * has a different year and gets the full date.
     */
    private String formatOrderTime(String date) {

        String time = DateHelper.getInstance().convertDateToLocal(date, null, "HH:mm");

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        String orderDateString = DateHelper.getInstance().convertDateToLocal(date, null, "yyyy-MM-dd");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            // A ParseException skips the label checks and falls through to the full-date return.
            Date orderDate = format.parse(orderDateString);
            Calendar orderCalendar = Calendar.getInstance();
            orderCalendar.setTime(orderDate);

            int year = orderCalendar.get(Calendar.YEAR);
            if (year == now.get(Calendar.YEAR)) {

                int dayOfYear = orderCalendar.get(Calendar.DAY_OF_YEAR);
                // A negative gap, meaning a past date, or a gap of 2 or more hits the default
                // case.
                switch (dayOfYear - now.get(Calendar.DAY_OF_YEAR)) {
                    case 0:
                        return getString(R.string.time_selector_time_today) + time;
                    case 1:
                        return getString(R.string.time_selector_time_tomorrow) + time;
                    default:
                        break;
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return orderDateString + " " + time;
    }

    private void initViews() {

        //标题栏
        View titleBar = rootView.findViewById(R.id.new_pushedOrder_titleBar);
        // This method sizes every view on the page and fills them from
        // orderInfo. It needs rootView inflated and orderInfo parsed, and must run before
        // mapView.onCreate and initMap, which use the mapView it looks up.
        ViewHelper.getInstance().setScaledSize(
                titleBar, screenWidth, 720, ScreenDimens.itemHeight);

        //返回按钮
        ImageView backBtn = rootView.findViewById(R.id.new_pushedOrder_backBtn);
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_close_white);
        ViewHelper.getInstance().setMargins(backBtn, ScreenDimens.scaledMargin, -1, -1, -1);
        backBtn.setOnClickListener(clickListener);

        titleView = rootView.findViewById(R.id.new_pushedOrder_titleTv);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        ImageView orderType = rootView.findViewById(R.id.new_pushedOrder_orderTypeView);
        ViewHelper.getInstance().setScaledSize(orderType, screenWidth, 92, 40);

        //地图
        mapView = rootView.findViewById(R.id.new_pushedOrder_mapView);
        ViewHelper.getInstance().setScaledSize(mapView, screenWidth, 380, 380);
        ViewHelper.getInstance().setScaledMargins(mapView, -1, 48, -1, 20);

        //进度条
        countdownBar = rootView.findViewById(R.id.new_pushedOrder_progressbar);
        ViewHelper.getInstance().setScaledSize(countdownBar, screenWidth, 380, 380);
        ViewHelper.getInstance().setScaledMargins(countdownBar, -1, 48, -1, 20);

        //配送费
        TextView postageTv = rootView.findViewById(R.id.new_pushedOrder_postageTv);
        postageTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.widthScale * 65);
        TextView unitTv = rootView.findViewById(R.id.new_pushedOrder_postageUnitTv);
        unitTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //物品类型
        TextView goodsTypeTv = rootView.findViewById(R.id.new_pushedOrder_goodTypeTv);
        ViewHelper.getInstance().setScaledMargins(goodsTypeTv, 20, -1, -1, -1);
        goodsTypeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        goodsTypeTv.setBackgroundResource(R.drawable.bg_rect_white);
        int p = ScreenDimens.scaleWidth(10);
        goodsTypeTv.setPadding(p, 0, p, 0);
        goodsTypeTv.setMaxWidth(ScreenDimens.scaleWidth(250));

        //夜间服务
        TextView nightFeeTv = rootView.findViewById(R.id.new_pushedOrder_nightServiceTv);
        ViewHelper.getInstance().setScaledMargins(nightFeeTv, -1, 20, -1, -1);
        nightFeeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //预订单
        TextView orderedTimeTv = rootView.findViewById(R.id.new_pushedOrder_orderedTimeTv);
        ViewHelper.getInstance().setScaledMargins(orderedTimeTv, -1, 20, -1, -1);
        orderedTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //目的地
        View endView = rootView.findViewById(R.id.new_pushedOrder_endPoint_lyt);
        ViewHelper.getInstance().setScaledSize(endView, screenWidth, 620, -1);
        ViewHelper.getInstance().setScaledMargins(endView, -1, 20, -1, 20);

        ImageView endViewLogo = rootView.findViewById(R.id.new_pushedOrder_endPoint_logo);
        ViewHelper.getInstance().setScaledSize(endViewLogo, screenWidth, 32, 32);
        ViewHelper.getInstance().setBackgroundRes(endViewLogo, R.drawable.ic_end_address);
        ViewHelper.getInstance().setScaledMargins(endViewLogo, -1, 4, 20, -1);

        TextView endTv = rootView.findViewById(R.id.new_pushedOrder_endPointTv);
        endTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        View cutLine = rootView.findViewById(R.id.new_pushedOrder_cutLine);
        ViewHelper.getInstance().setScaledSize(cutLine, screenWidth, 2, 60);

        TextView distance = rootView.findViewById(R.id.new_pushedOrder_distanceTv);
        ViewHelper.getInstance().setScaledMargins(distance, -1, -1, 20, -1);
        distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.widthScale * 35);

        TextView rating = rootView.findViewById(R.id.new_pushedOrder_ratingTv);
        ViewHelper.getInstance().setScaledMargins(rating, 20, -1, -1, -1);
        rating.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.widthScale * 32);

        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set first
        // to a square 30 units wide scaled by widthScale.
        Drawable ratingDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_rating_yes);
        ratingDrawable.setBounds(0, 0, (int) (ScreenDimens.widthScale * 30), (int) (ScreenDimens.widthScale * 30));
        rating.setCompoundDrawables(null, null, ratingDrawable, null);
        rating.setCompoundDrawablePadding((int) (ScreenDimens.widthScale * 10));

        //备注
        View noteLayout = rootView.findViewById(R.id.new_pushedOrder_noteLayout);
        ViewHelper.getInstance().setScaledSize(noteLayout, screenWidth, 620, -1);
        ViewHelper.getInstance().setScaledMargins(noteLayout, -1, 10, -1, 10);
        ImageView noteIconView = rootView.findViewById(R.id.new_pushedOrder_noteIcon);
        ViewHelper.getInstance().setScaledSize(noteIconView, screenWidth, 30, 30);
        ViewHelper.getInstance().setBackgroundRes(noteIconView, R.drawable.ic_pen);
        remarksView = rootView.findViewById(R.id.new_pushedOrder_noteTv);
        remarksView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        // Lets long remarks scroll inside the TextView instead of growing the layout.
        remarksView.setMovementMethod(ScrollingMovementMethod.getInstance());

        //接单按钮
        View dismissBtnView = rootView.findViewById(R.id.new_pushedOrder_pickOrder_btnView);
        ViewHelper.getInstance().setScaledMargins(dismissBtnView, -1, 10, -1, 50);

        pickOrderButton = rootView.findViewById(R.id.new_pushedOrder_pickOrder_btn);
        ViewHelper.getInstance().setScaledSize(pickOrderButton, screenWidth, 550, 90);
        pickOrderButton.setBackgroundResource(R.drawable.common_orange_btn);
        pickOrderButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        pickOrderButton.setOnClickListener(clickListener);

        loadingView = rootView.findViewById(R.id.new_pushedOrder_progressView);
        ViewHelper.getInstance().setScaledSize(loadingView, screenWidth, 100, 100);

        /*
        设置数据
         */
        if (Float.parseFloat(orderInfo.iNightServiceFee) > 0) {
            nightFeeTv.setVisibility(View.VISIBLE);
            nightFeeTv.setText(getString(R.string.expressAcceptOrderNightService, orderInfo.iNightServiceFee));
        }

        // 设置订单类型
        if (orderInfo.iIsReserve == 0) {
            ViewHelper.getInstance().setBackgroundImage(orderType, R.drawable.push_order_real_time);
        } else if (orderInfo.iIsReserve == 1) {
            ViewHelper.getInstance().setBackgroundImage(orderType, R.drawable.push_order_ordered);
            orderedTimeTv.setVisibility(View.VISIBLE);
            orderedTimeTv.setText(getString(R.string.expressPostagePickTime, formatOrderTime(orderInfo.iReserveTime)));
        }

        // 计算时间差
        Date endDate = DateUtils.parseDefault(orderInfo.iEndTime);
        Date startDate = DateUtils.parseDefault(orderInfo.iStartTime);
        long maxProgress = DateUtils.secondsBetween(endDate, startDate);
        // The ring time is stored in ScreenDimens.smallSize, and startCountdown reads it back as
        // the upper bound on remaining seconds.
        ScreenDimens.smallSize = orderInfo.iRingTime;
        //初始化数据
        countdownBar.setMaxProgress(maxProgress);
        endTv.setText(orderInfo.iReceiverAddr);
        rating.setText(orderInfo.userStar);
        postageTv.setText(orderInfo.iFee);
        goodsTypeTv.setText(orderInfo.iItemType);
        // Empty or null remarks hide only the icon; non-empty remarks make the whole note layout
        // visible.
        if (TextUtils.isEmpty(orderInfo.iRemarks)) {
            noteIconView.setVisibility(View.GONE);
        } else {
            noteLayout.setVisibility(View.VISIBLE);
            remarksView.setText(orderInfo.iRemarks);
        }
        // Locale.CHINA fixes the number formatting of the distance whatever the device locale is.
        distance.setText(String.format(Locale.CHINA, getString(R.string.distanceFormat), orderInfo.iDistance));
    }

    /**
     * Centres the camera on the sender at zoom 14 and turns off every gesture and control so the
     * map is a static preview. It then puts a non-clickable start marker on that point. getMap
     * needs mapView.onCreate to have run first.
     */
    private void initMap() {
        LatLng startLatLng = new LatLng(orderInfo.iSenderLat, orderInfo.iSenderLon);

        AMap map = mapView.getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, 14));
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setScrollGesturesEnabled(false);

        BitmapDescriptor start = BitmapDescriptorFactory.fromBitmap(
                DrawableUtils.toBitmap(getContext().getResources(), R.drawable.ic_start));

        // Anchor (0.5, 0.5) puts the icon's centre, not its bottom edge, on the coordinate.
        Marker startLocMarker = map.addMarker(new MarkerOptions()
        .title("Position")
        .anchor(0.5F, 0.5F)
        .icon(start));
        startLocMarker.setClickable(false);

        startLocMarker.setPosition(startLatLng);
    }

    /**
     * Reached from the back button, the back key, countdown expiry and the accept request
     * outcomes.
     */
    private void closePage() {
        callback.popFragment();
    }

    /**
     * Only stops the title animator; the countdown is stopped separately in onPause.
     */
    private void releaseResources() {
        stopTitleAnimator();
    }

    private void stopTitleAnimator() {
        if (titleAnimator != null) {
            titleAnimator.cancel();
            titleAnimator = null;
        }
    }

    /*
    Countdown
     */
    private void startCountdown() {

        Date endDate = DateUtils.parseDefault(
                DateHelper.getInstance().convertDateToLocal(orderInfo.iEndTime, null, null));

        remainingSeconds = (int) (endDate.getTime() - System.currentTimeMillis()) / 1000;

        remainingSeconds = remainingSeconds <= ScreenDimens.smallSize
                ? remainingSeconds : ScreenDimens.smallSize;

        // An order already past its end, or one with a ring time of zero or less, closes the page
        // straight away.
        if (remainingSeconds <= 0) {
            closePage();
        }

        // Resume Timer
        countdownRunning = true;
        if (countdownHandler == null) {
            countdownHandler = new Handler();
        }
        if (countdownTask != null) {
            countdownHandler.post(countdownTask);
        }
    }

    /**
     * Clears the flag and removes any queued run, so no tick touches the views while the page is
     * paused.
     */
    private void stopCountdown() {
        countdownRunning = false;
        if (countdownHandler != null) {
            if (countdownTask != null) {
                countdownHandler.removeCallbacks(countdownTask);
            }
        }
    }

    /**
     * Each run shows the remaining seconds, decrements them and reposts itself after 1000 ms minus
     * the time this run took, keeping ticks close to one second apart. When the count reaches 0 it
     * closes the page and does not repost. Example: starting at 30, the bar shows 30, 29 and so on
     * down to 1, and the next run, about 30 s in, closes the page.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {

            long t1 = System.currentTimeMillis();
            if (!countdownRunning) {
                return;
            }

            if (remainingSeconds <= 0) {
                closePage();
            } else {
                countdownBar.setProgress(remainingSeconds);
                remainingSeconds--;

                long t2 = System.currentTimeMillis();
                long d = t2 - t1;

                if (countdownHandler != null) {
                    countdownHandler.postDelayed(countdownTask, 1000L - d);
                }
            }
        }
    };

    /*
    * 确认抢单
    * */
    private void showPickConfirm() {

        if (isAccepting) return;

        CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, null,
                getString(R.string.expressAccepOrderDialogMsg),
                getString(R.string.cancel), getString(R.string.certain));

        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                isAccepting = true;
                titleView.setText(R.string.expressPushedOrderPicking);
                pickOrderButton.setBackgroundResource(R.drawable.common_gray_btn);
                loadingView.setVisibility(View.VISIBLE);

                // Any earlier animator is cancelled before a new one is built, so at most one
                // pulses the title.
                stopTitleAnimator();
                // ObjectAnimator resolves "Alpha" to setAlpha; the title fades between 1.0 and
                // 0.3, reversing every 600 ms, until it is cancelled.
                titleAnimator = ObjectAnimator.ofFloat(titleView,
                        "Alpha", 1.0F, 0.3F);
                titleAnimator.setDuration(600L);
                titleAnimator.setRepeatCount(ValueAnimator.INFINITE);
                titleAnimator.setRepeatMode(ValueAnimator.REVERSE);
                titleAnimator.start();

                HashMap<String, String> parms = new HashMap<>();
                parms.put("deliveryId", String.valueOf(orderInfo.iDeliveryId));
                // The response comes back to this fragment's onSuccess or onError.
                webUtil.sendRequest("acceptdelivery", parms, null, true, true,
                        ExpressPushedOrderFragment.this);
            }
        });
        dialog.show();
    }

    /**
     * Always hides the spinner. -201 undoes everything the confirm step changed so the courier can
     * try again; every other code shows a toast or an error and then closes the page.
     */
    @Override
    public void onError(String api, int errorCode, int detailCode, String errMsg) {
        loadingView.setVisibility(View.GONE);
        if (errorCode == -201) {//无网络
            isAccepting = false;
            stopTitleAnimator();
            // Cancelling the animator leaves the title at whatever alpha it had reached, so it is
            // reset to fully opaque.
            titleView.setAlpha(1.0F);
            titleView.setText(R.string.expressPushedOrderTitle);
            pickOrderButton.setBackgroundResource(R.drawable.common_orange_btn);
            ErrorHandler.showError(errorCode, errMsg);
            Logger.d(logTag, "退出原因: 无网络" + errorCode);
        } else {
            switch (errorCode) {
                case -9002://已被接单
                    titleView.setText(R.string.expressPushedOrderTitle);
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_accept_order));
                    break;
                case -9004://超过系统接单次数
                    ViewHelper.getInstance().showToast(getString(R.string.invalid_accept_overNum));
                    break;
                default:
                    Logger.d(logTag, "退出原因: 接单失败" + errorCode);
                    ErrorHandler.showError(errorCode, errMsg);
                    break;
            }
            closePage();
        }

    }


    /**
     * Only "acceptdelivery" shows the success toast and closes the page; any other api name only
     * hides the spinner.
     */
    @Override
    public void onSuccess(String api, String msg) {
        loadingView.setVisibility(View.GONE);
        switch (api) {
            case "acceptdelivery":
                Logger.d(logTag, "退出原因：接单成功");
                ViewHelper.getInstance().showToastRes(R.string.expressAcceptOrderSuccess);
                closePage();
                break;
            default:
                break;
        }
    }

    /**
     * The host activity must implement ContentHost or the cast throws. The arguments must carry
     * "orderJson", whose wrapper's nameValuePairs holds the order fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            callback = (ContentHost) getActivity();
        }

        String orderJson = getArguments().getString("orderJson");
        orderInfo = new Gson().fromJson(orderJson, ResultData.ExpressPushedOrder.class).nameValuePairs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.express_fragment_pushed_order, container, false);
        initViews();
        // The map view has to receive onCreate before initMap calls getMap on it.
        mapView.onCreate(savedInstanceState);
        initMap();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed before super.onDestroyView, and the title animator is released
        // afterwards.
        mapView.onDestroy();
        super.onDestroyView();
        releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume's focus and key listener so the back key is not captured while paused.
        rootView.setFocusableInTouchMode(false);
        rootView.setOnKeyListener(null);
        mapView.onPause();
        stopCountdown();
    }

    @Override
    public void onResume() {
        // The root view must be focusable and focused for its key listener to receive the back
        // key.
        super.onResume();
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // This consumes the back key only. Back closes the page only on ACTION_DOWN, so one press
        // does not close it twice.
        rootView.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) closePage();
                return true;
            }
            return false;
        });
        mapView.onResume();
        startCountdown();
    }
}
