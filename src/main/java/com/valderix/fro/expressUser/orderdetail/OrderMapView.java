/*
 * Wraps an AMap TextureMapView that shows a delivery's sender, receiver and courier as markers,
 * plus an optional grey route line and an animated courier icon. The host forwards its lifecycle.
 * onStart creates the map from the saved bundle, onResume reaches the map only after onStart, and
 * onDestroy tears it down. onSaveInstanceState writes map state into the same bundle that onStart
 * reads. initMap places the fixed markers and builds the courier frames, setCourierLocation moves
 * the courier, and resetCamera fits the known points on screen, while a custom renderer tunes the
 * courier animation speed to the drawing rate.
 */
package com.valderix.fro.expressUser.orderdetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.AMap;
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
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.util.Logger;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import pl.droidsonroids.gif.GifDrawable;

public class OrderMapView extends FrameLayout {
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Shared between onSaveInstanceState and onStart, so saved map state lasts only as long as
     * this view object.
     */
    private Bundle mapState = new Bundle();
    private boolean started = false;
    /**
     * Installed on the map in the constructor; the frame rate it measures sets the courier
     * marker's animation period.
     */
    private final CourierMarkerRenderer courierRenderer = new CourierMarkerRenderer();

    private AMap aMap;
    private TextureMapView mapView = new TextureMapView(getContext());
    private Marker senderMarker, receiverMarker, courierMarker;
    private Polyline routePolyline;

    private LatLng senderLocation, receiverLocation, courierLocation;

    public OrderMapView(Context context) {
        this(context, null);
    }

    public OrderMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Add MapView
        addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Setup MapView styles
        aMap = mapView.getMap();
        aMap.setTrafficEnabled(false);
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(getContext()));
        aMap.setMyLocationEnabled(false);
        // The built-in location layer is off and its dot hidden; the courier is shown by its own
        // marker, placed through setCourierLocation.
        aMap.setMyLocationStyle(new MyLocationStyle()
                .myLocationIcon(BitmapDescriptorFactory.fromBitmap(DrawableUtils.toBitmap(getResources(), R.drawable.ic_courier_position)))
                .interval(1000)
                .showMyLocation(false));
        aMap.setCustomRenderer(courierRenderer);
        // Setup MapView UI settings
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        // Reset markers
        MarkerOptions senderMarkerOption = createMarkerOptions(R.drawable.ic_start,
                getString(R.string.startMarkerName), getString(R.string.startMarkerSnip), 0.5f);
        // Sender and receiver icons are anchored at their centre (anchorV 0.5), and the courier
        // icon at its bottom centre (anchorV 1), so it stands on its point.
        MarkerOptions receiverMarkerOption = createMarkerOptions(R.drawable.ic_destination,
                getString(R.string.endMarkerName), getString(R.string.endMarkerSnip), 0.5f);
        MarkerOptions courierMarkerOption = createMarkerOptions(R.drawable.ic_courier_position,
                getString(R.string.expressOrderCourierMarkerName), getString(R.string.expressOrderCourierMarkerSnip), 1);
        // The map is cleared before the three markers are added, so they are the only markers on
        // it.
        aMap.clear();
        senderMarker = aMap.addMarker(senderMarkerOption);
        receiverMarker = aMap.addMarker(receiverMarkerOption);
        courierMarker = aMap.addMarker(courierMarkerOption);

        // Initialize animation
        Animation animation = new ScaleAnimation(1, 1.4f, 1, 1.4f);
        // The sine interpolator makes the scale rise from 1 to 1.4 and fall back within 240 ms. At
        // x = 0.5, sin(0.5π) = 1 gives the full 1.4, and at x = 1 the value is back at 0, so the
        // scale returns to 1. Sender and receiver share this one animation object.
        animation.setInterpolator(x -> (float) Math.sin(x * Math.PI));
        animation.setDuration(240);
        senderMarker.setAnimation(animation);
        receiverMarker.setAnimation(animation);

        // Setup marker click listener
        aMap.setOnMarkerClickListener(marker -> {
            // Tapping a marker toggles its info window and plays its animation; returning true
            // marks the click as handled.
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                marker.showInfoWindow();
            }
            marker.startAnimation();
            return true;
        });
        aMap.setOnMapClickListener(x -> {
            // A tap on the empty map closes any open info window among the three markers.
            if (senderMarker.isInfoWindowShown()) {
                senderMarker.hideInfoWindow();
            }
            if (courierMarker.isInfoWindowShown()) {
                courierMarker.hideInfoWindow();
            }
            if (receiverMarker.isInfoWindowShown()) {
                receiverMarker.hideInfoWindow();
            }
        });
    }

    /**
     * The horizontal anchor is always centred; anchorV chooses the vertical anchor point.
     */
    private MarkerOptions createMarkerOptions(int drawableId, String title, String snippet, float anchorV) {
        MarkerOptions option = new MarkerOptions();
        option.title(title);
        option.snippet(snippet);
        option.anchor(0.5f, anchorV);
        option.icon(BitmapDescriptorFactory.fromBitmap(DrawableUtils.toBitmap(getResources(), drawableId)));
        return option;
    }

    private String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Decodes the chosen GIF into one bitmap descriptor per frame, each scaled to 140 design units
     * tall. The first GIF is used when the courier's longitude is smaller than the target's; the
     * target is the sender for status 1, 2 or 6 and the receiver otherwise. If anything throws,
     * for example when no courier location is set yet, the list holds only the static courier
     * icon.
     */
    private ArrayList<BitmapDescriptor> createCourierIcons(ContentData.ExpressOrderInfo orderInfo,
                                                              int iconRes, int reverseIconRes) {
        ArrayList<BitmapDescriptor> descriptors = new ArrayList<>();
        try {
            GifDrawable gifFromResource;
            // Face the courier icon towards the sender or the receiver, depending on the sign status
            if ((orderInfo.iSignStatus == 1 || orderInfo.iSignStatus == 2 || orderInfo.iSignStatus == 6)) {
                if (courierLocation.longitude < orderInfo.iSenderLon) {
                    gifFromResource = new GifDrawable(getResources(), iconRes);
                } else {
                    gifFromResource = new GifDrawable(getResources(), reverseIconRes);
                }
            } else {
                if (courierLocation.longitude < orderInfo.iReceiverLon) {
                    gifFromResource = new GifDrawable(getResources(), iconRes);
                } else {
                    gifFromResource = new GifDrawable(getResources(), reverseIconRes);
                }
            }
            // Worked example: a 70 px frame at width scale 1.0 gives actualHeight 140 and scaleD
            // 2.0, so the frame is doubled in both axes and keeps its aspect ratio.
            float actualHeight = (int) (140 * ScreenDimens.widthScale);
            for (int i = 0; i < gifFromResource.getNumberOfFrames(); i++) {
                Bitmap bmp = gifFromResource.seekToFrameAndGet(i);
                Matrix matrix = new Matrix();
                float scaleD = actualHeight / bmp.getHeight();
                matrix.setScale(scaleD, scaleD);
                Bitmap resizedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                descriptors.add(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(bmp, 0, 0,
                        bmp.getWidth(), bmp.getHeight(), matrix, false)));
                bmp.recycle();
            }
            gifFromResource.recycle();
        } catch (Exception e) {
            descriptors.add(BitmapDescriptorFactory.fromResource(R.drawable.ic_courier_position));
        }
        return descriptors;
    }


    /**
     * started is cleared so a later onResume leaves the map alone until onStart runs again.
     */
    void onDestroy() {
        Logger.log(logTag, "onDestroy");
        mapView.onDestroy();
        started = false;
    }


    /**
     * The position is also kept for the icon direction, camera fitting and being re-applied on
     * resume.
     */
    void setCourierLocation(@NonNull LatLng location) {
        courierLocation = location;
        courierMarker.setPosition(courierLocation);
    }

    /**
     * The courier frames are chosen using courierLocation, so calling this before
     * setCourierLocation falls back to the static icon. iDeliveryMethod values other than 1, 2 and
     * 3 leave the courier icon unchanged.
     */
    void initMap(@NonNull ContentData.ExpressOrderInfo info) {
        Logger.log(logTag, "initMap");
        senderLocation = new LatLng(info.iSenderLat, info.iSenderLon);
        receiverLocation = new LatLng(info.iReceiverLat, info.iReceiverLon);

        senderMarker.setPosition(senderLocation);
        receiverMarker.setPosition(receiverLocation);
        switch (info.iDeliveryMethod) {
            case 1:
                courierMarker.setIcons(createCourierIcons(info,
                        R.drawable.gif_courier_walk, R.drawable.gif_courier_walk_reverse));
                break;
            case 2:
                courierMarker.setIcons(createCourierIcons(info,
                        R.drawable.gif_courier_bike, R.drawable.gif_courier_bike_reverse));
                break;
            case 3:
                courierMarker.setIcons(createCourierIcons(info,
                        R.drawable.gif_courier_car, R.drawable.gif_courier_car_reverse));

        }
    }

    void onStart() {
        Logger.log(logTag, "onStart");
        // The map view is created here, not in the constructor, from the bundle that
        // onSaveInstanceState fills.
        mapView.onCreate(mapState);
        started = true;
    }

    void onResume() {
        Logger.log(logTag, "onResume");
        // The renderer restarts its one-second warm-up on every resume, so frames counted before a
        // pause are dropped.
        courierRenderer.reset();
        if (started) {
            mapView.onResume();
            if (courierLocation != null) {
                // Re-applying the last courier position puts the marker back after the map
                // resumes.
                setCourierLocation(courierLocation);
            }
        }
    }

    void onPause() {
        Logger.log(logTag, "onPause");
        mapView.onPause();
    }

    void resetCamera() {
        Logger.log(logTag, "resetCamera");

        // Without both order endpoints there is nothing to fit, so the camera stays where it is.
        if (senderLocation == null || receiverLocation == null) {
            return;
        }
        LatLng max, min;
        if (courierLocation != null) {
            // The bounds are the smallest latitude/longitude box around all known points. For
            // example, sender (30.1, 120.2), receiver (30.3, 120.0) and courier (30.2, 120.4) give
            // min (30.1, 120.0) and max (30.3, 120.4).
            min = new LatLng(
                    Math.min(courierLocation.latitude, Math.min(senderLocation.latitude, receiverLocation.latitude)),
                    Math.min(courierLocation.longitude, Math.min(senderLocation.longitude, receiverLocation.longitude)));
            max = new LatLng(
                    Math.max(courierLocation.latitude, Math.max(senderLocation.latitude, receiverLocation.latitude)),
                    Math.max(courierLocation.longitude, Math.max(senderLocation.longitude, receiverLocation.longitude)));
        } else {
            min = new LatLng(
                    Math.min(senderLocation.latitude, receiverLocation.latitude),
                    Math.min(senderLocation.longitude, receiverLocation.longitude));
            max = new LatLng(
                    Math.max(senderLocation.latitude, receiverLocation.latitude),
                    Math.max(senderLocation.longitude, receiverLocation.longitude));
        }
        // The box is fitted with a padding of 100 scaled design units.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds(min, max), ScreenDimens.scaleWidth(100)));
    }


    void startSenderAnimation() {
        senderMarker.startAnimation();
    }

    void startReceiverAnimation() {
        receiverMarker.startAnimation();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Logger.log(logTag, "onSaveInstanceState");
        // Map state goes only into the view's own bundle; the returned parcelable carries just the
        // FrameLayout state.
        mapView.onSaveInstanceState(mapState);
        return super.onSaveInstanceState();
    }

    /**
     * Any previous route line is removed first, so at most one route is drawn. The line runs from
     * the query's start point through every point of every step of the first path to the query's
     * end point, and a result with no paths makes get(0) throw.
     */
    void setRoute(@NonNull DriveRouteResult result) {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        PolylineOptions options = new PolylineOptions();
        options.color(Color.parseColor("#878787"));
        options.width(8);

        RouteSearch.FromAndTo fromAndTo = result.getDriveQuery().getFromAndTo();
        options.add(new LatLng(fromAndTo.getFrom().getLatitude(), fromAndTo.getFrom().getLongitude()));
        for (DriveStep step : result.getPaths().get(0).getSteps()) {
            for (LatLonPoint lonPoint : step.getPolyline()) {
                options.add(new LatLng(lonPoint.getLatitude(), lonPoint.getLongitude()));
            }
        }
        options.add(new LatLng(fromAndTo.getTo().getLatitude(), fromAndTo.getTo().getLongitude()));
        routePolyline = aMap.addPolyline(options);
    }

    /**
     * Matches the courier marker's frame period to how fast the map draws. After a one-second
     * warm-up it counts frames per second and sets the period to frames / 20, held between 1 and
     * 20.
     */
    private class CourierMarkerRenderer implements CustomRenderer {
        private long startTime = 0;
        private long lastCheckTime = 0;
        private int frameCount = 0;


        void reset() {
            startTime = System.currentTimeMillis();
            lastCheckTime = System.currentTimeMillis();
            frameCount = 0;
        }

        @Override
        public void OnMapReferencechanged() {
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int i, int i1) {
            reset();
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            // During the first second after reset, frames are not counted and the check time keeps
            // moving forward, so the first measured window starts when warm-up ends.
            if (System.currentTimeMillis() - startTime < 1000) {
                frameCount = 0;
                lastCheckTime = System.currentTimeMillis();
                return;
            }
            frameCount++;
            if (System.currentTimeMillis() - lastCheckTime >= 1000) {
                int newPeriod;
                // Example: 60 frames in a second give 60 / 20 = 3; 15 frames give 0, which is
                // raised to 1; 500 frames give 25, which is capped at 20.
                if (frameCount / 20 < 1) {
                    newPeriod = 1;
                } else {
                    newPeriod = frameCount / 20 > 20 ? 20 : frameCount / 20;
                }
                courierMarker.setPeriod(newPeriod);
                lastCheckTime = System.currentTimeMillis();
                frameCount = 0;
            }
        }
    }
}
