/*
 * Shows the details of one delivery order on a screen with a route map, either from the sending
 * user's side or from the courier's side, as chosen by the isNormalUser argument. newInstance
 * stores the delivery id and that flag, and onCreate reads them back. onCreateView then finds the
 * views, starts the map, and either rebinds order data it already holds or requests the matching
 * detail endpoint. onSuccess parses the JSON with Gson into orderDetailInfo (user side) or
 * expressOrderInfo (courier side), sets dataLoaded and calls bindOrderInfo, which fills the views
 * and places the start and destination markers. The click handlers that read order data return
 * early until dataLoaded is true. The call button goes through a confirm dialog and a CALL_PHONE
 * request with code 10 before the dialer opens.
 */
package com.valderix.fro.history;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.comment.CommentListPage;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.appeal.ExpressAppealFragment;
import com.valderix.fro.expressUser.orderdetail.MarkerInfoWindowAdapter;
import com.valderix.fro.expressUser.signorder.ExpressPostageFragment;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widgetPage.PhotoBrowserDialog;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Acts as the WebUtil.ResultListener for its own detail requests, so network results come back to
 * onSuccess and onError with the API name. It is also the PermissionUtil.PermissionGrant that
 * receives the outcome of the CALL_PHONE request.
 */
public class UserOrderHistory extends BaseFragment implements WebUtil.ResultListener, PermissionUtil.PermissionGrant{
    private static final String TAG = UserOrderHistory.class.getSimpleName();

    private View rootView;
    private TextureMapView mapView;
    private TextView problemButton;
    private TextView stateView;
    //订单信息
    private ImageView avatarView;
    private TextView nameDescriView, nameView;
    private TextView mailingAddrView, receiveAddrView, goodTypeLabelView, goodTypeView, priceView;
    private GridView postImageGrid;
    private TextView receiveNameView, orderCodeView, timeLabelView, timeView;
    private TextView signByView;
    private View noteView, bomServiceView;
    private TextView noteTextView;

    /**
     * The keys "iDeliveryId" and "isNormalUser" must match the ones onCreate reads back. Keeping
     * the values in the arguments Bundle lets them survive the fragment being re-created by the
     * framework.
     */
    public static UserOrderHistory newInstance(int deliveryId, boolean isNormalUser){
        UserOrderHistory f = new UserOrderHistory();
        Bundle bundle = new Bundle();
        bundle.putInt("iDeliveryId", deliveryId);
        bundle.putBoolean("isNormalUser", isNormalUser);
        f.setArguments(bundle);
        return f;
    }

    private int deliveryId;
    private boolean isNormalUser;
    /**
     * Only one of these two is filled, depending on isNormalUser, and the other stays null. Every
     * read of order data therefore branches on isNormalUser and is guarded by dataLoaded.
     */
    private ContentData.OrderDetailInfo orderDetailInfo;
    private ContentData.ExpressOrderInfo expressOrderInfo;
    /**
     * Fragment fields outlive the view, so when the view is rebuilt this flag lets onCreateView
     * rebind the held data without sending a new request.
     */
    private boolean dataLoaded;//标记是否已联网获取到订单数据

    /**
     * The hosting activity is cast to ContentHost, so this fragment can only be hosted by an
     * activity that implements it. The click handlers use it to pop this page or replace it with
     * another one.
     */
    private ContentHost pageContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(pageContainer == null)
            pageContainer = (ContentHost) getActivity();

        // Without arguments, deliveryId stays 0 and isNormalUser stays false, so the courier
        // endpoint would be asked for delivery 0.
        if(getArguments() != null){
            deliveryId = getArguments().getInt("iDeliveryId");
            isNormalUser = getArguments().getBoolean("isNormalUser");
        }
    }

    /**
     * Turns an overrun in seconds into a bracketed text that holds only the two largest units, or
     * just seconds when under a minute. For example, 90 gives 1 minute and 30 seconds, 3725 gives
     * hour 1 and minute 62 % 60 = 2, with seconds dropped, and 100000 gives day 1 and hour 27 % 24
     * = 3.
     */
    private String formatOverTime(long second){
        if(second < 60)
            return "("+getString(R.string.userOrder_overTime)+second+getString(R.string.userOrder_overTime_second)+")";
        else{
            long minute = second / 60;
            if(minute < 60){
                second = second % 60;
                return "("+getString(R.string.userOrder_overTime)+minute+getString(R.string.userOrder_overTime_minute)+
                        second+getString(R.string.userOrder_overTime_second)+")";
            }
            else{
                // Hours are taken from the full second count here, because second was only reduced
                // modulo 60 in the branch above, which did not run.
                long hour = second / 3600;
                if(hour < 24){
                    minute = minute % 60;
                    return "("+getString(R.string.userOrder_overTime)+hour+getString(R.string.userOrder_overTime_hour)+
                            minute+getString(R.string.userOrder_overTime_minute)+")";
                }
                else{
                    long day = second / 60 / 60 / 24;
                    hour = hour % 24;
                    return "("+getString(R.string.userOrder_overTime)+day+getString(R.string.userOrder_overTime_day)+
                            hour+getString(R.string.userOrder_overTime_hour)+")";
                }
            }
        }
    }

    /**
     * Finds and sizes the page's views and attaches their click listeners.
     * Every view field is assigned here, so it must run before any binding.
     */
    private void initViews(){
        Toolbar toolbar = rootView.findViewById(R.id.history_detail_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button naviBtn = rootView.findViewById(R.id.history_detail_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledPadding(naviBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviBtn.setOnClickListener(clickListener);

        TextView middleTv = rootView.findViewById(R.id.history_detail_naviMidTv);
        middleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);


        View shadowView = rootView.findViewById(R.id.history_detail_shadow);
        ViewHelper.getInstance().setScaledSize(shadowView, screenWidth, -1, 1);


        // This scaled width of 80 is reused below as the minimum height of both the receiver row
        // and the abnormal-goods row.
        final int scaleT25 = ScreenDimens.scaleWidth(80);
        rootView.findViewById(R.id.history_detail_bottom_lyt).setMinimumHeight(ScreenDimens.scaleWidth(600));

        View bomTitleView = rootView.findViewById(R.id.history_detail_bomTitleView);
        ViewHelper.getInstance().setScaledSize(bomTitleView, screenWidth, -1, 130);
        // These paddings are plain pixel values and are not passed through the ScreenDimens
        // scaling used elsewhere in this method.
        bomTitleView.setPadding(30, 0, 30, 0);

        ((TextView)rootView.findViewById(R.id.history_detail_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        problemButton = rootView.findViewById(R.id.history_detail_problem);
        ViewHelper.getInstance().setScaledSize(problemButton, screenWidth, 120, 40);
        ViewHelper.getInstance().setScaledMargins(problemButton, 16, -1, -1, -1);
        problemButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp18);

        stateView = rootView.findViewById(R.id.history_detail_state);
        stateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        // bindOrderInfo makes this button visible only on the courier side, when iIsUnusual is 1.
        // It never hides it again.
        problemButton.setOnClickListener(clickListener);

        View userOrCourierView = rootView.findViewById(R.id.history_detail_nameView);
        ViewHelper.getInstance().setScaledSize(userOrCourierView, screenWidth, 700, -1);
        userOrCourierView.setMinimumHeight(ScreenDimens.scaleWidth(130));
        // Tapping the user or courier row opens that person's comment list, but only after the
        // order data has loaded.
        userOrCourierView.setOnClickListener(clickListener);
        ViewHelper.getInstance().setScaledMargins(userOrCourierView, 0, 10, 0, 10);

        avatarView = rootView.findViewById(R.id.history_detail_avaImv);
        ViewHelper.getInstance().setScaledSize(avatarView, screenWidth, 100, 100);
        ViewHelper.getInstance().setScaledMargins(avatarView, 30, -1, 10, -1);

        nameDescriView = rootView.findViewById(R.id.history_detail_nameDescriTv);
        nameDescriView.setBackgroundResource(R.drawable.bg_round_rect_gray_fill);
        ViewHelper.getInstance().setScaledSize(nameDescriView, screenWidth, 90, 35);
        nameDescriView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp18);
        ViewHelper.getInstance().setScaledMargins(nameDescriView, 10, -1, 20, -1);

        nameView = rootView.findViewById(R.id.history_detail_nameTv);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);

        View dlyT25View = rootView.findViewById(R.id.history_detail_addrView);
        ViewHelper.getInstance().setScaledSize(dlyT25View, screenWidth, 700, -1);
        ViewHelper.getInstance().setScaledMargins(dlyT25View, 0, 0, 0, 10);

        View mailingAddrLayout = rootView.findViewById(R.id.history_detail_mailingAddrView);
        ViewHelper.getInstance().setScaledSize(mailingAddrLayout, screenWidth, 640, -1);
        ViewHelper.getInstance().setScaledMargins(mailingAddrLayout, -1, 10, -1, 10);

        //寄件地址
        ImageView mailingAddrIcon = rootView.findViewById(R.id.history_detail_mailingAddrIcon);
        ViewHelper.getInstance().setScaledSize(mailingAddrIcon, screenWidth, 32, 32);
        ViewHelper.getInstance().setBackgroundRes(mailingAddrIcon, R.drawable.ic_start_address);
        mailingAddrView = rootView.findViewById(R.id.history_detail_mailingAddrTv);
        mailingAddrView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //收件地址
        View receiveAddLayout = rootView.findViewById(R.id.history_detail_receiveAddView);
        ViewHelper.getInstance().setScaledSize(receiveAddLayout, screenWidth, 640, -1);

        ImageView receiveAddrIcon = rootView.findViewById(R.id.history_detail_receiveAddrIcon);
        ViewHelper.getInstance().setScaledSize(receiveAddrIcon, screenWidth, 32, 32);
        ViewHelper.getInstance().setBackgroundRes(receiveAddrIcon, R.drawable.ic_end_address);
        receiveAddrView = rootView.findViewById(R.id.history_detail_receiveAddrTv);
        receiveAddrView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //物品类型
        View goodTypeLayout = rootView.findViewById(R.id.history_detail_goodType_lyt);
        ViewHelper.getInstance().setScaledSize(goodTypeLayout, screenWidth, 640, -1);
        ViewHelper.getInstance().setScaledMargins(goodTypeLayout, -1, 10, -1, 10);

        goodTypeLabelView = rootView.findViewById(R.id.history_detail_goodType_tv);
        goodTypeLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        goodTypeView = rootView.findViewById(R.id.history_detail_goodType);
        goodTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //支付价格
        TextView priceTv = rootView.findViewById(R.id.history_detail_price_tv);
        priceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        priceView = rootView.findViewById(R.id.history_detail_price);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //快件照片
        postImageGrid = rootView.findViewById(R.id.history_detail_gridView);
        ViewHelper.getInstance().setScaledSize(postImageGrid, screenWidth, 640, -1);
        // Tapping a photo opens the photo browser at the tapped index, using the URLs the grid
        // adapter reports as loaded.
        postImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is created only when bindOrderInfo finds photo URLs, so taps before
                // that, or on an order without photos, do nothing.
                if(postImageAdapter == null)
                    return;

                ArrayList<String> loadedUrls = postImageAdapter.getLoadedUrls();
                new PhotoBrowserDialog(getContext(), null, loadedUrls, position).show();
            }
        });

        View dotLine = rootView.findViewById(R.id.history_detail_line);
        ViewHelper.getInstance().setTiledBackground(dotLine, R.drawable.user_pay_dot_line, true, false);
        ViewHelper.getInstance().setScaledSize(dotLine, screenWidth, 640, ScreenDimens.intScale);
        ViewHelper.getInstance().setScaledMargins(dotLine, -1, 10, -1, 10);


        //收件人
        View receiverNameView = rootView.findViewById(R.id.history_detail_receiveName_lyt);
        ViewHelper.getInstance().setScaledSize(receiverNameView, screenWidth, 640, -1);
        receiverNameView.setMinimumHeight(scaleT25);
        TextView tv2 = rootView.findViewById(R.id.history_detail_receiveNameDescriTv);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        receiveNameView = rootView.findViewById(R.id.history_detail_receiveNameTv);
        receiveNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        // The phone button leads to showCallConfirm through clickListener, and from there to the
        // permission request and the dialer.
        Button phoneButton = rootView.findViewById(R.id.history_detail_receiveNamePhone);
        phoneButton.setBackgroundResource(R.drawable.button_phone_call_selector);
        ViewHelper.getInstance().setScaledSize(phoneButton, screenWidth, 60, 60);
        phoneButton.setOnClickListener(clickListener);

        //订单信息
        View orderView = rootView.findViewById(R.id.history_detail_orderView);
        ViewHelper.getInstance().setScaledSize(orderView, screenWidth, 700, -1);

        //订单编号
        View codeView = rootView.findViewById(R.id.history_detail_code_lyt);
        ViewHelper.getInstance().setScaledSize(codeView, screenWidth, 640, -1);
        ViewHelper.getInstance().setScaledMargins(codeView, -1, 10, -1, 10);
        TextView codeTv = rootView.findViewById(R.id.history_detail_codeDescriTv);
        codeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        orderCodeView = rootView.findViewById(R.id.history_detail_orderCodeTv);
        orderCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        TextView copyTextView = rootView.findViewById(R.id.history_detail_copy);
        ViewHelper.getInstance().setScaledMargins(copyTextView, 16, -1, -1, -1);
        copyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().recycleBackground(copyTextView);
        copyTextView.setOnClickListener(clickListener);

        //下单时间
        View timeView = rootView.findViewById(R.id.history_detail_time_lyt);
        ViewHelper.getInstance().setScaledSize(timeView, screenWidth, 640, -1);
        timeLabelView = rootView.findViewById(R.id.history_detail_time_tv);
        timeLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        // The local variable timeView above shadows the field, so the field has to be written
        // through this.
        this.timeView = rootView.findViewById(R.id.history_detail_time);
        this.timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        signByView = rootView.findViewById(R.id.history_detail_signByTv);
        signByView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        signByView.setBackgroundResource(R.drawable.bg_rect_green);
        // The badge padding follows the width scale, with half of it used vertically. A widthScale
        // of 1.5 gives 9 px left and right and 9/2 = 4 px top and bottom, because of integer
        // division.
        int disPadding = (int) (ScreenDimens.widthScale * 6);
        signByView.setPadding(disPadding, disPadding/2, disPadding, disPadding/2);

        //备注信息
        noteView = rootView.findViewById(R.id.history_detail_noteView);
        ViewHelper.getInstance().setScaledSize(noteView, screenWidth, 640, -1);
        ViewHelper.getInstance().setScaledMargins(noteView, -1, 10, -1, -1);
        final ImageView noteIcon = rootView.findViewById(R.id.history_detail_noteIcon);
        ViewHelper.getInstance().setBackgroundRes(noteIcon, R.drawable.ic_pen);
        ViewHelper.getInstance().setScaledSize(noteIcon, screenWidth, 30, 30);
        noteTextView = rootView.findViewById(R.id.history_detail_noteTv);
        noteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

        //异常货物
        bomServiceView = rootView.findViewById(R.id.history_detail_bomServiceView);
        ViewHelper.getInstance().setScaledSize(bomServiceView, screenWidth, 640, -1);
        bomServiceView.setMinimumHeight(scaleT25);
        TextView bomServiceTv = rootView.findViewById(R.id.history_detail_bomService_descriTv);
        bomServiceTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        TextView bomBtn = rootView.findViewById(R.id.history_detail_bomServiceBtn);
        bomBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        bomBtn.setOnClickListener(clickListener);

        //地图
        mapView = rootView.findViewById(R.id.history_detail_mapView);
    }

    /**
     * Renders the drawable resource to a bitmap and sets it as the icon of the given marker
     * options.
     */
    private void setMarkerIcon(MarkerOptions options, int resId){
        Bitmap bitmap = DrawableUtils.toBitmap(getContext().getResources(), resId);
        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        bitmap.recycle();
    }

    /**
     * The message is the call prompt followed by the phone number on a new line. Cancel does
     * nothing, and confirm asks for CALL_PHONE with request code 10. The grant and denial handlers
     * check for that same code.
     */
    private void showCallConfirm(String phone){
        CommonAlertDialog alertDialog = new CommonAlertDialog(getActivity(), false, null,
                getString(R.string.userOrder_call)+"\n"+phone, getString(R.string.cancel), getString(R.string.certain));
        alertDialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {
            }

            @Override
            public void onRightClick() {
                //联系接货人
                PermissionUtil.requestFragmentPermission(UserOrderHistory.this, 10,
                        Manifest.permission.CALL_PHONE, false);
            }
        });
        alertDialog.show();
    }

    /**
     * Returns the sign time as local "yyyy-MM-dd HH:mm" text. The sign and arrive times are also
     * converted to the default local form and parsed as "yyyy-MM-dd HH:mm:ss" to get the gap
     * between them. The overrun text is appended only when signing came after arriving. For
     * example, arrive 10:00:00 and sign 10:02:30 give diff 150, so the 2 minutes 30 seconds text
     * is added.
     */
    private String formatOrderTime(String signT, String arrvT){
        String result = DateHelper.getInstance().convertDateToLocal(signT, null, "yyyy-MM-dd HH:mm");
        String sT = DateHelper.getInstance().convertDateToLocal(signT, null, null);

        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long diff;
        try {
            Date beginDate = dft.parse(sT);
            Date endDate = dft.parse(DateHelper.getInstance().convertDateToLocal(arrvT, null, null));
            diff = (beginDate.getTime() - endDate.getTime())/1000;
        } catch (ParseException e) {
            e.printStackTrace();
            diff = 0;
        }

        if(diff > 0){
            Logger.debug(TAG, formatOverTime(diff));
            result += formatOverTime(diff);
        }

        return result;
    }

    /**
     * Stays null until bindOrderInfo finds post photos. The grid click handler checks for that.
     */
    private ImageGridAdapter postImageAdapter;
    private AMap aMap;
    /**
     * Created on the first marker tap and reused for every later tap.
     */
    private Animation markerAnimation;
    private Marker startMarker, endMarker;
    /**
     * Built once on the first showRouteMarkers call, then only moved to new positions.
     */
    private MarkerOptions startMarkerOptions, endMarkerOptions;
    /**
     * Set by bindOrderInfo, and both must be set before showRouteMarkers runs.
     */
    private LatLng sendLatLng, receiveLatLng;

    /**
     * Sets up the map once per view: a normal map with traffic off and rotation off, scroll and
     * tilt gestures on, and no scale, compass or zoom controls. It shows marker info windows
     * through MarkerInfoWindowAdapter and wires the tap handlers that show and hide them.
     */
    private void initMap(){
        aMap = mapView.getMap();
        aMap.setTrafficEnabled(false);
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 标准模式
        aMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(getContext()));
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        aMap.setOnMapClickListener(latLng -> {
            // markers exist only after the order data has been bound
            if(startMarker != null && startMarker.isInfoWindowShown())
                startMarker.hideInfoWindow();
            if(endMarker != null && endMarker.isInfoWindowShown())
                endMarker.hideInfoWindow();
        });
        // A tap on a marker toggles its info window. Opening one also plays a short scale pulse on
        // that marker.
        aMap.setOnMarkerClickListener(marker -> {
            if(marker.isInfoWindowShown())
                marker.hideInfoWindow();
            else {
                if(markerAnimation == null){
                    markerAnimation = new ScaleAnimation(1.0f, 1.4f, 1.0f, 1.4f);
                    // sin(input·π) climbs from 0 to 1 at the halfway point and falls back to 0. So
                    // the marker grows to 1.4 times its size at 120 ms and is back at 1.0 when the
                    // 240 ms end.
                    markerAnimation.setInterpolator(input -> (float) Math.sin(input * Math.PI));
                    markerAnimation.setDuration(240);
                }
                marker.showInfoWindow();
                marker.setAnimation(markerAnimation);
                marker.startAnimation();
            }
            // Returning true reports the tap as handled, so the map SDK does not run its own
            // default marker-click handling as well.
            return true;
        });
    }

    /**
     * Clears dataLoaded, covers the page with the loading mask and spinner, and sends the delivery
     * id as a string to the user or the courier detail endpoint. The reply arrives in onSuccess or
     * onError under that endpoint's name. loadingMask must already be assigned, which onCreateView
     * does before calling this.
     */
    private void loadOrderDetail(int iDeliveryId, boolean isNormalUser) {
        dataLoaded = false;
        loadingMask.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.history_detail_matchUitlView);
        HashMap parameters = new HashMap<>();
        parameters.put("deliveryId", "" + iDeliveryId);
        if(isNormalUser) {
            Logger.debug(TAG, "user");
            webUtil.sendRequest("usergetorderdetail", parameters, null, true, true, this);
        }
        else{
            Logger.debug(TAG, "courier");
            webUtil.sendRequest("couriergetorderdetail", parameters, null, true ,true ,this);
        }
    }

    /**
     * Kept separately so the copy button can put it on the clipboard without branching on the
     * side.
     */
    private String orderFormCode;

    /**
     * Precondition: the info object for the current side is non-null, which onSuccess ensures
     * before calling this. The user side reads orderDetailInfo and the courier side reads
     * expressOrderInfo. Each fills the avatar, name, addresses, goods type, price and status,
     * photos, receiver, coordinates, order code and remark. The shared tail then sets the sign-by
     * badge and the map markers.
     */
    private void bindOrderInfo(){
        int signType = 0;
        if(isNormalUser) {
            // An avatar URL only counts if, trimmed, it is longer than 5 characters. Otherwise the
            // default picture is drawn as a circle.
            String url = orderDetailInfo.iAvatarURL;
            (url != null && url.trim().length() > 5
                    ? GlideUtil.loadCircleUrl(getContext(), url)
                    : GlideUtil.loadCircleImage(getContext()).load(R.drawable.common_default_pic)).into(avatarView);

            //bind name and number
            nameDescriView.setText(getString(R.string.history_order_courier));
            nameView.setText(""+orderDetailInfo.iCourierName);

            //bind post address and receive address
            mailingAddrView.setText(orderDetailInfo.iSenderAddr+orderDetailInfo.iSenderHouse);
            receiveAddrView.setText(orderDetailInfo.iReceiverAddr+orderDetailInfo.iReceiverHouse);

            // An empty or null item type hides both the label and the value, so the row takes no
            // space.
            if (TextUtils.isEmpty(orderDetailInfo.iItemType)) {
                goodTypeLabelView.setVisibility(View.GONE);
                goodTypeView.setVisibility(View.GONE);
            } else {
                goodTypeLabelView.setVisibility(View.VISIBLE);
                goodTypeView.setVisibility(View.VISIBLE);
                goodTypeView.setText(orderDetailInfo.iItemType);
            }

            //bind price
            boolean isDiscounted = (new BigDecimal(orderDetailInfo.iFee)
                    .subtract(new BigDecimal(orderDetailInfo.iDiscountMoney))).doubleValue() > 0;

            String originalPrice;
            // Status 5 with iIsRefused 1 shows the discount money plus the refused money, a
            // warning text, and, if discounted, the fee plus the refused money as the original.
            // With fee 12, discount 10 and refused 6, that is 16 yuan, the warning, and an
            // original of 18.
            if (orderDetailInfo.iSignStatus == 5) {
                if (orderDetailInfo.iIsRefused == 1) {
                    stateView.setText(getString(R.string.Order_Status_haveBacked));
                    String totalRefusePrice = new BigDecimal(orderDetailInfo.iDiscountMoney)
                            .add(new BigDecimal(orderDetailInfo.iRefusedMoney)).toString();
                    originalPrice = isDiscounted ? getString(R.string.order_history_original,
                            new BigDecimal(orderDetailInfo.iFee).add(new BigDecimal(orderDetailInfo.iRefusedMoney)).toString()) : "";
                    priceView.setText(totalRefusePrice +getString(R.string.yuan) + getString(R.string.order_history_warn) + originalPrice);
                } else {
                    stateView.setText(getString(R.string.Order_Status_SignedCommented));
                    originalPrice = isDiscounted ? getString(R.string.order_history_original,
                            new BigDecimal(orderDetailInfo.iFee).add(new BigDecimal(orderDetailInfo.iRefusedMoney)).toString()) : "";
                    priceView.setText(orderDetailInfo.iDiscountMoney + getString(R.string.yuan) + originalPrice);
                }

                ViewHelper.getInstance().setScaledSize(stateView, screenWidth, 100, 50);
                stateView.setTextColor(getResources().getColor(R.color.colorTextOrange));
                stateView.setBackgroundResource(R.drawable.bg_rect_orange);
                timeLabelView.setText(getString(R.string.userOrder_receiveTime));
                timeView.setText(formatOrderTime(orderDetailInfo.iSignTime, orderDetailInfo.iArriveTime));
            }
            else if(orderDetailInfo.iSignStatus == -2 || orderDetailInfo.iSignStatus == -1) {
                stateView.setText(getString(R.string.Order_Status_refundFinish));
                ViewHelper.getInstance().setScaledSize(stateView, screenWidth, 120, 50);
                stateView.setTextColor(getResources().getColor(R.color.colorButtonGreen));
                stateView.setBackgroundResource(R.drawable.bg_rect_green);
                timeLabelView.setText(getString(R.string.userOrder_cancelTime));
                timeView.setText(DateHelper.getInstance().convertDateToLocal(orderDetailInfo.iDate, null, "yyyy.MM.dd-HH:mm"));

                originalPrice = isDiscounted ? getString(R.string.order_history_original, new BigDecimal(orderDetailInfo.iFee).toString()) : "";
                priceView.setText(orderDetailInfo.iDiscountMoney + getString(R.string.yuan) + originalPrice);
            }

            //bind photo
            if(orderDetailInfo.iPostImg == null || orderDetailInfo.iPostImg.trim().length() == 0)
                postImageGrid.setVisibility(View.GONE);
            else {
                postImageGrid.setVisibility(View.VISIBLE);
                postImageAdapter = new ImageGridAdapter(getContext(), orderDetailInfo.iPostImg.split(","));
                postImageGrid.setAdapter(postImageAdapter);
            }

            //bind receive name
            receiveNameView.setText(orderDetailInfo.iReceiverName);

            // The user-side coordinates are parsed from text, so they must be decimal strings.
            // Otherwise parseDouble throws and the rest of the binding, including the markers,
            // does not run.
            sendLatLng = new LatLng(Double.parseDouble(orderDetailInfo.iSenderLat), Double.parseDouble(orderDetailInfo.iSenderLon));
            receiveLatLng = new LatLng(Double.parseDouble(orderDetailInfo.iReceiverLat), Double.parseDouble(orderDetailInfo.iReceiverLon));

            //bind order number
            orderFormCode = orderDetailInfo.iOrderformCode;
            orderCodeView.setText(orderDetailInfo.iOrderformCode);

            if(orderDetailInfo.iSignRemark == null || orderDetailInfo.iSignRemark.trim().length() == 0)
                noteView.setVisibility(View.GONE);
            else {
                noteView.setVisibility(View.VISIBLE);
                noteTextView.setText(orderDetailInfo.iSignRemark);
            }

            signType = orderDetailInfo.iSignType;

        }
        else{
            // The courier side mirrors the user side but shows the sending user, and it also has
            // the abnormal-order button.
            String url = expressOrderInfo.iAvatarURL;
            (url != null && url.trim().length() > 5
                    ? GlideUtil.loadCircleUrl(getContext(), url)
                    : GlideUtil.loadCircleImage(getContext()).load(R.drawable.common_default_pic)).into(avatarView);

            nameDescriView.setText(getString(R.string.history_order_user));
            // A null or empty user name shows the name_invalid text instead.
            String expressName = (expressOrderInfo.iUserName == null || expressOrderInfo.iUserName.isEmpty()) ? getString(R.string.name_invalid) : expressOrderInfo.iUserName;
            nameView.setText(expressName);
            if(expressOrderInfo.iIsUnusual==1)
                problemButton.setVisibility((View.VISIBLE));
            mailingAddrView.setText(expressOrderInfo.iSenderAddr+expressOrderInfo.iSenderHouse);
            receiveAddrView.setText(expressOrderInfo.iReceiverAddr+expressOrderInfo.iReceiverHouse);

            if (TextUtils.isEmpty(expressOrderInfo.iItemType)) {
                goodTypeLabelView.setVisibility(View.GONE);
                goodTypeView.setVisibility(View.GONE);
            } else {
                goodTypeLabelView.setVisibility(View.VISIBLE);
                goodTypeView.setVisibility(View.VISIBLE);
                goodTypeView.setText(expressOrderInfo.iItemType);
            }

            // Statuses 5 and 4 count as signed here. With a refusal, the price is postage plus
            // refused money, followed by the send and return surcharge labels, each in its night
            // form when flagged. Postage 8 and refused 5 show 13 yuan. Without a refusal, the
            // price is the postage alone, with the night label only when iIsNight is 1.
            if (expressOrderInfo.iSignStatus == 5 || expressOrderInfo.iSignStatus == 4) {
                String originalPrice;
                if (expressOrderInfo.iIsRefused == 1) {
                    String sendPrice = getString(expressOrderInfo.iIsNight == 1 ? R.string.expressOrderPostageSendNight : R.string.expressOrderPostageSend);
                    String reurnPrice = getString(expressOrderInfo.iIsRefusedNight == 1 ? R.string.expressOrderPostageTurnBackNight : R.string.expressOrderPostageTurnBack);
                    originalPrice = new BigDecimal(expressOrderInfo.iPostage).add(
                            new BigDecimal(expressOrderInfo.iRefusedMoney)) + getString(R.string.yuan);

                    priceView.setText(originalPrice + "(" + sendPrice + "+" + reurnPrice + ")"); //收件拒收均加价
                }else{
                    originalPrice = expressOrderInfo.iPostage + getString(R.string.yuan);
                    String timeStr = expressOrderInfo.iIsNight == 1 ? "(" + getString(R.string.expressOrderPostageSendNight) + ")" : ""; //发件加价

                    priceView.setText(originalPrice + timeStr);
                }

                stateView.setText(getString(R.string.Order_Status_SignedCommented));
                ViewHelper.getInstance().setScaledSize(stateView, screenWidth, 100, 50);
                stateView.setTextColor(getResources().getColor(R.color.colorTextOrange));
                stateView.setBackgroundResource(R.drawable.bg_rect_orange);
                timeLabelView.setText(getString(R.string.userOrder_receiveTime));
                timeView.setText(formatOrderTime(expressOrderInfo.iSignTime, expressOrderInfo.iArriveTime));
            }
            else if(expressOrderInfo.iSignStatus == -2 || expressOrderInfo.iSignStatus == -1) {
                stateView.setText(getString(R.string.OrderCourier_Status_haveCancel));
                ViewHelper.getInstance().setScaledSize(stateView, screenWidth, 100, 50);
                stateView.setTextColor(getResources().getColor(R.color.colorTextDark));
                stateView.setBackgroundResource(R.drawable.bg_rect_gray);
                timeLabelView.setText(getString(R.string.userOrder_cancelTime));
                timeView.setText(DateHelper.getInstance().convertDateToLocal(expressOrderInfo.iDate, null, "yyyy.MM.dd-HH:mm"));

                String originalPrice = expressOrderInfo.iPostage + getString(R.string.yuan);
                priceView.setText(originalPrice);
            }

            if(expressOrderInfo.iPostImg == null || expressOrderInfo.iPostImg.trim().length() == 0)
                postImageGrid.setVisibility(View.GONE);
            else {
                postImageGrid.setVisibility(View.VISIBLE);
                postImageAdapter = new ImageGridAdapter(getContext(), expressOrderInfo.iPostImg.split(","));
                postImageGrid.setAdapter(postImageAdapter);
            }

            receiveNameView.setText(expressOrderInfo.iReceiverName);

            //bind order number
            orderFormCode = expressOrderInfo.iOrderformCode;
            orderCodeView.setText(expressOrderInfo.iOrderformCode);

            // These coordinates are used as they are, with no parsing, unlike on the user side.
            sendLatLng = new LatLng(expressOrderInfo.iSenderLat, expressOrderInfo.iSenderLon);
            receiveLatLng = new LatLng(expressOrderInfo.iReceiverLat, expressOrderInfo.iReceiverLon);

            if(expressOrderInfo.iSignRemark == null || expressOrderInfo.iSignRemark.trim().length() == 0)
                noteView.setVisibility(View.GONE);
            else {
                noteView.setVisibility(View.VISIBLE);
                noteTextView.setText(expressOrderInfo.iSignRemark);
            }

            signType = expressOrderInfo.iSignType;
        }
        //signby

        showSignByType(signType);

        // This needs aMap from initMap and both LatLngs set just above in either branch.
        showRouteMarkers();
    }

    /**
     * Sign types 1, 2 and 3 each show their own badge text. Any other value, including the 0 that
     * bindOrderInfo starts from, hides the badge.
     */
    private void showSignByType(int signType){
        switch (signType){
            case 1:
                signByView.setVisibility(View.VISIBLE);
                signByView.setText(getString(R.string.history_signby_original));
                break;
            case 2:
                signByView.setVisibility(View.VISIBLE);
                signByView.setText(getString(R.string.history_signby_other));
                break;
            case 3:
                signByView.setVisibility(View.VISIBLE);
                signByView.setText(getString(R.string.history_signby_courier));
                break;
            default:
                signByView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds a box around the two points, widens it by one fifth of its span on each side, moves
     * the camera to fit it with a 50 px border, and then adds both markers. For latitudes 30.0 and
     * 30.5 the span is 0.5 and the padding is 0.1, giving 29.9 to 30.6. When the two points match,
     * the padding is zero.
     */
    private void showRouteMarkers(){
        if(startMarkerOptions == null){
            startMarkerOptions = new MarkerOptions();
            setMarkerIcon(startMarkerOptions, R.drawable.ic_start);
            startMarkerOptions.anchor(0.5f, 0.5f);
            startMarkerOptions.title(getString(R.string.userOrder_send_address));

            endMarkerOptions = new MarkerOptions();
            setMarkerIcon(endMarkerOptions, R.drawable.ic_destination);
            endMarkerOptions.anchor(0.5f, 0.5f);
            endMarkerOptions.title(getString(R.string.userOrder_receive_address));
        }

        double margin = 5.0;
        double bottomLat = Math.min(sendLatLng.latitude, receiveLatLng.latitude);
        double topLat = Math.max(sendLatLng.latitude, receiveLatLng.latitude);
        double leftLng = Math.min(sendLatLng.longitude, receiveLatLng.longitude);
        double rightLng = Math.max(sendLatLng.longitude, receiveLatLng.longitude);

        double latPadding = (topLat - bottomLat) / margin;
        double lngPadding = (rightLng - leftLng) / margin;
        bottomLat -= latPadding;
        topLat += latPadding;
        leftLng -= lngPadding;
        rightLng += lngPadding;

        LatLngBounds bounds = new LatLngBounds(new LatLng(bottomLat, leftLng), new LatLng(topLat, rightLng));
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

        startMarkerOptions.position(sendLatLng);
        startMarker = aMap.addMarker(startMarkerOptions);
        endMarkerOptions.position(receiveLatLng);
        endMarker = aMap.addMarker(endMarkerOptions);
    }

    /**
     * Assigned in onCreateView. While visible, it takes in every touch, so the page behind it
     * cannot be tapped during loading.
     */
    private View loadingMask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment
        // framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.user_order_history, container, false);
        initViews();

        // initViews must run first, because it assigns mapView. The map view also
        // needs the saved state to restore its own state.
        mapView.onCreate(savedInstanceState);
        initMap();

        loadingMask = rootView.findViewById(R.id.history_detail_matchUitlView);
        // The touch listener always returns true, which swallows touches on the mask.
        loadingMask.setOnTouchListener((v, event) -> true);

        // When the view is rebuilt after data already arrived, the held data is rebound and no
        // request is sent. Otherwise a new request is sent.
        if(dataLoaded)
            bindOrderInfo();
        else
            loadOrderDetail(deliveryId, isNormalUser);
        return rootView;
    }

    /**
     * The null check matters because onDestroyView has usually already destroyed the map view and
     * cleared this field.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    /**
     * Cancelling both detail requests keeps a late reply from binding into views that are being
     * torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webUtil != null)
            webUtil.cancelRequests("couriergetorderdetail", "usergetorderdetail");
        mapView.destroyDrawingCache();
        mapView.onDestroy();
        mapView = null;
    }

    /**
     * The map view needs the fragment's pause and resume forwarded to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Hands the result to PermissionUtil, together with this fragment as the PermissionGrant that
     * receives the grant or denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * The map writes its own state into the same bundle, and onCreateView gives it back through
     * mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * The mask is cleared on failure too. Since dataLoaded stays false, the buttons that need
     * order data keep doing nothing.
     */
    @Override
    public void onError(String apiName, int errorCode, int errorNumber, String errorMessage) {
        hideLoading();
        loadingMask.setVisibility(View.GONE);
        ErrorHandler.showError(errorCode, errorMessage);
        Logger.debug(TAG, "" + errorCode);
    }

    @Override
    public void onSuccess(String apiName, String aJSONString) {
        Logger.debug(TAG, "aJSONString___" + aJSONString);
        hideLoading();
        loadingMask.setVisibility(View.GONE);
        Gson gson = new Gson();
        // The loading mask and spinner are hidden first, so the page is released even when nothing
        // gets bound. dataLoaded is set only once the order info is there to bind.
        // The API name is compared without regard to case.
        if (apiName.equalsIgnoreCase("usergetorderdetail")) {
            // Each endpoint parses into its own result type, and only the order info inside it is
            // kept.
            ResultData.getDetailOrderInfo details = gson.fromJson(aJSONString, ResultData.getDetailOrderInfo.class);
            if (details.iOrderInfo == null)
                return;
            orderDetailInfo = details.iOrderInfo;
        } else if (apiName.equalsIgnoreCase("couriergetorderdetail")) {
            ResultData.ExpressOrderDetail ed = gson.fromJson(aJSONString, ResultData.ExpressOrderDetail.class);
            if (ed.iOrderInfo == null)
                return;
            expressOrderInfo = ed.iOrderInfo;
        }else
            return;

        // This is set before binding, so the buttons work as soon as the views are filled and a
        // later view rebuild can rebind without a request.
        dataLoaded = true;
        bindOrderInfo();
    }

    /**
     * Code 10 matches the request made in showCallConfirm. The number is read again from the
     * loaded info, and ACTION_DIAL opens the dialer with it filled in rather than placing the
     * call.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if(requestCode == 10){
            Uri uri = Uri.parse("tel:" + (isNormalUser ? orderDetailInfo.iReceiverMobile : expressOrderInfo.iReceiverMobile));
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        }
    }

    /**
     * A plain denial, where a rationale may still be shown, does nothing. Only the case handled
     * below offers a way to open the app settings.
     */
    @Override
    public void onPermissionDenied(int requestCode) {
        if (requestCode == 10) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                //拒绝并选择不再显示
                CommonAlertDialog giveUp = new CommonAlertDialog(getActivity(), false, getString(R.string.reminder), getString(R.string.Permission_callPhone_setting),
                        getString(R.string.cancel), getString(R.string.certain));
                giveUp.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {}

                    @Override
                    public void onRightClick() {
                        CommonUtil.openAppSettings(getContext(), false);
                    }
                });
                giveUp.show();
            }
        }
    }

    /**
     * A single listener dispatches on the view id. As a field initializer it is already set when
     * the object is constructed, so it is non-null when initViews attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.history_detail_naviLeftBtn: {
                    pageContainer.popFragment();
                    break;
                }
                case R.id.history_detail_problem: {
                    // Opens the postage page for the same delivery id on top of this page.
                    pageContainer.replaceFragment(ExpressPostageFragment.newInstanceByDeliveryId(deliveryId), true, false, false);
                    break;
                }
                case R.id.history_detail_receiveNamePhone: {//联系接货人
                    // Without loaded data the info objects are null, so the tap is ignored.
                    if(!dataLoaded)
                        return;

                    String phoneNumber = isNormalUser ? orderDetailInfo.iReceiverMobile : expressOrderInfo.iReceiverMobile;
                    showCallConfirm(phoneNumber);
                    break;
                }
                case R.id.history_detail_nameView: {
                    if(!dataLoaded)
                        return;

                    // The user side opens the courier's comments with type 0, and the courier side
                    // opens the user's comments with type 1.
                    CommentListPage fragment;
                    if(isNormalUser){
                        fragment = CommentListPage.newInstance(0, orderDetailInfo.iCourierUid);
                    }else {
                        fragment = CommentListPage.newInstance(1, expressOrderInfo.iUserUid);
                    }
                    pageContainer.replaceFragment(fragment, true, true, false);
                    break;
                }
                case R.id.history_detail_copy: {
                    // Before loading, orderFormCode is still null, so the copy is skipped and no
                    // toast is shown.
                    if(dataLoaded) {
                        ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(orderFormCode);
                        ViewHelper.getInstance().showToast(getString(R.string.userOrder_copy_success));
                    }
                    break;
                }
                case R.id.history_detail_bomServiceBtn: {
                    if(!dataLoaded)
                        return;

                    // The appeal page runs as a fragment inside ModalActivityContainer, which
                    // receives the fragment's class name and its arguments built from the order
                    // code as extras.
                    String orderCode = isNormalUser ? orderDetailInfo.iOrderformCode : expressOrderInfo.iOrderformCode;
                    Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                    intent.putExtra("contentFragment", ExpressAppealFragment.class.getName());
                    intent.putExtra(ModalActivityContainer.ARGUMENT_KEY, ExpressAppealFragment.newArguments(orderCode));
                    startActivity(intent);
                    break;
                }
            }
        }
    };
}
