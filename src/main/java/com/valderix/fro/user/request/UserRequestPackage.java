/*
 * Lets a user pick one of three delivery packages, see the route and a courier marker on a map,
 * review a price built from the package fare plus night and peak surcharges and a discount or
 * coupon, and then place the order. newInstance packs the address and packages into arguments, and
 * onCreate reads them and works out the night state. The first onResume sets up the map and calls
 * selectPackage, which updates the price and calls refreshRoute; refreshRoute either redraws a
 * cached route or asks the server for the estimated time, whose answer comes back through
 * onSuccess to showPickOrderTime and drawMarkers. The order button checks its inputs, re-checks
 * the night and peak surcharges, and hands everything to goCall. isLoading is set by selectPackage
 * and cleared by drawMarkers or onError, and it blocks package and coupon taps in between.
 */
package com.valderix.fro.user.request;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.container.ModalActivityContainer;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.setPage.PictureModeDialog;
import com.valderix.fro.user.coupon.UserCouponMain;
import com.valderix.fro.user.request.utils.RequestPicDialog;
import com.valderix.fro.user.request.utils.RequestTypeDialog;
import com.valderix.fro.user.request.utils.SignByDialog;
import com.valderix.fro.user.request.utils.TimeSelectDialog;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.PhotoHelper;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.google.gson.Gson;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Implements WebUtil.ResultListener so both server calls ("gettheestimatedtime" and
 * "checkareaispeak") answer through onSuccess or onError, and PermissionUtil.PermissionGrant so
 * the camera and storage permission requests (codes 20 and 19) come back through
 * onPermissionGranted or onPermissionDenied.
 */
public class UserRequestPackage extends BaseFragment implements WebUtil.ResultListener, PermissionUtil.PermissionGrant {
    private static final String TAG = UserRequestPackage.class.getSimpleName();

    /**
     * The hosting activity, cast to ContentHost in onCreate. The back button pops this fragment
     * through it, and goCall replaces this fragment with the call page through it.
     */
    private ContentHost host;
    private View rootView;
    private TextView naviTimeTv;
    /**
     * Hint bubble next to the pick-time label. It is hidden when the time controls are tapped or
     * its close button is pressed, and onResume hides it 8 seconds after resume if it is showing.
     */
    private View popView;
    /**
     * The map view's lifecycle is forwarded by hand: onCreate(null) in initMap, then onResume,
     * onPause and onDestroy from the matching fragment callbacks.
     */
    private TextureMapView mapView;
    private View smallLayout;
    private ImageView smallLogo;
    private TextView smallPrice;
    private TextView smallWeight;
    private TextView smallTime;
    private View midLayout;
    private TextView midPrice;
    private TextView midWeight;
    private TextView midTime;
    private ImageView midLogo;
    private View largeLayout;
    private TextView largePrice;
    private TextView largeWeight;
    private TextView largeTime;
    private ImageView largeLogo;
    private TextView goodTypeTv;
    private TextView picNumTv;
    private ImageView notePenImv;
    private Button signByCheckBtn;
    private TextView originalPriceTv;
    private TextView priceTv;
    private ImageView priceAddIcon;
    private TextView priceAddDescTv;
    private View discountView;
    private TextView discountTv;
    private ImageView priceIcon;
    private View loadingMask;

    private AMap aMap;
    private Marker courierMarker;
    private LatLng startLatLng;
    private LatLng endLatLng;
    private LatLng courierLatLng;
    /**
     * Route polylines, one per package. null means the route for that package has not been
     * requested yet: refreshRoute then creates the options and fetches the estimated time, and
     * showPickOrderTime fills in the points when the answer arrives. selectPackage sets one back
     * to null when its cached pick time is null, which forces a new request.
     */
    private PolylineOptions smallRoute;
    private PolylineOptions midRoute;
    private PolylineOptions largeRoute;
    private ExpressAddressInfo addressInfo;
    /**
     * The three packages come from the arguments. currentPackage always points at one of them, and
     * every branch that depends on the selection compares iMethodId values rather than references.
     */
    private ContentData.PackageInfo smallPackage;
    private ContentData.PackageInfo midPackage;
    private ContentData.PackageInfo largePackage;
    private ContentData.PackageInfo currentPackage;
    /**
     * Server answers cached per package. They supply the arrival time used when ordering, the
     * pickup time drawn on the courier icons, and the courier position restored by selectPackage.
     */
    private ResultData.getPickOrderTime smallPickTime;
    private ResultData.getPickOrderTime midPickTime;
    private ResultData.getPickOrderTime largePickTime;
    private ArrayList<ContentData.NightPriceInfo> nightPriceList;
    /**
     * Either the "present" string or a time description. updateNightStatus reads the hour from
     * characters 2–3 and the minute from characters 5–6, and isPickTimeTooClose takes everything
     * from character 2 as "HH:mm".
     */
    private String pickTimeDescribe;
    private String goodsType;
    private String goodsTypeCode;
    /**
     * Filled from the selected package's pick time just before ordering and then passed to goCall.
     */
    private int arriveTime;
    private int picCount;
    /**
     * Courier coordinates from the last time answer, kept as strings and parsed only in
     * drawMarkers when a courier marker is drawn.
     */
    private String courierLat;
    private String courierLon;
    private ArrayList<String> picPaths;
    /**
     * 0 means no night surcharge; any other value makes showPostage add nightServiceFee. isPeak
     * adds peakServiceFee only when it equals 1.
     */
    private int isNight;
    private int isPeak;
    private String nightServiceFee;
    private String peakServiceFee;
    /**
     * Holds an estimated-time answer that arrived while the enter animation was running. The
     * animation end listener parses it and clears hasPendingTimeResult.
     */
    private String pendingTimeResult;
    /**
     * Makes onResume run initMap and the first selectPackage only once per view. onDestroyView
     * resets it so that a recreated view sets up a new map.
     */
    private boolean mapInitialized = false;
    private boolean isAnimating = false;
    private boolean hasPendingTimeResult = false;
    /**
     * True while the pick time is the "present" string. The courier marker is drawn only when this
     * flag and hasCourier are both true.
     */
    private boolean isPresent;
    private boolean hasCourier;
    /**
     * Logo sizes in design units. logoMargin is (100 − 80) / 2 = 10, so an unselected 80-unit logo
     * gets 10 on the two margins that selectPackage sets, and it takes the same height as a
     * selected 100-unit logo with margins of 0.
     */
    private int logoSizeNormal = 80;
    private int logoSizeSelected = 100;
    private int logoMargin = (logoSizeSelected - logoSizeNormal) / 2;
    /**
     * Rebuilt by refreshRoute for each redraw. It collects the route points, and drawMarkers adds
     * the padded corner points before moving the camera to the result.
     */
    private LatLngBounds.Builder boundsBuilder;
    /**
     * Start and end marker options are built once and reused on every redraw. clearMarkerCache
     * drops them when the view is destroyed.
     */
    private MarkerOptions startMarkerOptions;
    private MarkerOptions endMarkerOptions;
    /**
     * Frame icons for the animated courier marker, one list per transport (walk, bike, car).
     * loadCourierIcons fills each list once and reuses it afterwards.
     */
    private ArrayList<BitmapDescriptor> walkIcons;
    private ArrayList<BitmapDescriptor> bikeIcons;
    private ArrayList<BitmapDescriptor> carIcons;
    /**
     * True only after the sign-by page has returned under requestSignBy. It makes goCall prefix
     * the remark with the sign-by name and phone and send the sign-by flag.
     */
    private boolean signByEnabled;
    private SignByDialog signByDialog;
    /**
     * null while no coupon is chosen. It is set from the coupon page result in onActivityResult
     * and read by updatePrice and goCall.
     */
    private ContentData.CouponItem currentCoupon;
    /**
     * originalPostage is the fare plus any peak and night fees, discountedPostage is that amount
     * after the package's own discount, and finalPrice is what is shown and sent with the order.
     */
    private BigDecimal originalPostage;
    private BigDecimal discountedPostage;
    private BigDecimal finalPrice;
    /**
     * True when the package discount is below 1. In that case the package discount sets the price
     * and the coupon entry is hidden.
     */
    private boolean hasDiscount;
    private int code666Free;
    private boolean isLoading;
    /**
     * Set to false when an estimated-time request starts. It becomes true when an answer is parsed
     * or a cached one is restored by selectPackage, and until then ordering and coupon selection
     * are refused.
     */
    private boolean pickTimeLoaded;
    private TimeSelectDialog timeDialog;
    private RequestTypeDialog typeDialog;
    private RequestPicDialog picDialog;
    /**
     * Kept in step with onAttach and onDetach. The picture dialog's dismiss listener reads it
     * before it touches views.
     */
    private boolean attached;
    /**
     * Output path of the camera photo, read from the camera intent before launch. It is cleared
     * when the captured file turns out to be missing or empty.
     */
    private String cameraPicPath;

    /**
     * The request codes onActivityResult compares results by.
     */
    private final int requestNote = 528;
    private final int requestSignBy = 529;
    /**
     * Note and sign-by contact start empty. They are passed to AddNotePage for editing and joined
     * into the remark that goCall sends.
     */
    private String note = "";
    private String signName = "";
    private String signPhone = "";
    private final int requestCoupon = 530;
    /**
     * Codes for the album and camera results. They are distinct from the permission request codes
     * 19 and 20 that go through PermissionUtil.
     */
    private final int requestAlbum = 500;
    private final int requestCamera = 501;

    /**
     * A single click handler shared by every clickable view in initViews, which dispatches on the
     * view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.userRequest_package_naviLeftBtn:
                    host.popFragment();
                    break;
                case R.id.userRequest_package_naviRightArrow:
                case R.id.userRequest_package_naviRightIcon:
                case R.id.userRequest_package_naviTimeTv:
                    // The hint bubble is hidden first, so it does not stay over the time dialog.
                    popView.setVisibility(View.GONE);
                    CommonUtil.trackEvent("userRequest_package_timeClick", null);
                    showTimeDialog();
                    break;
                case R.id.userRequest_goodType_btnView:
                    showTypeDialog();
                    break;
                case R.id.userRequest_note_btnView: {
                    Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                    intent.putExtra("contentFragment", "com.valderix.fro.user.request.AddNotePage");
                    intent.putExtra(ModalActivityContainer.ARGUMENT_KEY,
                            AddNotePage.createArguments(note, signName, signPhone, false));
                    // The note comes back under this code.
                    startActivityForResult(intent, requestNote);
                    break;
                }
                case R.id.userRequest_package_call_courier: {
                    // Ignored while a route or time request is running, so an order cannot start
                    // with a half-loaded state.
                    if (isLoading) {
                        return;
                    }
                    if (!pickTimeLoaded) {
                        ViewHelper.getInstance().showToast(getContext().getString(R.string.invalid_request_pickOrder));
                        return;
                    }
                    // The goods type counts as missing when the label is empty or still shows the
                    // placeholder text set in onViewCreated. The comparison ignores case.
                    String type = goodTypeTv.getText().toString().trim();
                    if (type.isEmpty() || type.equalsIgnoreCase(getString(R.string.userRequest_goodType_empty))) {
                        ViewHelper.getInstance().showToast(getContext().getString(R.string.userRequest_package_noType));
                        return;
                    }
                    if (isPickTimeTooClose()) {
                        ViewHelper.getInstance().showToast(getContext().getString(R.string.invalid_request_orderTime));
                        return;
                    }
                    // The picture list is rebuilt from the dialog on each attempt, so pictures
                    // removed in the dialog are not sent.
                    picPaths.clear();
                    if (picDialog != null) {
                        picPaths.addAll(picDialog.getPicPaths());
                    }
                    // pickTimeLoaded was checked above, so the pick time cached for the selected
                    // package has been set by a loaded answer.
                    if (currentPackage.iMethodId == smallPackage.iMethodId) {
                        arriveTime = smallPickTime.iArriveTime;
                    } else if (currentPackage.iMethodId == midPackage.iMethodId) {
                        arriveTime = midPickTime.iArriveTime;
                    } else if (currentPackage.iMethodId == largePackage.iMethodId) {
                        arriveTime = largePickTime.iArriveTime;
                    }
                    if (updateNightStatus()) {
                        // The night surcharge changed since the price was shown, ask the user to confirm the new price
                        BigDecimal oldPrice = finalPrice;
                        showPostage(currentPackage.iDiscount, currentPackage.iPostAge, isNight, isPeak);
                        // Worked example: if the shown price was 12 and the recomputed price is
                        // 15, the difference is 3, the "add" text is chosen and the message
                        // carries that text followed by 3.0. A drop from 15 to 12 chooses the
                        // "reduce" text with the same absolute value.
                        BigDecimal difference = finalPrice.subtract(oldPrice);
                        String change = getString(difference.floatValue() < 0.0F
                                ? R.string.userRequest_price_changed_reduce
                                : R.string.userRequest_price_changed_add);
                        CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), true,
                                getString(R.string.reminder),
                                getString(R.string.userRequest_price_changed, change + Math.abs(difference.floatValue())),
                                getString(R.string.cancel), getString(R.string.certain));
                        // Cancel places no order but keeps the recomputed price on screen, so the
                        // next tap compares against the new price.
                        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                            @Override
                            public void onLeftClick() {}

                            @Override
                            public void onRightClick() {
                                // Confirming orders directly, without the server peak check that
                                // the normal path makes.
                                goCall(currentPackage.iMethodId, arriveTime);
                            }
                        });
                        dialog.show();
                        return;
                    }
                    // Otherwise the server's peak flag is fetched first. onSuccess passes it
                    // to onPeakStatus, which orders at once or after a price confirmation.
                    checkAreaPeak();
                    break;
                }
                case R.id.userRequest_package_large_lyt:
                    if (!isLoading) {
                        // Tapping the package that is already selected does nothing once its time
                        // has loaded. If its load failed, the tap runs selectPackage again and
                        // retries.
                        if (currentPackage.iMethodId == largePackage.iMethodId && pickTimeLoaded) {
                            return;
                        }
                        currentPackage = largePackage;
                        selectPackage();
                    }
                    break;
                case R.id.userRequest_package_mid_lyt:
                    if (!isLoading) {
                        if (currentPackage.iMethodId == midPackage.iMethodId && pickTimeLoaded) {
                            return;
                        }
                        currentPackage = midPackage;
                        selectPackage();
                    }
                    break;
                // Closing the hint bubble only hides it; it is not removed, so onResume can still
                // find it.
                case R.id.userRequest_package_popCloseBtn:
                    popView.setVisibility(View.GONE);
                    break;
                case R.id.userRequest_package_small_lyt:
                    if (!isLoading) {
                        if (currentPackage.iMethodId == smallPackage.iMethodId && pickTimeLoaded) {
                            return;
                        }
                        currentPackage = smallPackage;
                        selectPackage();
                    }
                    break;
                case R.id.userRequest_pic_btnView:
                    showPicDialog();
                    break;
                case R.id.userRequest_price_discountView:
                    if (!isLoading) {
                        // Coupons can be chosen only after the estimated time has loaded. The
                        // choice comes back under requestCoupon.
                        if (!pickTimeLoaded) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                        intent.putExtra("contentFragment", UserCouponMain.class.getName());
                        intent.putExtra(ModalActivityContainer.ARGUMENT_KEY,
                                UserCouponMain.createArguments(UserCouponMain.MODE_SELECT_RESULT));
                        startActivityForResult(intent, requestCoupon);
                    }
                    break;
                case R.id.userRequest_signBy_checkView:
                    // Passing true makes updateSignBy toggle: it asks to confirm turning sign-by
                    // off, or starts the flow that turns it on.
                    updateSignBy(true);
                    break;
                default:
                    break;
            }
        }
    };

    private PictureModeDialog.PictureModeListener pictureModeListener = new PictureModeDialog.PictureModeListener() {
        // One map is shared by both callbacks, and each call overwrites the isCamera key before
        // sending the tracking event.
        HashMap<String, String> params = new HashMap<>();

        @Override
        public void onCameraSelected() {
            params.put("isCamera", String.valueOf(1));
            CommonUtil.trackEvent("userRequest_package_addPhoto", params);
            // Code 20 asks for the camera and code 19 for storage. The same codes are matched in
            // onPermissionGranted and onPermissionDenied to decide which picker to open or which
            // settings hint to show.
            PermissionUtil.requestFragmentPermission(UserRequestPackage.this, 20, "android.permission.CAMERA", false);
        }

        @Override
        public void onAlbumSelected() {
            params.put("isCamera", String.valueOf(0));
            CommonUtil.trackEvent("userRequest_package_addPhoto", params);
            PermissionUtil.requestFragmentPermission(UserRequestPackage.this, 19, "android.permission.READ_EXTERNAL_STORAGE",
                    false);
        }
    };

    /**
     * The packages list must hold at least three entries: index 0 becomes the small package, 1 the
     * mid package and 2 the large package. A shorter list throws IndexOutOfBoundsException here.
     * The peak flag and code666Free are stored under keys that onCreate reads back with a default
     * of 0.
     */
    public static UserRequestPackage newInstance(ExpressAddressInfo info, ArrayList<ContentData.PackageInfo> packages,
            ArrayList<ContentData.NightPriceInfo> nightServices, int isPeak, String peakService, int code666Free) {
        UserRequestPackage fragment = new UserRequestPackage();
        Bundle bundle = new Bundle();
        bundle.putSerializable("addressInfo", info);
        bundle.putSerializable("packageInfoSmall", packages.get(0));
        bundle.putSerializable("packageInfoMid", packages.get(1));
        bundle.putSerializable("packageInfoLarge", packages.get(2));
        bundle.putParcelableArrayList("iNightService", nightServices);
        bundle.putInt("iIsPeak", isPeak);
        bundle.putString("iPeakService", peakService);
        bundle.putInt("iCode666Free", code666Free);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Builds one marker icon per frame of the courier gif, reusing icons already built
    private ArrayList<BitmapDescriptor> loadCourierIcons(MarkerOptions options, ArrayList<BitmapDescriptor> icons,
            int gifRes, int pickupTime) {
        // A non-empty list is returned as it is, so the pickup-time text baked into the icons is
        // the one from the first build. clearMarkerCache empties the lists on view destroy.
        if (icons == null) {
            icons = new ArrayList<>();
        }
        if (icons.size() > 0) {
            options.icons(icons);
            return icons;
        }
        // Worked example: a pickup time of 300 seconds formats as 5 followed by the minute unit,
        // and every frame icon shows that text.
        String pickTime = formatDuration(pickupTime);
        try {
            GifDrawable gif = new GifDrawable(getResources(), gifRes);
            Logger.d(TAG, "gift.getNumberOfFrames()==" + gif.getNumberOfFrames());
            // Each gif frame is drawn into a fresh MapLocationView together with the pickup-time
            // text and turned into one bitmap descriptor. A gif with 8 frames yields 8 icons,
            // which the marker cycles through at the period set by the renderer.
            for (int i = 0; i < gif.getNumberOfFrames(); i++) {
                MapLocationView markerView = new MapLocationView(getContext(), true);
                markerView.setInfo(getString(R.string.userRequest_pick_time, pickTime));
                markerView.setCourierLogo(gif.seekToFrameAndGet(i));
                icons.add(BitmapDescriptorFactory.fromView(markerView));
            }
            // The gif is released once every frame has been copied into a descriptor.
            gif.recycle();
        } catch (Exception e) {
            // If any step fails, a single static courier icon is added instead, so the marker
            // still appears without animation.
            icons.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_courier_position));
        }
        options.icons(icons);
        return icons;
    }

    private void goCall(int methodId, int arriveTime) {
        // When notifications are off, the order is not placed. The dialog's confirm button only
        // opens the app settings, and the user has to tap the order button again afterwards.
        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            CommonAlertDialog dialog = new CommonAlertDialog(getContext(), false, null,
                    getString(R.string.Permission_notify_setting),
                    getString(R.string.cancel), getString(R.string.certain));
            dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                @Override
                public void onLeftClick() {}

                @Override
                public void onRightClick() {
                    CommonUtil.openAppSettings(getActivity(), false);
                }
            });
            dialog.show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("isPresent", isPresent ? String.valueOf(1) : String.valueOf(0));
        CommonUtil.trackEvent("userRequest_package_goCall", params);
        // The pick time and goods type are written into the shared address object, which the call
        // page receives.
        addressInfo.pickTime = pickTimeDescribe;
        addressInfo.goodsType = goodsType;
        String signBy = signByEnabled ? getString(R.string.userRequest_addSignBy_str, signName, signPhone) : "";
        // Prices go as plain strings without trailing zeros, so 12.50 becomes "12.5". The coupon
        // id is 0 when no coupon is chosen. The remark is the sign-by text followed by the note,
        // and the sign-by text is empty when sign-by is off.
        UserRequestCall call = UserRequestCall.newInstance(addressInfo, methodId,
                originalPostage.stripTrailingZeros().toPlainString(),
                finalPrice.stripTrailingZeros().toPlainString(),
                currentCoupon == null ? 0 : currentCoupon.iUDiscountId, goodsTypeCode, arriveTime, picPaths, isNight,
                isPeak, signBy + note, signByEnabled);
        host.replaceFragment(call, true, false, false);
    }

    private void showPickOrderTime(ResultData.getPickOrderTime time) {
        // The courier fields are taken from every answer whichever package it belongs to, because
        // drawMarkers reads them next.
        courierLat = time.iCourierLat;
        courierLon = time.iCourierLon;
        hasCourier = time.iIsHave == 1;
        // The route arrives as "lng,lat" pairs joined by ";". For "116.3,39.9;116.4,39.95" each
        // pair is split on the comma and swapped into LatLng(39.9, 116.3) and LatLng(39.95,
        // 116.4). Every point goes both into the camera bounds and into the current package's
        // cached polyline.
        String route = time.iRoute.trim();
        if (currentPackage.iMethodId == smallPackage.iMethodId) {
            smallPickTime = time;
            if (!route.isEmpty()) {
                for (String point : route.split(";")) {
                    String[] lngLat = point.split(",");
                    boundsBuilder.include(new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
                    smallRoute.add(new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
                }
            }
            smallTime.setText(getString(R.string.userRequest_arrive_time, formatDuration(smallPickTime.iArriveTime)));
            smallTime.setVisibility(View.VISIBLE);
            // The polyline is added even when the route string was empty. In that case it has no
            // points and only the markers are visible.
            aMap.addPolyline(smallRoute);
        } else if (currentPackage.iMethodId == midPackage.iMethodId) {
            midPickTime = time;
            if (!route.isEmpty()) {
                for (String point : route.split(";")) {
                    String[] lngLat = point.split(",");
                    boundsBuilder.include(new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
                    midRoute.add(new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
                }
            }
            midTime.setText(getString(R.string.userRequest_arrive_time, formatDuration(midPickTime.iArriveTime)));
            midTime.setVisibility(View.VISIBLE);
            aMap.addPolyline(midRoute);
        } else if (currentPackage.iMethodId == largePackage.iMethodId) {
            largePickTime = time;
            if (!route.isEmpty()) {
                for (String point : route.split(";")) {
                    String[] lngLat = point.split(",");
                    boundsBuilder.include(new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
                    largeRoute.add(new LatLng(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0])));
                }
            }
            largeTime.setText(getString(R.string.userRequest_arrive_time, formatDuration(largePickTime.iArriveTime)));
            largeTime.setVisibility(View.VISIBLE);
            aMap.addPolyline(largeRoute);
        }
        // drawMarkers finishes the redraw, moves the camera and clears isLoading.
        drawMarkers();
    }

    private void parsePickOrderTime(String json) {
        // The flag is set before drawing, so the order and coupon taps are accepted as soon as
        // this answer is shown.
        pickTimeLoaded = true;
        showPickOrderTime(new Gson().fromJson(json, ResultData.getPickOrderTime.class));
    }

    /**
     * Builds the price from the strings. Worked example: postage "10" with isPeak 1 and a peak fee
     * of "2" gives 12; isNight non-zero with a night fee of "3" gives 15. A discount of "0.8" is
     * below 1, so the discounted price is 15 × 0.8 rounded half-up to two places, 12.00. A
     * discount of "1" counts as no discount and leaves 15.
     */
    private void showPostage(String discount, String postage, int isNight, int isPeak) {
        BigDecimal postageValue = new BigDecimal(postage);
        if (isPeak == 1) {
            postageValue = new BigDecimal(postage).add(new BigDecimal(peakServiceFee));
        }
        if (isNight == 0) {
            originalPostage = postageValue;
        } else {
            originalPostage = postageValue.add(new BigDecimal(nightServiceFee));
        }
        Logger.d(TAG, "showPostage originalPostage===" + originalPostage);
        // The discount string is parsed as a BigDecimal and compared as a float. Any value below 1
        // counts as a package discount, and then the coupon is ignored.
        float discountValue = new BigDecimal(discount).floatValue();
        hasDiscount = discountValue < 1.0F;
        discountedPostage = hasDiscount
                ? originalPostage.multiply(new BigDecimal(discount)).setScale(2, BigDecimal.ROUND_HALF_UP)
                : originalPostage;
        Logger.d(TAG, "isPeak==" + isPeak + ";   isNight==" + isNight);
        // The surcharge icon and text are shown when either the peak or the night fee is included.
        showPriceAddition(isPeak == 1 || isNight != 0);
        // updatePrice chooses finalPrice from the amounts set here together with the current
        // coupon.
        updatePrice();
    }

    private void showPriceAddition(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        priceAddIcon.setVisibility(visibility);
        priceAddDescTv.setVisibility(visibility);
    }

    // True when hour2:minute2 is not earlier than hour1:minute1
    private boolean isNotBefore(int hour1, int minute1, int hour2, int minute2) {
        // Compares hours first and minutes only when the hours are equal. Examples: (22:00, 06:00)
        // gives false because the hour difference is −16; (08:30, 08:30) gives true, so equal
        // times count as "not before".
        int hourDiff = hour2 - hour1;
        if (hourDiff > 0) {
            return true;
        }
        if (hourDiff < 0) {
            return false;
        }
        return minute2 - minute1 >= 0;
    }

    /**
     * Looks up and sizes every view and wires the click handler. The sizes are in design units
     * that ViewHelper scales by screenWidth, and setTextSize(0, …) uses unit 0, which is
     * TypedValue.COMPLEX_UNIT_PX, so the ScreenDimens text sizes are in pixels.
     */
    private void initViews() {
        int minHeight = ScreenDimens.scaleWidth(38);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.userRequest_package_naviToolbar);
        ViewHelper.getInstance().setSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);
        Button backBtn = (Button) rootView.findViewById(R.id.userRequest_package_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledPadding(backBtn, ScreenDimens.scaledPadding, -1,
                ScreenDimens.scaledPadding, -1);
        backBtn.setOnClickListener(clickListener);
        ((TextView) rootView.findViewById(R.id.userRequest_package_title)).setTextSize(0, ScreenDimens.textSizeLarge);
        naviTimeTv = (TextView) rootView.findViewById(R.id.userRequest_package_naviTimeTv);
        naviTimeTv.setTextSize(0, ScreenDimens.textSizeMedium);
        naviTimeTv.setOnClickListener(clickListener);
        ViewHelper.getInstance().setUnderline(naviTimeTv);
        ImageView timeIcon = (ImageView) rootView.findViewById(R.id.userRequest_package_naviRightIcon);
        ViewHelper.getInstance().setSize(timeIcon, screenWidth, 30, 30);
        ViewHelper.getInstance().setBackgroundRes(timeIcon, R.drawable.ic_time_dark);
        timeIcon.setOnClickListener(clickListener);
        ImageView timeArrow = (ImageView) rootView.findViewById(R.id.userRequest_package_naviRightArrow);
        ViewHelper.getInstance().setSize(timeArrow, screenWidth, 30, 30);
        ViewHelper.getInstance().setBackgroundRes(timeArrow, R.drawable.ic_triangle_down);
        timeArrow.setOnClickListener(clickListener);
        ViewHelper.getInstance().setScaledPadding(timeArrow, 2, -1, ScreenDimens.scaledPadding, -1);
        popView = rootView.findViewById(R.id.userRequest_package_popView);
        popView.setBackgroundResource(R.drawable.user_request_popbg);
        ViewHelper.getInstance().setMargins(popView, -1, 90, 50, -1);
        ViewHelper.getInstance().setSize(popView, screenWidth, 250, -1);
        ((TextView) rootView.findViewById(R.id.userRequest_package_popTv)).setTextSize(0, ScreenDimens.textSizeSmall);
        Button popCloseBtn = (Button) rootView.findViewById(R.id.userRequest_package_popCloseBtn);
        ViewHelper.getInstance().setSize(popCloseBtn, screenWidth, 35, 35);
        ViewHelper.getInstance().setBackgroundRes(popCloseBtn, R.drawable.ic_delete);
        popCloseBtn.setOnClickListener(clickListener);
        // The elevation scales with the screen width, so the bubble's shadow matches the scaled
        // layout.
        ViewCompat.setElevation(popView, ScreenDimens.widthScale * 8.0F);
        mapView = (TextureMapView) rootView.findViewById(R.id.userRequest_package_mapView);
        // The bottom margin keeps the map clear of the package and price panel drawn over the
        // lower part of the screen.
        ViewHelper.getInstance().setMargins(mapView, -1, -1, -1, 580);
        Space bottomSpace = (Space) rootView.findViewById(R.id.userRequest_package_call_bomSpcae);
        Space topSpace = (Space) rootView.findViewById(R.id.userRequest_package_topSpace);
        ViewHelper.getInstance().setSize(bottomSpace, screenWidth, 620, 30);
        ViewHelper.getInstance().setSize(topSpace, screenWidth, -1, 30);
        View split1 = rootView.findViewById(R.id.userRequest_order_split1);
        View split2 = rootView.findViewById(R.id.userRequest_order_split2);
        ViewHelper.getInstance().setSize(split1, screenWidth, -1, 2);
        ViewHelper.getInstance().setSize(split2, screenWidth, -1, 2);
        View verLine1 = rootView.findViewById(R.id.userRequest_order_verLine1);
        View verLine2 = rootView.findViewById(R.id.userRequest_order_verLine2);
        View verLine3 = rootView.findViewById(R.id.userRequest_order_verLine3);
        ViewHelper.getInstance().setSize(verLine1, screenWidth, 1, 60);
        ViewHelper.getInstance().setSize(verLine2, screenWidth, 1, 60);
        ViewHelper.getInstance().setSize(verLine3, screenWidth, 1, 60);
        View infoView = rootView.findViewById(R.id.userRequest_package_infoView);
        infoView.setMinimumHeight(ScreenDimens.scaleWidth(590));
        infoView.setBackgroundResource(R.drawable.user_request_bombg);
        View logoLayout = rootView.findViewById(R.id.userRequest_package_logo_lyt);
        ViewHelper.getInstance().setSize(logoLayout, screenWidth, -1, 240);
        smallLayout = rootView.findViewById(R.id.userRequest_package_small_lyt);
        smallLayout.setOnClickListener(clickListener);
        ViewHelper.getInstance().setSize(smallLayout, screenWidth, 240, -1);
        smallLogo = (ImageView) rootView.findViewById(R.id.userRequest_package_small_logo);
        smallPrice = (TextView) rootView.findViewById(R.id.userRequest_package_small_price);
        ViewHelper.getInstance().setSize(smallPrice, screenWidth, 240, 64);
        smallPrice.setTextSize(0, ScreenDimens.textSizeNormal);
        smallPrice.setMinHeight(minHeight);
        smallWeight = (TextView) rootView.findViewById(R.id.userRequest_package_small_weight);
        ViewHelper.getInstance().setSize(smallWeight, screenWidth, 240, -1);
        smallWeight.setTextSize(0, ScreenDimens.textSizeSmall);
        smallTime = (TextView) rootView.findViewById(R.id.userRequest_package_small_time);
        ViewHelper.getInstance().setSize(smallTime, screenWidth, 220, 64);
        ViewHelper.getInstance().setBackgroundRes(smallTime, R.drawable.user_request_time_bg);
        smallTime.setTextSize(0, ScreenDimens.textSizeTiny);
        smallTime.setMinHeight(minHeight);
        midLayout = rootView.findViewById(R.id.userRequest_package_mid_lyt);
        midLayout.setOnClickListener(clickListener);
        ViewHelper.getInstance().setSize(midLayout, screenWidth, 240, -1);
        midLogo = (ImageView) rootView.findViewById(R.id.userRequest_package_mid_logo);
        midPrice = (TextView) rootView.findViewById(R.id.userRequest_package_mid_price);
        ViewHelper.getInstance().setSize(midPrice, screenWidth, 240, 64);
        midPrice.setTextSize(0, ScreenDimens.textSizeNormal);
        midPrice.setMinHeight(minHeight);
        midWeight = (TextView) rootView.findViewById(R.id.userRequest_package_mid_weight);
        ViewHelper.getInstance().setSize(midWeight, screenWidth, 240, -1);
        midWeight.setTextSize(0, ScreenDimens.textSizeSmall);
        midWeight.setMinHeight(minHeight);
        midTime = (TextView) rootView.findViewById(R.id.userRequest_package_mid_time);
        ViewHelper.getInstance().setSize(midTime, screenWidth, 220, 64);
        ViewHelper.getInstance().setBackgroundRes(midTime, R.drawable.user_request_time_bg);
        midTime.setTextSize(0, ScreenDimens.textSizeTiny);
        largeLayout = rootView.findViewById(R.id.userRequest_package_large_lyt);
        largeLayout.setOnClickListener(clickListener);
        ViewHelper.getInstance().setSize(largeLayout, screenWidth, 240, -1);
        largeLogo = (ImageView) rootView.findViewById(R.id.userRequest_package_large_logo);
        largePrice = (TextView) rootView.findViewById(R.id.userRequest_package_large_price);
        ViewHelper.getInstance().setSize(largePrice, screenWidth, 240, 64);
        largePrice.setTextSize(0, ScreenDimens.textSizeNormal);
        largePrice.setMinHeight(minHeight);
        largeWeight = (TextView) rootView.findViewById(R.id.userRequest_package_large_weight);
        ViewHelper.getInstance().setSize(largeWeight, screenWidth, 240, -1);
        largeWeight.setTextSize(0, ScreenDimens.textSizeSmall);
        largeWeight.setMinHeight(minHeight);
        largeTime = (TextView) rootView.findViewById(R.id.userRequest_package_large_time);
        ViewHelper.getInstance().setSize(largeTime, screenWidth, 220, 64);
        ViewHelper.getInstance().setBackgroundRes(largeTime, R.drawable.user_request_time_bg);
        largeTime.setTextSize(0, ScreenDimens.textSizeTiny);
        View detailView = rootView.findViewById(R.id.userRequest_order_detailView);
        ViewHelper.getInstance().setSize(detailView, screenWidth, -1, 120);
        rootView.findViewById(R.id.userRequest_goodType_btnView).setOnClickListener(clickListener);
        goodTypeTv = (TextView) rootView.findViewById(R.id.userRequest_goodType_showTv);
        goodTypeTv.setTextSize(0, ScreenDimens.textSizeNormal);
        ((TextView) rootView.findViewById(R.id.userRequest_goodType_descriTv))
                .setTextSize(0, ScreenDimens.textSizeNormal);
        ImageView goodTypeIcon = (ImageView) rootView.findViewById(R.id.userRequest_goodType_iconImv);
        ViewHelper.getInstance().setBackgroundRes(goodTypeIcon, R.drawable.ic_triangle_down);
        ViewHelper.getInstance().setSize(goodTypeIcon, screenWidth, 30, 30);
        rootView.findViewById(R.id.userRequest_pic_btnView).setOnClickListener(clickListener);
        picNumTv = (TextView) rootView.findViewById(R.id.userRequest_pic_numShowTv);
        picNumTv.setTextSize(0, ScreenDimens.textSizeNormal);
        picNumTv.setMinWidth(ScreenDimens.scaleWidth(50));
        ((TextView) rootView.findViewById(R.id.userRequest_pic_descriTv)).setTextSize(0, ScreenDimens.textSizeNormal);
        ImageView picIcon = (ImageView) rootView.findViewById(R.id.userRequest_pic_iconImv);
        ViewHelper.getInstance().setBackgroundRes(picIcon, R.drawable.ic_triangle_down);
        ViewHelper.getInstance().setSize(picIcon, screenWidth, 30, 30);
        rootView.findViewById(R.id.userRequest_note_btnView).setOnClickListener(clickListener);
        notePenImv = (ImageView) rootView.findViewById(R.id.userRequest_note_penImv);
        ViewHelper.getInstance().setSize(notePenImv, screenWidth, 30, 30);
        ((TextView) rootView.findViewById(R.id.userRequest_note_descriTv)).setTextSize(0, ScreenDimens.textSizeNormal);
        ImageView noteIcon = (ImageView) rootView.findViewById(R.id.userRequest_note_iconImv);
        ViewHelper.getInstance().setBackgroundRes(noteIcon, R.drawable.ic_triangle_down);
        ViewHelper.getInstance().setSize(noteIcon, screenWidth, 30, 30);
        rootView.findViewById(R.id.userRequest_signBy_checkView).setOnClickListener(clickListener);
        signByCheckBtn = (Button) rootView.findViewById(R.id.userRequest_signBy_checkBtn);
        ViewHelper.getInstance().setSize(signByCheckBtn, screenWidth, 40, 40);
        ((TextView) rootView.findViewById(R.id.userRequest_signBy_descriTv))
                .setTextSize(0, ScreenDimens.textSizeNormal);
        View priceLayout = rootView.findViewById(R.id.userRequest_price_layout);
        ViewHelper.getInstance().setSize(priceLayout, screenWidth, 620, -1);
        originalPriceTv = (TextView) rootView.findViewById(R.id.userRequest_oriPrice_showTv);
        originalPriceTv.setTextSize(0, ScreenDimens.textSizeMedium);
        // Strike-through, anti-aliased
        originalPriceTv.getPaint().setFlags(17);
        priceTv = (TextView) rootView.findViewById(R.id.userRequest_price_showTv);
        priceTv.setTextSize(0, ScreenDimens.textSizeLarge);
        priceTv.setMinHeight(ScreenDimens.scaleWidth(100));
        priceTv.setOnClickListener(clickListener);
        priceAddIcon = (ImageView) rootView.findViewById(R.id.userRequest_price_addIcon);
        ViewHelper.getInstance().setSize(priceAddIcon, screenWidth, 40, 40);
        discountView = rootView.findViewById(R.id.userRequest_price_discountView);
        ViewHelper.getInstance().setSize(discountView, screenWidth, 150, -1);
        discountView.setBackgroundResource(R.drawable.user_package_discount_bg);
        discountView.setOnClickListener(clickListener);
        discountTv = (TextView) rootView.findViewById(R.id.userRequest_price_discountTv);
        discountTv.setTextSize(0, ScreenDimens.textSizeNormal);
        priceIcon = (ImageView) rootView.findViewById(R.id.userRequest_price_icon);
        ViewHelper.getInstance().setSize(priceIcon, screenWidth, 35, 35);
        priceAddDescTv = (TextView) rootView.findViewById(R.id.userRequest_price_addDescriTv);
        priceAddDescTv.setMinHeight(ScreenDimens.scaleWidth(50));
        priceAddDescTv.setTextSize(0, ScreenDimens.textSizeNormal);
        Button callBtn = (Button) rootView.findViewById(R.id.userRequest_package_call_courier);
        ViewHelper.getInstance().setSize(callBtn, screenWidth, 620, 90);
        callBtn.setTextSize(0, ScreenDimens.textSizeMedium);
        callBtn.setBackgroundResource(R.drawable.common_green_btn);
        callBtn.setTextColor(-1);
        callBtn.setOnClickListener(clickListener);
        // The mask covers the screen while a server call is running. checkAreaPeak and
        // requestEstimatedTime show it, and onSuccess and onError hide it.
        loadingMask = rootView.findViewById(R.id.userRequest_package_matchUtilView);
        // Swallows all touches while a request is running
        loadingMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * With toggle, turning sign-by off needs confirmation, and turning it on goes through
     * SignByDialog and AddNotePage. signByEnabled becomes true only when that page returns under
     * requestSignBy. Without toggle the icon is just synced to the flag.
     */
    private void updateSignBy(boolean toggle) {
        if (toggle) {
            if (signByEnabled) {
                // Turning sign-by off needs confirmation. Only the right button clears the flag
                // and unchecks the icon; the left button keeps sign-by on.
                CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), false, null,
                        getString(R.string.userRequest_signBy_certainNo),
                        getString(R.string.userRequest_signBy_wait),
                        getString(R.string.certain));
                dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
                    @Override
                    public void onLeftClick() {}

                    @Override
                    public void onRightClick() {
                        signByEnabled = false;
                        ViewHelper.getInstance().setBackgroundRes(signByCheckBtn, R.drawable.ic_checked_no);
                    }
                });
                dialog.show();
                return;
            }
            // The dialog and its listener are created once and reused. Confirming opens the note
            // page in sign-by mode, with the current note and contact filled in.
            if (signByDialog == null) {
                signByDialog = new SignByDialog(getContext());
                signByDialog.setListener(new SignByDialog.SignByListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(getActivity(), ModalActivityContainer.class);
                        intent.putExtra("contentFragment", "com.valderix.fro.user.request.AddNotePage");
                        intent.putExtra(ModalActivityContainer.ARGUMENT_KEY,
                                AddNotePage.createArguments(note, signName, signPhone, true));
                        startActivityForResult(intent, requestSignBy);
                    }
                });
            }
            signByDialog.show();
            return;
        }
        // Reached only without toggle, from onViewCreated, so a recreated view shows the icon that
        // matches the kept flag.
        ViewHelper.getInstance().setBackgroundRes(signByCheckBtn,
                signByEnabled ? R.drawable.ic_checked : R.drawable.ic_checked_no);
    }

    /**
     * Whole units are kept and the rest is dropped. Examples: 150 s gives 2 minutes, 5400 s gives
     * 1 hour 30 minutes, and 90000 s gives 1 day 1 hour, because minutes are not shown once the
     * value reaches a day. Zero or negative seconds show 1 minute.
     */
    private String formatDuration(int seconds) {
        if (seconds <= 0) {
            return "1" + getString(R.string.userOrder_overTime_minute);
        }
        if (seconds < 3600) {
            return seconds / 60 + getString(R.string.userOrder_overTime_minute);
        }
        if (seconds < 86400) {
            int hours = seconds / 3600;
            int minutes = seconds % 3600 / 60;
            return hours + getString(R.string.userOrder_overTime_hour) + minutes
                    + getString(R.string.userOrder_overTime_minute);
        }
        int days = seconds / 86400;
        int hours = seconds % 86400 / 3600;
        return days + getString(R.string.userOrder_overTime_day) + hours
                + getString(R.string.userOrder_overTime_hour);
    }

    private void initMap() {
        // null is passed because no saved map state is restored; the map is rebuilt from the
        // cached routes instead.
        mapView.onCreate(null);
        aMap = mapView.getMap();
        aMap.setTrafficEnabled(false);
        aMap.setMapType(1);
        // The location style uses the courier icon with a 1000 ms interval but has showMyLocation
        // set to false, so the device's own position is not drawn.
        aMap.setMyLocationStyle(new MyLocationStyle()
                .myLocationIcon(BitmapDescriptorFactory.fromBitmap(DrawableUtils.toBitmap(getResources(),
                        R.drawable.ic_courier_position))).interval(1000L).showMyLocation(false));
        setMapRenderer();
        aMap.getUiSettings().setScrollGesturesEnabled(true);
        aMap.getUiSettings().setTiltGesturesEnabled(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        // Returning true consumes marker taps, so the map applies none of its default handling
        // when a route marker is tapped.
        aMap.setOnMarkerClickListener(marker -> true);
    }

    /**
     * An unchanged peak flag orders at once. When it changed, the flag is stored, the price is
     * recomputed, and the user must confirm the difference. Example: the flag goes from 0 to 1
     * with a peak fee of 2 and no discount or coupon, so the price rises by 2 and the dialog shows
     * the "add" text with 2.0.
     */
    private void onPeakStatus(int peak) {
        if (this.isPeak == peak) {
            goCall(currentPackage.iMethodId, arriveTime);
            return;
        }
        this.isPeak = peak;
        BigDecimal oldPrice = finalPrice;
        showPostage(currentPackage.iDiscount, currentPackage.iPostAge, isNight, this.isPeak);
        BigDecimal difference = finalPrice.subtract(oldPrice);
        String change = getString(difference.floatValue() < 0.0F ? R.string.userRequest_price_changed_reduce
                : R.string.userRequest_price_changed_add);
        CommonAlertDialog dialog = new CommonAlertDialog(getActivity(), true,
                getString(R.string.reminder),
                getString(R.string.userRequest_price_changed, change + Math.abs(difference.floatValue())),
                getString(R.string.cancel), getString(R.string.certain));
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {}

            @Override
            public void onRightClick() {
                goCall(currentPackage.iMethodId, arriveTime);
            }
        });
        dialog.show();
    }

    // Adapts the courier marker animation period to the measured frame rate
    private void setMapRenderer() {
        aMap.setCustomRenderer(new CustomRenderer() {
            private int frameRate;
            private final String tag = "MapRenderer";
            private long surfaceChangedTime = 0L;
            private long lastCheckTime = 0L;
            private int frameCount = 0;

            @Override
            public void OnMapReferencechanged() {
                Logger.i("MapRenderer", "OnMapReferenceChanged");
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Frames drawn within one second of a surface change are not counted; the counter
                // and check time only restart.
                if (System.currentTimeMillis() - surfaceChangedTime < 1000L) {
                    frameCount = 0;
                    lastCheckTime = System.currentTimeMillis();
                    return;
                }
                frameCount++;
                // Once per second the frame count is turned into a marker period of one twentieth
                // of it, capped at 20. At 60 frames the period becomes 3 and at 30 frames it
                // becomes 1. Below 20 frames the previous value is kept, which is 0 until a
                // measurement succeeds.
                if (System.currentTimeMillis() - lastCheckTime >= 1000L) {
                    if (frameCount / 20 >= 1) {
                        if (frameCount / 20 > 20) {
                            frameRate = 20;
                        } else {
                            frameRate = frameCount / 20;
                        }
                    }
                    // onDrawFrame runs on the map's render thread, so the marker update is posted
                    // to the UI thread and checks for a marker first.
                    getActivity().runOnUiThread(() -> {
                        if (courierMarker != null) {
                            courierMarker.setPeriod(frameRate);
                        }
                    });
                    lastCheckTime = System.currentTimeMillis();
                    frameCount = 0;
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                Logger.i("MapRenderer", "onSurfaceChanged");
                // Restarts the one-second settling window that onDrawFrame waits out before
                // counting.
                surfaceChangedTime = System.currentTimeMillis();
                lastCheckTime = System.currentTimeMillis();
                frameCount = 0;
            }

            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                Logger.i("MapRenderer", "SurfaceCreated");
            }
        });
    }

    private void refreshRoute() {
        // Clearing the map removes all polylines and markers, so each redraw adds the route and
        // every marker again onto new bounds.
        aMap.clear();
        boundsBuilder = LatLngBounds.builder();
        if (currentPackage.iMethodId == smallPackage.iMethodId) {
            // The first visit to a package only creates the styled options and requests its time.
            // Drawing happens later through onSuccess, and isLoading stays set until then.
            if (smallRoute == null) {
                smallRoute = new PolylineOptions();
                smallRoute.color(getResources().getColor(R.color.map_dottedLine_color));
                smallRoute.width(8.0F);
                requestEstimatedTime();
                return;
            }
            // A route already loaded is added again from the cache and its points feed the bounds,
            // so switching back to a package needs no new request.
            aMap.addPolyline(smallRoute);
            for (LatLng point : smallRoute.getPoints()) {
                boundsBuilder.include(point);
            }
        } else if (currentPackage.iMethodId == midPackage.iMethodId) {
            if (midRoute == null) {
                midRoute = new PolylineOptions();
                midRoute.color(getResources().getColor(R.color.map_dottedLine_color));
                midRoute.width(8.0F);
                requestEstimatedTime();
                return;
            }
            aMap.addPolyline(midRoute);
            for (LatLng point : midRoute.getPoints()) {
                boundsBuilder.include(point);
            }
        } else {
            if (currentPackage.iMethodId != largePackage.iMethodId) {
                return;
            }
            if (largeRoute == null) {
                largeRoute = new PolylineOptions();
                largeRoute.color(getResources().getColor(R.color.map_dottedLine_color));
                largeRoute.width(8.0F);
                requestEstimatedTime();
                return;
            }
            aMap.addPolyline(largeRoute);
            for (LatLng point : largeRoute.getPoints()) {
                boundsBuilder.include(point);
            }
        }
        drawMarkers();
    }

    private void drawMarkers() {
        // The start and end markers show the address with its detail. Anchor (0.5, 0.875) places
        // the coordinate horizontally centred and seven eighths of the way down the view.
        if (startMarkerOptions == null) {
            MapLocationView markerView = new MapLocationView(getContext(), false);
            markerView.setInfo(addressInfo.startAddress + addressInfo.startAddressDetail);
            markerView.setLogo(R.drawable.ic_start);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(markerView);
            startMarkerOptions = new MarkerOptions();
            startMarkerOptions.icon(descriptor);
            startMarkerOptions.anchor(0.5F, 0.875F);
            startMarkerOptions.position(startLatLng);
        }
        aMap.addMarker(startMarkerOptions);
        if (endMarkerOptions == null) {
            MapLocationView markerView = new MapLocationView(getContext(), false);
            markerView.setInfo(addressInfo.endAddress + addressInfo.endAddressDetail);
            markerView.setLogo(R.drawable.ic_destination);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(markerView);
            endMarkerOptions = new MarkerOptions();
            endMarkerOptions.icon(descriptor);
            endMarkerOptions.anchor(0.5F, 0.875F);
            endMarkerOptions.position(endLatLng);
        }
        aMap.addMarker(endMarkerOptions);
        // The camera box spans the start and end points, and the courier too when it is drawn.
        // Each side is padded by one fifth of the span. Example: latitudes 30.0 and 30.5 span 0.5,
        // so the padding is 0.1 and the bounds include 29.9 and 30.6 on top of the route points.
        double minLat = Math.min(startLatLng.latitude, endLatLng.latitude);
        double maxLat = Math.max(startLatLng.latitude, endLatLng.latitude);
        double minLng = Math.min(startLatLng.longitude, endLatLng.longitude);
        double maxLng = Math.max(startLatLng.longitude, endLatLng.longitude);
        // The courier is drawn only for an immediate pickup with a courier reported, that is
        // iIsHave equal to 1. Its string coordinates are parsed here.
        if (isPresent && hasCourier) {
            courierLatLng = new LatLng(Double.parseDouble(courierLat), Double.parseDouble(courierLon));
            minLat = Math.min(courierLatLng.latitude, Math.min(startLatLng.latitude, endLatLng.latitude));
            maxLat = Math.max(courierLatLng.latitude, Math.max(startLatLng.latitude, endLatLng.latitude));
            minLng = Math.min(courierLatLng.longitude, Math.min(startLatLng.longitude, endLatLng.longitude));
            maxLng = Math.max(courierLatLng.longitude, Math.max(startLatLng.longitude, endLatLng.longitude));
            MarkerOptions options = new MarkerOptions();
            // Anchor (0.5, 1.0) puts the bottom centre of the courier icon on the courier's
            // position.
            options.anchor(0.5F, 1.0F);
            // The courier faces towards the start point
            if (courierLatLng.longitude < startLatLng.longitude) {
                if (currentPackage.iMethodId == smallPackage.iMethodId) {
                    walkIcons = loadCourierIcons(options, walkIcons, R.drawable.gif_courier_walk,
                            smallPickTime.iPickupTime);
                } else if (currentPackage.iMethodId == midPackage.iMethodId) {
                    bikeIcons = loadCourierIcons(options, bikeIcons, R.drawable.gif_courier_bike,
                            midPickTime.iPickupTime);
                } else if (currentPackage.iMethodId == largePackage.iMethodId) {
                    carIcons = loadCourierIcons(options, carIcons, R.drawable.gif_courier_car,
                            largePickTime.iPickupTime);
                }
            } else if (currentPackage.iMethodId == smallPackage.iMethodId) {
                walkIcons = loadCourierIcons(options, walkIcons, R.drawable.gif_courier_walk_reverse,
                        smallPickTime.iPickupTime);
            } else if (currentPackage.iMethodId == midPackage.iMethodId) {
                bikeIcons = loadCourierIcons(options, bikeIcons, R.drawable.gif_courier_bike_reverse,
                        midPickTime.iPickupTime);
            } else if (currentPackage.iMethodId == largePackage.iMethodId) {
                carIcons = loadCourierIcons(options, carIcons, R.drawable.gif_courier_car_reverse,
                        largePickTime.iPickupTime);
            }
            options.position(courierLatLng);
            courierMarker = aMap.addMarker(options);
        }
        double latPadding = (maxLat - minLat) / 5.0;
        double lngPadding = (maxLng - minLng) / 5.0;
        boundsBuilder.include(new LatLng(minLat - latPadding, minLng - lngPadding));
        boundsBuilder.include(new LatLng(maxLat + latPadding, maxLng + lngPadding));
        // The bounds are applied with a 50-pixel inset, and the move is immediate rather than
        // animated.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));
        // This is the normal point where a package switch or route load counts as finished.
        isLoading = false;
    }

    /**
     * Runs on view destruction, so a recreated view builds the start, end and courier icons again
     * against its new map.
     */
    private void clearMarkerCache() {
        if (walkIcons != null) {
            walkIcons.clear();
        }
        if (bikeIcons != null) {
            bikeIcons.clear();
        }
        if (carIcons != null) {
            carIcons.clear();
        }
        startMarkerOptions = null;
        endMarkerOptions = null;
    }

    private void updateNoteIcon() {
        // The pen icon is highlighted whenever a note is present.
        ViewHelper.getInstance().setBackgroundRes(notePenImv,
                TextUtils.isEmpty(note) ? R.drawable.ic_pen : R.drawable.ic_pen_sel);
    }

    private void updatePrice() {
        // A package discount overrides any coupon: the struck-through original and the discounted
        // price are shown and the coupon entry is hidden.
        if (hasDiscount) {
            finalPrice = discountedPostage;
            originalPriceTv.setVisibility(View.VISIBLE);
            originalPriceTv.setText(getString(R.string.user_coupon_unit,
                    originalPostage.stripTrailingZeros().toPlainString()));
            priceTv.setText(getString(R.string.user_coupon_unit, finalPrice.stripTrailingZeros().toPlainString()));
            discountView.setVisibility(View.GONE);
            return;
        }
        discountView.setVisibility(View.VISIBLE);
        // No coupon leaves the price at the original amount, hides the struck-through price and
        // shows the plain coupon prompt.
        if (currentCoupon == null) {
            finalPrice = originalPostage;
            originalPriceTv.setVisibility(View.GONE);
            priceTv.setText(getString(R.string.user_coupon_unit, finalPrice.stripTrailingZeros().toPlainString()));
            priceIcon.setBackgroundResource(R.drawable.ic_triangle_right_red);
            discountTv.setText(getString(R.string.menu_coupon));
            return;
        }
        Logger.d(TAG, "iCurrentCoupon.iType===" + currentCoupon.iType);
        // The coupon branches use originalPostage, which equals discountedPostage here because a
        // package discount returned earlier. Type 1 subtracts a fixed amount with a floor of 0: 15
        // − 20 gives 0 and 15 − 5 gives 10.
        if (currentCoupon.iType == 1) {
            BigDecimal reduced = originalPostage.subtract(new BigDecimal(currentCoupon.iValue));
            finalPrice = reduced.floatValue() < 0.0F ? new BigDecimal("0") : reduced;
            discountTv.setText(getString(R.string.user_coupon_unit,
                    new BigDecimal(currentCoupon.iValue).stripTrailingZeros().toPlainString()));
        } else if (currentCoupon.iType == 2) {
            // Type 2 multiplies by a rate, so 15 × 0.8 gives 12.0. The label shows the rate times
            // ten, "8" for 0.8, and a rate of 0 shows the free label.
            BigDecimal rate = new BigDecimal(currentCoupon.iValue);
            BigDecimal discounted = originalPostage.multiply(rate);
            finalPrice = discounted.floatValue() < 0.0F ? new BigDecimal("0") : discounted;
            if (rate.floatValue() > 0.0F) {
                String rateText = rate.multiply(new BigDecimal(10)).stripTrailingZeros().toPlainString();
                discountTv.setText(getString(R.string.user_coupon_discount, rateText));
            } else {
                discountTv.setText(getString(R.string.user_coupon_free));
            }
        } else if (currentCoupon.iType == 3) {
            BigDecimal rate;
            // Type 3 chooses the rate: iNum −1 uses iDiscount1, code666Free at or above iNum uses
            // iDiscount2, and otherwise iDiscount1 is used. The result is labelled the same way as
            // type 2.
            if (currentCoupon.iNum == -1) {
                rate = new BigDecimal(currentCoupon.iDiscount1);
            } else if (code666Free >= currentCoupon.iNum) {
                rate = new BigDecimal(currentCoupon.iDiscount2);
            } else {
                rate = new BigDecimal(currentCoupon.iDiscount1);
            }
            BigDecimal discounted = originalPostage.multiply(rate);
            finalPrice = discounted.floatValue() < 0.0F ? new BigDecimal("0") : discounted;
            if (rate.floatValue() > 0.0F) {
                String rateText = rate.multiply(new BigDecimal(10)).stripTrailingZeros().toPlainString();
                discountTv.setText(getString(R.string.user_coupon_discount, rateText));
            } else {
                discountTv.setText(getString(R.string.user_coupon_free));
            }
        }
        // Whenever a coupon is applied, the red coupon icon and the struck-through original price
        // appear beside the final price.
        priceIcon.setBackgroundResource(R.drawable.ic_dg_red);
        originalPriceTv.setVisibility(View.VISIBLE);
        originalPriceTv.setText(getString(R.string.user_coupon_unit,
                originalPostage.stripTrailingZeros().toPlainString()));
        priceTv.setText(getString(R.string.user_coupon_unit, finalPrice.stripTrailingZeros().toPlainString()));
    }

    /**
     * Shows the chosen package: time and weight for it, prices for the other two, and the larger
     * logo. isLoading stays set until drawMarkers or onError clears it.
     */
    private void selectPackage() {
        isLoading = true;
        // Only the chosen package shows its arrival time and weight; the other two show their
        // price instead. The chosen logo is enlarged with zero margins, and the other two are
        // shrunk with logoMargin.
        if (currentPackage.iMethodId == smallPackage.iMethodId) {
            smallTime.setVisibility(View.VISIBLE);
            smallPrice.setVisibility(View.INVISIBLE);
            smallWeight.setVisibility(View.VISIBLE);
            midTime.setVisibility(View.INVISIBLE);
            midPrice.setVisibility(View.VISIBLE);
            midWeight.setVisibility(View.INVISIBLE);
            largeTime.setVisibility(View.INVISIBLE);
            largePrice.setVisibility(View.VISIBLE);
            largeWeight.setVisibility(View.INVISIBLE);
            ViewHelper.getInstance().setSize(smallLogo, screenWidth, logoSizeSelected, logoSizeSelected);
            ViewHelper.getInstance().setMargins(smallLogo, -1, 0, -1, 0);
            ViewHelper.getInstance().setBackgroundRes(smallLogo, R.drawable.deliver_walk_press);
            ViewHelper.getInstance().setSize(midLogo, screenWidth, logoSizeNormal, logoSizeNormal);
            ViewHelper.getInstance().setMargins(midLogo, -1, logoMargin, -1, logoMargin);
            ViewHelper.getInstance().setBackgroundRes(midLogo, R.drawable.deliver_moto_nor);
            ViewHelper.getInstance().setSize(largeLogo, screenWidth, logoSizeNormal, logoSizeNormal);
            ViewHelper.getInstance().setMargins(largeLogo, -1, logoMargin, -1, logoMargin);
            ViewHelper.getInstance().setBackgroundRes(largeLogo, R.drawable.deliver_car_nor);
            // No cached answer: the route is reset, so refreshRoute requests it, and the time
            // label is hidden until it arrives. A cached answer restores the courier fields and
            // pickTimeLoaded without a new request.
            if (smallPickTime == null) {
                smallRoute = null;
                smallTime.setVisibility(View.INVISIBLE);
            } else {
                courierLat = smallPickTime.iCourierLat;
                courierLon = smallPickTime.iCourierLon;
                hasCourier = smallPickTime.iIsHave == 1;
                pickTimeLoaded = true;
                smallTime.setText(getString(R.string.userRequest_arrive_time, formatDuration(smallPickTime.iArriveTime)));
            }
        } else if (currentPackage.iMethodId == midPackage.iMethodId) {
            smallTime.setVisibility(View.INVISIBLE);
            smallPrice.setVisibility(View.VISIBLE);
            smallWeight.setVisibility(View.INVISIBLE);
            midTime.setVisibility(View.VISIBLE);
            midPrice.setVisibility(View.INVISIBLE);
            midWeight.setVisibility(View.VISIBLE);
            largeTime.setVisibility(View.INVISIBLE);
            largePrice.setVisibility(View.VISIBLE);
            largeWeight.setVisibility(View.INVISIBLE);
            ViewHelper.getInstance().setSize(smallLogo, screenWidth, logoSizeNormal, logoSizeNormal);
            ViewHelper.getInstance().setMargins(smallLogo, -1, logoMargin, -1, logoMargin);
            ViewHelper.getInstance().setBackgroundRes(smallLogo, R.drawable.deliver_walk_nor);
            ViewHelper.getInstance().setSize(midLogo, screenWidth, logoSizeSelected, logoSizeSelected);
            ViewHelper.getInstance().setMargins(midLogo, -1, 0, -1, 0);
            ViewHelper.getInstance().setBackgroundRes(midLogo, R.drawable.deliver_moto_press);
            ViewHelper.getInstance().setSize(largeLogo, screenWidth, logoSizeNormal, logoSizeNormal);
            ViewHelper.getInstance().setMargins(largeLogo, -1, logoMargin, -1, logoMargin);
            ViewHelper.getInstance().setBackgroundRes(largeLogo, R.drawable.deliver_car_nor);
            if (midPickTime == null) {
                midRoute = null;
                midTime.setVisibility(View.INVISIBLE);
            } else {
                courierLat = midPickTime.iCourierLat;
                courierLon = midPickTime.iCourierLon;
                hasCourier = midPickTime.iIsHave == 1;
                pickTimeLoaded = true;
                midTime.setText(getString(R.string.userRequest_arrive_time, formatDuration(midPickTime.iArriveTime)));
            }
        } else if (currentPackage.iMethodId == largePackage.iMethodId) {
            smallTime.setVisibility(View.INVISIBLE);
            smallPrice.setVisibility(View.VISIBLE);
            smallWeight.setVisibility(View.INVISIBLE);
            midTime.setVisibility(View.INVISIBLE);
            midPrice.setVisibility(View.VISIBLE);
            midWeight.setVisibility(View.INVISIBLE);
            largeTime.setVisibility(View.VISIBLE);
            largePrice.setVisibility(View.INVISIBLE);
            largeWeight.setVisibility(View.VISIBLE);
            ViewHelper.getInstance().setSize(smallLogo, screenWidth, logoSizeNormal, logoSizeNormal);
            ViewHelper.getInstance().setMargins(smallLogo, -1, logoMargin, -1, logoMargin);
            ViewHelper.getInstance().setBackgroundRes(smallLogo, R.drawable.deliver_walk_nor);
            ViewHelper.getInstance().setSize(midLogo, screenWidth, logoSizeNormal, logoSizeNormal);
            ViewHelper.getInstance().setMargins(midLogo, -1, logoMargin, -1, logoMargin);
            ViewHelper.getInstance().setBackgroundRes(midLogo, R.drawable.deliver_moto_nor);
            ViewHelper.getInstance().setSize(largeLogo, screenWidth, logoSizeSelected, logoSizeSelected);
            ViewHelper.getInstance().setMargins(largeLogo, -1, 0, -1, 0);
            ViewHelper.getInstance().setBackgroundRes(largeLogo, R.drawable.deliver_car_press);
            if (largePickTime == null) {
                largeRoute = null;
                largeTime.setVisibility(View.INVISIBLE);
            } else {
                courierLat = largePickTime.iCourierLat;
                courierLon = largePickTime.iCourierLon;
                hasCourier = largePickTime.iIsHave == 1;
                pickTimeLoaded = true;
                largeTime.setText(getString(R.string.userRequest_arrive_time, formatDuration(largePickTime.iArriveTime)));
            }
        }
        // The price is recomputed before the map work, so it is up to date even while the route is
        // still loading.
        showPostage(currentPackage.iDiscount, currentPackage.iPostAge, isNight, isPeak);
        refreshRoute();
    }

    // Finds the night service matching the pick time; returns true when the night state changed
    private boolean updateNightStatus() {
        int hour;
        int minute;
        // The time is the current clock for "present" and is parsed out of the description
        // otherwise.
        if (pickTimeDescribe.equalsIgnoreCase(getString(R.string.userRequest_package_present))) {
            String now = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis()));
            hour = Integer.parseInt(now.substring(0, 2));
            minute = Integer.parseInt(now.substring(3, 5));
        } else {
            hour = Integer.parseInt(pickTimeDescribe.substring(2, 4));
            minute = Integer.parseInt(pickTimeDescribe.substring(5, 7));
        }
        int night = 0;
        // The first entry whose range contains the time wins, and its fee and night value are
        // kept. Without a match the night value becomes 0, and the old fee stays stored but is not
        // added. Entry times are read as "HH:mm".
        for (ContentData.NightPriceInfo info : nightPriceList) {
            int startHour = Integer.parseInt(info.iStartTime.substring(0, 2));
            int startMinute = Integer.parseInt(info.iStartTime.substring(3, 5));
            int endHour = Integer.parseInt(info.iEndTime.substring(0, 2));
            int endMinute = Integer.parseInt(info.iEndTime.substring(3, 5));
            boolean inRange;
            // A range that does not pass midnight includes both ends, so 08:00–20:00 matches 08:00
            // and 20:00.
            if (isNotBefore(startHour, startMinute, endHour, endMinute)) {
                inRange = isNotBefore(startHour, startMinute, hour, minute)
                        && isNotBefore(hour, minute, endHour, endMinute);
            } else {
                // The range passes midnight
                inRange = !isNotBefore(hour, minute, startHour, startMinute)
                        || !isNotBefore(endHour, endMinute, hour, minute);
            }
            if (inRange) {
                nightServiceFee = info.iNightServiceFee;
                night = info.iIsNight;
                break;
            }
        }
        // Reports a change, so the order button can ask the user to confirm the new price. The
        // other callers ignore the result and just re-show the price.
        if (isNight != night) {
            isNight = night;
            return true;
        }
        return false;
    }

    // True when the chosen pick time is less than two minutes away
    private boolean isPickTimeTooClose() {
        // An immediate pickup is never too close.
        if (pickTimeDescribe.equalsIgnoreCase(getString(R.string.userRequest_package_present))) {
            return false;
        }
        Logger.d(TAG, "timeDescribe===" + pickTimeDescribe);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder builder = new StringBuilder();
        if (pickTimeDescribe.contains(getString(R.string.time_selector_time_tomorrow))) {
            calendar.add(Calendar.DATE, 1);
        }
        // The date is today, or tomorrow when the description contains the "tomorrow" word.
        // Everything from character 2 is appended, and then ":00"; the "yyyy-MM-dd HH:mm" parse
        // reads only the leading part of the string.
        builder.append(dateFormat.format(calendar.getTime()) + " ");
        builder.append(pickTimeDescribe.substring(2));
        Logger.d(TAG, "timeBuffer===" + builder);
        String chooseDate = builder.append(":00").toString();
        Logger.d(TAG, "chooseDateStr===" + chooseDate);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            // Worked example: at 10:00:30 a choice of 10:02 is 89 seconds away, which is below
            // 120, so the order is refused. Past times give negative values and are refused too. A
            // parse failure returns false and lets the order go on.
            return (format.parse(chooseDate).getTime() - System.currentTimeMillis()) / 1000L < 120L;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void showTimeDialog() {
        // A new dialog is created on each opening. Both choices recompute the night state and
        // price, update the label and redraw the route, and the immediate option also enables the
        // courier marker.
        timeDialog = new TimeSelectDialog(getContext(), new TimeSelectDialog.TimeSelectListener() {
            @Override
            public void onRealTimeSelected() {
                pickTimeDescribe = getString(R.string.userRequest_package_present);
                updateNightStatus();
                // The flag is set before refreshRoute, so drawMarkers sees it when it decides
                // whether to draw the courier.
                isPresent = true;
                showPostage(currentPackage.iDiscount, currentPackage.iPostAge, isNight, isPeak);
                naviTimeTv.setText(pickTimeDescribe);
                refreshRoute();
            }

            @Override
            public void onTimeSubmitted(String time) {
                pickTimeDescribe = time;
                updateNightStatus();
                showPostage(currentPackage.iDiscount, currentPackage.iPostAge, isNight, isPeak);
                naviTimeTv.setText(pickTimeDescribe);
                // A scheduled time turns the courier marker off on the next redraw.
                isPresent = false;
                refreshRoute();
            }

            @Override
            public void onDismissed() {}
        });
        timeDialog.show();
    }

    private void showTypeDialog() {
        // The dialog is created once, so an earlier choice stays selected when it is shown again.
        if (typeDialog == null) {
            typeDialog = new RequestTypeDialog(getContext());
            typeDialog.setOnSubmitListener(new RequestTypeDialog.OnSubmitListener() {
                @Override
                public void onSubmit(String type, String typeCode) {
                    goodsType = type;
                    goodsTypeCode = typeCode;
                    goodTypeTv.setText(goodsType);
                    UserRequestPackage.this.picCount = UserRequestPackage.this.picCount;
                    picNumTv.setText(String.valueOf(picCount));
                }
            });
        }
        typeDialog.show();
    }

    private void showPicDialog() {
        // Created once and kept, because the order reads the chosen paths from it and
        // onActivityResult adds new pictures to it.
        if (picDialog == null) {
            picDialog = new RequestPicDialog(getContext());
            picDialog.setOnAddPicListener(new RequestPicDialog.OnAddPicListener() {
                @Override
                public void onAddPic() {
                    PictureModeDialog dialog = new PictureModeDialog(getContext());
                    dialog.setListener(pictureModeListener);
                    dialog.show();
                }
            });
            picDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The count label is refreshed from the dialog's current paths, but only while
                    // the fragment is attached.
                    if (attached) {
                        picCount = picDialog.getPicPaths().size();
                        picNumTv.setText(String.valueOf(picCount));
                    }
                }
            });
        }
        picDialog.show();
    }

    private void checkAreaPeak() {
        // The mask blocks touches until onSuccess or onError hides it. The answer arrives as
        // "checkareaispeak" in onSuccess.
        loadingMask.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.userRequest_package_matchUtilView);
        HashMap<String, String> params = new HashMap<>();
        params.put("deliveryId", String.valueOf(addressInfo.iId));
        webUtil.request("checkareaispeak", params, null, true, true, this);
    }

    private void requestEstimatedTime() {
        loadingMask.setVisibility(View.VISIBLE);
        // Clearing the flag here is what blocks ordering and coupon selection until the answer is
        // parsed.
        pickTimeLoaded = false;
        showLoading(rootView, R.id.userRequest_package_matchUtilView);
        HashMap<String, String> params = new HashMap<>();
        params.put("deliveryId", String.valueOf(addressInfo.iId));
        params.put("methodId", String.valueOf(currentPackage.iMethodId));
        webUtil.request("gettheestimatedtime", params, null, true, true, this);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Storage permission granted opens the gallery picker, whose answer comes back under
        // requestAlbum.
        if (requestCode == 19) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction("android.intent.action.PICK");
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, requestAlbum);
            return;
        }
        // Camera permission granted builds the camera intent through PhotoHelper. Nothing starts
        // when it returns null.
        if (requestCode == 20) {
            Intent intent = PhotoHelper.getInstance().createCameraIntent();
            if (intent != null) {
                // The camera intent carries the output path, which onActivityResult reads back
                // under requestCamera.
                cameraPicPath = intent.getStringExtra("froCameraPic");
                getActivity().startActivityForResult(intent, requestCamera);
            }
        }
    }

    @Override
    public void onError(String api, int errorCode, int statusCode, String message) {
        // Both requests share this path. The loading state and mask are cleared and the error is
        // shown; nothing is retried automatically.
        isLoading = false;
        loadingMask.setVisibility(View.GONE);
        hideLoading();
        ErrorHandler.showError(errorCode, message);
    }

    @Override
    public void onSuccess(String api, String result) {
        Logger.d(TAG, api + "  didFinishLoadind====" + result);
        loadingMask.setVisibility(View.GONE);
        hideLoading();
        if (api.equalsIgnoreCase("gettheestimatedtime")) {
            // Defer drawing until the enter animation has finished
            if (isAnimating) {
                pendingTimeResult = result;
                hasPendingTimeResult = true;
                return;
            }
            parsePickOrderTime(result);
            return;
        }
        if (api.equalsIgnoreCase("checkareaispeak")) {
            // The peak flag from the answer decides in onPeakStatus whether the order goes ahead
            // at once or needs a price confirmation.
            onPeakStatus(new Gson().fromJson(result, ResultData.getPeakStatue.class).iIsPeak);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        CommonAlertDialog dialog;
        // When the system can still show a rationale the denial ends here silently. Otherwise the
        // permission cannot be requested again, and a dialog points the user to the app settings.
        if (requestCode == 19) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    "android.permission.READ_EXTERNAL_STORAGE")) {
                return;
            }
            dialog = new CommonAlertDialog(getActivity(), false, getString(R.string.reminder),
                    getString(R.string.Permission_StorageSate_setting),
                    getString(R.string.cancel), getString(R.string.certain));
        } else {
            if (requestCode != 20
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CAMERA")) {
                return;
            }
            dialog = new CommonAlertDialog(getActivity(), false, getString(R.string.reminder),
                    getString(R.string.Permission_camera_setting),
                    getString(R.string.cancel), getString(R.string.certain));
        }
        dialog.setListener(new CommonAlertDialog.OnDialogClickListener() {
            @Override
            public void onLeftClick() {}

            @Override
            public void onRightClick() {
                CommonUtil.openAppSettings(getContext(), false);
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.d(TAG, "requestCode====" + requestCode + ";   resultCode==" + resultCode);
        // -1 is Activity.RESULT_OK; every other result, such as a cancel, is ignored.
        if (resultCode != -1) {
            return;
        }
        String path;
        if (requestCode == requestAlbum) {
            Uri data = intent.getData();
            // The _data column holds the file path. When the provider yields no readable row, the
            // Uri path is used instead.
            String[] projection = {"_data"};
            assert data != null;
            Cursor cursor = getActivity().getContentResolver().query(data, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                path = cursor.moveToFirst() && columnIndex >= 0
                        ? cursor.getString(columnIndex) : data.getPath();
                cursor.close();
            } else {
                path = data.getPath();
            }
        } else if (requestCode == requestCamera) {
            // A camera result counts only when the recorded output file exists and is not empty.
            // Otherwise the stored path is cleared and nothing is added.
            path = cameraPicPath;
            if (path == null) {
                return;
            }
            File file = new File(path);
            Logger.d(TAG, "________profilePath===_____" + path);
            if (!file.exists() || file.length() <= 0L) {
                cameraPicPath = null;
                return;
            }
        } else {
            // A sign-by result stores the contact, turns sign-by on and checks the icon.
            if (requestCode == requestSignBy) {
                signName = intent.getStringExtra("signName");
                signPhone = intent.getStringExtra("signPhone");
                signByEnabled = true;
                ViewHelper.getInstance().setBackgroundRes(signByCheckBtn, R.drawable.ic_checked);
            }
            // The sign-by page also returns the note
            if (requestCode == requestNote || requestCode == requestSignBy) {
                note = intent.getStringExtra("note");
                updateNoteIcon();
            } else if (requestCode == requestCoupon) {
                // A new coupon only changes the price; a package discount still takes precedence
                // inside updatePrice.
                currentCoupon = (ContentData.CouponItem) intent.getSerializableExtra("coupon");
                updatePrice();
            }
            // The note, sign-by and coupon results return here, so only album and camera paths
            // reach the picture dialog below.
            return;
        }
        // The path goes to the picture dialog if one exists; without it the picture is not kept.
        if (picDialog != null) {
            picDialog.addPic(path);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The host is taken from the activity only when none is set yet.
        if (host == null) {
            host = (ContentHost) getActivity();
        }
        if (getArguments() != null) {
            addressInfo = (ExpressAddressInfo) getArguments().getSerializable("addressInfo");
            smallPackage = (ContentData.PackageInfo) getArguments().getSerializable("packageInfoSmall");
            midPackage = (ContentData.PackageInfo) getArguments().getSerializable("packageInfoMid");
            largePackage = (ContentData.PackageInfo) getArguments().getSerializable("packageInfoLarge");
            // The night list is read back as a serializable ArrayList and is needed by
            // updateNightStatus below, so the arguments must be read before the address block.
            nightPriceList = (ArrayList<ContentData.NightPriceInfo>) getArguments().getSerializable("iNightService");
            isPeak = getArguments().getInt("iIsPeak", 0);
            peakServiceFee = getArguments().getString("iPeakService");
            code666Free = getArguments().getInt("iCode666Free", 0);
        }
        if (addressInfo != null) {
            // The starting pick time comes from the address object. The night state is worked out
            // from it before any price is shown, and the start and end coordinates are parsed from
            // their strings.
            pickTimeDescribe = addressInfo.pickTime;
            updateNightStatus();
            isPresent = pickTimeDescribe.equalsIgnoreCase(getString(R.string.userRequest_package_present));
            startLatLng = new LatLng(Double.parseDouble(addressInfo.startLat), Double.parseDouble(addressInfo.startLon));
            endLatLng = new LatLng(Double.parseDouble(addressInfo.endLat), Double.parseDouble(addressInfo.endLon));
        }
        picPaths = new ArrayList<>();
        // The small package is selected by default; the first onResume runs selectPackage to show
        // it and load its route.
        currentPackage = smallPackage;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        try {
            // The enter and exit animations are wrapped to track isAnimating, so a time answer is
            // not drawn mid-animation. A missing animation resource, such as nextAnim 0, throws
            // NotFoundException and falls back to super, and in that case isAnimating stays false
            // and answers are drawn at once.
            Animation animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The stored answer is parsed before hasPendingTimeResult is cleared.
                    isAnimating = false;
                    if (hasPendingTimeResult) {
                        parsePickOrderTime(pendingTimeResult);
                        hasPendingTimeResult = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = true;
                }
            });
            return animation;
        } catch (Resources.NotFoundException e) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.user_request_package, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed and mapInitialized is reset, so the next resume sets up a new map
        // and runs selectPackage again. Pending requests for both server calls are then cancelled.
        mapView.onDestroy();
        mapView = null;
        aMap = null;
        mapInitialized = false;
        clearMarkerCache();
        super.onDestroyView();
        if (webUtil != null) {
            webUtil.cancelRequests("gettheestimatedtime", "checkareaispeak");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map is paused along with the fragment, and the root view's key listener and touch
        // focus are removed.
        mapView.onPause();
        getView().setFocusableInTouchMode(false);
        getView().setOnKeyListener(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is handed to PermissionUtil, the helper the requests were made through, which
        // reports back through the PermissionGrant methods.
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after the view is created, the map is set up and the default package
        // is selected, which starts loading its route.
        if (!mapInitialized) {
            initMap();
            mapInitialized = true;
            selectPackage();
        }
        mapView.onResume();
        // If the type dialog was showing its extra input, that input is shown again after a 10 ms
        // delay.
        if (typeDialog != null && typeDialog.isShowing() && typeDialog.isOtherInputVisible()) {
            rootView.postDelayed(() -> typeDialog.setOtherInputVisible(true), 10L);
        }
        if (popView.getVisibility() == View.VISIBLE) {
            popView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popView.setVisibility(View.GONE);
                }
            }, 8000L);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        initViews();
        // The weight labels are filled once from the packages. The goods type is a field, so a
        // recreated view shows the earlier choice and shows the placeholder only when none was
        // made.
        smallWeight.setText(getString(R.string.userRequest_package_describe, smallPackage.iWeight));
        midWeight.setText(getString(R.string.userRequest_package_describe, midPackage.iWeight));
        largeWeight.setText(getString(R.string.userRequest_package_describe, largePackage.iWeight));
        naviTimeTv.setText("" + pickTimeDescribe);
        if (goodsType != null && !goodsType.trim().isEmpty()) {
            goodTypeTv.setText(goodsType);
        } else {
            goodTypeTv.setText(getString(R.string.userRequest_goodType_empty));
        }
        picNumTv.setText(String.valueOf(picCount));
        // The icon is first set to unchecked; updateSignBy(false) then replaces it with the icon
        // that matches signByEnabled.
        ViewHelper.getInstance().setBackgroundRes(signByCheckBtn, R.drawable.ic_checked_no);
        updateSignBy(false);
        updateNoteIcon();
    }
}
