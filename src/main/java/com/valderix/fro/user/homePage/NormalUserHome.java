/*
 * Drives the signed-in user's home screen: a map centred on the device that shows nearby couriers
 * as flags, a panel of the user's own deliveries, and buttons to start a delivery now or at a
 * chosen time. On start it asks for location permission. A grant starts the location client, whose
 * first fix triggers the homepage request, and that reply fills the courier list, redraws the
 * markers, checks for an app update and may show an event poster. Each resume reloads the delivery
 * list, which feeds the order panel, while camera and touch listeners keep the centre position and
 * flags in step. Pausing stops location updates until the next start asks for permission again.
 */
package com.valderix.fro.user.homePage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.valderix.fro.AppUpdateDialog;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.PosterDialog;
import com.valderix.fro.R;
import com.valderix.fro.RootContainerActivity;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.location.LocationService;
import com.valderix.fro.expressUser.util.LocationUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.user.UserGpsWarnView;
import com.valderix.fro.user.orderDetail.UserOrderComment;
import com.valderix.fro.user.orderDetail.UserOrderFind;
import com.valderix.fro.user.orderDetail.UserOrderMain;
import com.valderix.fro.user.request.UserRequestMain;
import com.valderix.fro.user.request.utils.TimeSelectDialog;
import com.valderix.fro.util.BitmapUtil;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NormalUserHome extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener,
        PermissionUtil.PermissionGrant {
    private String TAG = NormalUserHome.class.getSimpleName();
    private ContentHost container;
    private View rootView;
    private TextureMapView mapView;
    private AMap aMap;
    private AMapLocationClient locationClient;
    /**
     * Last device position the camera followed; it is replaced only on the first fix or when a new
     * fix lies at least 100 m away.
     */
    private LatLng currentPosition;
    private UserGpsWarnView gpsWarnView;
    private TextView dotView;
    private ContentData.LoginUserInfo loginUserInfo;
    private UserOrderView orderView;
    private List<ContentData.OrderInfo> orders;
    private List<ContentData.CourierInfo> couriers;
    private TimeSelectDialog requestDialog;
    /**
     * Map point under the screen centre. It is set from the first fix and then from every finished
     * camera move, and refreshCourierMarkers compares it with firstPosition to decide whether
     * flags are drawn.
     */
    private LatLng centerPosition;
    private ImageView locationIcon;

    /**
     * Target width in pixels for decoding the courier flag bitmap, scaled to the screen.
     */
    private final int flagWidth = ScreenDimens.scaleWidth(120);
    private final int flagHeight = ScreenDimens.scaleWidth(80);

    private AppUpdateDialog updateDialog;
    private String updateMessage;
    private int updateType;
    /**
     * Position of the first successful fix. Nothing resets it, so the homepage request is sent at
     * most once per fragment instance, and the 10 km flag radius keeps this point as its origin.
     */
    private LatLng firstPosition;
    private QueryOrderDialog orderListDialog;

    private CommonAlertDialog permissionDialog = null;
    private String packageText;
    /**
     * Holds 1 when the homepage reply asks for the event poster; showActivityPopup checks it
     * again.
     */
    private int showActivity;
    /**
     * These poster settings are copied from the homepage reply only when it asks to show the
     * event, so otherwise they keep their earlier values.
     */
    public int isClick;
    public String clickUrl;
    public String activityUrl;
    public int clickType;
    public int notifiId;

    private PosterDialog activityPopup;

    public static NormalUserHome newInstance() {
        return new NormalUserHome();
    }

    /**
     * Handles every fix from the location client. Error code 0 means success; any other code only
     * logs and shows a toast, leaving all positions unchanged.
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation.getErrorCode() == 0) {
                LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                if (currentPosition != null) {
                    // The camera follows the device only on larger moves: a fix 60 m from
                    // currentPosition leaves it alone, while one 150 m away recentres it at zoom
                    // 15.
                    float dis = AMapUtils.calculateLineDistance(currentPosition, latLng);
                    if (dis >= 100) {
                        currentPosition = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
                    }
                } else {
                    currentPosition = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
                }

                if (firstPosition == null) {
                    // 首次获取到经纬度
                    firstPosition = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    // Seeding the centre with the fix makes refreshCourierMarkers see a distance
                    // of 0 before the user pans.
                    centerPosition = firstPosition;
                    // 获取附近可服务的骑手
                    loadHomePage(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    // The centre pin appears only once there is a position for it to mark.
                    locationIcon.setVisibility(View.VISIBLE);
                }
            } else {
                Logger.warn(TAG, "location failed!");
                ViewHelper.getInstance().showToast(getString(R.string.user_location_failed));
            }
        }
    };

    /**
     * Asks the server for nearby couriers and homepage settings around the given point, sending
     * both coordinates as decimal strings. The reply comes back through onSuccess under the same
     * api name.
     */
    private void loadHomePage(double latitude, double longitude) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
        webUtil.sendRequest("getuserhomepage", params, null, true, true, this);
    }

    // 显示或隐藏 请求时间选择框
    private void showRequestDialog(boolean show) {
        if (show) {
            // A new dialog is built on every show. Its selection callbacks set packageText before
            // startRequestActivity reads it.
            requestDialog = new TimeSelectDialog(getContext(), new TimeSelectDialog.TimeSelectListener() {
                @Override
                public void onRealTimeSelected() {
                    // 立即取件
                    packageText = getString(R.string.userRequest_package_present);
                    startRequestActivity();
                }

                @Override
                public void onTimeSubmitted(String timeText) {
                    // 预约下单, 取指定时间
                    packageText = timeText;
                    startRequestActivity();
                }

                // Shows the order panel again after the time button hid it, but only if there are
                // orders to list.
                @Override
                public void onDismissed() {
                    // 关闭
                    if (orders.size() == 0) {
                        orderView.setVisibility(View.GONE);
                    } else {
                        orderView.setVisibility(View.VISIBLE);
                    }
                }
            });
            requestDialog.show();
        } else {
            if (requestDialog != null) {
                requestDialog.dismiss();
            }
        }
    }

    /**
     * Looks up the toolbar, navigation buttons, request bar and centre pin in rootView, so it must
     * run after inflation. Sizes and margins go through ViewHelper scaling against screenWidth.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.userHome_main_toolbar);
        ViewStyles.applyAppBarStyle(toolbar);

        Button naviLeftBtn = (Button) rootView.findViewById(R.id.userHome_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_menu);
        ViewHelper.getInstance().setScaledSize(naviLeftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(naviLeftBtn, ScreenDimens.scaledMargin, -1, -1, -1);
        // Both navigation buttons and both request controls share onClick, which dispatches on the
        // view id.
        naviLeftBtn.setOnClickListener(this);

        dotView = (TextView) rootView.findViewById(R.id.userHome_main_naviDotTv);
        ViewHelper.getInstance().setScaledSize(dotView, screenWidth, 14, 14);
        ViewHelper.getInstance().setMargins(dotView, -1, 15, -1, -1);

        Button naviCheckBtn = (Button) rootView.findViewById(R.id.userHome_main_naviRightBtn);
        ViewHelper.getInstance().setBackgroundRes(naviCheckBtn, R.drawable.ic_check);
        ViewHelper.getInstance().setScaledSize(naviCheckBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setMargins(naviCheckBtn, -1, -1, ScreenDimens.scaledMargin, -1);
        naviCheckBtn.setOnClickListener(this);

        ImageView logoIv = (ImageView) rootView.findViewById(R.id.userHome_main_logo);
        ViewHelper.getInstance().setScaledSize(logoIv, screenWidth, 80, 86);
        ViewHelper.getInstance().setBackgroundImage(logoIv, R.drawable.ic_logo);

        View goRequestLayout = rootView.findViewById(R.id.userHome_goRequest_layout);
        goRequestLayout.setBackgroundResource(R.drawable.user_white_bg);
        ViewHelper.getInstance().setScaledMargins(goRequestLayout, -1, 150, -1, -1);

        TextView goWhereTv = (TextView) rootView.findViewById(R.id.userHome_goRequest_goWhere);
        ViewHelper.getInstance().setScaledSize(goWhereTv, screenWidth, 430, 100);
        goWhereTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        goWhereTv.setOnClickListener(this);

        View cutLine = rootView.findViewById(R.id.userHome_goRequest_cutLine);
        ViewHelper.getInstance().setScaledSize(cutLine, screenWidth, ScreenDimens.intScale, 80);

        View timeBtnLayout = rootView.findViewById(R.id.userHome_goRequest_time_Btn);
        ViewHelper.getInstance().setScaledSize(timeBtnLayout, screenWidth, 100, 100);
        timeBtnLayout.setOnClickListener(this);

        ImageView timeIv = (ImageView) rootView.findViewById(R.id.userHome_goRequest_time);
        ViewHelper.getInstance().setScaledSize(timeIv, screenWidth, 64, 64);
        ViewHelper.getInstance().setBackgroundRes(timeIv, R.drawable.ic_time_dark);

        locationIcon = (ImageView) rootView.findViewById(R.id.userHomeMyLocationIv);
        // The pin is sized here, but its visibility changes only once a location fix exists.
        ViewHelper.getInstance().setScaledSize(locationIcon, screenWidth, 100, 100);
        // A view built again after the first fix (coming back from another page) shows the pin.
        if (firstPosition != null) {
            locationIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the panel when the delivery list is empty. Otherwise it shows the panel with the
     * unread count from the reply and hands it the current orders.
     */
    private void updateOrderView(int unReadMessages) {
        if (orders.size() == 0) {
            orderView.setVisibility(View.GONE);
        } else {
            orderView.setVisibility(View.VISIBLE);
            orderView.setTitlePoint(unReadMessages);
            orderView.setAdapterData(orders);
        }
    }

    /**
     * Shows the update dialog only when the server's version code is higher than the installed
     * one. For update type 0, a time stored in PrefStore is first compared with elapsedRealtime: a
     * stored 9000 against an elapsed 5000 returns without a dialog, while a stored 4000 lets it
     * through. Other update types skip that comparison.
     */
    private void checkAppUpdate(int iAndroidVersion) {
        Logger.verbose(TAG, "____iAndroidVersion______" + iAndroidVersion);
        int currentVersion = CommonUtil.getVersionCode(getContext());
        Logger.verbose(TAG, "____currentVersion______" + currentVersion);

        if (currentVersion < iAndroidVersion) {
            if (updateType == 0) {
                long getUpdateVersionDate = PrefStore.getRealTime();
                long currentRealTime = SystemClock.elapsedRealtime();
                Logger.verbose(TAG, "____getUpdateVersionDate_____" + getUpdateVersionDate);
                if (getUpdateVersionDate - currentRealTime > 0) {
                    return;
                }
            }

            // The dialog is built once and reused, so later calls show it with the message and
            // type it was first built with.
            if (updateDialog == null) {
                updateDialog = new AppUpdateDialog(getActivity(), updateMessage, updateType);
            }
            updateDialog.show();
        }
    }

    /**
     * Binds the order panel and routes its row actions to modal pages in ModalActivityContainer.
     * The container is told the fragment class by name and receives its arguments under
     * ARGUMENT_KEY.
     */
    private void initOrderView() {
        orderView = (UserOrderView) rootView.findViewById(R.id.userHome_main_orderView);
        orderView.setActionInterface(new UserOrderView.ActionListener() {
            @Override
            public void onSignStatusClick(int orderId, int orderStatus) {
                Intent i = new Intent(getActivity(), ModalActivityContainer.class);

                String contentFragment = ModalActivityContainer.ARGUMENT_KEY;
                Bundle argument;

                // Status 4 opens the comment page for that order; every other status opens the
                // order detail page.
                if (orderStatus == 4) {
                    i.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderComment");
                    argument = UserOrderComment.newArguments(orderId);
                } else {
                    i.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
                    argument = UserOrderMain.newArguments(orderId);
                }

                i.putExtra(contentFragment, argument);
                startActivity(i);
            }

            @Override
            public void onClose() {
                orderView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 初始化地图配置
     */
    private void initMap() {
        // Needs mapView to have received onCreate, which onCreateView does just before calling
        // this. Rotation, scale bar, compass and zoom buttons are off, and the built-in location
        // layer stays off because the fragment runs its own location client.
        aMap = mapView.getMap();
        aMap.getUiSettings().setScrollGesturesEnabled(true);//滑动位移
        aMap.getUiSettings().setTiltGesturesEnabled(true);//倾斜角
        aMap.getUiSettings().setRotateGesturesEnabled(false);//旋转角

        aMap.getUiSettings().setScaleControlsEnabled(false);//比例尺
        aMap.getUiSettings().setCompassEnabled(false);//指南针
        aMap.getUiSettings().setZoomControlsEnabled(false);//伸缩键

        aMap.setMyLocationEnabled(false);

        // 覆盖物点击
        aMap.setOnMarkerClickListener(marker -> true);
        // 触控事件, 改变mapCenter的图标
        aMap.setOnMapTouchListener((MotionEvent motionEvent) -> {
            // Swaps the centre pin to its pressed image while a finger is down and back when it
            // lifts; other actions, such as moves, leave it unchanged.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    locationIcon.setImageResource(R.drawable.ic_map_location_press);
                    break;
                case MotionEvent.ACTION_UP:
                    locationIcon.setImageResource(R.drawable.ic_map_location);
                    break;
                default:
                    break;
            }
        });

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Intermediate camera changes are ignored, so only a finished move updates the
                // centre and redraws the flags.
                centerPosition = cameraPosition.target;
                Logger.debug(TAG, "in Camera change");
                refreshCourierMarkers();
            }
        });
    }

    /**
     * Opens the request page in a modal container and passes packageText. That text is the
     * present-time string unless the time dialog last set a chosen time.
     */
    private void startRequestActivity() {
        Intent i = new Intent(getActivity(), ModalActivityContainer.class);
        i.putExtra("contentFragment", "com.valderix.fro.user.request.UserRequestMain");
        Bundle argument = UserRequestMain.buildArguments(packageText);
        i.putExtra(ModalActivityContainer.ARGUMENT_KEY, argument);
        startActivity(i);
    }

    /**
     * Requests the user's deliveries with no parameters; onSuccess rebuilds orders from the reply
     * and refreshes the panel.
     */
    private void loadDeliveryList() {
        HashMap<String, String> params = new HashMap<>();
        webUtil.sendRequest("getuserdeliverylist", params, null, true, true, this);
    }

    /**
     * Draws courier flags only when a first fix exists, the map centre lies within 10000 m of it
     * and GPS is on; otherwise every marker is removed. Panning 12 km away, or turning GPS off,
     * clears all flags until the centre is back in range. Both branches call aMap.clear(), so each
     * call replaces the old flags rather than adding to them.
     */
    private void refreshCourierMarkers() {
        if ((firstPosition != null) && (centerPosition != null) &&
                (AMapUtils.calculateLineDistance(firstPosition, centerPosition) < 10000)
                && LocationUtils.isGpsEnabled(getContext())) {
            aMap.clear();
            Logger.debug(TAG, "adding couriers " + couriers.size());
            for (int i = 0; i < couriers.size(); i++) {
                // Courier coordinates arrive as strings and are parsed one courier at a time;
                // Double.parseDouble throws on a value that is not a number.
                final LatLng centerOfKarma =
                        new LatLng(Double.parseDouble(couriers.get(i).iLat), Double.parseDouble(couriers.get(i).iLon));
                // The flag bitmap is decoded again for each courier, sampled to flagWidth.
                final BitmapDescriptor flagIcon = BitmapDescriptorFactory.fromBitmap(BitmapUtil.getInstance()
                        .decodeSampledResource(getResources(), R.drawable.user_home_express_flag, flagWidth));
                // Anchor (0.5, 1.0) places the flag's bottom centre on the courier's point.
                final MarkerOptions markerOptions = (new MarkerOptions())
                        .icon(flagIcon)
                        .anchor(0.5f, 1.0f)
                        .position(centerOfKarma)
                        .draggable(false);
                aMap.addMarker(markerOptions)
                        .setTitle("courier");

            }

        } else {
            aMap.clear();
            Logger.debug(TAG, String.format(Locale.getDefault(), "mFirstPosition %b, currentCenterPosition %b, distance %f, GPS %b",
                    firstPosition != null, centerPosition != null, AMapUtils.calculateLineDistance(firstPosition, centerPosition),
                    LocationUtils.isGpsEnabled(getContext())));
        }
    }

    /**
     * Closes any settings dialog left from an earlier denial, then asks again for fine and coarse
     * location under request code 4. Both permission callbacks check for that code.
     */
    private void requestLocationPermission() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        PermissionUtil.requestFragmentPermissions(this, 4,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                false);
    }

    /**
     * Builds the client once, with continuous updates every 20000 ms, high-accuracy mode and the
     * location cache off, then starts it. On an existing client, a call only starts it again.
     */
    private void startLocating() {
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            locationClient.setLocationListener(locationListener);
            option.setOnceLocation(false);
            option.setInterval(20000);
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setLocationCacheEnable(false);
            locationClient.setLocationOption(option);
        }
        locationClient.startLocation();
    }

    /**
     * Stops and destroys the client, then drops the reference so the next startLocating builds a
     * fresh one.
     */
    private void stopLocating() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * Permission is requested on every start. The grant callback restarts location, which onPause
     * stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        Logger.verbose(TAG, "onStart checkPermission");
        requestLocationPermission();
    }

    /**
     * Needs a non-empty activityUrl and showActivity of 1, and returns if PrefStore records the
     * event as shown. The flag is stored before the poster loads, so a later homepage reply also
     * returns early.
     */
    private void showActivityPopup() {
        if (activityUrl == null || TextUtils.isEmpty(activityUrl)) return;

        if (showActivity != 1) return;

        if (PrefStore.hasShownEvent()) return;

        PrefStore.setEventShown(true);

        activityPopup = new PosterDialog(getActivity(),
                activityUrl, isClick, clickUrl, clickType, notifiId);
        activityPopup.loadPoster();
    }

    /**
     * Reached through PermissionUtil after onRequestPermissionsResult. For code 4 it clears any
     * settings dialog and starts location.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 4) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }
            startLocating();
        }
    }

    /**
     * A failed request, whether homepage or delivery list, only logs the codes, hides loading and
     * lets ErrorHandler show the message. Lists and markers keep their previous content.
     */
    @Override
    public void onError(String api, int i, int i1, String s) {
        Logger.warn(TAG, String.format(Locale.getDefault(),
                "api:\t%s \ngenericErrorCode:\t%d\ndetailErrorCode:\t%d\nerrorMessage: %s",
                api, i, i1, s));
        hideLoading();
        ErrorHandler.showError(i, s);
    }

    /**
     * Routes replies by api name, ignoring case, to the courier or the delivery handling.
     */
    @Override
    public void onSuccess(String api, String result) {
        Logger.debug(TAG, "didFinishLoading");

        Gson gson = new Gson();
        if (api.equalsIgnoreCase("getuserhomepage")) {
            Logger.verbose(TAG, "getuserhomepage JSON " + result);

            ResultData.getCourierInfo couriersData = gson.fromJson(result, ResultData.getCourierInfo.class);

            // The courier list is cleared before refilling, so a reply with a null or empty list
            // leaves no flags after the redraw.
            couriers.clear();

            if (couriersData.iCourierList != null && couriersData.iCourierList.size() > 0) {
                couriers.addAll(couriersData.iCourierList);
            }
            Logger.debug(TAG, "in didfinishloading");
            refreshCourierMarkers();

            // updateMessage and updateType must be set before checkAppUpdate, which reads them
            // when it builds the dialog.
            updateMessage = couriersData.iAndroidUpdateMsg;
            updateType = couriersData.iAndroidUpdate;

            checkAppUpdate(couriersData.iAndroidVersion);

            showActivity = couriersData.iShowActivity;

            if (couriersData.iShowActivity == 1) {
                activityUrl = couriersData.iActivityURL;
                clickUrl = couriersData.iClickURL;
                isClick = couriersData.iIsClick;
                clickType = couriersData.iClickType;
                notifiId = couriersData.iNotifiId;
            }

            // Called on every homepage reply; the checks in showActivityPopup decide whether
            // anything appears.
            showActivityPopup();

        } else if (api.equalsIgnoreCase("getuserdeliverylist")) {
            Logger.verbose(TAG, "getuserdeliverylist JSON " + result);

            ResultData.getOrderInfo orderData = gson.fromJson(result, ResultData.getOrderInfo.class);

            // The same clear-then-fill rule as for couriers applies: an empty reply hides the
            // order panel.
            orders.clear();

            if (orderData.iDeliveryList != null && orderData.iDeliveryList.size() > 0) {
                orders.addAll(orderData.iDeliveryList);
            }
            updateOrderView(orderData.iHadNew);
        }
    }

    /**
     * 更新抽屉NavigationView上通知, 优惠券图标的显示或隐藏
     */
    public void setDotVisible(boolean hasNotiRedDot, boolean hasNewCoupon) {
        // The dot follows hasNotiRedDot alone.
        dotView.setVisibility(hasNotiRedDot ? View.VISIBLE : View.GONE);
    }

    /**
     * Public entry that reloads the delivery list on demand, apart from the reload in onResume.
     */
    public void refresh() {
        // 刷新投递单列表
        loadDeliveryList();
    }

    /**
     * For code 4, shows a dialog that leads to the app settings when the system will not show a
     * rationale for either location permission, as happens once the user has chosen not to be
     * asked again. Cancel does nothing.
     */
    @Override
    public void onPermissionDenied(int requestCode) {
        if (requestCode == 4) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionDialog = new CommonAlertDialog(getActivity(), false,
                        getString(R.string.reminder),
                        getString(R.string.Permission_location_setting),
                        getString(R.string.cancel),
                        getString(R.string.certain));
                permissionDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {
                        CommonUtil.openAppSettings(getContext(), false);
                    }
                });
                permissionDialog.show();
            }
        }
    }

    /**
     * Starts the location service with the application context as soon as the fragment attaches,
     * separately from the map's own client.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocationService.startLocationServer(ExpressApplication.getInstance().getAppContext());
    }

    @Override
    public void onClick(View v) {
        // Every action except the drawer button needs both cached login info and an active
        // session; without them the click does nothing.
        switch (v.getId()) {
            case R.id.userHome_main_naviLeftBtn:
                container.setDrawerOpen(true);
                break;
            case R.id.userHome_main_naviRightBtn:
                if (loginUserInfo != null) {
                    if (!SessionUtil.getInstance().isLoggedIn()) return;
                    // The lookup dialog and its listener are created once and reused on later
                    // taps.
                    if (orderListDialog == null) {
                        orderListDialog = new QueryOrderDialog(getActivity());
                        orderListDialog.setOnOrderFoundListener((orderCheckData) -> {
                            CommonUtil.trackEvent("userHome_lookUp_order", null);
                            // iIsOwn 1 opens the user's own order in a modal detail page; any
                            // other value shows the found order in this container through
                            // replaceFragment.
                            if (orderCheckData.iIsOwn == 1) {
                                // 订单, 自己的
                                Intent i = new Intent(getActivity(), ModalActivityContainer.class);
                                i.putExtra("contentFragment", "com.valderix.fro.user.orderDetail.UserOrderMain");
                                Bundle argument = UserOrderMain.newArguments(orderCheckData.iOrderInfo.iDeliveryId);
                                i.putExtra(ModalActivityContainer.ARGUMENT_KEY, argument);
                                startActivity(i);
                            } else {
                                // 订单, 非自己的
                                UserOrderFind fragment = UserOrderFind.newInstance(orderCheckData.iOrderInfo);
                                container.replaceFragment(fragment, true, true, false);
                            }
                        });
                    }
                    orderListDialog.show();
                }
                break;
            case R.id.userHome_goRequest_goWhere:
                // 立即下单, 地址编辑
                if (loginUserInfo != null) {
                    if (!SessionUtil.getInstance().isLoggedIn()) return;
                    CommonUtil.trackEvent("userHome_goWhereBtn_click", null);
                    startRequestActivity();
                }
                break;
            case R.id.userHome_goRequest_time_Btn:
                // 未来时间下单
                if (loginUserInfo != null) {
                    if (!SessionUtil.getInstance().isLoggedIn()) return;
                    CommonUtil.trackEvent("userHome_timeBtn_click", null);
                    // The order panel is hidden while the time dialog is open; onDismissed shows
                    // it again when there are orders.
                    orderView.setVisibility(View.GONE);
                    showRequestDialog(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs before onCreateView, so the order and courier lists exist before any view or callback
     * reads them. The host activity is cast to ContentHost here, and packageText starts as the
     * present-time string.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (container == null) {
            container = (ContentHost) getActivity();
        }
        orders = new ArrayList<>();
        couriers = new ArrayList<>();
        packageText = getString(R.string.userRequest_package_present);
    }

    /**
     * The parameter named container shadows the field, so the host is reached below as
     * this.container. Views are set up before the map so that initMap finds locationIcon in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_home_main, container, false);

        initViews();
        initOrderView();

        gpsWarnView = (UserGpsWarnView) rootView.findViewById(R.id.userHome_gpsHintView);

        mapView = (TextureMapView) rootView.findViewById(R.id.userHome_main_mapView);
        mapView.onCreate(savedInstanceState);
        initMap();

        // The login info is read once from the session and then kept for the click checks.
        if (loginUserInfo == null) {
            loginUserInfo = SessionUtil.getInstance().getLoginUserInfo();
        }

        if (this.container instanceof RootContainerActivity) {
            RootContainerActivity activity = (RootContainerActivity) this.container;
            // The dot shows when either the discount flag or the notification flag on the host is
            // 1.
            setDotVisible(activity.discountRedDot == 1 || activity.notiRedDot == 1, activity.notiRedDot == 1);

            activity.refreshCoinBalance();
        }

        return rootView;
    }

    /**
     * Releases a client that onPause has not already destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    /**
     * Cancels both pending requests so no reply reaches onSuccess after the map and panel are torn
     * down, then destroys the map view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webUtil != null)
            webUtil.cancelRequests("getuserhomepage", "getuserdeliverylist");
        mapView.onDestroy();
    }

    /**
     * Location stops on every pause and restarts only after the permission request in onStart is
     * granted again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // The countdowns are paused on pause and resumed in onResume.
        orderView.pauseCountdowns();
        stopLocating();
    }

    /**
     * Hands the raw result to PermissionUtil, which calls onPermissionGranted or
     * onPermissionDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Reloads deliveries on every return to the screen, resumes the panel countdowns and redraws
     * flags from the couriers already held.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Before the first fix there is no position to move to; the fix moves the camera itself.
        if (currentPosition != null)
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));

        loadDeliveryList();
        orderView.resumeCountdowns();

        // The GPS warning shows only while GPS is off and PrefStore does not record the warning as
        // closed.
        gpsWarnView.setWarnVisible(!PrefStore.hasShownClosed() &&
                !LocationUtils.isGpsEnabled(getContext()));

        Logger.debug(TAG, "in onResume");
        refreshCourierMarkers();
    }

    /**
     * Forwards the state to the map view, whose onCreate in onCreateView receives it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
