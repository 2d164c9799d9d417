/*
 * Shows a customer's delivery order: a map with sender, receiver and courier markers, and a bottom
 * sheet of order details whose layout depends on the sign status. onResume sets up the map once
 * and starts polling the order detail every 60 seconds through requestOrderDetail. Each response
 * is parsed into orderInfo by handleDetailResult. refreshViews then picks a show*Status method,
 * which fills the sheet and calls drawRoute to rebuild the map. A detail response that arrives
 * while the fragment's transition animation runs is held in pendingResponse and applied when the
 * animation ends. Buttons and dialogs start the cancel-reason and cancel-delivery requests, whose
 * results also come back through onSuccess and onError. onPause stops polling and the payment
 * countdown, and onDestroyView cancels the requests and releases the map.
 */
package com.valderix.fro.user.orderDetail;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.applyCourier.PictureModeDialog;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.comment.CommentListPage;
import com.valderix.fro.comment.UserCommentMain;
import com.valderix.fro.container.BaseActivity;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.customServer.CustomServerFragment;
import com.valderix.fro.expressUser.orderdetail.MarkerInfoWindowAdapter;
import com.valderix.fro.expressUser.util.DecimalUtils;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.message.ChatMsgListPage;
import com.valderix.fro.user.dialog.BottomMenuDialog;
import com.valderix.fro.user.dialog.CancelReasonDialog;
import com.valderix.fro.user.payment.UserPaymentMain;
import com.valderix.fro.user.request.MapLocationView;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.wxapi.ShareBundleKeys;
import com.valderix.fro.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Every request this fragment sends passes itself as the WebUtil.ResultListener, so onSuccess and
 * onError must tell the replies apart by request name. As a PermissionGrant it receives the result
 * that PermissionUtil reports for request code 10.
 */
public class UserOrderMain extends BaseFragment implements WebUtil.ResultListener, PermissionUtil.PermissionGrant {

    private static final String TAG = UserOrderMain.class.getSimpleName();

    /**
     * Makes initMap run only once for each created view; onDestroyView clears it so a recreated
     * view gets its map set up again.
     */
    private boolean mapInitialized = false;
    /**
     * Read from the "iDeliveryId" argument in onCreate and left at zero when no arguments were
     * given; it is used for every detail request, including the polled ones.
     */
    private int deliveryId;
    /**
     * Replaced by each detail response, and it can become null when a response carries no order
     * info; every status view and every click handler reads from it.
     */
    private ContentData.OrderDetailInfo orderInfo;
    /**
     * True between onAnimationStart and onAnimationEnd of the fragment transition; while it is
     * set, detail responses are held back instead of being rendered.
     */
    private boolean animating = false;
    /**
     * Marks that pendingResponse holds an unrendered detail response. Only the last one is kept,
     * because a later response overwrites an earlier one.
     */
    private boolean hasPendingResponse = false;
    private String pendingResponse;
    private IWXAPI wxApi;
    private String shareText;
    /**
     * Built on the first WX share and reused afterwards, so later shares carry the text built from
     * orderInfo at that first share.
     */
    private Bundle shareBundle;
    /**
     * Lets unregisterShareReceiver be called more than once without unregistering twice.
     */
    private boolean receiverRegistered;
    private AMap aMap;
    private RouteSearch routeSearch;
    /**
     * Only driving results are handled, because drawRoute only issues DriveRouteQuery searches;
     * the bus, walk and ride callbacks stay empty.
     */
    private RouteSearch.OnRouteSearchListener routeListener = new RouteSearch.OnRouteSearchListener() {
        @Override
        public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

        }

        @Override
        public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {
            // The search runs asynchronously, so the result can arrive after onDestroyView has set
            // aMap to null; the null check skips drawing in that case.
            if (i == AMapException.CODE_AMAP_SUCCESS && aMap != null) {
                PolylineOptions options = new PolylineOptions();
                options.color(getResources().getColor(R.color.map_dottedLine_color));
                options.width(8);
                // Only the first returned path is drawn. The polylines of its steps are joined in
                // order into a single line, so the route shows as one continuous stroke.
                DrivePath drivePath = driveRouteResult.getPaths().get(0);
                for (DriveStep step : drivePath.getSteps()) {
                    for (LatLonPoint point : step.getPolyline()) {
                        options.add(new LatLng(point.getLatitude(), point.getLongitude()));
                    }
                }

                // The polyline stays on the map until the next drawRoute calls aMap.clear, which
                // removes it along with all markers.
                aMap.addPolyline(options);
            }
        }

        @Override
        public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

        }

        @Override
        public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

        }
    };
    /**
     * Set by drawRoute each time it re-adds the markers; the map click listener reads these to
     * close open info windows.
     */
    private Marker startMarker;
    private Marker endMarker;
    private LatLng startLatLng;
    private LatLng endLatLng;
    /**
     * Parsed from the courier coordinates in every refreshViews call, so it follows the polled
     * courier position.
     */
    private LatLng courierLatLng;
    private Marker courierMarker;
    /**
     * Built lazily on the first marker tap and then shared by every marker.
     */
    private Animation scaleAnimation;
    /**
     * Handles the clicks of every button on the sheet. Cases that read orderInfo return early
     * until the first detail response has been handled. The dial and SMS cases set intent and
     * break to reach startActivity at the end; every other case returns.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {

                case R.id.userOrderDetailBackBtn:
                    // finishActivity stops the payment countdown before finishing the host
                    // activity.
                    finishActivity();
                    return;
                case R.id.userOrderDetailCourierAvatar:
                case R.id.userOrderDetailCourierNameHint:
                case R.id.userOrderDetailCourierNameTv:
                    if (!orderLoaded) {
                        return;
                    }
                    // Opens the courier's comment list; the avatar, the name hint and the name all
                    // lead here.
                    BaseFragment fragment = CommentListPage.newInstance(0, orderInfo.iCourierUid);
                    host.replaceFragment(fragment, true, true, false);
                    return;
                case R.id.userOrderDetailPhoneCallBtn:
                    if (!orderLoaded) {
                        return;
                    }
                    CommonUtil.trackEvent("userOrder_contactCourier_phone", null);
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call, so this path needs no CALL_PHONE permission.
                    Uri uri = Uri.parse("tel:" + orderInfo.iCourierMobile);
                    intent = new Intent(Intent.ACTION_DIAL, uri);
                    break;
                case R.id.userOrderDetailPhoneTextBtn:
                    if (!orderLoaded) {
                        return;
                    }
                    CommonUtil.trackEvent("userOrder_contactCourier_sms", null);
                    // The smsto scheme with ACTION_VIEW opens a text message addressed to the
                    // courier's mobile number.
                    uri = Uri.parse("smsto:" + orderInfo.iCourierMobile);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    break;
                case R.id.userOrderDetailMessageBtn:
                    if (!orderLoaded) {
                        return;
                    }
                    CommonUtil.trackEvent("userOrder_contactCourier_appMsg", null);
                    // Opens the in-app chat with the courier for this delivery. The page is pushed
                    // through the host with the same flags that the other navigation cases use.
                    fragment = ChatMsgListPage.newInstance(orderInfo.iCourierUid, orderInfo.iDeliveryId,
                            orderInfo.iAvatarURL, true, false);
                    host.replaceFragment(fragment, true, true, false);
                    return;
                case R.id.userOrderDetailCallReceiverBtn:
                    if (!orderLoaded) {
                        return;
                    }
                    // Dials the receiver, but logs the same tracking event as calling the courier.
                    CommonUtil.trackEvent("userOrder_contactCourier_phone", null);
                    uri = Uri.parse("tel:" + orderInfo.iReceiverMobile);
                    intent = new Intent(Intent.ACTION_DIAL, uri);
                    break;
                case R.id.userOrderDetailPayBtn:
                    if (!orderLoaded) {
                        return;
                    }
                    // The payment page gets the fee and the discount as strings, plus the end time
                    // that limits payment.
                    fragment = UserPaymentMain.newInstance(orderInfo.iDeliveryId,
                            String.valueOf(orderInfo.iFee), String.valueOf(orderInfo.iDiscountMoney), orderInfo.iEndTime, true);
                    host.replaceFragment(fragment, true, true, false);
                    return;
                case R.id.userOrderDetailOrderCodeTv:
                    if (!orderLoaded) {
                        return;
                    }
                    // Copies the order code to the clipboard. A toast reports success even when
                    // the clipboard service was not available.
                    ClipboardManager clipboardManager = (ClipboardManager)
                            getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("Order", orderInfo.iOrderformCode);
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(clipData);
                    }
                    ViewHelper.getInstance().showToast(getString(R.string.userOrder_copy_success));
                    return;
                case R.id.userOrderDetailStateTv:
                    if (!orderLoaded) {
                        return;
                    }
                    // Only status 4 opens the comment page; in every other status a tap on the
                    // status label does nothing.
                    if (orderInfo.iSignStatus != 4) {
                        return;
                    }
                    fragment = UserCommentMain.newInstance(orderInfo.iDeliveryId,
                            orderInfo.iCourierUid, orderInfo.iAvatarURL, orderInfo.iCourierName,
                            "" + orderInfo.iStarRating, orderInfo.iLabelList);
                    host.replaceFragment(fragment, true, true, false);
                    return;
                case R.id.userOrderDetailDealTurnBackBtn:
                    if (!orderLoaded) {
                        return;
                    }
                    CommonUtil.trackEvent("userOrder_detail_dealRefuseSign", null);
                    // The dialog receives webUtil and sends its own request, then reports back
                    // through RefuseResultListener.
                    UserCancelDialog cancelDialog = new UserCancelDialog(getActivity(), orderInfo.iCourierName, orderInfo.iReceiverName,
                            orderInfo.iRefuseReason, orderInfo.iImage, false, orderInfo.iDeliveryId, webUtil);
                    cancelDialog.setListener(new UserCancelDialog.RefuseResultListener() {
                        @Override
                        public void onRefused() {
                            // Hides the handle button at once. The change to iIsRefused is local
                            // and lasts only until the next detail response replaces orderInfo.
                            orderInfo.iIsRefused = 0;
                            dealTurnBackBtn.setVisibility(View.GONE);
                        }

                        @Override
                        public void onCancelled() {
                            // 进入支付页面
                            BaseFragment fragment = UserPaymentMain.newInstance(orderInfo.iDeliveryId,
                                    String.valueOf(orderInfo.iRefusedMoney), String.valueOf(orderInfo.iRefusedDiscountMoney),
                                    orderInfo.iEndTime, true);
                            host.replaceFragment(fragment, true, true, false);
                        }
                    });
                    cancelDialog.show();
                    return;
                case R.id.userOrderDetailPriceLayout:
                    // Shows the price breakdown built from the current orderInfo.
                    PriceDialog priceDialog = new PriceDialog(getContext(), orderInfo);
                    priceDialog.show();
                    return;
                case R.id.userOrderDetailMoreMenuBtn:
                    if (!orderLoaded) {
                        return;
                    }
                    // The more menu offers cancelling the pickup or contacting customer service.
                    showMoreMenu();
                    return;
                default:
                    return;
            }
            // Reached only by the phone-call, SMS and receiver-call cases, which set intent and
            // break.
            startActivity(intent);
        }
    };
    /**
     * Allows only one detail request in flight. handleDetailResult clears it, and so does onError
     * for a failed detail request. While a response is held during an animation it stays set, so
     * polls are skipped until that response is handled.
     */
    private boolean requesting;
    /**
     * Tells refreshRunnable whether to keep running; startRefresh sets it and stopRefresh clears
     * it.
     */
    private boolean polling;
    /**
     * Keeps startPayCountdown from posting a second ticking runnable; stopPayCountdown clears it.
     */
    private boolean countingDown;
    /**
     * Seconds left to pay. startPayCountdown sets it and each tick lowers it by one.
     */
    private int payCountdown;
    private Handler refreshHandler;
    private Handler countdownHandler;
    /**
     * False until the first detail response has been handled. It gates most click cases and tells
     * handleDetailResult when to set the sheet's initial state.
     */
    private boolean orderLoaded;
    /**
     * True between onAttach and onDetach. The countdown checks it because getString needs an
     * attached fragment.
     */
    private boolean attached;
    /**
     * Requests the detail and then schedules itself again 60 seconds later. stopRefresh removes
     * the waiting post, and the polling check stops a run that had already been taken off the
     * queue.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!polling) {
                return;
            }
            // If the previous request is still in flight, requestOrderDetail drops this call, so
            // slow replies never pile up.
            requestOrderDetail(deliveryId);
            if (refreshHandler != null) {
                refreshHandler.postDelayed(refreshRunnable, 60 * 1000);
            }
        }
    };
    /**
     * Receives the share result broadcast. A "sharesuccess" extra of "1", "0" or "-1" shows a
     * success, cancel or failure toast; a missing extra or any other value shows nothing.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "Received Share Result");
            String share_result = intent.getStringExtra("sharesuccess");
            if (share_result == null) {
                return;
            }
            if (share_result.equalsIgnoreCase("1")) {
                ViewHelper.getInstance().showToastRes(R.string.share_success);
            } else if (share_result.equalsIgnoreCase("0")) {
                ViewHelper.getInstance().showToastRes(R.string.share_code_cancel);
            } else if (share_result.equalsIgnoreCase("-1")) {
                ViewHelper.getInstance().showToastRes(R.string.share_code_failed);
            }
        }
    };
    /**
     * Icon frame caches for the walk, bike and car courier markers. Each is filled once by
     * buildCourierIcons and emptied by resetState.
     */
    private ArrayList<BitmapDescriptor> walkIcons;
    private ArrayList<BitmapDescriptor> bikeIcons;
    private ArrayList<BitmapDescriptor> carIcons;
    private ContentHost host;

    /**
     * Uses the picture-mode dialog's buttons as share targets: the camera button shares through WX
     * and the album button by SMS. The circle button does nothing.
     */
    private PictureModeDialog.PictureModeListener wxShareListener = new PictureModeDialog.PictureModeListener() {
        @Override
        public void onCameraClick() {// 微信
            // The WX API object is created on the first share and kept for later ones.
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", false);
            }
            // Without the WX app installed, a toast is shown and nothing is shared or tracked.
            if (!wxApi.isWXAppInstalled()) {
                ViewHelper.getInstance().showToast(getString(R.string.invalid_wechat_app));
                return;
            }
            if (shareBundle == null) {
                shareText = getString(R.string.share_receiveCode_descri,
                        orderInfo.iSignCode, orderInfo.iOrderformCode, ScreenDimens.downloadUrl, orderInfo.iCourierMobile);
                shareBundle = ShareBundleKeys.buildShareBundle(
                        getString(R.string.share_receiveCode_title), shareText, R.drawable.ic_share_wx, "");
            }
            // The share activity reports its outcome through the local broadcast that
            // shareReceiver listens for.
            WXEntryActivity.launch(getContext(), shareBundle, false, 1);
            CommonUtil.trackEvent("userOrder_shareSignCode_weChat", null);
        }

        @Override
        public void onCircleClick() {

        }

        @Override
        public void onAlbumClick() {// 短信
            // Unlike the WX path, the SMS text is built again on every tap. It is addressed to the
            // receiver's mobile number, and the sms_body extra fills in the message.
            shareText = getString(R.string.share_receiveCode_descri,
                    orderInfo.iSignCode, orderInfo.iOrderformCode, ScreenDimens.downloadUrl, orderInfo.iCourierMobile);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + orderInfo.iReceiverMobile));
            intent.putExtra("sms_body", shareText);
            startActivity(intent);
            CommonUtil.trackEvent("userOrder_shareSignCode_sms", null);
        }
    };
    /**
     * Ticks once a second: it shows the remaining seconds and then lowers the count. Starting from
     * 3, it shows 3, 2 and 1, and on the fourth run it finds 0 and marks the payment as expired.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (!countingDown) {
                return;
            }
            // A tick that comes after onDetach stops without posting again, which ends the
            // countdown loop.
            if (!attached) {
                return;
            }
            // If the end time has already passed when counting starts, the count is zero or
            // negative and the first tick expires the payment at once.
            if (payCountdown <= 0) {
                ViewHelper.getInstance().showToast(getString(R.string.userOrder_overPayTime));
                payBtn.setClickable(false);
                payBtn.setEnabled(false);
                payBtn.setText(getString(R.string.userOrder_overPayTime));
                // Clears countingDown so that a later startPayCountdown call can start a new
                // countdown.
                stopPayCountdown();
                return;
            }
            payBtn.setText(getString(R.string.userOrder_wait_pay, "" + payCountdown));
            payCountdown--;
            if (countdownHandler != null) {
                countdownHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A fragment needs a public no-argument constructor so the framework can recreate it; the
     * delivery id comes in through the arguments instead.
     */
    public UserOrderMain() {
    }

    /**
     * The "iDeliveryId" key here must match the one onCreate reads.
     */
    @NonNull
    public static Bundle newArguments(int deliveryId) {
        Bundle arguments = new Bundle();
        arguments.putInt("iDeliveryId", deliveryId);
        return arguments;
    }

    /**
     * Shows or hides the two order-info sections and the remark together. The status methods that
     * show them then decide on the remark again from iRemarks.
     */
    private void setDetailVisibility(int status) {
        sectionA.setVisibility(status);
        sectionB.setVisibility(status);
        remarkTv.setVisibility(status);
    }

    /**
     * Shows or hides the payment summary and the pay button section; only the unpaid status shows
     * them.
     */
    private void setPayVisibility(int status) {
        sectionPayInfo.setVisibility(status);
        sectionPay.setVisibility(status);
    }

    /**
     * Results come back to onSuccess or onError under the name "usergetorderdetail".
     */
    private void requestOrderDetail(int deliveryId) {
        Logger.debug(TAG, "isRequesting======" + requesting);
        if (requesting) {
            return;
        }
        requesting = true;
        HashMap<String, String> map = new HashMap<>();
        map.put("deliveryId", "" + deliveryId);
        webUtil.sendRequest("usergetorderdetail", map, null, true, true, this);
    }

    /**
     * Runs from onResume the first time after bindViews and mapView.onCreate. It must run before
     * drawRoute, which needs aMap and routeSearch.
     */
    private void initMap() {
        aMap = mapView.getMap();

        aMap.setTrafficEnabled(false);
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(getContext()));
        // Sets the courier icon and a one-second interval on the my-location style, but
        // showMyLocation(false) keeps the device's own location marker hidden.
        MyLocationStyle locationStyle = new MyLocationStyle()
                .myLocationIcon(BitmapDescriptorFactory.fromBitmap(DrawableUtils.toBitmap(getResources(), R.drawable.ic_courier_position)))
                .interval(1000)
                .showMyLocation(false);
        aMap.setMyLocationStyle(locationStyle);

        //添加地图绘制回调函数来控制动画速度
        setupMapRenderer();

        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        // Rotation is turned off so the map stays north-up; the left and right choice of courier
        // icon in drawRoute assumes that.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        // A tap on empty map closes the info window of any of the three markers that has one open.
        aMap.setOnMapClickListener(latLng -> {
            if (startMarker != null && startMarker.isInfoWindowShown()) {
                startMarker.hideInfoWindow();
            }
            if (endMarker != null && endMarker.isInfoWindowShown()) {
                endMarker.hideInfoWindow();
            }
            if (courierMarker != null && courierMarker.isInfoWindowShown()) {
                courierMarker.hideInfoWindow();
            }
        });
        // A tap on a marker toggles its info window and plays a short pulse when opening it.
        // Returning true marks the click as handled, so the map's default marker-click action does
        // not also run.
        aMap.setOnMarkerClickListener(marker -> {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                if (scaleAnimation == null) {
                    scaleAnimation = new ScaleAnimation(1, 1.4f, 1, 1.4f);
                    // The sine curve runs 0 to 1 to 0, so the scale grows from 1 to 1.4 at the
                    // midpoint and shrinks back. At a quarter of the time, sin(pi/4) is about
                    // 0.71, giving a scale near 1.28.
                    scaleAnimation.setInterpolator(interpolatedTime ->
                            (float) Math.sin(interpolatedTime * Math.PI));
                    scaleAnimation.setDuration(240);
                }
                marker.showInfoWindow();
                marker.setAnimation(scaleAnimation);
                marker.startAnimation();
            }
            return true;
        });

        // Drive route searches run asynchronously and deliver their results to routeListener.
        routeSearch = new RouteSearch(getActivity());
        routeSearch.setRouteSearchListener(routeListener);
    }

    /**
     * Turns a design-unit size into pixels through the screen width scale. With a scale of 1.5, 24
     * becomes 36.0.
     */
    private float scaleFloat(float v) {
        return ScreenDimens.widthScale * v;
    }

    /**
     * diff is in seconds, and the result shows the two largest units in parentheses after the
     * overtime prefix. 45 gives 45 seconds; 125 gives 2 minutes 5 seconds; 3725 gives 1 hour 2
     * minutes; 90000 gives 1 day 1 hour.
     */
    private String formatOverTime(long diff) {
        StringBuilder builder = new StringBuilder();
        if (diff < 60) {
            builder.append("(");
            builder.append(getString(R.string.userOrder_overTime));
            builder.append(diff);
            builder.append(getString(R.string.userOrder_overTime_second));
            builder.append(")");
            return builder.toString();
        } else {
            long minute = diff / 60;
            if (minute < 60) {
                long second = diff % 60;
                builder.append("(");
                builder.append(getString(R.string.userOrder_overTime));
                builder.append(minute);
                builder.append(getString(R.string.userOrder_overTime_minute));
                builder.append(second);
                builder.append(getString(R.string.userOrder_overTime_second));
                builder.append(")");
                return builder.toString();
            } else {
                // From here on, seconds are dropped and the hour count is taken from the whole
                // diff, so minutes must be reduced modulo 60.
                long hour = diff / (60 * 60);
                if (hour < 24) {
                    minute = minute % 60;
                    builder.append("(");
                    builder.append(getString(R.string.userOrder_overTime));
                    builder.append(hour);
                    builder.append(getString(R.string.userOrder_overTime_hour));
                    builder.append(minute);
                    builder.append(getString(R.string.userOrder_overTime_minute));
                    builder.append(")");
                    return builder.toString();
                } else {
                    // In the day branch, minutes are dropped as well and the hour is reduced
                    // modulo 24.
                    long dayUsed = diff / (60 * 60 * 24);
                    hour = hour % 24;
                    builder.append("(");
                    builder.append(getString(R.string.userOrder_overTime));
                    builder.append(dayUsed);
                    builder.append(getString(R.string.userOrder_overTime_day));
                    builder.append(hour);
                    builder.append(getString(R.string.userOrder_overTime_hour));
                    builder.append(")");
                    return builder.toString();
                }
            }
        }
    }

    /**
     * Converts the server time to local three times: as HH:mm for display, as a date for the day
     * comparison, and in the default form for the overdue check. The default form must parse as
     * yyyy-MM-dd HH:mm:ss, or the overdue suffix is skipped.
     */
    private String formatTime(String time) {
        StringBuilder builder = new StringBuilder();
        String time1 = DateHelper.getInstance().convertDateToLocal(time, null, "HH:mm");
        String date = DateHelper.getInstance().convertDateToLocal(time, null, "yyyy-MM-dd");
        String localTime = DateHelper.getInstance().convertDateToLocal(time, null, null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(System.currentTimeMillis());

        try {
            Date inputDate = format.parse(date);
            Calendar ca = Calendar.getInstance();
            ca.setTime(inputDate);
            int inputYear = ca.get(Calendar.YEAR);
            int nowYear = nowCalendar.get(Calendar.YEAR);
            // Only dates in the current year are compared by day of year. The same day gives the
            // today label and the next day gives the tomorrow label; anything else, including
            // yesterday or a date in next January, shows the full date followed by a space.
            if (inputYear == nowYear) {
                int inputDay = ca.get(Calendar.DAY_OF_YEAR);
                int nowDay = nowCalendar.get(Calendar.DAY_OF_YEAR);
                if ((inputDay - nowDay) == 0) {
                    builder.append(getString(R.string.time_selector_time_today));
                } else {
                    if ((inputDay - nowDay) == 1) {
                        builder.append(getString(R.string.time_selector_time_tomorrow));
                    } else {
                        builder.append(date);
                        builder.append(" ");
                    }
                }
            } else {
                builder.append(date);
                builder.append(" ");
            }

            // The clock time follows the label directly; only the full-date form puts a space
            // before it.
            builder.append(time1);

            // Adds the overdue suffix once the time has passed. For 10:00:00 read at 10:02:05,
            // diff is 125 seconds, which formats as 2 minutes 5 seconds.
            Date endDate = sdf.parse(localTime);
            long diff = System.currentTimeMillis() - endDate.getTime();
            diff /= 1000;
            if (diff > 0) {
                builder.append(formatOverTime(diff));
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * The dialog's first flag is true only for status 2; iIsCancle is passed so the dialog can
     * reflect an earlier cancel.
     */
    private void showMoreMenu() {
        BottomMenuDialog menuDialog;
        if (orderInfo.iSignStatus == 2) {
            menuDialog = new BottomMenuDialog(getContext(), true, orderInfo.iIsCancle);
        } else {
            menuDialog = new BottomMenuDialog(getContext(), false, orderInfo.iIsCancle);
        }
        menuDialog.setListener(new BottomMenuDialog.OnMenuClickListener() {
            @Override
            public void onCancel() {
                // An order already marked as cancelled ignores the cancel item.
                if (orderInfo.iIsCancle == 1) {
                    return;
                }
                CommonUtil.trackEvent("userOrder_detail_cancelPickup", null);
                CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false,
                        getString(R.string.userRequest_cancle_title),
                        getString(R.string.userRequest_cancle_msg),
                        getString(R.string.cancel),
                        getString(R.string.certain));
                dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {
                    }

                    @Override
                    public void onRightClick() {
                        // Starts the cancel chain. The reasons request leads onSuccess to show
                        // CancelReasonDialog, the chosen reason goes to cancelDelivery, and its
                        // success marks the order cancelled and loads the detail again.
                        requestCancelReasons();
                    }
                });
                dialog.show();
            }

            @Override
            public void onContact() {
                // 联系客服
                CommonUtil.trackEvent("userOrder_detail_callCustomerServer", null);
                CustomServerFragment.start(getActivity(), true);
            }
        });
        menuDialog.show();
    }

    /**
     * The reasons request sends no parameters; its reply is handled under "canceldeliveryreason".
     */
    private void requestCancelReasons() {
        Logger.debug(TAG, "getCancelReason");
        HashMap<String, String> map = new HashMap<>();
        webUtil.sendRequest("canceldeliveryreason", map, null, true, true, this);
    }

    /**
     * The reply is handled under "usercanceldelivery". It reads orderInfo, so it is only reachable
     * after an order has loaded.
     */
    private void cancelDelivery(int reasonId, String reason) {
        HashMap<String, String> map = new HashMap<>();
        map.put("deliveryId", "" + orderInfo.iDeliveryId);
        map.put("reasonId", "" + reasonId);
        map.put("reason", reason);
        webUtil.sendRequest("usercanceldelivery", map, null, true,
                true, this);
    }

    /**
     * Registered from onViewCreated and removed in onDestroyView. The action must match the one
     * the share activity broadcasts, and the app context ties the manager to the application
     * rather than this fragment.
     */
    private void registerShareReceiver() {
        // 分享结果接收
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valderix.fro.sharesuccess");
        LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
                .registerReceiver(shareReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * The flag check keeps a second call from unregistering a receiver that is not registered.
     */
    private void unregisterShareReceiver() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(ExpressApplication.getInstance().getAppContext())
                    .unregisterReceiver(shareReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Returns the cached frames when the list is not empty. Otherwise it renders one
     * MapLocationView per GIF frame, each with the status label, and uses the list as the marker's
     * frame animation. The cache is keyed only by delivery method, so the label text and facing
     * direction stay as first built until resetState clears the lists.
     */
    private ArrayList<BitmapDescriptor> buildCourierIcons(MarkerOptions options, ArrayList<BitmapDescriptor> icons, int resId) {
        if (icons == null) {
            icons = new ArrayList<>();
        }
        if (icons.size() > 0) {
            options.icons(icons);
            return icons;
        }

        String statusString = "";
        // The label follows the sign status. -2 and -1 show the courier label; 1 and 2 show the
        // pickup time, plus a second-order note when iIsSecondOrder is 1. 3 and 6 show the
        // predicted arrival, and 4 shows the sign time. Any other status leaves the label empty.
        switch (orderInfo.iSignStatus) {
            case -2:
            case -1:
                statusString = getString(R.string.courier_user);
                break;
            case 1:
            case 2:
                if (orderInfo.iIsSecondOrder == 1) {
                    statusString = getString(R.string.userOrder_pickTime)
                            + formatTime(orderInfo.iReserveTime)
                            + "\n" + getString(R.string.userOrder_second_orderInfo);
                } else {
                    statusString = getString(R.string.userOrder_pickTime)
                            + formatTime(orderInfo.iReserveTime);
                }
                break;
            case 3:
                statusString = getString(R.string.userOrder_predictTime)
                        + formatTime(orderInfo.iArriveTime);
                break;
            case 4:
                statusString = getString(R.string.userOrder_signTime)
                        + formatTime(orderInfo.iSignTime);
                break;
            case 6:
                statusString = getString(R.string.userOrder_predictTime)
                        + formatTime(orderInfo.iArriveTime);
                break;
            default:
                break;
        }

        try {
            // Decodes the GIF resource, and seekToFrameAndGet returns a bitmap of each frame for
            // the marker view.
            pl.droidsonroids.gif.GifDrawable gift = new pl.droidsonroids.gif.GifDrawable(getResources(), resId);
            Logger.debug(TAG, "gift.getNumberOfFrames()==" + gift.getNumberOfFrames());
            for (int i = 0; i < gift.getNumberOfFrames(); i++) {
                MapLocationView mapView = new MapLocationView(getContext(), true);
                mapView.setInfo(statusString);
                mapView.setCourierLogo(gift.seekToFrameAndGet(i));

                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(mapView);
                icons.add(descriptor);
            }
            // Releases the decoder once every frame has become a descriptor.
            gift.recycle();
        } catch (Exception e) {
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_courier_position);
            icons.add(descriptor);
        }
        options.icons(icons);

        return icons;
    }

    /**
     * Turns the drawable resource into a bitmap and sets it as the marker's single icon.
     */
    private void setMarkerIcon(MarkerOptions options, int resId) {
        Bitmap bitmap = DrawableUtils.toBitmap(getContext().getResources(), resId);
        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        assert bitmap != null;
        bitmap.recycle();
    }

    /**
     * Clears the whole map, which also removes the old route line, then re-adds the start and end
     * markers. When showCourier is set, it also adds the courier marker and a route search, and
     * finally fits the camera. send2Receiver picks the route target: the receiver while
     * delivering, otherwise the sender for pickup. It needs startLatLng, endLatLng and
     * courierLatLng from refreshViews.
     */
    private void drawRoute(boolean showCourier, boolean send2Receiver) {
        Logger.debug(TAG, "drawMapLine");
        aMap.clear();
        // 起点
        MarkerOptions startOptions = new MarkerOptions();
        setMarkerIcon(startOptions, R.drawable.ic_start);
        // The centre anchor puts the middle of the icon on the coordinate.
        startOptions.anchor(0.5f, 0.5f);
        startOptions.title(getString(R.string.userOrder_send_address));
        startOptions.position(startLatLng);
        startMarker = aMap.addMarker(startOptions);
        // 终点
        MarkerOptions endOptions = new MarkerOptions();
        setMarkerIcon(endOptions, R.drawable.ic_destination);
        endOptions.anchor(0.5f, 0.5f);
        endOptions.title(getString(R.string.userOrder_receive_address));
        endOptions.position(endLatLng);
        endMarker = aMap.addMarker(endOptions);

        // Without the courier, the camera frames only the start and end points.
        double minLatitude = Math.min(startLatLng.latitude, endLatLng.latitude);
        double maxLatitude = Math.max(startLatLng.latitude, endLatLng.latitude);
        double minLongitude = Math.min(startLatLng.longitude, endLatLng.longitude);
        double maxLongitude = Math.max(startLatLng.longitude, endLatLng.longitude);

        if (showCourier) {
            // 快递员位置
            MarkerOptions courierOptions = new MarkerOptions();
            // The bottom-centre anchor puts the base of the courier figure on the position.
            courierOptions.anchor(0.5f, 1.0f);
            courierOptions.title(getString(R.string.courier_user));

            // Widens the box so the courier position is also in view.
            minLatitude = Math.min(courierLatLng.latitude,
                    Math.min(startLatLng.latitude, endLatLng.latitude));
            maxLatitude = Math.max(courierLatLng.latitude,
                    Math.max(startLatLng.latitude, endLatLng.latitude));
            minLongitude = Math.min(courierLatLng.longitude,
                    Math.min(startLatLng.longitude, endLatLng.longitude));
            maxLongitude = Math.max(courierLatLng.longitude,
                    Math.max(startLatLng.longitude, endLatLng.longitude));

            // A courier west of the target uses the right-facing GIFs, and a courier at or east of
            // it uses the reverse ones. A delivery method other than 1, 2 or 3 sets no icon on the
            // options.
            LatLng currentDestLatLng = send2Receiver ? endLatLng : startLatLng;
            if (courierLatLng.longitude < currentDestLatLng.longitude) {
                // 快递员方向向右
                switch (orderInfo.iDeliveryMethod) {
                    case 1:
                        walkIcons = buildCourierIcons(courierOptions, walkIcons, R.drawable.gif_courier_walk);
                        break;
                    case 2:
                        bikeIcons = buildCourierIcons(courierOptions, bikeIcons, R.drawable.gif_courier_bike);
                        break;
                    case 3:
                        carIcons = buildCourierIcons(courierOptions, carIcons, R.drawable.gif_courier_car);
                        break;
                }

            } else {
                switch (orderInfo.iDeliveryMethod) {
                    case 1:
                        walkIcons = buildCourierIcons(courierOptions, walkIcons, R.drawable.gif_courier_walk_reverse);
                        break;
                    case 2:
                        bikeIcons = buildCourierIcons(courierOptions, bikeIcons, R.drawable.gif_courier_bike_reverse);
                        break;
                    case 3:
                        carIcons = buildCourierIcons(courierOptions, carIcons, R.drawable.gif_courier_car_reverse);
                        break;
                }
            }
            courierOptions.position(courierLatLng);
            courierMarker = aMap.addMarker(courierOptions);

            // 画出快递员到目的地的路线规划
            RouteSearch.DriveRouteQuery routeQuery = new RouteSearch.DriveRouteQuery(new RouteSearch.FromAndTo(
                    new LatLonPoint(courierOptions.getPosition().latitude,
                            courierOptions.getPosition().longitude),
                    new LatLonPoint(currentDestLatLng.latitude, currentDestLatLng.longitude)),
                    0, null, null, null);
            // The result comes later through routeListener, which adds the polyline on top of
            // whatever is on the map by then.
            routeSearch.calculateDriveRouteAsyn(routeQuery);
        }

        // Pads the box by a fifth of its span on every side. Latitudes 30.00 and 30.10 have a span
        // of 0.10 and become 29.98 to 30.12; when every point is equal, the span and the padding
        // are both zero.
        double latcha = maxLatitude - minLatitude;
        double lngcha = maxLongitude - minLongitude;
        minLatitude -= latcha / 5;
        maxLatitude += latcha / 5;
        minLongitude -= lngcha / 5;
        maxLongitude += lngcha / 5;

        LatLngBounds bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));
        // newLatLngBounds also keeps 50 pixels of padding inside the view edges.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        aMap.moveCamera(update);
    }

    /**
     * Looks up the views, sizes them from design units through the width scale, and wires the
     * click and sheet listeners. It must run before any method that touches the view fields, which
     * is why onViewCreated calls it first.
     */
    private void bindViews(View view) {
        Toolbar toolbar = view.findViewById(R.id.userOrderDetailToolbar);
        ImageButton backBtn = view.findViewById(R.id.userOrderDetailBackBtn);
        TextView titleTv = view.findViewById(R.id.userOrderDetailTitleTv);
        stateTv = view.findViewById(R.id.userOrderDetailStateTv);
        mapView = view.findViewById(R.id.userOrderDetailMapView);
        bottomSheetView = view.findViewById(R.id.userOrderDetailBottomSheet);
        progressLayout = view.findViewById(R.id.userOrderDetailProgressLayout);
        ImageView dragView = view.findViewById(R.id.userOrderDetailDragLineIv);
        moreMenuBtn = view.findViewById(R.id.userOrderDetailMoreMenuBtn);
        dealTurnBackBtn = view.findViewById(R.id.userOrderDetailDealTurnBackBtn);
        courierAvatarIv = view.findViewById(R.id.userOrderDetailCourierAvatar);
        TextView courierHintTv = view.findViewById(R.id.userOrderDetailCourierNameHint);
        courierNameTv = view.findViewById(R.id.userOrderDetailCourierNameTv);
        ratingTv = view.findViewById(R.id.userOrderDetailRatingTv);
        ImageView phoneCallBtn = view.findViewById(R.id.userOrderDetailPhoneCallBtn);
        ImageView phoneTextBtn = view.findViewById(R.id.userOrderDetailPhoneTextBtn);
        ImageView messageBtn = view.findViewById(R.id.userOrderDetailMessageBtn);
        messageRedDot = view.findViewById(R.id.userOrderDetailMessageRedDotView);
        bottomScrollView = view.findViewById(R.id.userOrderDetailBottomScrollView);
        ConstraintLayout orderInfoLayout = view.findViewById(R.id.userOrderDetailOrderInfoLayout);
        sectionA = view.findViewById(R.id.userOrderDetailSectionA);
        ImageView startIv = view.findViewById(R.id.userOrderDetailStartIv);
        startTv = view.findViewById(R.id.userOrderDetailStartTv);
        ImageView endIv = view.findViewById(R.id.userOrderDetailEndIv);
        endTv = view.findViewById(R.id.userOrderDetailEndTv);
        View separatorA = view.findViewById(R.id.userOrderDetailSeparator1);
        TextView priceHintTv = view.findViewById(R.id.userOrderDetailPriceHint);
        LinearLayout priceLayout = view.findViewById(R.id.userOrderDetailPriceLayout);
        originalPriceTv = view.findViewById(R.id.userOrderDetailOriginalPriceTv);
        realPriceTv = view.findViewById(R.id.userOrderDetailRealPriceTv);
        sectionB = view.findViewById(R.id.userOrderDetailSectionB);
        TextView receiverHintTv = view.findViewById(R.id.userOrderDetailReceiverHint);
        receiverTv = view.findViewById(R.id.userOrderDetailReceiverTv);
        ImageButton callReceiverBtn = view.findViewById(R.id.userOrderDetailCallReceiverBtn);
        View separatorB = view.findViewById(R.id.userOrderDetailSeparator2);
        TextView orderCodeHintTv = view.findViewById(R.id.userOrderDetailOrderCodeHint);
        orderCodeTv = view.findViewById(R.id.userOrderDetailOrderCodeTv);
        signCodeHintTv = view.findViewById(R.id.userOrderDetailSignVerificationCodeHint);
        verificationCodeTv = view.findViewById(R.id.userOrderDetailVerificationCodeTv);
        remarkTv = view.findViewById(R.id.userOrderDetailRemarkTv);
        sectionPayInfo = view.findViewById(R.id.userOrderDetailSectionPayInfo);
        ImageView paymentStartIv = view.findViewById(R.id.userOrderDetailPaymentStartIv);
        paymentStartTv = view.findViewById(R.id.userOrderDetailPaymentStartTv);
        ImageView paymentEndIv = view.findViewById(R.id.userOrderDetailPaymentEndIv);
        paymentEndTv = view.findViewById(R.id.userOrderDetailPaymentEndTv);
        View separatorC = view.findViewById(R.id.userOrderDetailSeparator3);
        TextView paymentPickTimeHintTv = view.findViewById(R.id.userOrderDetailPaymentPickTimeHint);
        paymentPickTimeTv = view.findViewById(R.id.userOrderDetailPaymentPickTimeTv);
        TextView paymentPriceHint = view.findViewById(R.id.userOrderDetailPaymentPriceHint);
        paymentPriceTv = view.findViewById(R.id.userOrderDetailPaymentPriceTv);
        TextView paymentPriceUnitTv = view.findViewById(R.id.userOrderDetailPaymentPriceUnit);
        sectionPay = view.findViewById(R.id.userOrderDetailSectionPay);
        payBtn = view.findViewById(R.id.userOrderDetailPayBtn);

        // Sizes are given in raw pixels (COMPLEX_UNIT_PX), because the values are already scaled
        // to the screen width.
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        dealTurnBackBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(20));
        courierHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(16));
        courierNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        startTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        endTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        priceHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        originalPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(16));

        // The original price is shown struck through next to the real price.
        originalPriceTv.setPaintFlags(originalPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        realPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(32));
        receiverHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        receiverTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        orderCodeHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        orderCodeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        signCodeHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        verificationCodeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(42));
        remarkTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        paymentStartTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        paymentEndTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        paymentPickTimeHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        paymentPickTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        paymentPriceHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        paymentPriceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(28));
        paymentPriceUnitTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(24));
        payBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFloat(28));

        // Square icon sizes and margins are in design units that ViewHelper scales against
        // screenWidth.
        int iconSize = 56;
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, iconSize, iconSize);
        int gap = 20;
        ViewHelper.getInstance().setScaledMargins(backBtn, gap, 0, 0, 0);

        ViewHelper.getInstance().setScaledMargins(stateTv, 0, 0, gap, 0);
        // toPixels scales the padding the same way the sizes above are scaled.
        stateTv.setPadding(toPixels(12), toPixels(4), toPixels(12), toPixels(4));

        ViewHelper.getInstance().setScaledMargins(dragView, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(moreMenuBtn, 0, 20, 20, 0);
        ViewHelper.getInstance().setScaledMargins(dealTurnBackBtn, 0, 20, 0, 0);
        dealTurnBackBtn.setPadding(toPixels(16), toPixels(8), toPixels(16), toPixels(8));

        ViewHelper.getInstance().setScaledSize(courierAvatarIv, screenWidth, 120, 120);
        ViewHelper.getInstance().setScaledMargins(courierAvatarIv, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(courierHintTv, 0, 16, 0, 0);
        courierHintTv.setPadding(toPixels(12), toPixels(4), toPixels(12), toPixels(4));


        ViewHelper.getInstance().setScaledMargins(courierNameTv, 16, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(ratingTv, 0, 16, 0, 0);
        ViewHelper.getInstance().setScaledMargins(phoneCallBtn, 0, 20, 0, 30);
        ViewHelper.getInstance().setScaledSize(phoneCallBtn, screenWidth, 72, 72);
        ViewHelper.getInstance().setScaledSize(phoneTextBtn, screenWidth, 72, 72);
        ViewHelper.getInstance().setScaledSize(messageBtn, screenWidth, 72, 72);
        ViewHelper.getInstance().setScaledSize(messageRedDot, screenWidth, 10, 10);

        ViewHelper.getInstance().setScaledMargins(bottomScrollView, 0, 0, 0, 0);
        orderInfoLayout.setPadding(toPixels(8), toPixels(8), toPixels(8), toPixels(8));
        sectionA.setPadding(0, toPixels(20), 0, toPixels(20));
        ViewHelper.getInstance().setScaledMargins(startIv, 40, 10, 0, 0);
        ViewHelper.getInstance().setScaledSize(startIv, screenWidth, 32, 32);
        ViewHelper.getInstance().setScaledMargins(startTv, 10, 0, 40, 0);
        ViewHelper.getInstance().setScaledMargins(endIv, 40, 20, 0, 0);
        ViewHelper.getInstance().setScaledSize(endIv, screenWidth, 32, 32);
        ViewHelper.getInstance().setScaledMargins(endTv, 10, 0, 40, 0);
        ViewHelper.getInstance().setScaledMargins(separatorA, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(priceHintTv, 40, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(priceLayout, 0, 16, 48, 0);
        priceLayout.setPadding(toPixels(16), toPixels(6), toPixels(16), toPixels(6));
        originalPriceTv.setPadding(0, 0, 0, 0);
        realPriceTv.setPadding(0, 0, 0, 0);

        ViewHelper.getInstance().setScaledMargins(sectionB, 0, 8, 0, 0);
        sectionB.setPadding(0, toPixels(20), 0, toPixels(20));
        ViewHelper.getInstance().setScaledMargins(receiverHintTv, 40, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(receiverTv, 0, 0, 32, 0);
        ViewHelper.getInstance().setScaledMargins(callReceiverBtn, 0, 0, 80, 0);
        ViewHelper.getInstance().setScaledSize(callReceiverBtn, screenWidth, 56, 56);
        ViewHelper.getInstance().setScaledMargins(separatorB, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(orderCodeHintTv, 40, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(orderCodeTv, 0, 0, 40, 0);
        ViewHelper.getInstance().setScaledMargins(signCodeHintTv, 40, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(verificationCodeTv, 10, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(remarkTv, 0, 8, 0, 0);
        remarkTv.setPadding(toPixels(40), toPixels(20), toPixels(40), toPixels(20));

        sectionPayInfo.setPadding(0, toPixels(20), 0, toPixels(20));
        ViewHelper.getInstance().setScaledMargins(paymentStartIv, 40, 10, 0, 0);
        ViewHelper.getInstance().setScaledSize(paymentStartIv, screenWidth, 32, 32);
        ViewHelper.getInstance().setScaledMargins(paymentStartTv, 10, 0, 40, 0);
        ViewHelper.getInstance().setScaledMargins(paymentEndIv, 40, 20, 0, 0);
        ViewHelper.getInstance().setScaledSize(paymentEndIv, screenWidth, 32, 32);
        ViewHelper.getInstance().setScaledMargins(paymentEndTv, 10, 0, 40, 0);
        ViewHelper.getInstance().setScaledMargins(separatorC, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(paymentPickTimeHintTv, 40, 12, 0, 0);
        ViewHelper.getInstance().setScaledMargins(paymentPickTimeTv, 0, 0, 32, 0);
        ViewHelper.getInstance().setScaledMargins(paymentPriceHint, 40, 12, 0, 0);
        ViewHelper.getInstance().setScaledMargins(sectionPay, 0, 8, 0, 0);
        sectionPay.setPadding(toPixels(40), toPixels(40), toPixels(40), toPixels(40));

        ViewStyles.applyAppBarStyle(toolbar);
        ratingTv.setCompoundDrawables(null, null,
                DrawableUtils.getDrawableResWithBounds(getContext(), R.drawable.ic_rating_yes, toPixels(32), toPixels(32)),
                null);
        ratingTv.setCompoundDrawablePadding(toPixels(12));
        remarkTv.setCompoundDrawables(DrawableUtils.getDrawableResWithBounds(getContext(), R.drawable.ic_pen, toPixels(32), toPixels(32)),
                null, null, null);
        remarkTv.setCompoundDrawablePadding(toPixels(30));
        realPriceTv.setCompoundDrawables(null, null,
                DrawableUtils.getDrawableResWithBounds(getContext(), R.drawable.ic_help_price_white, toPixels(32), toPixels(32)),
                null);
        realPriceTv.setCompoundDrawablePadding(toPixels(10));

        // Sets the extra spacing so each address line takes scaleFloat(32) pixels. With a scale of
        // 1 and a line height of 28, it adds 4. getLineHeight depends on the text size set
        // earlier, so this must come after those calls.
        int textHeight = startTv.getLineHeight();
        float lineSpace = scaleFloat(32) - textHeight;
        startTv.setLineSpacing(lineSpace, 1.0f);
        endTv.setLineSpacing(lineSpace, 1.0f);

        Logger.warn(TAG, "Start Top " + bottomSheetView.getTop());
        // The sheet starts collapsed; handleDetailResult sets its real state and peek height after
        // the first response.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // A tap on the sheet toggles it between collapsed and expanded, but does nothing until an
        // order has loaded.
        bottomSheetView.setOnClickListener(view1 -> {
            if (orderInfo == null) {
                return;
            }
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        // Swaps the drag handle image so the collapsed state looks different from every other
        // state.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dragView.setImageResource(R.drawable.order_drag_line_wrap);
                } else {
                    dragView.setImageResource(R.drawable.order_drag_line);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Every button shares clickListener, which tells them apart by view id.
        backBtn.setOnClickListener(clickListener);
        moreMenuBtn.setOnClickListener(clickListener);
        dealTurnBackBtn.setOnClickListener(clickListener);
        courierAvatarIv.setOnClickListener(clickListener);
        courierHintTv.setOnClickListener(clickListener);
        courierNameTv.setOnClickListener(clickListener);
        phoneCallBtn.setOnClickListener(clickListener);
        phoneTextBtn.setOnClickListener(clickListener);
        messageBtn.setOnClickListener(clickListener);
        callReceiverBtn.setOnClickListener(clickListener);
        priceLayout.setOnClickListener(clickListener);
        orderCodeTv.setOnClickListener(clickListener);
        payBtn.setOnClickListener(clickListener);
        stateTv.setOnClickListener(clickListener);
    }

    /**
     * The cast truncates the scaled value. 12 with a scale of 1.5 gives 18, while with a scale of
     * 1.33 it gives 15, not 16.
     */
    private int toPixels(float v) {
        return (int) (v * ScreenDimens.widthScale);
    }

    /**
     * A null startLatLng means the first render since the view was created or reset, so the fixed
     * fields are filled only then. The courier position, the message dot and the status layout are
     * updated on every response. The coordinate strings go through Double.parseDouble, which
     * throws on text that is not a number.
     */
    @SuppressLint("SetTextI18n")
    private void refreshViews() {
        if (startLatLng == null) {
            // An avatar URL that is empty after trimming shows the default avatar.
            if (orderInfo.iAvatarURL.trim().isEmpty()) {
                GlideUtil.loadCircleImage(getContext())
                        .load(R.drawable.common_default_ava)
                        .into(courierAvatarIv);
            } else {
                GlideUtil.loadCircleUrl(getContext(), orderInfo.iAvatarURL)
                        .into(courierAvatarIv);
            }

            startTv.setText(orderInfo.iSenderAddr + orderInfo.iSenderHouse);
            endTv.setText(orderInfo.iReceiverAddr + orderInfo.iReceiverHouse);
            receiverTv.setText(orderInfo.iReceiverName);
            courierNameTv.setText(orderInfo.iCourierName);
            // A negative rating is stored as "0.0" before formatting; the CHINA locale formats it
            // with a dot as the decimal separator.
            if (Float.parseFloat(orderInfo.iStarRating) < 0) {
                orderInfo.iStarRating = "0.0";
            }
            ratingTv.setText(String.format(Locale.CHINA, "%.1f",
                    Float.parseFloat(orderInfo.iStarRating)));

            startLatLng = new LatLng(Double.parseDouble(orderInfo.iSenderLat),
                    Double.parseDouble(orderInfo.iSenderLon));
            endLatLng = new LatLng(Double.parseDouble(orderInfo.iReceiverLat),
                    Double.parseDouble(orderInfo.iReceiverLon));
        }
        // drawRoute clears the map and makes a new courier marker, so the old reference is dropped
        // here.
        courierMarker = null;
        courierLatLng = new LatLng(Double.parseDouble(orderInfo.iCourierLat),
                Double.parseDouble(orderInfo.iCourierLon));

        messageRedDot.setVisibility(orderInfo.iIsNewMsg == 0 ? View.GONE : View.VISIBLE);

        // Statuses outside this list, such as 0 or 5, leave the views as they were and do not
        // redraw the map.
        switch (orderInfo.iSignStatus) {
            case -2:
            case -1:
                showRefundStatus();
                break;
            case 1:
                showUnpaidStatus();
                break;
            case 2:
                showUnpickedStatus();
                break;
            case 3:
                showDeliveringStatus();
                break;
            case 4:
                showUncommentedStatus();
                break;
            case 6:
                showTurnBackStatus();
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void showUnpaidStatus() {
        startPayCountdown();
        stateTv.setTextColor(getResources().getColor(R.color.colorTextRed));
        stateTv.setText(getString(R.string.Order_Status_UnPay));
        stateTv.setBackgroundResource(R.drawable.bg_rect_red);
        setDetailVisibility(View.GONE);
        setPayVisibility(View.VISIBLE);
        paymentStartTv.setText(orderInfo.iSenderAddr + orderInfo.iSenderHouse);
        paymentEndTv.setText(orderInfo.iReceiverAddr + orderInfo.iReceiverHouse);
        paymentPriceTv.setText(orderInfo.iDiscountMoney);
        paymentPickTimeTv.setText(formatTime(orderInfo.iReserveTime));
        moreMenuBtn.setVisibility(View.GONE);

        // In this status, the courier's route is drawn toward the sender.
        drawRoute(true, false);
    }

    /**
     * Shows the order details with the pickup code. This is the only status that shows the more
     * menu, which offers cancelling the pickup.
     */
    private void showUnpickedStatus() {
        stateTv.setTextColor(getResources().getColor(R.color.colorTextOrange));
        stateTv.setText(getString(R.string.Order_Status_UnPick));
        stateTv.setBackgroundResource(R.drawable.bg_rect_orange);
        setDetailVisibility(View.VISIBLE);
        setPayVisibility(View.GONE);
        originalPriceTv.setVisibility(View.VISIBLE);
        // The struck-through original price is hidden when the total fee and the actual payment
        // compare as equal.
        if (DecimalUtils.parseDecimal(orderInfo.iTotalFee).compareTo(
                DecimalUtils.parseDecimal(orderInfo.iActualPayment)) == 0) {
            originalPriceTv.setVisibility(View.GONE);
        }
        originalPriceTv.setText(getString(R.string.userOrder_originalPrice, orderInfo.iTotalFee));
        realPriceTv.setText(getString(R.string.userOrder_realPrice, orderInfo.iActualPayment));
        signCodeHintTv.setText(R.string.userOrder_pickCode);
        verificationCodeTv.setText(orderInfo.iPickupCode);
        orderCodeTv.setText(orderInfo.iOrderformCode);
        if (!TextUtils.isEmpty(orderInfo.iRemarks)) {
            remarkTv.setText(orderInfo.iRemarks);
            remarkTv.setVisibility(View.VISIBLE);
        } else {
            remarkTv.setVisibility(View.GONE);
        }
        dealTurnBackBtn.setVisibility(View.GONE);
        moreMenuBtn.setVisibility(View.VISIBLE);
        // The courier is shown heading to the sender for pickup.
        drawRoute(true, false);
    }

    /**
     * Hides the code row, shows the handle button when the receiver refused the parcel, and draws
     * the courier's route toward the receiver.
     */
    private void showDeliveringStatus() {
        stateTv.setTextColor(getResources().getColor(R.color.colorTextOrange));
        stateTv.setText(getString(R.string.Order_Status_Deliverying));
        stateTv.setBackgroundResource(R.drawable.bg_rect_orange);
        setDetailVisibility(View.VISIBLE);
        setPayVisibility(View.GONE);
        originalPriceTv.setVisibility(View.VISIBLE);
        if (DecimalUtils.parseDecimal(orderInfo.iTotalFee).compareTo(
                DecimalUtils.parseDecimal(orderInfo.iActualPayment)) == 0) {
            originalPriceTv.setVisibility(View.GONE);
        }
        originalPriceTv.setText(getString(R.string.userOrder_originalPrice, orderInfo.iTotalFee));
        realPriceTv.setText(getString(R.string.userOrder_realPrice, orderInfo.iActualPayment));
        signCodeHintTv.setVisibility(View.GONE);
        verificationCodeTv.setVisibility(View.GONE);
        orderCodeTv.setText(orderInfo.iOrderformCode);
        if (!TextUtils.isEmpty(orderInfo.iRemarks)) {
            remarkTv.setText(orderInfo.iRemarks);
            remarkTv.setVisibility(View.VISIBLE);
        } else {
            remarkTv.setVisibility(View.GONE);
        }
        // 判断是否处于被拒接状态
        if (orderInfo.iIsRefused == 1) {
            // 需要显示处理按钮
            dealTurnBackBtn.setVisibility(View.VISIBLE);
        } else {
            dealTurnBackBtn.setVisibility(View.GONE);
        }
        // INVISIBLE keeps the menu button's space in the layout, unlike the GONE used in the
        // unpaid status.
        moreMenuBtn.setVisibility(View.INVISIBLE);
        drawRoute(true, true);
    }

    /**
     * For status 4, the map shows only the start and end points with no courier and no route.
     */
    private void showUncommentedStatus() {
        stateTv.setTextColor(getResources().getColor(R.color.colorTextOrange));
        stateTv.setText(getString(R.string.Order_Status_UnComment));
        stateTv.setBackgroundResource(R.drawable.bg_rect_orange);
        setDetailVisibility(View.VISIBLE);
        setPayVisibility(View.GONE);
        originalPriceTv.setVisibility(View.VISIBLE);
        if (DecimalUtils.parseDecimal(orderInfo.iTotalFee).compareTo(
                DecimalUtils.parseDecimal(orderInfo.iActualPayment)) == 0) {
            originalPriceTv.setVisibility(View.GONE);
        }
        originalPriceTv.setText(getString(R.string.userOrder_originalPrice, orderInfo.iTotalFee));
        realPriceTv.setText(getString(R.string.userOrder_realPrice, orderInfo.iActualPayment));
        signCodeHintTv.setVisibility(View.GONE);
        verificationCodeTv.setVisibility(View.GONE);
        orderCodeTv.setText(orderInfo.iOrderformCode);
        if (!TextUtils.isEmpty(orderInfo.iRemarks)) {
            remarkTv.setText(orderInfo.iRemarks);
            remarkTv.setVisibility(View.VISIBLE);
        } else {
            remarkTv.setVisibility(View.GONE);
        }
        dealTurnBackBtn.setVisibility(View.GONE);
        moreMenuBtn.setVisibility(View.INVISIBLE);
        drawRoute(false, false);
    }

    /**
     * Covers statuses -1 and -2. It keeps the pickup code row and draws no courier.
     */
    private void showRefundStatus() {
        stateTv.setTextColor(getResources().getColor(R.color.colorTextRed));
        stateTv.setText(getString(R.string.Order_Status_waitRefund));
        stateTv.setBackgroundResource(R.drawable.bg_rect_red);
        setDetailVisibility(View.VISIBLE);
        setPayVisibility(View.GONE);
        originalPriceTv.setVisibility(View.VISIBLE);
        if (DecimalUtils.parseDecimal(orderInfo.iTotalFee).compareTo(
                DecimalUtils.parseDecimal(orderInfo.iActualPayment)) == 0) {
            originalPriceTv.setVisibility(View.GONE);
        }
        originalPriceTv.setText(getString(R.string.userOrder_originalPrice,
                orderInfo.iTotalFee));
        realPriceTv.setText(getString(R.string.userOrder_realPrice,
                orderInfo.iActualPayment));
        signCodeHintTv.setText(R.string.userOrder_pickCode);
        verificationCodeTv.setText(orderInfo.iPickupCode);
        orderCodeTv.setText(orderInfo.iOrderformCode);
        if (!TextUtils.isEmpty(orderInfo.iRemarks)) {
            remarkTv.setText(orderInfo.iRemarks);
            remarkTv.setVisibility(View.VISIBLE);
            Logger.info(TAG, "Remark is " + orderInfo.iRemarks);
        } else {
            remarkTv.setVisibility(View.GONE);
            Logger.info(TAG, "Remark is null");
        }
        dealTurnBackBtn.setVisibility(View.GONE);
        moreMenuBtn.setVisibility(View.INVISIBLE);
        drawRoute(false, false);
    }

    /**
     * For status 6, the courier marker and a route toward the sender are drawn, and the code row
     * is hidden.
     */
    private void showTurnBackStatus() {
        stateTv.setTextColor(getResources().getColor(R.color.colorTextRed));
        stateTv.setText(getString(R.string.Order_Status_turnBacking));
        stateTv.setBackgroundResource(R.drawable.bg_rect_red);
        setDetailVisibility(View.VISIBLE);
        setPayVisibility(View.GONE);
        originalPriceTv.setVisibility(View.VISIBLE);
        if (DecimalUtils.parseDecimal(orderInfo.iTotalFee).compareTo(
                DecimalUtils.parseDecimal(orderInfo.iActualPayment)) == 0) {
            originalPriceTv.setVisibility(View.GONE);
        }
        originalPriceTv.setText(getString(R.string.userOrder_originalPrice,
                orderInfo.iTotalFee));
        realPriceTv.setText(getString(R.string.userOrder_realPrice,
                orderInfo.iActualPayment));
        signCodeHintTv.setVisibility(View.GONE);
        verificationCodeTv.setVisibility(View.GONE);
        orderCodeTv.setText(orderInfo.iOrderformCode);
        if (!TextUtils.isEmpty(orderInfo.iRemarks)) {
            remarkTv.setText(orderInfo.iRemarks);
            remarkTv.setVisibility(View.VISIBLE);
        } else {
            remarkTv.setVisibility(View.GONE);
        }
        dealTurnBackBtn.setVisibility(View.GONE);
        moreMenuBtn.setVisibility(View.INVISIBLE);
        drawRoute(true, false);
    }

    /**
     * These view fields are all assigned in bindViews; the status methods and click handling use
     * them afterwards.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private TextView stateTv;
    private TextureMapView mapView;
    private View bottomSheetView;
    private View progressLayout;
    private ImageView courierAvatarIv;
    private TextView courierNameTv;
    private TextView ratingTv;
    private ImageView moreMenuBtn;
    private Button dealTurnBackBtn;
    private NestedScrollView bottomScrollView;
    private View sectionA;
    private TextView startTv;
    private TextView endTv;
    private TextView originalPriceTv;
    private TextView realPriceTv;
    private TextView receiverTv;
    private TextView orderCodeTv;
    private TextView verificationCodeTv;
    private TextView remarkTv;
    private View sectionPay;
    private TextView paymentStartTv;
    private TextView paymentEndTv;
    private TextView paymentPickTimeTv;
    private TextView paymentPriceTv;
    private Button payBtn;
    private View sectionB;
    private TextView signCodeHintTv;
    private View sectionPayInfo;
    private View messageRedDot;

    /**
     * Derives the remaining seconds from the end time converted to local time. An end time 90
     * seconds away gives 90000 milliseconds, or 90 seconds. If parsing fails, payCountdown keeps
     * its old value, which is 0 at first, so the payment expires on the first tick.
     */
    private void startPayCountdown() {
        if (countingDown) {
            return;
        }
        countingDown = true;
        String endTimeLocal = DateHelper.getInstance()
                .convertDateToLocal(orderInfo.iEndTime, null, null);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = sdf.parse(endTimeLocal);
            // the millisecond difference is narrowed to int before converting to seconds
            payCountdown = (int) (date.getTime() - System.currentTimeMillis()) / 1000;
        } catch (ParseException e) {
            Logger.debug(TAG, "ParseException");
            e.printStackTrace();
        }
        if (countdownHandler == null) {
            // A Handler made with no arguments uses the current thread's looper. Here that is the
            // main thread, so the ticks can update views.
            countdownHandler = new Handler();
        }
        // post rather than postDelayed runs the first tick at once.
        countdownHandler.post(countdownRunnable);
    }

    private void stopPayCountdown() {
        countingDown = false;
        // Clearing the flag stops a tick that was already taken off the queue, and removeCallbacks
        // drops the one still waiting.
        if (countdownHandler != null && countdownRunnable != null) {
            countdownHandler.removeCallbacks(countdownRunnable);
        }
    }

    /**
     * Counts the frames the map draws in each second on the GL thread and turns the count into the
     * courier marker's animation period. The period is frameCount / 20, kept between 1 and 20: 60
     * frames give 3, 10 give 1, and 500 give 20.
     */
    private void setupMapRenderer() {
        aMap.setCustomRenderer(new CustomRenderer() {
            private final String tag = "MapRenderer";
            private long surfaceChangedTime = 0;
            private long lastFpsTime = 0;
            private int frameCount = 0;

            @Override
            public void OnMapReferencechanged() {
                Logger.info(tag, "OnMapReferenceChanged");
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // For one second after a surface change, the counters are reset on every frame, so
                // the reading starts only once drawing has settled.
                if (System.currentTimeMillis() - surfaceChangedTime < 1000) {
                    frameCount = 0;
                    lastFpsTime = System.currentTimeMillis();
                    return;
                }

                frameCount++;
                if (System.currentTimeMillis() - lastFpsTime >= 1000) {
                    int period = frameCount / 20 >= 1 ? (frameCount / 20 > 20 ? 20 : frameCount / 20) : 1;
                    // Markers are changed on the UI thread, while this callback runs on the GL
                    // thread.
                    getActivity().runOnUiThread(() -> {
                        if (courierMarker != null)
                            courierMarker.setPeriod(period);
                    });
                    lastFpsTime = System.currentTimeMillis();
                    frameCount = 0;
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                Logger.info(tag, "onSurfaceChanged");
                surfaceChangedTime = System.currentTimeMillis();
                lastFpsTime = System.currentTimeMillis();
                frameCount = 0;
            }

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                Logger.info(tag, "SurfaceCreated");
            }
        });
    }

    /**
     * Empties the icon caches and clears startLatLng, so the next refreshViews fills the fixed
     * fields again and the courier icons are rebuilt.
     */
    private void resetState() {
        if (walkIcons != null) {
            walkIcons.clear();
        }
        if (bikeIcons != null) {
            bikeIcons.clear();
        }
        if (carIcons != null) {
            carIcons.clear();
        }

        startLatLng = null;
    }

    /**
     * The countdown is stopped before the activity finishes; onPause then stops polling.
     */
    private void finishActivity() {
        stopPayCountdown();
        getActivity().finish();
    }

    /**
     * Calling it again while polling does nothing. Until the first order loads, the sheet shows
     * the progress layout instead of the scroll content. Posting the runnable right away makes the
     * first request start at once.
     */
    public void startRefresh() {
        if (polling) {
            return;
        }
        polling = true;
        if (!orderLoaded) {
            bottomScrollView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            Logger.warn(TAG, "order is null, Showing progressbar");
        } else {
            Logger.warn(TAG, "order is not null");
        }
        if (refreshHandler == null) {
            refreshHandler = new Handler();
        }
        refreshHandler.post(refreshRunnable);
    }

    /**
     * For request code 10, opens the dialer with the courier's number.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 10) {
            Uri uri = Uri.parse("tel:" + orderInfo.iCourierMobile);
            startActivity(new Intent(Intent.ACTION_DIAL, uri));
        }
    }

    /**
     * Hides the progress layout for every failed request, but clears requesting only for the
     * detail request. -10004 is treated as the payment time running out: it closes the screen when
     * nothing has loaded, or re-renders the loaded order. -20004 marks the order as already
     * cancelled, and any other code goes to ErrorHandler.
     */
    @Override
    public void onError(String requestName, int resultCode, int errorCode, String message) {
        progressLayout.setVisibility(View.GONE);
        if (requestName.equalsIgnoreCase("usergetorderdetail")) {
            requesting = false;
        }
        if (resultCode == -10004) {
            ViewHelper.getInstance().showToast(getString(R.string.userOrder_overPayTime));
            if (orderInfo == null) {
                finishActivity();
            } else {
                orderLoaded = true;
                refreshViews();
            }
        } else if (resultCode == -20004) {
            ViewHelper.getInstance().showToast(getString(R.string.invalid_userOrder_hadCancel));
            if (orderInfo != null) {
                orderInfo.iIsCancle = 1;
            }
        } else {
            ErrorHandler.showError(resultCode, message);
        }
    }

    /**
     * Dispatches by request name. A detail response that arrives during the transition animation
     * is stored and not rendered, and requesting stays set until onAnimationEnd handles it.
     */
    @Override
    public void onSuccess(String requestName, String aJSONString) {
        Logger.debug(TAG, "aJSONString___" + aJSONString);
        if (requestName.equalsIgnoreCase("usergetorderdetail")) {
            if (animating) {
                pendingResponse = aJSONString;
                hasPendingResponse = true;
                return;
            }
            handleDetailResult(aJSONString);
        } else if (requestName.equalsIgnoreCase("canceldeliveryreason")) {
            progressLayout.setVisibility(View.GONE);
            ResultData.getCancelReason getCancelReason;
            Gson gson = new Gson();
            getCancelReason = gson.fromJson(aJSONString, ResultData.getCancelReason.class);
            // When no reason list comes back, no dialog is shown and the cancel flow ends quietly.
            if (getCancelReason.iReasonList != null) {
                CancelReasonDialog reasonDialog = new CancelReasonDialog(getContext(),
                        getString(R.string.userRequest_cancle_reasonTitle),
                        getCancelReason.iReasonList);
                reasonDialog.setListener((reasonId, reason) -> {
                    cancelDelivery(reasonId, reason);
                });
                reasonDialog.show();
            }
        } else if (requestName.equalsIgnoreCase("usercanceldelivery")) {
            progressLayout.setVisibility(View.GONE);
            // Marks the order as cancelled locally, then reloads it. The reload is skipped if a
            // detail request is already in flight.
            orderInfo.iIsCancle = 1;
            requestOrderDetail(deliveryId);
        }
    }

    /**
     * An empty response only clears the requesting flag and returns before anything else runs.
     * A response without order info still hides the progress layout and shows the sheet.
     */
    private void handleDetailResult(String responseStr) {
        Logger.info(TAG, "loadResult: json");
        ResultData.getDetailOrderInfo tempOrder;
        if (TextUtils.isEmpty(responseStr)) {
            requesting = false;
            return;
        }
        Gson gson = new Gson();
        tempOrder = gson.fromJson(responseStr, ResultData.getDetailOrderInfo.class);
        // orderInfo takes the parsed value even when it is null, and the views then keep showing
        // the previous content.
        orderInfo = tempOrder.iOrderInfo;
        if (tempOrder.iOrderInfo != null) {
            // Once the order has left the unpaid status, the countdown is stopped so the pay
            // button stops ticking.
            if (tempOrder.iOrderInfo.iSignStatus != 1) {
                stopPayCountdown();
            }
            refreshViews();
        }
        progressLayout.setVisibility(View.GONE);
        bottomScrollView.setVisibility(View.VISIBLE);
        // 初始化状态
        if (!orderLoaded) {
            // On the first load only, an unpaid order opens the sheet expanded so the pay button
            // is visible; other statuses start collapsed. The peek height becomes the sheet's
            // current measured height.
            int collapseTop = bottomSheetView.getHeight();
            if (orderInfo != null && orderInfo.iSignStatus == 1) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            bottomSheetBehavior.setPeekHeight(collapseTop);
        }
        requesting = false;
        orderLoaded = true;
    }

    /**
     * Clearing polling also stops a run that has already started, so it will not post itself
     * again.
     */
    public void stopRefresh() {
        polling = false;
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * shouldShowRequestPermissionRationale returns false once the user has chosen not to be asked
     * again. In that case, the dialog's right button opens the app settings so the call permission
     * can be granted there.
     */
    @Override
    public void onPermissionDenied(int requestCode) {
        if (requestCode == 10) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CALL_PHONE)) {
                CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false,
                        getString(R.string.reminder), getString(R.string.Permission_callPhone_setting),
                        getString(R.string.cancel), getString(R.string.certain));
                dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {
                        CommonUtil.openAppSettings(getContext(), false);
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Requests the detail once, outside the polling schedule, and is still subject to the
     * requesting guard.
     */
    public void refresh() {
        requestOrderDetail(deliveryId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    /**
     * The host activity must implement ContentHost, or the cast throws. CURRENT_ORDER_DETAIL_ID
     * exposes the open order's id on BaseActivity, and onDestroyView resets it to 0.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (host == null) {
            host = (ContentHost) getActivity();
        }
        if (getArguments() != null) {
            deliveryId = getArguments().getInt("iDeliveryId");
        }
        BaseActivity.CURRENT_ORDER_DETAIL_ID = deliveryId;
        orderLoaded = false;
    }

    /**
     * Loads the transition animation resource j and wires it to the animating flag. With no
     * animation, j is 0 and loadAnimation throws NotFoundException, so the superclass result is
     * returned and animating stays false.
     */
    @Override
    public android.view.animation.Animation onCreateAnimation(int i, boolean flag, int j) {
        try {
            android.view.animation.Animation animation = AnimationUtils.loadAnimation(getContext(), j);
            animation.setAnimationListener(
                    new android.view.animation.Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(android.view.animation.Animation animation) {
                            animating = false;
                            // Renders the detail response that was held back during the animation.
                            // The flag is cleared only after handleDetailResult returns.
                            if (hasPendingResponse) {
                                handleDetailResult(pendingResponse);
                                hasPendingResponse = false;
                            }
                        }

                        @Override
                        public void onAnimationRepeat(android.view.animation.Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(android.view.animation.Animation animation) {
                            animating = true;
                        }
                    });
            return animation;
        } catch (Resources.NotFoundException e) {
            return super.onCreateAnimation(i, flag, j);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle bundle) {
        return inflater.inflate(R.layout.user_order_main, viewgroup, false);
    }

    /**
     * Cancels the three named requests so their callbacks do not reach released views, destroys
     * the map view, and resets mapInitialized so a recreated view sets up its map again.
     * resetState also makes the next render fill the fixed fields again.
     */
    @Override
    public void onDestroyView() {
        BaseActivity.CURRENT_ORDER_DETAIL_ID = 0;
        resetState();
        if (webUtil != null) {
            webUtil.cancelRequests("usergetorderdetail",
                    "canceldeliveryreason", "usercanceldelivery");
        }
        mapView.onDestroy();
        mapView = null;
        aMap = null;
        mapInitialized = false;
        unregisterShareReceiver();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    /**
     * Removes the back-key handling, pauses the map, and stops polling and the countdown. onResume
     * restores each of these.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            getView().setFocusableInTouchMode(false);
            getView().setOnKeyListener(null);
        }
        mapView.onPause();
        stopRefresh();
        stopPayCountdown();
    }

    /**
     * Hands the result to PermissionUtil, which calls onPermissionGranted or onPermissionDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * initMap runs before mapView.onResume and startRefresh, so aMap is ready before the first
     * response reaches drawRoute.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!mapInitialized) {
            initMap();
            mapInitialized = true;
        }

        mapView.onResume();
        if (getView() != null) {
            getView().setFocusable(true);
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Only the back key is consumed. A back press (key down) closes the screen.
            getView().setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) finishActivity();
                    return true;
                }
                return false;
            });
        }
        startRefresh();
        // onPause stopped the countdown, so it restarts here for an order that is still unpaid.
        if (orderLoaded) {
            if (orderInfo != null) {
                if (orderInfo.iSignStatus == 1) {
                    startPayCountdown();
                }
            }
        }
    }

    /**
     * Resets orderLoaded, binds the views, and forwards the saved state to the map view. It then
     * registers the share receiver, which onDestroyView removes.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        orderLoaded = false;
        bindViews(view);
        mapView.onCreate(bundle);
        registerShareReceiver();
    }
}
