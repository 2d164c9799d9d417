/*
 * Shows one order's delivery tracking screen: a toolbar with a colour-coded status label, a
 * courier card (avatar, name, rating, call button), the sender and receiver addresses, a pickup or
 * arrival time, and a map with sender, receiver and courier markers plus a driving route. The
 * order arrives through newInstance's arguments and is read back in onCreate, and initView fills
 * every view from it. The map goes through two steps that share the aMap and routeSearch fields:
 * onResume runs initMap once per view, and the end of the fragment's enter animation runs
 * updateMapContent. updateMapContent uses the map, the marker click listeners and the route search
 * that initMap sets up, so initMap must run first. updateMapContent places the markers and starts
 * an asynchronous route query, and routeSearchListener draws that query's result. A call runs from
 * showCallDialog through a CALL_PHONE request with code 13 to onPermissionGranted or
 * onPermissionDenied.
 */
package com.valderix.fro.user.orderDetail;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CustomRenderer;
import com.amap.api.maps.TextureMapView;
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
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.comment.CommentListPage;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.orderdetail.MarkerInfoWindowAdapter;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.DateHelper;
import com.valderix.fro.util.GlideUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import pl.droidsonroids.gif.GifDrawable;

public class UserOrderFind extends BaseFragment implements PermissionUtil.PermissionGrant {
    private static final String TAG = UserOrderFind.class.getSimpleName();

    private ContentHost container;

    private View rootView;
    private TextureMapView mapView;
    private AMap aMap;
    private Animation scaleAnimation;
    private MarkerOptions startMarkerOptions;
    private MarkerOptions destMarkerOptions;
    private MarkerOptions courierMarkerOptions;
    private LatLng startLatLng; //发件人位置
    private LatLng destLatLng;  //收件人位置
    private LatLng courierLatLng; //快递员位置
    private Marker startMarker; //发件人点
    private Marker destMarker; //收件人点
    private Marker courierMarker; //快递员标记点
    private RouteSearch routeSearch; //导航
    private PolylineOptions polylineOptions; //线选项

    private ContentData.OrderDetailInfo orderInfo;

    public static UserOrderFind newInstance(ContentData.OrderDetailInfo detailInfo) {
        UserOrderFind fragment = new UserOrderFind();
        // Kept in the arguments, so that a fragment the system rebuilds gets it back in onCreate.
        // orderInfo must be non-null before initView, which reads its fields without a check.
        Bundle args = new Bundle();
        args.putSerializable("orderInfo", detailInfo);
        fragment.setArguments(args);
        return fragment;
    }

    //Life ***********************************************************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity is cast to ContentHost, so an activity that does not implement it
        // makes this throw ClassCastException. The order is read back from the arguments that
        // newInstance stored under the same "orderInfo" key.
        super.onCreate(savedInstanceState);
        if (container == null) container = (ContentHost) getActivity();
        orderInfo = (ContentData.OrderDetailInfo) getArguments().getSerializable("orderInfo");
    }

    /**
     * Wraps the transition animation so that the map is created and filled only once the
     * transition has finished. When nextAnim names no animation resource, loadAnimation throws
     * NotFoundException and the default animation is returned. That default has no listener, so
     * this path does not start mapView.onCreate or updateMapContent.
     */
    @Override
    public android.view.animation.Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        try {
            //加入地图组件
            android.view.animation.Animation animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
            animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                @Override
                public void onAnimationStart(android.view.animation.Animation animation) {

                }

                @Override
                public void onAnimationEnd(android.view.animation.Animation animation) {
                    // The view may have been destroyed while the animation ran, since
                    // onDestroyView nulls mapView, so the null check keeps a finished animation
                    // from touching a dead map.
                    if (UserOrderFind.this.mapView != null) {
                        UserOrderFind.this.mapView.onCreate(null);
                        UserOrderFind.this.updateMapContent();
                    }
                }

                @Override
                public void onAnimationRepeat(android.view.animation.Animation animation) {

                }
            });
            return animation;
        } catch (Resources.NotFoundException e) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * initView reads orderInfo and must run after the layout is inflated into rootView, because
     * every lookup goes through rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_order_find, container, false);
        initView();
        return rootView;
    }

    /**
     * Cancels the pending request tagged "getorderuseordercode" and destroys the map. It then
     * clears aMap and mapInitialized so that the next view gets a fresh initMap in onResume, and a
     * late route result sees a null aMap and is ignored.
     */
    @Override
    public void onDestroyView() {
        if (webUtil != null) webUtil.cancelRequest("getorderuseordercode");
        mapView.onDestroy();
        mapView = null;
        aMap = null;
        mapInitialized = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * mapInitialized makes initMap run once per created view rather than on every resume. The map
     * then gets its own onResume, matching the onPause call above.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mapInitialized) {
            initMap();
            mapInitialized = true;
        }
        mapView.onResume();
    }

    /**
     * Passes the result to PermissionUtil, which reports back through onPermissionGranted or
     * onPermissionDenied with the same request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    //GUI ************************************************************************************************************************************

    private void initView() {
        //头部标题栏
        {
            // Every size passed to ViewHelper is scaled against screenWidth, so the layout is
            // sized in design units rather than raw pixels.
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.userOrder_find_naviToolbar);
            ViewHelper.getInstance().setSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
            ViewStyles.applyAppBarStyle(toolbar);
        }
        {
            //返回按钮
            Button naviLeftBtn = (Button) rootView.findViewById(R.id.userOrder_find_naviLeftBtn);
            ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_close_dark);
            ViewHelper.getInstance().setSize(naviLeftBtn, screenWidth, 64, 64);
            ViewHelper.getInstance().setMargins(naviLeftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
            naviLeftBtn.setOnClickListener(clickListener);
        }
        {
            ((TextView) rootView.findViewById(R.id.userOrder_find_naviMidTv)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeLarge);
        }
        {
            //最右侧选项
            TextView naviRightBtn = (TextView) rootView.findViewById(R.id.userOrder_find_naviRightBtn);
            ViewHelper.getInstance().setMargins(naviRightBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
            naviRightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
            // Maps the status code to a label and colour: 1 unpaid (red), 2 awaiting pickup, 3
            // delivering, 4 awaiting comment (orange), 5 signed and commented (dark), 6 turning
            // back (red), -1 waiting for refund (orange), -2 refund finished (dark).
            String btnText = null;
            int textColor = 0;
            //订单状态
            if (orderInfo.iSignStatus == 1) {
                btnText = getString(R.string.Order_Status_UnPay);
                textColor = getResources().getColor(R.color.colorTextRed);
            } else if (orderInfo.iSignStatus == 2) {
                btnText = getString(R.string.Order_Status_UnPick);
                textColor = getResources().getColor(R.color.colorTextOrange);
            } else if (orderInfo.iSignStatus == 3) {
                btnText = getString(R.string.Order_Status_Deliverying);
                textColor = getResources().getColor(R.color.colorTextOrange);
            } else if (orderInfo.iSignStatus == 4) {
                btnText = getString(R.string.Order_Status_UnComment);
                textColor = getResources().getColor(R.color.colorTextOrange);
            } else if (orderInfo.iSignStatus == 5) {
                btnText = getString(R.string.Order_Status_SignedCommented);
                textColor = getResources().getColor(R.color.colorTextDark);
            } else if (orderInfo.iSignStatus == 6) {
                btnText = getString(R.string.Order_Status_turnBacking);
                textColor = getResources().getColor(R.color.colorTextRed);
            } else if (orderInfo.iSignStatus == -1) {
                btnText = getString(R.string.Order_Status_waitRefund);
                textColor = getResources().getColor(R.color.colorTextOrange);
            } else if (orderInfo.iSignStatus == -2) {
                btnText = getString(R.string.Order_Status_refundFinish);
                textColor = getResources().getColor(R.color.colorTextDark);
            }
            //未知状态不改动文字和颜色
            if (btnText != null) {
                // Any other status code leaves btnText null, so the text and colour from the
                // layout stay as they are.
                naviRightBtn.setText(btnText);
                naviRightBtn.setTextColor(textColor);
            }
        }
        {
            //阴影
            View shadow = rootView.findViewById(R.id.userOrder_find_shadow);
            ViewHelper.getInstance().setSize(shadow, screenWidth, 720, 1);
        }

        //快递员信息
        {
            View layout = rootView.findViewById(R.id.userOrder_find_courierInfo);
            ViewHelper.getInstance().setSize(layout, screenWidth, 630, 180);
            layout.setOnClickListener(clickListener);

            //快递员头像
            ImageView photo = (ImageView) rootView.findViewById(R.id.userOrder_find_courierPhoto);
            ViewHelper.getInstance().setSize(photo, screenWidth, 110, 110);

            // An avatar URL that is blank after trimming loads the bundled default avatar instead,
            // and both branches load it as a circle.
            String avatarUrl = orderInfo.iAvatarURL;
            (avatarUrl.trim().isEmpty()
                    ? GlideUtil.loadCircleImage(getContext()).load(Integer.valueOf(R.drawable.common_default_ava))
                    : GlideUtil.loadCircleUrl(getContext(), avatarUrl)).into(photo);

            //快递员名字
            TextView courierName = (TextView) rootView.findViewById(R.id.userOrder_find_courierName);
            ViewHelper.getInstance().setSize(courierName, screenWidth, 180, -1);
            ViewHelper.getInstance().setMargins(courierName, 15, -1, 15, -1);
            courierName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
            courierName.setText(orderInfo.iCourierName);
            courierName.setOnClickListener(clickListener);

            //快递员星级
            View talelLayout = rootView.findViewById(R.id.userOrder_find_starLyt);
            talelLayout.setOnClickListener(clickListener);
            ViewHelper.getInstance().setSize(talelLayout, screenWidth, 100, 45);
            talelLayout.setBackgroundResource(R.drawable.common_white_btn);

            TextView courierStar = (TextView) rootView.findViewById(R.id.userOrder_find_courierStar);
            ViewHelper.getInstance().setSize(courierStar, screenWidth, -1, 40);
            courierStar.setMinWidth(ScreenDimens.scaleWidth(50));
            courierStar.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeSmall);
            // A negative rating shows "0.0". Any other rating is shown with one decimal, so "4"
            // becomes "4.0". A string that is not a number makes parseFloat throw.
            courierStar.setText(Float.parseFloat(orderInfo.iStarRating) < 0.0f ? "0.0" : String.format(Locale.CHINA, "%.1f", Float.parseFloat(orderInfo.iStarRating)));

            ImageView starBg = (ImageView) rootView.findViewById(R.id.userOrder_find_courierStarBg);
            ViewHelper.getInstance().setSize(starBg, screenWidth, 30, 30);
            ViewHelper.getInstance().setBackgroundRes(starBg, R.drawable.ic_rating_yes);

            //联系快递员
            View line = rootView.findViewById(R.id.userOrder_find_line);
            ViewHelper.getInstance().setSize(line, screenWidth, ScreenDimens.intScale, 90);
            ViewHelper.getInstance().setMargins(line, 50, -1, -1, -1);

            ImageView contactIcon = (ImageView) rootView.findViewById(R.id.userOrder_find_operation_phone);
            ViewHelper.getInstance().setSize(contactIcon, screenWidth, 80, 80);
            ViewHelper.getInstance().setBackgroundRes(contactIcon, R.drawable.ic_phone_call);
            contactIcon.setOnClickListener(clickListener);

            TextView contactTv = (TextView) rootView.findViewById(R.id.userOrder_find_operation_phoneTv);
            ViewHelper.getInstance().setSize(contactTv, screenWidth, 80, -1);
            contactTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeSmall);
        }

        // One scaled minimum height is shared by the two address lines and the time line so that
        // the three rows line up.
        int infoMinHeight = ScreenDimens.scaleWidth(80);
        //发件人地址
        {
            View layout = rootView.findViewById(R.id.userOrder_find_start_lyt);
            ViewHelper.getInstance().setSize(layout, screenWidth, 630, -1);

            ImageView background = (ImageView) rootView.findViewById(R.id.userOrder_find_start_bg);
            ViewHelper.getInstance().setSize(background, screenWidth, 32, 32);
            ViewHelper.getInstance().setMargins(background, -1, 10, 10, -1);
            ViewHelper.getInstance().setBackgroundRes(background, R.drawable.ic_start_address);

            TextView senderAddress = (TextView) rootView.findViewById(R.id.userOrder_find_start_tv);
            senderAddress.setText(orderInfo.iSenderAddr + orderInfo.iSenderHouse);
            senderAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
            senderAddress.setMinimumHeight(infoMinHeight);
        }

        //收件人地址
        {
            View layout = rootView.findViewById(R.id.userOrder_find_end_lyt);
            ViewHelper.getInstance().setSize(layout, screenWidth, 630, -1);

            ImageView background = (ImageView) rootView.findViewById(R.id.userOrder_find_end_bg);
            ViewHelper.getInstance().setSize(background, screenWidth, 32, 32);
            ViewHelper.getInstance().setMargins(background, -1, 10, 10, -1);
            ViewHelper.getInstance().setBackgroundRes(background, R.drawable.ic_end_address);

            TextView receiverAddress = (TextView) rootView.findViewById(R.id.userOrder_find_end_tv);
            receiverAddress.setText(orderInfo.iReceiverAddr + orderInfo.iReceiverHouse);
            receiverAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
            receiverAddress.setMinimumHeight(infoMinHeight);
        }

        //时间
        {
            View layout = rootView.findViewById(R.id.userOrder_find_time_lyt);
            ViewHelper.getInstance().setSize(layout, screenWidth, 630, -1);

            TextView timeTag = (TextView) rootView.findViewById(R.id.userOrder_find_time_tv);
            timeTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
            TextView timeTv = (TextView) rootView.findViewById(R.id.userOrder_find_time_content);
            timeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.textSizeMedium);
            timeTv.setMinimumHeight(infoMinHeight);

            String strTime = null;
            // Only status 2 (reserved pickup time) and statuses 3 or 6 (predicted arrival time)
            // fill this row. For every other status the label and the time keep their layout text.
            if (orderInfo.iSignStatus == 2) {
                timeTag.setText(getString(R.string.userOrder_pickTime));
                strTime = orderInfo.iReserveTime;
                timeTv.setText(formatOrderTime(strTime));
            } else if (orderInfo.iSignStatus == 3 || orderInfo.iSignStatus == 6) {
                timeTag.setText(getString(R.string.userOrder_predictTime));
                strTime = orderInfo.iArriveTime;
                timeTv.setText(formatOrderTime(strTime));
            }
        }

        //地图内容
        mapView = (TextureMapView) rootView.findViewById(R.id.userOrder_find_mapView);
    }

    //自定义地图标记
    private void setMarkerIcon(MarkerOptions markerOptions, int bgResId) {
        // Renders the drawable to a bitmap, sets it as the marker icon, and recycles the bitmap
        // right after the descriptor is built.
        Bitmap originIcon = DrawableUtils.toBitmap(getContext().getResources(), bgResId);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(originIcon));
        originIcon.recycle();
    }

    //超时时间 格式化
    private String formatOverTime(long timeInSecond) {
        // Turns an overdue span in seconds into a bracketed text with the two largest units. 45
        // gives 45 seconds, and 125 gives 2 minutes 5 seconds. 3725 gives 1 hour 2 minutes, with
        // the seconds dropped. 90000 gives 1 day 1 hour.
        if (timeInSecond < 60) {
            return "(" + getString(R.string.userOrder_overTime) + timeInSecond + getString(R.string.userOrder_overTime_second) + ")";
        } else if (timeInSecond / 60 < 60) {
            long minute = timeInSecond / 60;
            long second = timeInSecond % 60;
            return "(" + getString(R.string.userOrder_overTime) + minute + getString(R.string.userOrder_overTime_minute) + second + getString(R.string.userOrder_overTime_second) + ")";
        } else if (timeInSecond / 60 / 60 < 24) {
            long hour = timeInSecond / 60 / 60;
            long minute = timeInSecond / 60 % 60;
            return "(" + getString(R.string.userOrder_overTime) + hour + getString(R.string.userOrder_overTime_hour) + minute + getString(R.string.userOrder_overTime_minute) + ")";
        } else {
            long day = timeInSecond / 60 / 60 / 24;
            long hour = timeInSecond / 60 / 60 % 24;
            return "(" + getString(R.string.userOrder_overTime) + day + getString(R.string.userOrder_overTime_day) + hour + getString(R.string.userOrder_overTime_hour) + ")";
        }
    }

    //时间格式化
    private String formatOrderTime(String strTime) {
        // Builds the display text for an order time: a day label and HH:mm, followed by an overdue
        // suffix when the time has already passed.
        StringBuilder stringBuilder = new StringBuilder();
        // All three strings come from the same input. The third one, passed null as its format,
        // must come out as yyyy-MM-dd HH:mm:ss, because that is the pattern used to parse it
        // below.
        String timeInHour = DateHelper.getInstance().convertDateToLocal(strTime, null, "HH:mm");
        String timeYMD = DateHelper.getInstance().convertDateToLocal(strTime, null, "yyyy-MM-dd");
        String timeYMDHms = DateHelper.getInstance().convertDateToLocal(strTime, null, null);

        SimpleDateFormat ymdFt = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat ymdhmsFt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        try {
            Date ymdTime = ymdFt.parse(timeYMD);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(ymdTime);

            // The day offset is only compared within one calendar year. Today and tomorrow get a
            // word prefix, and anything else, including tomorrow across a year end, shows the full
            // date.
            if (calendar.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
                int offset = calendar.get(Calendar.DAY_OF_YEAR) - current.get(Calendar.DAY_OF_YEAR);
                if (offset == 0) {
                    stringBuilder.append(getString(R.string.time_selector_time_today) + timeInHour);
                } else if (offset == 1) {
                    stringBuilder.append(getString(R.string.time_selector_time_tomorrow) + timeInHour);
                } else {
                    stringBuilder.append(timeYMD + " " + timeInHour);
                }
            } else {
                stringBuilder.append(timeYMD + " " + timeInHour);
            }

            // Compares the full timestamp with now. A positive difference, meaning the time has
            // passed, appends formatOverTime's text. A future or equal time appends nothing.
            Date ymdhmsTime = ymdhmsFt.parse(timeYMDHms);
            long nowTime = System.currentTimeMillis();
            long overTime = (nowTime - ymdhmsTime.getTime()) / 1000;
            if (overTime > 0) {
                stringBuilder.append(formatOverTime(overTime));
            }
        } catch (ParseException e) {
            // After a parse failure, whatever was appended before the failure is returned. A
            // failed date parse gives an empty string, and a failed full-timestamp parse gives the
            // day text without the overdue part.
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }

    //地图 ***********************************************************************************************************************************

    private boolean mapInitialized = false;

    /**
     * Configures the map once per view: normal tiles without traffic, the custom info window
     * adapter, the gesture and control settings, the marker click behaviour, and the route line
     * style and search object that updateMapContent and routeSearchListener use later.
     */
    private void initMap() {
        aMap = mapView.getMap();
        aMap.setTrafficEnabled(false);
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);  //地图样式
        aMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(getContext())); //标题栏UI
        // A location style is set with the courier icon and a one-second interval, but
        // showMyLocation(false) keeps the device's own position off the map.
        aMap.setMyLocationStyle(new MyLocationStyle()
                .myLocationIcon(BitmapDescriptorFactory.fromBitmap(DrawableUtils.toBitmap(getResources(), R.drawable.ic_courier_position)))
                .interval(1000) //1秒刷新一次
                .showMyLocation(false)); //是否显示我的位置

        initMapRenderer(); //地图刷新事件

        //地图选项
        aMap.getUiSettings().setScrollGesturesEnabled(true); //开启平移手势
        aMap.getUiSettings().setTiltGesturesEnabled(true); //开启倾斜手势
        aMap.getUiSettings().setRotateGesturesEnabled(false); //关闭旋转手势
        aMap.getUiSettings().setScaleControlsEnabled(false); //隐藏比例尺
        aMap.getUiSettings().setCompassEnabled(false); //关闭指南针
        aMap.getUiSettings().setZoomControlsEnabled(false); //关闭按钮栏

        //单击地图隐藏标题
        aMap.setOnMapClickListener(latLng -> {
            // The three marker fields are assigned in updateMapContent, and this listener
            // dereferences all of them.
            if (startMarker.isInfoWindowShown()) startMarker.hideInfoWindow();
            if (destMarker.isInfoWindowShown()) destMarker.hideInfoWindow();
            if (courierMarker.isInfoWindowShown()) courierMarker.hideInfoWindow();
        });
        //标记点击
        aMap.setOnMarkerClickListener(marker -> {
            // Tapping a marker toggles its info window, and each opening also plays a short pulse
            // on the marker.
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                // The animation is built once and reused for every marker. The sine interpolator
                // rises from 0 to 1 at the midpoint and falls back to 0, so the marker grows to
                // 1.4 times its size at 120 ms and returns to normal size by 240 ms.
                if (scaleAnimation == null) {
                    scaleAnimation = new ScaleAnimation(1, 1.4f, 1, 1.4f);
                    ((ScaleAnimation) scaleAnimation).setInterpolator(input -> (float) Math.sin(input * Math.PI));
                    scaleAnimation.setDuration(240);
                }
                marker.showInfoWindow();
                marker.setAnimation(scaleAnimation);
                marker.startAnimation();
            }
            // Returning true tells the map the click is handled, so only the toggle above takes
            // effect.
            return true;
        });

        //轨迹
        polylineOptions = new PolylineOptions();
        // The route line style is fixed here. onDriveRouteSearched appends the route points to
        // this same object before adding it to the map.
        polylineOptions.color(getResources().getColor(R.color.map_dottedLine_color));
        polylineOptions.width(8);

        // The listener must be attached before updateMapContent issues calculateDriveRouteAsyn, or
        // the result would have nowhere to go.
        routeSearch = new RouteSearch(getActivity());
        routeSearch.setRouteSearchListener(routeSearchListener);
    }

    //动画方式载入
    private void setMarkerIcons(MarkerOptions markerOptions, int iconResId) {

        // Decodes every GIF frame into a bitmap descriptor so that the marker can cycle through
        // them as an animated icon.
        ArrayList<BitmapDescriptor> iconList = new ArrayList<>();
        try {
            GifDrawable gifDrawable = new GifDrawable(getResources(), iconResId);
            for (int index = 0; index < gifDrawable.getNumberOfFrames(); index++) {
                iconList.add(BitmapDescriptorFactory.fromBitmap(gifDrawable.seekToFrameAndGet(index)));
            }
            gifDrawable.recycle();
        } catch (Exception ex) {
            // On any failure the static courier icon is added, and any frames decoded before the
            // failure stay ahead of it in the list.
            iconList.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_courier_position));
        }

        markerOptions.icons(iconList);

    }

    /**
     * Measures how many frames the map draws each second and turns that rate into the courier
     * marker's animation period.
     */
    private void initMapRenderer() {
        //监听地图刷新事件
        aMap.setCustomRenderer(new CustomRenderer() {

            private final String tag = "MapRenderer";

            private long lastSurfaceTime = 0;
            private long lastFrameTime = 0;
            private int frameCount = 0;

            @Override
            public void OnMapReferencechanged() {
                Logger.debug(tag, "OnMapReferenceChanged");
            }

            @Override
            public void onDrawFrame(GL10 gl10) {
                // For the first second after a surface change the counter is held at zero, so the
                // rates are only sampled after that second has passed.
                if (System.currentTimeMillis() - lastSurfaceTime < 1000) {
                    //表面刚变化的1秒内不统计帧数
                    frameCount = 0;
                    lastFrameTime = System.currentTimeMillis();
                    return;
                }
                frameCount++;
                if (System.currentTimeMillis() - lastFrameTime >= 1000) {
                    int period = 1;
                    // The period is the frame count divided by 20, held between 1 and 20. 60
                    // frames give 3, 10 frames give 1, and 500 frames give 25, which is capped at
                    // 20.
                    if (frameCount / 20 >= 1) period = frameCount / 20 > 20 ? 20 : frameCount / 20;
                    int finalPeriod = period;
                    // The marker is updated through runOnUiThread rather than from this render
                    // callback. courierMarker must already exist by the time a full sampled second
                    // ends.
                    getActivity().runOnUiThread(() -> courierMarker.setPeriod(finalPeriod));
                    lastFrameTime = System.currentTimeMillis();
                    frameCount = 0;
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl10, int i, int i1) {
                Logger.debug(tag, "onSurfaceChanged");
                // Resetting both timestamps and the counter restarts the one-second warm-up window
                // checked in onDrawFrame.
                lastSurfaceTime = System.currentTimeMillis();
                lastFrameTime = System.currentTimeMillis();
                frameCount = 0;
            }

            @Override
            public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
                Logger.debug(tag, "SurfaceCreated");
            }
        });
    }


    //拨打电话
    private void showCallDialog() {
        //dialog
        CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, null, getString(R.string.userOrder_call) + "\n" + orderInfo.iCourierMobile, getString(R.string.cancel), getString(R.string.certain));
        // Only the confirm button acts. It requests CALL_PHONE with request code 13, which
        // onPermissionGranted and onPermissionDenied match on.
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {

            }

            @Override
            public void onRightClick() {
                //requestPermission
                PermissionUtil.requestFragmentPermission(UserOrderFind.this, 13, Manifest.permission.CALL_PHONE, false);
            }
        });
        dialog.show();
    }

    private void updateMapContent() {
        // Called from the enter animation's end. It parses the three coordinate pairs, adds the
        // markers, frames the camera and, for statuses 2, 3 and 6, starts a route search.
        // Coordinate strings that are not numbers make parseDouble throw.
        if (orderInfo == null) return;

        startLatLng = new LatLng(Double.parseDouble(orderInfo.iSenderLat), Double.parseDouble(orderInfo.iSenderLon));
        destLatLng = new LatLng(Double.parseDouble(orderInfo.iReceiverLat), Double.parseDouble(orderInfo.iReceiverLon));
        courierLatLng = new LatLng(Double.parseDouble(orderInfo.iCourierLat), Double.parseDouble(orderInfo.iCourierLon));

        // All three option objects are created together, so one null check on startMarkerOptions
        // covers all of them.
        if (startMarkerOptions == null) {
            //标记点发件人
            startMarkerOptions = new MarkerOptions();
            setMarkerIcon(startMarkerOptions, R.drawable.ic_start);
            startMarkerOptions.anchor(0.5f, 0.5f);
            startMarkerOptions.title(getString(R.string.userOrder_send_address));

            //标记点收件人
            destMarkerOptions = new MarkerOptions();
            setMarkerIcon(destMarkerOptions, R.drawable.ic_destination);
            destMarkerOptions.anchor(0.5f, 0.5f);
            destMarkerOptions.title(getString(R.string.userOrder_receive_address));

            //标记点快递员
            courierMarkerOptions = new MarkerOptions();
            courierMarkerOptions.anchor(0.5f, 1.0f);
            courierMarkerOptions.title(getString(R.string.courier_user));
        }

        //调整比例尺
        double minLatPos = Math.min(courierLatLng.latitude, Math.min(startLatLng.latitude, destLatLng.latitude));
        double maxLatPos = Math.max(courierLatLng.latitude, Math.max(startLatLng.latitude, destLatLng.latitude));

        double minLngPos = Math.min(courierLatLng.longitude, Math.min(startLatLng.longitude, destLatLng.longitude));
        double maxLngPos = Math.max(courierLatLng.longitude, Math.max(startLatLng.longitude, destLatLng.longitude));

        // Pads the box around the three points by one fifth of its span on each side. Latitudes
        // from 30.0 to 30.5 give an offset of 0.1, so the box runs from 29.9 to 30.6.
        double latOffset = (maxLatPos - minLatPos) / 5;
        double lngOffset = (maxLngPos - minLngPos) / 5;
        LatLngBounds bounds = new LatLngBounds(new LatLng(minLatPos - latOffset, minLngPos - lngOffset), new LatLng(maxLatPos + latOffset, maxLngPos + lngOffset));
        // The bounds are applied without animation and with a further 50-pixel inset at the edges.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

        //配送中以发件人位置为参照,否则以收件人位置为参照
        int startIndex = (orderInfo.iSignStatus == 3) ? 0 : 1;

        //运用起点和目的地的位置放置标记点
        //起点
        startMarkerOptions.position(startLatLng);
        // The comparison point for the courier icon is the sender location for status 3
        // (startIndex 0) and the receiver location for every other status.
        startMarker = aMap.addMarker(startMarkerOptions);
        //目的地
        destMarkerOptions.position(destLatLng);
        destMarker = aMap.addMarker(destMarkerOptions);

        //计算
        LatLng currentLatLng = (startIndex == 0) ? startLatLng : destLatLng;
        //快递员方向
        if (courierLatLng.longitude < currentLatLng.longitude) {
            //快递员方式
            if (orderInfo.iDeliveryMethod == 1) {
                //步行
                setMarkerIcons(courierMarkerOptions, R.drawable.gif_courier_walk);
            } else if (orderInfo.iDeliveryMethod == 2) {
                //自行车
                setMarkerIcons(courierMarkerOptions, R.drawable.gif_courier_bike);
            } else if (orderInfo.iDeliveryMethod == 3) {
                //汽车
                setMarkerIcons(courierMarkerOptions, R.drawable.gif_courier_car);
            }
        } else {
            // A courier at or east of the comparison point gets the reversed GIF, and one to the
            // west gets the normal GIF. A delivery method other than 1, 2 or 3 sets no icon in
            // this call.
            if (orderInfo.iDeliveryMethod == 1) {
                //步行
                setMarkerIcons(courierMarkerOptions, R.drawable.gif_courier_walk_reverse);
            } else if (orderInfo.iDeliveryMethod == 2) {
                //自行车
                setMarkerIcons(courierMarkerOptions, R.drawable.gif_courier_bike_reverse);
            } else if (orderInfo.iDeliveryMethod == 3) {
                //汽车
                setMarkerIcons(courierMarkerOptions, R.drawable.gif_courier_car_reverse);
            }
        }


        // The courier marker is added after its icons are chosen, and the route below reads its
        // position back from these options.
        courierMarkerOptions.position(courierLatLng);
        courierMarker = aMap.addMarker(courierMarkerOptions);

        //规划快递员起始地点和路线
        RouteSearch.DriveRouteQuery query = null;
        // Statuses 2 and 6 route the courier to the sender, and status 3 routes the courier to the
        // receiver, in driving mode 0 with no waypoints or avoid areas. Any other status starts no
        // search and so draws no line.
        if (orderInfo.iSignStatus == 2 || orderInfo.iSignStatus == 6) {
           //已预约 - 已追回
            query = new RouteSearch.DriveRouteQuery
                    (
                            new RouteSearch.FromAndTo(
                                    new LatLonPoint(courierMarkerOptions.getPosition().latitude, courierMarkerOptions.getPosition().longitude),
                                    new LatLonPoint(startMarkerOptions.getPosition().latitude, startMarkerOptions.getPosition().longitude)
                            ),
                            0, null, null, null);

        } else if (orderInfo.iSignStatus == 3) {
            //配送中
            query = new RouteSearch.DriveRouteQuery
                    (
                            new RouteSearch.FromAndTo(
                                    new LatLonPoint(courierMarkerOptions.getPosition().latitude, courierMarkerOptions.getPosition().longitude),
                                    new LatLonPoint(destMarkerOptions.getPosition().latitude, destMarkerOptions.getPosition().longitude)
                            ),
                            0, null, null, null);

        }

        if (query != null)
            routeSearch.calculateDriveRouteAsyn(query);
    }

    private RouteSearch.OnRouteSearchListener routeSearchListener = new RouteSearch.OnRouteSearchListener() {
        @Override
        public void onBusRouteSearched(BusRouteResult busRouteResult, int rCode) {

        }

        @Override
        public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
            // 1000 is the success code. The aMap check drops a result that arrives after
            // onDestroyView has cleared the map.
            if (rCode == 1000 && aMap != null) {
                // Only the first returned path is drawn, with all its steps' points joined into
                // one line.
                DrivePath drivePath = result.getPaths().get(0);
                List<DriveStep> driveSteps = drivePath.getSteps();
                for (DriveStep driveStep : driveSteps) {
                    List<LatLonPoint> lls = driveStep.getPolyline();
                    for (LatLonPoint ll : lls) {
                        // polylineOptions is created in initMap, so points from a later result in
                        // the same view are appended after the earlier ones.
                        polylineOptions.add(new LatLng(ll.getLatitude(), ll.getLongitude()));
                    }
                }
                //展示两点路线
                aMap.addPolyline(polylineOptions);
            }
        }

        @Override
        public void onRideRouteSearched(RideRouteResult rideRouteResult, int rCode) {

        }

        @Override
        public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int rCode) {

        }
    };

    //Event**********************************************************************************************************************************

    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 13) {
            // Opens the dialer with the courier's number already filled in, using ACTION_DIAL.
            Uri phoneUri = Uri.parse("tel:" + orderInfo.iCourierMobile);
            Intent intent = new Intent(Intent.ACTION_DIAL, phoneUri);
            startActivity(intent);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        if (requestCode == 13) {
            // A false rationale after a denial means the system prompt will not be shown again, so
            // a dialog offers the app settings page instead of asking again.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE);
            if (!showRationale) {
                //dialog
                CommonAlertDialog dialog = new CommonAlertDialog
                        (getActivity(), false, getString(R.string.reminder),
                                getString(R.string.Permission_callPhone_setting), getString(R.string.cancel), getString(R.string.certain));
                dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {

                    }

                    @Override
                    public void onRightClick() {
                        // Opens this app's system settings page so that the user can grant the
                        // call permission there.
                        CommonUtil.openAppSettings(getContext(), false);
                    }
                });
                dialog.show();
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The close button pops this fragment. The courier name or rating opens the courier's
            // comment list. The phone icon opens the call dialog.
            int id = view.getId();

            if (id == R.id.userOrder_find_naviLeftBtn) {
                container.popFragment();
            } else if (id == R.id.userOrder_find_courierName || id == R.id.userOrder_find_starLyt) {
                // The comment list is opened for the courier's user id, with 0 as its first
                // argument.
                CommentListPage commentListPage = CommentListPage.newInstance(0, orderInfo.iCourierUid);
                container.replaceFragment(commentListPage, true, true, false);
            } else if (id == R.id.userOrder_find_operation_phone) {
                showCallDialog();
            }
        }
    };

}
