/*
 * Shows one express order to a courier: a map with the route and markers sits above a bottom sheet
 * holding sender and receiver tabs and the action buttons. The order id comes from the arguments
 * that newInstance builds. onCreate starts location updates and creates an OrderDetailLoader,
 * onResume loads or refreshes the order, and showOrder binds each result and sets which buttons
 * appear for the order's iSignStatus. If an order arrives while the transition animation runs, it
 * waits in orderInfo with pendingRefresh set until onAnimationEnd shows it. Pickup runs through
 * camera permission, the camera, compression and location permission before opening
 * ExpressPickFragment in a modal container.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseActivity;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.homePage.CancelReasonDialog;
import com.valderix.fro.expressUser.pickorder.ExpressPickFragment;
import com.valderix.fro.expressUser.signorder.ExpressPostageFragment;
import com.valderix.fro.expressUser.signorder.ExpressReviewFragment;
import com.valderix.fro.expressUser.signorder.ExpressSignDialog;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.expressdetail.ExpressOrderDetailBinding;
import com.valderix.fro.mapGuide.GuideFragment;
import com.valderix.fro.mapGuide.GuideUtils;
import com.valderix.fro.message.ChatMsgListPage;
import com.valderix.fro.comment.CommentListPage;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.PhotoHelper;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widgetPage.PhotoBrowserDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ExpressOrderDetailFragment extends BaseFragment
        implements View.OnClickListener, PermissionUtil.PermissionGrant {

    /**
     * Map showing the courier, sender and receiver. Its lifecycle calls come from onPause,
     * onResume, onDestroyView and the end of the transition animation.
     */
    private OrderMapView mapView;

    private View rootView;

    private View bottomSheet;

    private ImageButton pickButton;

    private ImageButton signButton;

    private Group optionGroup;

    private Button handleButton;

    private TabLayout infoTabs;

    private ViewPager infoPager;

    private ImageButton phoneButton;

    private ImageButton messageButton;

    private ImageButton appMessageButton;

    private Button navigationButton;

    private View newMessageDot;

    /**
     * Overlay shown by showLoading in place of the bottom sheet while an order is being fetched.
     */
    private FrameLayout progressLayout;

    /**
     * Data binding on rootView. showOrder unbinds it and binds it again each time, so it always
     * holds the latest order.
     */
    private ExpressOrderDetailBinding binding;

    /**
     * Created in onCreate from webUtil, orderNumber and the location listener. loadOrder and
     * refresh(boolean) both fetch through it, and the options dialog uses it to resend the SMS.
     */
    private OrderDetailLoader orderLoader;

    /**
     * Read from the "order_number" argument in onCreate. It is also published as
     * BaseActivity.CURRENT_ORDER_DETAIL_ID from onCreateView until onDestroyView.
     */
    private int orderNumber;

    /**
     * Latest order from the loader, which click handlers and dialog callbacks edit in place before
     * redrawing. It stays null until the first load, and the review callback sets it back to null,
     * so the next onResume runs a full loadOrder with the progress overlay.
     */
    private ContentData.ExpressOrderInfo orderInfo;

    /**
     * The hosting activity, cast in onCreate, so that activity must implement ContentHost or the
     * cast throws. It pushes and pops every sub-page opened here.
     */
    private ContentHost activityContainer;

    private final String logTag = "ExpressOrderDetail";

    /**
     * Built lazily from the order's cancel fields. showOrder clears it, so the next open rebuilds
     * it from current data.
     */
    private CancelReasonDialog cancelDialog;

    /**
     * Built on first use and reused, keeping the delivery id it was created with.
     */
    private CancelRemindDialog remindDialog;

    /**
     * Created on the first updateRoute call that has an order. Its listener draws successful
     * driving routes on mapView.
     */
    RouteSearch routeSearch;

    /**
     * Last courier position from the location listener; it stays null until the first fix arrives.
     */
    private LatLng currentLatLng = null;

    /**
     * Makes the first location fix after onCreateView recentre the camera once; onCreateView sets
     * it back to true.
     */
    private boolean firstLoad = true;

    /**
     * True between the start and end of the fragment transition animation, while incoming orders
     * are held back from the screen.
     */
    private boolean animating = false;

    /**
     * Set when an order arrives during the animation, so that onAnimationEnd shows orderInfo and
     * clears the flag.
     */
    private boolean pendingRefresh = false;

    /**
     * Output path taken from the camera intent's "froCameraPic" extra and checked again in
     * onActivityResult.
     */
    private String cameraPicPath;

    /**
     * Matched in onActivityResult to pick out the camera result from other activity results.
     */
    private final int cameraRequestCode = 502;

    /**
     * Compressed photo path, set after a good camera shot. When location permission (request 14)
     * is granted, it is passed to ExpressPickFragment.
     */
    private String profilePath;

    /**
     * Scales by ScreenDimens.widthScale, not by display density, and truncates. For example, a
     * widthScale of 1.5 and 25 dp gives 37 px.
     */
    private int dpToPx(float dp) {
        return (int) (ScreenDimens.widthScale * dp);
    }

    /**
     * Finds and sizes every view from the screen width, sets up the bottom sheet and tab strip,
     * hides the controls that depend on the order, and routes all clicks to onClick. The tab
     * listener then changes the contact and navigation controls for the sender or receiver side.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        mapView = view.findViewById(R.id.expressOrderMapView);
        Toolbar toolbar = view.findViewById(R.id.expressOrderDetailToolbar);
        bottomSheet = view.findViewById(R.id.expressOrderBottomSheet);
        ImageButton backMenuBtn = view.findViewById(R.id.expressOrderBackMenuBtn);
        TextView logoTv = view.findViewById(R.id.expressOrderLogoTv);
        pickButton = view.findViewById(R.id.expressOrderPickBtn);
        signButton = view.findViewById(R.id.expressOrderSignBtn);
        TextView statusTv = view.findViewById(R.id.expressOrderStatusTv);
        TextView abnormalBtn = view.findViewById(R.id.expressOrderAbnormalBtn);
        ImageView senderAvatarIv = view.findViewById(R.id.expressOrderSenderFaceIv);
        handleButton = view.findViewById(R.id.expressOrderHandleBtn);
        optionGroup = view.findViewById(R.id.expressOrderOptionGroup);
        ImageButton optionBtn = view.findViewById(R.id.expressOrderOptionBtn);
        ImageButton packagePreviewBtn = view.findViewById(R.id.expressOrderPackagePreviewBtn);
        TextView senderNameHintTv = view.findViewById(R.id.expressOrderSenderNameHintTv);
        TextView senderNameTv = view.findViewById(R.id.expressOrderSenderNameTv);
        TextView ratingTv = view.findViewById(R.id.expressOrderRatingTv);
        infoTabs = view.findViewById(R.id.expressOrderInfoLayout);
        infoPager = view.findViewById(R.id.expressOrderInfoViewPager);
        phoneButton = view.findViewById(R.id.expressOrderPhoneBtn);
        messageButton = view.findViewById(R.id.expressOrderMessageBtn);
        appMessageButton = view.findViewById(R.id.expressOrderAppMessageBtn);
        navigationButton = view.findViewById(R.id.expressOrderNavigationBtn);
        newMessageDot = view.findViewById(R.id.expressOrderNewMessageDot);
        progressLayout = view.findViewById(R.id.expressOrderProgressLayout);
        ProgressBar progressBar = view.findViewById(R.id.expressOrderProgressbar);

        // Text sizes in pixels, derived from the width scale. A widthScale of 2 gives 60 px and 40
        // px, applied below with COMPLEX_UNIT_PX.
        final float textSize = 30 * ScreenDimens.widthScale;
        final float smallerSize = 20 * ScreenDimens.widthScale;

        logoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);
        statusTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerSize);
        senderNameHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerSize);
        senderNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        handleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerSize);
        ratingTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        navigationButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * ScreenDimens.widthScale);
        abnormalBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerSize);

        // setScaledSize takes sizes in design units and scales them against screenWidth, so the
        // icons keep their proportions on every width.
        ViewHelper.getInstance().setScaledSize(backMenuBtn, screenWidth, 80, 80);
        ViewHelper.getInstance().setScaledSize(pickButton, screenWidth, 80, 80);
        ViewHelper.getInstance().setScaledSize(signButton, screenWidth, 80, 80);
        ViewHelper.getInstance().setScaledSize(senderAvatarIv, screenWidth, 160, 160);
        ViewHelper.getInstance().setScaledSize(packagePreviewBtn, screenWidth, 100, 100);
        ViewHelper.getInstance().setScaledSize(phoneButton, screenWidth, 80, 80);
        ViewHelper.getInstance().setScaledSize(messageButton, screenWidth, 80, 80);
        ViewHelper.getInstance().setScaledSize(appMessageButton, screenWidth, 80, 80);
        ViewHelper.getInstance().setScaledSize(infoPager, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 200);
        ViewHelper.getInstance().setScaledSize(newMessageDot, screenWidth, 16, 16);
        ViewHelper.getInstance().setScaledSize(progressBar, screenWidth, 60, 60);
        ViewHelper.getInstance().setScaledSize(optionBtn, screenWidth, 80, 80);
        ViewHelper.getInstance().setScaledSize(abnormalBtn, screenWidth, 120, 40);
        ViewHelper.getInstance().setScaledSize(navigationButton, screenWidth, 136, 80);

        ViewHelper.getInstance().setScaledMargins(backMenuBtn, ScreenDimens.margin, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(signButton, 0, 0, ScreenDimens.margin, 0);
        ViewHelper.getInstance().setScaledMargins(pickButton, 0, 0, ScreenDimens.margin, 0);
        ViewHelper.getInstance().setScaledMargins(senderAvatarIv, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(statusTv, 0, 20, 20, 0);
        ViewHelper.getInstance().setScaledMargins(abnormalBtn, 20, 20, 10, 0);
        ViewHelper.getInstance().setScaledMargins(senderNameHintTv, 0, 30, 0, 0);
        ViewHelper.getInstance().setScaledMargins(senderNameTv, 10, 0, 0, 0);
        ViewHelper.getInstance().setScaledMargins(ratingTv, 0, 20, 0, 0);
        ViewHelper.getInstance().setScaledMargins(phoneButton, 0, 30, 0, 30);
        ViewHelper.getInstance().setScaledMargins(infoTabs, 0, 10, 0, 40);

        // Horizontal padding is scaled, but the vertical padding of 3 is in raw pixels.
        senderNameHintTv.setPadding(dpToPx(20), 3, dpToPx(20), 3);
        statusTv.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
        packagePreviewBtn.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));
        ratingTv.setPadding(dpToPx(20), 0, dpToPx(20), 0);
        handleButton.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
        abnormalBtn.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
        navigationButton.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
        statusTv.setMinWidth(dpToPx(100));
        senderNameTv.setMaxWidth(dpToPx(300));

        ViewStyles.applyAppBarStyle(toolbar);
        ViewCompat.setElevation(bottomSheet, 8 * ScreenDimens.widthScale);

        // The sheet peeks at 250 scaled dp when collapsed, but setState below opens it fully at
        // first.
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(dpToPx(250));
        toolbar.requestLayout();
        // Bottom margin keeps the map clear of the sheet. The argument is textSize plus 210 passed
        // through dpToPx, so with widthScale 1 it is 30 + 210 = 240 px.
        ViewHelper.getInstance().setMargins(mapView, 0, -1, 0, dpToPx(textSize + 160 + 50));
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        ViewStyles.setRoundRectBackground(abnormalBtn, ContextCompat.getColor(getContext(), R.color.red_circle));
        Drawable ratingYesDrawable = DrawableUtils.getDrawableRes(getContext(), R.drawable.ic_rating_yes);
        // setCompoundDrawables uses the drawable's bounds as they are, so the bounds must be set
        // first or the icon is not sized.
        ratingYesDrawable.setBounds(0, 0, dpToPx(26), dpToPx(26));
        ratingTv.setCompoundDrawablePadding(dpToPx(5));
        ratingTv.setCompoundDrawables(null, null, ratingYesDrawable, null);
        Drawable navigationDrawable = DrawableUtils.getDrawableRes(getContext(), R.drawable.ic_navigation);
        navigationDrawable.setBounds(0, 0, dpToPx(44), dpToPx(56));
        navigationButton.setCompoundDrawablePadding(0);
        navigationButton.setCompoundDrawables(navigationDrawable, null, null, null);

        // Links the tabs to the pager so that paging and tab selection follow each other. Because
        // of this link, callPhone and sendSms can read infoPager while openAmapRoute and
        // openNavigation read infoTabs.
        infoTabs.setupWithViewPager(infoPager);

        // These start hidden or disabled. The navigation button is enabled only by the tab
        // listener, once an order's status allows it.
        abnormalBtn.setVisibility(View.GONE);
        handleButton.setVisibility(View.GONE);
        packagePreviewBtn.setVisibility(View.GONE);
        navigationButton.setEnabled(false);

        backMenuBtn.setOnClickListener(this);
        pickButton.setOnClickListener(this);
        signButton.setOnClickListener(this);
        senderNameHintTv.setOnClickListener(this);
        senderNameTv.setOnClickListener(this);
        ratingTv.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        appMessageButton.setOnClickListener(this);
        navigationButton.setOnClickListener(this);
        packagePreviewBtn.setOnClickListener(this);
        handleButton.setOnClickListener(this);
        optionBtn.setOnClickListener(this);
        abnormalBtn.setOnClickListener(this);

        // Tab 0 is the sender side and tab 1 the receiver side, matching the labels set in
        // showOrder. Each selection switches the map animation and updates the contact and
        // navigation controls.
        infoTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Back on the sender tab, phone, SMS and chat are restored. The new-message dot
                // follows iIsNewMsg, and navigation is allowed for statuses 2, 3 and 6.
                if (tab.getPosition() == 0) {
                    appMessageButton.setVisibility(View.VISIBLE);
                    phoneButton.setEnabled(true);
                    messageButton.setEnabled(true);
                    if (orderInfo != null) {
                        newMessageDot.setVisibility(orderInfo.iIsNewMsg == 1 ? View.VISIBLE : View.GONE);
                        navigationButton.setEnabled(orderInfo.iSignStatus == 2 || orderInfo.iSignStatus == 3 || orderInfo.iSignStatus == 6);
                    }

                    mapView.startSenderAnimation();
                } else if (tab.getPosition() == 1) {
                    appMessageButton.setVisibility(View.GONE);
                    if (newMessageDot.getVisibility() == View.VISIBLE) {
                        newMessageDot.setVisibility(View.GONE);
                    }

                    if (orderInfo != null) {
                        int signStatus = orderInfo.iSignStatus;
                        if (signStatus == 1 || signStatus == 2) {
                            phoneButton.setEnabled(false);
                            messageButton.setEnabled(false);
                        }
                        navigationButton.setEnabled(signStatus == 3 || signStatus == 6);
                    }

                    mapView.startReceiverAnimation();
                }
            }
        });
    }

    /**
     * 可选先用已有数据刷新页面，然后重新请求订单详情
     */
    private void refresh(boolean localReload) {
        // Callers that have just changed fields of orderInfo pass true, so the screen shows the
        // change before the server replies.
        if (localReload) {
            showOrder(orderInfo);
        }

        // The fresh order replaces orderInfo in any case, but it is drawn only when no transition
        // is running; otherwise onAnimationEnd draws it. A failure is ignored and leaves the
        // current screen as it is.
        orderLoader.requestOrderDetail(new OrderDetailLoader.OrderDetailCallback() {
            @Override
            public void onSuccess(ContentData.ExpressOrderInfo order) {
                orderInfo = order;
                if (!animating) {
                    showOrder(order);
                } else {
                    pendingRefresh = true;
                }
            }

            @Override
            public void onFailed() {

            }
        });
    }

    /**
     * 显示或者隐藏进度条
     * @param show 显示为true，隐藏为false
     */
    private void showLoading(boolean show) {
        // The loading state hides the whole bottom sheet, not just its content, so no button can
        // be tapped until the order is shown.
        if (show) {
            progressLayout.setVisibility(View.VISIBLE);
            bottomSheet.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.GONE);
            bottomSheet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取ExpressOrderDetailFragment实例
     * @param orderId 订单ID
     */
    public static ExpressOrderDetailFragment newInstance(int orderId) {
        // This key is read back in onCreate to build the loader.
        Bundle args = new Bundle();
        args.putInt("order_number", orderId);

        ExpressOrderDetailFragment fragment = new ExpressOrderDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike refresh(boolean), this shows the progress overlay first. If an animation is running
     * when the order arrives, the overlay stays until onAnimationEnd. On failure the overlay is
     * hidden and the sheet shows whatever it had.
     */
    private void loadOrder() {
        Logger.debug(logTag, "requesting order detail");
        showLoading(true);
        orderLoader.requestOrderDetail(new OrderDetailLoader.OrderDetailCallback() {
            @Override
            public void onSuccess(ContentData.ExpressOrderInfo order) {
                orderInfo = order;
                if (!animating) {
                    showLoading(false);
                    showOrder(order);
                } else {
                    pendingRefresh = true;
                }
            }

            @Override
            public void onFailed() {
                showLoading(false);
            }
        });
    }

    /**
     * 根据订单状态刷新路线规划，并绘制在地图上
     */
    private void updateRoute() {
        // Runs on every location fix, so it does nothing until an order has loaded.
        if (orderInfo == null) {
            return;
        }

        if (routeSearch == null) {
            routeSearch = new RouteSearch(getContext());
            // Only the driving callback is used, and a result is drawn only when the search
            // succeeded, so a failed search keeps the previous route on the map.
            routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
                @Override
                public void onBusRouteSearched(BusRouteResult result, int errorCode) {

                }

                @Override
                public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
                    if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                        mapView.setRoute(result);
                    }
                }

                @Override
                public void onRideRouteSearched(RideRouteResult result, int errorCode) {

                }

                @Override
                public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {

                }
            });
        }

        LatLonPoint start;
        LatLonPoint end;
        // Statuses 2 and 6 route from the courier to the sender, and status 3 to the receiver. Any
        // other status returns without a search, so the map keeps its last route.
        switch (orderInfo.iSignStatus) {
            case 2:
                start = new LatLonPoint(currentLatLng.latitude, currentLatLng.longitude);
                end = new LatLonPoint(orderInfo.iSenderLat, orderInfo.iSenderLon);
                break;
            case 3:
                start = new LatLonPoint(currentLatLng.latitude, currentLatLng.longitude);
                end = new LatLonPoint(orderInfo.iReceiverLat, orderInfo.iReceiverLon);
                break;
            case 6:
                start = new LatLonPoint(currentLatLng.latitude, currentLatLng.longitude);
                end = new LatLonPoint(orderInfo.iSenderLat, orderInfo.iSenderLon);
                break;
            default:
                return;
        }

        RouteSearch.DriveRouteQuery query;
        // For status 2 the sender point is also added as a waypoint, on top of being the
        // destination.
        if (orderInfo.iSignStatus == 2) {
            List<LatLonPoint> way = new ArrayList<>();
            way.add(new LatLonPoint(orderInfo.iSenderLat, orderInfo.iSenderLon));
            query = new RouteSearch.DriveRouteQuery(new RouteSearch.FromAndTo(start, end), 0,
                    way, null, null);
        } else {
            query = new RouteSearch.DriveRouteQuery(new RouteSearch.FromAndTo(start, end), 0,
                    null, null, null);
        }

        // The search runs asynchronously, and its result arrives in onDriveRouteSearched above.
        routeSearch.calculateDriveRouteAsyn(query);
    }

    /**
     * 判断订单当前状态是否允许取件或签收操作
     */
    private boolean canOperate() {
        // Gate for the pick and sign buttons in onClick: false with no order, or when the status
        // is -2, -1 or 5.
        return orderInfo != null
                && orderInfo.iSignStatus != -2
                && orderInfo.iSignStatus != -1
                && orderInfo.iSignStatus != 5;

    }

    private void callPhone() {
        String phoneNumber;
        // The first pager page calls the sender (iUserMobile) and any other page calls the
        // receiver. An empty number does nothing.
        if (infoPager.getCurrentItem() == 0) {
            phoneNumber = orderInfo.iUserMobile;
        } else {
            phoneNumber = orderInfo.iReceiverMobile;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        // The sheet is made invisible while the call dialog is open, and the dialog's callback
        // shows it again.
        bottomSheet.setVisibility(View.INVISIBLE);
        CallSenderDialog dialog = new CallSenderDialog(getContext(), true, dialog1 -> {
            bottomSheet.setVisibility(View.VISIBLE);
        }, phoneNumber);
        dialog.show();
    }

    private void sendSms() {
        String phoneNumber;
        if (infoPager.getCurrentItem() == 0) {
            phoneNumber = orderInfo.iUserMobile;
        } else {
            phoneNumber = orderInfo.iReceiverMobile;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        // The smsto URI opens a messaging app with the chosen number already filled in.
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        startActivity(sms);
    }

    private void openChat() {
        // After the chat page is pushed, the unread flag is cleared locally and the screen
        // redrawn, so the dot disappears without waiting for the server.
        activityContainer.replaceFragment(ChatMsgListPage.newInstance(orderInfo.iUserUid,
                orderInfo.iDeliveryId, orderInfo.iAvatarURL, true, false), true, false, false);
        orderInfo.iIsNewMsg = 0;
        refresh(true);
    }

    private void openAmapRoute() {
        String latitude;
        String longitude;
        String address;
        // The receiver tab targets the receiver's coordinates and address, and any other tab
        // targets the sender's.
        if (infoTabs.getSelectedTabPosition() == 1) {
            latitude = String.valueOf(orderInfo.iReceiverLat);
            longitude = String.valueOf(orderInfo.iReceiverLon);
            address = orderInfo.iReceiverAddr;
        } else {
            latitude = String.valueOf(orderInfo.iSenderLat);
            longitude = String.valueOf(orderInfo.iSenderLon);
            address = orderInfo.iSenderAddr;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Opens the external AMap app's route screen to the chosen destination. The address is
        // URI-encoded so spaces and non-ASCII text survive in the query.
        intent.setData(Uri.parse("androidamap://route?sourceApplication=amap" +
                "&dlat=" + latitude
                + "&dlon=" + longitude
                + "&dname=" + Uri.encode(address)
                + "&dev=0&t=1"));
        startActivity(intent);
    }

    private void openNavigation() {
        // 将订单的配送方式转换为导航页面的出行方式
        final int method;
        // Maps the order's delivery method to the travel mode code GuideFragment expects: 1
        // becomes 3, 2 becomes 1, 3 becomes 2, and any other value becomes 0.
        switch (orderInfo.iDeliveryMethod) {
            case 1:
                method = 3;
                break;
            case 2:
                method = 1;
                break;
            case 3:
                method = 2;
                break;
            default:
                method = 0;
                break;
        }

        // The route starts from the courier's last fix. If no tab is selected (position -1),
        // nothing is launched.
        if (infoTabs.getSelectedTabPosition() == 0) {
            GuideFragment.launch(getActivity(), method, orderInfo.iSenderAddr,
                    currentLatLng.latitude, currentLatLng.longitude,
                    orderInfo.iSenderLat, orderInfo.iSenderLon);
        } else if (infoTabs.getSelectedTabPosition() == 1) {
            GuideFragment.launch(getActivity(), method, orderInfo.iReceiverAddr,
                    currentLatLng.latitude, currentLatLng.longitude,
                    orderInfo.iReceiverLat, orderInfo.iReceiverLon);
        }
    }

    private void requestCameraPermission() {
        // Request code 3 sends the result to the camera branches of onPermissionGranted and
        // onPermissionDenied.
        PermissionUtil.requestFragmentPermission(this, 3,
                Manifest.permission.CAMERA, false);
    }

    private void openPostage() {
        activityContainer.replaceFragment(ExpressPostageFragment.newInstanceByDeliveryId(orderInfo.iDeliveryId), true, false, false);
    }

    private void openComments() {
        activityContainer.replaceFragment(CommentListPage.newInstance(1, orderInfo.iUserUid), true, false, false);
    }

    private void showSignDialog() {
        ExpressSignDialog dialog = ExpressSignDialog.newInstance();
        // The number the sign dialog returns is passed to the review page. When the review
        // finishes, orderInfo is cleared, so onResume later runs a full loadOrder.
        dialog.setResultCallback((signNumber) -> {
            activityContainer.replaceFragment(ExpressReviewFragment
                    .newInstance(orderInfo.iAvatarURL, orderInfo.iUserName, orderInfo.iStarRating,
                            orderInfo.iDeliveryId, signNumber)
                    .setResultCallback(integer -> {
                        orderInfo = null;
                    }), true, false, false);
        });
        // The dialog is added as a fragment on the "Home" back stack, so Back removes it. If the
        // fragment is not attached, nothing is shown.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.rootMain_content_container, dialog)
                    .addToBackStack("Home").commit();
        }
    }

    private void showPackagePreview() {
        ArrayList<String> arrayList = new ArrayList<>();
        // Only one image is shown, at full size; onClick calls this only when iOrderImage is
        // longer than 5 characters.
        arrayList.add(ViewHelper.getInstance().imageUrlForSize(orderInfo.iOrderImage, ViewHelper.getInstance().sizeFull));
        PhotoBrowserDialog dialog = new PhotoBrowserDialog(getContext(), null, arrayList, 0);
        dialog.show();
    }

    private void showCancelDialog() {
        // Built once per showOrder cycle from the order's cancel reason fields. showOrder clears
        // it, so later opens use fresh data.
        if (cancelDialog == null) {
            cancelDialog = new CancelReasonDialog(getActivity(), false, orderInfo.iUserName,
                    orderInfo.iReason, orderInfo.iDescription,
                    String.valueOf(orderInfo.iReasonId), orderInfo.iDeliveryId, webUtil);
            cancelDialog.setCallback(new CancelReasonDialog.CancelReasonCallback() {
                @Override
                public void onRefused() {
                    // A refusal clears the cancel flag and redraws at once. An agreement clears it
                    // too but only hides the handle button, keeping its space, without reloading.
                    orderInfo.iIsCancle = 0;
                    refresh(true);
                }

                @Override
                public void onAgreed() {
                    orderInfo.iIsCancle = 0;
                    handleButton.setVisibility(View.INVISIBLE);
                }
            });
        }
        cancelDialog.show();
        // An analytics event is recorded on every open, including reopens of the cached dialog.
        CommonUtil.trackEvent("courierOrder_detail_dealCancel", null);
    }

    private void showRemindCancelDialog() {
        if (remindDialog == null) {
            // On dismiss, the dialog's value is saved in iRemindCancelShowed. showOrder shows the
            // reminder only while that field is 0, so it is not shown again for the same order
            // data.
            remindDialog = new CancelRemindDialog(getContext(), orderInfo.iDeliveryId).setDismissListener(integer -> {
                orderInfo.iRemindCancelShowed = integer;
            });
        }
        remindDialog.show();
    }

    private void showOptionsDialog() {
        new ExpressOrderOptionDialog(getContext(), orderInfo).setListener(new ExpressOrderOptionDialog.OptionActionListener() {
            @Override
            public void onCancelClick() {
                cancelPickup();
            }

            @Override
            public void onTurnBackClick() {
                refuseSign();
            }

            @Override
            public void onResendClick() {
                // A false return from sendResendSms means the request was not sent, and a
                // repeat-request toast is shown instead. After a successful send, the screen is
                // redrawn and the order fetched again.
                if (!orderLoader.sendResendSms(orderInfo.iDeliveryId, success -> {
                    if (success) {
                        refresh(true);
                    }
                })) {
                    ViewHelper.getInstance().showToastRes(R.string.repeatRequest);
                }
            }
        }).show();
    }

    private void cancelPickup() {
        CommonUtil.trackEvent("courierOrder_detail_cancelPickup", null);
        // The dialog's result goes into iIsCancelBeforePickUp. showOrder reads that field for the
        // options group and the cancel reminder, so the redraw shows the effect at once.
        new CancelOrderDialog(getContext(), orderInfo.iDeliveryId).setResultListener(integer -> {
            orderInfo.iIsCancelBeforePickUp = integer;
            refresh(true);
        }).show();
    }

    private void refuseSign() {
        CommonUtil.trackEvent("courierOrder_detail_refuseSign", null);
        // The turn-back page's result is stored in iIsRefused, and the screen is redrawn and
        // refetched when it comes back.
        activityContainer.replaceFragment(ExpressOrderTurnBackFragment.newInstance(orderInfo.iDeliveryId)
                .setResultCallback(integer -> {
                    orderInfo.iIsRefused = integer;
                    refresh(true);
                }), true, true, false);
    }

    /**
     * 收到推送通知时重新请求订单详情
     */
    public void refresh() {
        // Passes false so the old data is not redrawn; the screen changes only when the new order
        // arrives.
        Logger.info(logTag, "refreshByNotification====");
        refresh(false);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Camera permission (3): the output path is kept from the intent's extra before the camera
        // is launched through the activity with code 502. Location permission (14): if the
        // compressed photo still exists, ExpressPickFragment opens in a ModalActivityContainer
        // with that path as its argument.
        if (requestCode == 3) {
            Intent intent = PhotoHelper.getInstance().createCameraIntent();
            if (intent != null) {
                cameraPicPath = intent.getStringExtra("froCameraPic");
                getActivity().startActivityForResult(intent, cameraRequestCode);
            }
        } else if (requestCode == 14) {
            if (profilePath != null && new File(profilePath).exists()) {
                Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                intent.putExtra("contentFragment", ExpressPickFragment.class.getName());
                Bundle args = new Bundle();
                args.putString(ExpressPickFragment.photoArgKey, profilePath);
                intent.putExtra("argument", args);
                startActivity(intent);
            }
        }
    }

    /**
     * Reads the private field "slidingTabIndicator" (design library 28.0.0) by reflection. If the
     * field is absent or unreadable, the tabs keep their default layout and nothing is thrown.
     * Each tab gets width 0 and weight 1, so all tabs share the strip equally inside the given
     * side margins.
     */
    public void setTabMargins(TabLayout tabLayout, int start, int end) {
        Class<?> tabLayoutClass = tabLayout.getClass();
        Field tabStrip;
        try {
            tabStrip = tabLayoutClass.getDeclaredField("slidingTabIndicator");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return;
        }
        if (tabStrip == null) {
            return;
        }
        tabStrip.setAccessible(true);
        LinearLayout tabStripLayout;
        try {
            tabStripLayout = (LinearLayout) tabStrip.get(tabLayout);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        }
        if (tabStripLayout == null) {
            return;
        }
        // Every tab gets zero padding and equal weight. For example, a 1080 px strip with two tabs
        // and 60 px margins on each side leaves 1080 - 240 = 840 px, so each tab is 420 px.
        for (int i = 0; i < tabStripLayout.getChildCount(); i++) {
            View tabView = tabStripLayout.getChildAt(i);
            tabView.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            layoutParams.leftMargin = start;
            layoutParams.rightMargin = end;
            tabView.setLayoutParams(layoutParams);
            tabView.invalidate();
        }
    }

    /**
     * 获取到订单详情数据后，进行页面数据显示，并更新相关元素可见性等
     * @param order 获取到的订单详情信息
     */
    public void showOrder(ContentData.ExpressOrderInfo order) {
        Logger.debug(logTag, "loadResult: mOrder");
        // Clears the cached cancel dialog so it is rebuilt with this order's reason fields.
        cancelDialog = null;

        if (binding != null) {
            binding.unbind();
        }

        // Binds the root view again so the layout's expressions read the new order. The old
        // binding was released just before.
        binding = (ExpressOrderDetailBinding) android.databinding.DataBindingUtil.bind(rootView);
        if (binding != null) {
            binding.setOrderInfo(order);
        }

        // A new adapter is set on every call, so both info pages are rebuilt from this order.
        infoPager.setAdapter(new ExpressOrderInfoPagerAdapter(getContext(), order));
        TabLayout.Tab tab = infoTabs.getTabAt(0);
        if (tab != null) {
            tab.setText(R.string.expressOrderSender);
        }
        tab = infoTabs.getTabAt(1);
        if (tab != null) {
            tab.setText(R.string.expressOrderReceiver);
        }
        // Posted so it runs after layout, once the tab strip's child views exist to be changed.
        infoTabs.post(() -> {
            setTabMargins(infoTabs, dpToPx(60), dpToPx(60));
        });

        // Statuses 4, -2, -1, 1 and 5 hide all three action buttons. Status 2 shows pick only and
        // leaves the handle button as it was. Statuses 3 and 6 show sign only. Any other status
        // leaves the buttons unchanged.
        switch (order.iSignStatus) {
            case 4:
            case -2:
            case -1:
            case 1:
            case 5:
                pickButton.setVisibility(View.GONE);
                signButton.setVisibility(View.GONE);
                handleButton.setVisibility(View.GONE);
                break;
            case 2:
                pickButton.setVisibility(View.VISIBLE);
                signButton.setVisibility(View.GONE);
                break;
            case 3:
            case 6:
                pickButton.setVisibility(View.GONE);
                signButton.setVisibility(View.VISIBLE);
                handleButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // The options menu is hidden for status 2 when no cancel-before-pickup flag is set, and
        // for statuses 1 and 5. For example, status 2 with iIsCancelBeforePickUp 1 keeps it
        // visible.
        if ((orderInfo.iSignStatus == 2 && orderInfo.iIsCancelBeforePickUp == 0)
                || orderInfo.iSignStatus == 1
                || orderInfo.iSignStatus == 5) {
            optionGroup.setVisibility(View.GONE);
        } else {
            optionGroup.setVisibility(View.VISIBLE);
        }

        // The map is rebuilt from the order, and the camera is reset on every redraw.
        mapView.initMap(order);
        mapView.resetCamera();

        // The cancel reminder opens when the order was cancelled before pickup and no reminder
        // result is stored yet.
        if (orderInfo.iIsCancelBeforePickUp == 1 && orderInfo.iRemindCancelShowed == 0) {
            showRemindCancelDialog();
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onPermissionDenied(int requestCode) {
        // If the camera was denied and Android will not show a rationale, the user is offered a
        // dialog whose right button opens the app settings. A denial of location (14) shows a
        // toast, and the pickup photo is not used.
        if (requestCode == 3) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                CommonAlertDialog commonAlertDialog = new CommonAlertDialog(getActivity(), false,
                        getString(R.string.reminder), getString(R.string.Permission_camera_setting),
                        getString(R.string.cancel), getString(R.string.certain));
                commonAlertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {
                        CommonUtil.openAppSettings(getContext(), false);
                    }
                });
                commonAlertDialog.show();
            }
        } else if (requestCode == 14) {
            ViewHelper.getInstance().showToastRes(R.string.expressPickNoLocatePermission);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a camera result with a remembered path is handled. The file must exist and be
        // non-empty before it is compressed.
        if (requestCode == cameraRequestCode && cameraPicPath != null) {
            String originPath = cameraPicPath;
            File file = new File(originPath);
            Logger.info(logTag, "________profilePath===_____" + originPath);
            if (file.exists() && file.length() > 0) {
                File compressedFile = PhotoHelper.getInstance()
                        .saveCompressedImage(originPath, null, "profile", 500);
                // A good compressed copy becomes profilePath, and location permission is then
                // requested with code 14, whose grant opens the pickup page. An empty or missing
                // shot clears cameraPicPath instead.
                if (compressedFile != null && compressedFile.exists()) {
                    profilePath = compressedFile.getAbsolutePath();
                    PermissionUtil.requestFragmentPermissions(this, 14,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            false);
                }
            } else {
                cameraPicPath = null;
            }
        }
    }

    /**
     * 响应界面各个View的点击操作
     */
    @Override
    public void onClick(View v) {
        // Most actions need a loaded order. Pick and sign also need canOperate. Navigation uses
        // the AMap app when it is installed and the in-app GuideFragment otherwise.
        switch (v.getId()) {
            case R.id.expressOrderAbnormalBtn:
                if (orderInfo != null) {
                    openPostage();
                }
                break;
            case R.id.expressOrderHandleBtn:
                if (orderInfo != null) {
                    showCancelDialog();
                }
                break;
            case R.id.expressOrderOptionBtn:
                if (orderInfo != null) {
                    showOptionsDialog();
                }
                break;
            case R.id.expressOrderSenderNameHintTv:
            case R.id.expressOrderSenderNameTv:
            case R.id.expressOrderRatingTv:
                if (orderInfo != null) {
                    openComments();
                }
                break;
            case R.id.expressOrderBackMenuBtn:
                activityContainer.popFragment();
                break;
            case R.id.expressOrderPickBtn:
                if (canOperate()) {
                    requestCameraPermission();
                }
                break;
            case R.id.expressOrderSignBtn:
                if (canOperate()) {
                    showSignDialog();
                }
                break;
            case R.id.expressOrderPackagePreviewBtn:
                if (orderInfo != null && orderInfo.iOrderImage != null && orderInfo.iOrderImage.length() > 5) {
                    showPackagePreview();
                }
                break;
            case R.id.expressOrderPhoneBtn:
                if (orderInfo != null) {
                    callPhone();
                }
                break;
            case R.id.expressOrderMessageBtn:
                if (orderInfo != null) {
                    sendSms();
                }
                break;
            case R.id.expressOrderAppMessageBtn:
                if (orderInfo != null) {
                    openChat();
                }
                break;
            case R.id.expressOrderNavigationBtn:
                if (orderInfo != null) {
                    if (GuideUtils.isAmapInstalled()) {
                        openAmapRoute();
                    } else {
                        openNavigation();
                    }
                }
                break;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        // The cast needs the host activity to implement ContentHost, since every sub-page is
        // opened through it.
        activityContainer = (ContentHost) getActivity();

        // The listener follows this fragment's lifecycle. Each fix stores the position, moves the
        // courier marker, recentres the camera after the first fix, and recomputes the route.
        OrderLocationListener locationListener = new OrderLocationListener(getContext(), getLifecycle());
        locationListener.addListener(locationSource -> {
            currentLatLng = locationSource;
            mapView.setCourierLocation(locationSource);
            if (firstLoad) {
                mapView.resetCamera();
                firstLoad = false;
            }
            updateRoute();
        });
        getLifecycle().addObserver(locationListener);
        locationListener.startLocating();

        // The order id must be read before the loader below is built, because the loader takes it
        // in its constructor.
        Bundle args = getArguments();
        if (args != null) {
            orderNumber = args.getInt("order_number");
        }

        orderLoader = new OrderDetailLoader(webUtil, orderNumber, locationListener);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Logger.debug(logTag, "onCreateAnimation");
        // AnimationUtils throws Resources.NotFoundException when nextAnim is not a valid animation
        // resource (for example 0). In that case the map is started directly and the default
        // animation is used.
        try {
            Animation anim = AnimationUtils.loadAnimation(getContext(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The progress overlay is shown for the length of the transition, and orders
                    // that arrive during it are deferred.
                    animating = true;
                    showLoading(true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the transition, the map is started, and a deferred order is shown with
                    // the overlay hidden. With no pending order, the overlay is hidden only if an
                    // order is already loaded; otherwise loadOrder's callback hides it.
                    animating = false;
                    mapView.onStart();
                    if (pendingRefresh) {
                        showOrder(orderInfo);
                        showLoading(false);
                        pendingRefresh = false;
                    } else if (orderInfo != null) {
                        showLoading(false);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return anim;
        } catch (Resources.NotFoundException e) {
            mapView.onStart();
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(logTag, "onCreatedView()");
        // Resetting the flag lets the first location fix after view re-creation recentre the
        // camera again.
        firstLoad = true;
        rootView = inflater.inflate(R.layout.express_fragment_order_detail, container, false);
        // The open order id is published while the view exists, and onDestroyView sets it back to
        // -1.
        BaseActivity.CURRENT_ORDER_DETAIL_ID = orderNumber;
        return rootView;
    }

    @Override
    public void onViewCreated(View viewCreated, Bundle savedInstanceState){
        Logger.info(logTag, "onViewCreated()");
        super.onViewCreated(viewCreated, savedInstanceState);
        initViews(viewCreated);
    }

    @Override
    public void onDestroyView() {
        Logger.info(logTag, "onDestroyView()");
        BaseActivity.CURRENT_ORDER_DETAIL_ID = -1;
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionUtil receives this fragment so it can report the outcome through
        // onPermissionGranted and onPermissionDenied.
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        Logger.info(logTag, "onResume()");
        super.onResume();
        mapView.onResume();

        // The first visit, or a visit after the review page cleared the order, runs a full load
        // with the progress overlay. Later visits redraw the cached order and fetch it again.
        if (orderInfo == null) {
            loadOrder();
        } else {
            refresh(true);
        }
    }
}
