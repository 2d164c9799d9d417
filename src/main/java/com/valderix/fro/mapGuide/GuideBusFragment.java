/*
 * Shows one public-transport route in detail: a map with the route drawn on it, and a bottom sheet
 * holding a summary card and a step-by-step list. newInstance packs the path and the start and end
 * coordinates into arguments. onCreate unpacks them into busPath and the BusRouteOverlay,
 * onCreateView builds the sheet and then the map, and the overlay is drawn only once the map
 * reports it has loaded. The host activity must implement ContentHost, which handles going back,
 * and the fragment forwards its lifecycle callbacks to the map view.
 */
package com.valderix.fro.mapGuide;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.services.route.BusPath;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.user.homePage.UserOrderBehavior;
import com.valderix.fro.util.ViewHelper;

/**
 * 公交路线详情
 */
public class GuideBusFragment extends BaseFragment {
    public static String TAG = GuideBusFragment.class.getSimpleName();

    private BusPath busPath;
    private ContentHost hostActivity;
    private TextureMapView mapView;
    private AMap aMap;
    private View rootView;
    private View shadowView;
    private BusRouteOverlay routeOverlay;


    /**
     * Only a click on the back button's id pops the fragment from the host; clicks from any other
     * id do nothing.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.guideBus_backBtn:
                    hostActivity.popFragment();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * These bundle keys must match the ones read in onCreate; the path travels as a Parcelable.
     */
    public static GuideBusFragment newInstance(BusPath busPath,
                                               double startLat, double startLon, double toLat, double toLon) {
        GuideBusFragment fragment = new GuideBusFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("busPath", busPath);
        bundle.putDouble("startLat", startLat);
        bundle.putDouble("startLon", startLon);
        bundle.putDouble("endLat", toLat);
        bundle.putDouble("endLon", toLon);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads busPath for all the summary texts, so it needs the arguments that newInstance creates.
     * Every size and margin goes through ViewHelper, scaled against screenWidth.
     */
    private void initViews() {
        ImageView backBtn = rootView.findViewById(R.id.guideBus_backBtn);
        ViewHelper.getInstance().setBackgroundRes(backBtn, R.drawable.ic_arrow_white);
        ViewHelper.getInstance().setScaledSize(backBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(backBtn, 32, 24, -1, -1);
        backBtn.setOnClickListener(backClickListener);

        View pathView = rootView.findViewById(R.id.guideBus_path_view);
        UserOrderBehavior behavior = UserOrderBehavior.from(pathView);
        // The sheet's peek height of 190 is the same 190 given to the map as its bottom margin in
        // onCreateView.
        behavior.setPeekHeight(ScreenDimens.scaleWidth(190));
        behavior.setExpandedHeight(ScreenDimens.scaleWidth(600));
        // The sheet starts in state 5. The callback below shows the shadow in states 4 and 5, and
        // hides it in state 3 and while the sheet slides.
        behavior.setState(5);
        // The callback reads shadowView, which is only assigned a few lines below, so no state
        // change may be delivered before that assignment.
        behavior.setBehaviorCallback(new UserOrderBehavior.BehaviorCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == 3) {
                    shadowView.setVisibility(View.GONE);
                } else if (newState == 5 || newState == 4) {
                    shadowView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset, boolean isOpening) {
                shadowView.setVisibility(View.GONE);
            }
        });
        pathView.setOnClickListener(backClickListener);

        shadowView = rootView.findViewById(R.id.guideBus_shadow);
        ViewHelper.getInstance().setScaledSize(shadowView, screenWidth, -1, 1);

        View titleLine = rootView.findViewById(R.id.guideBus_titleLine);
        ViewHelper.getInstance().setScaledSize(titleLine, screenWidth, 80, 8);
        ViewHelper.getInstance().setScaledMargins(titleLine, -1, 22, -1, -1);
        titleLine.setBackgroundResource(R.drawable.bg_rect_gray_fill);

        View pathInfoView = rootView.findViewById(R.id.guideBus_pathInfoView);
        ViewHelper.getInstance().setScaledSize(pathInfoView, screenWidth, 720, 160);

        View leftView = rootView.findViewById(R.id.bus_item_leftView);
        ViewHelper.getInstance().setScaledMargins(leftView, 40, 20, 20, 20);

        TextView timeTv = rootView.findViewById(R.id.bus_item_timeTv);
        ViewHelper.getInstance().setScaledSize(timeTv, screenWidth, 160, 60);
        timeTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        // The formatted duration and distance texts come from GuideUtils.
        timeTv.setText(GuideUtils.formatDuration(busPath.getDuration()));

        TextView walkDisTv = rootView.findViewById(R.id.bus_item_walkDisTv);
        ViewHelper.getInstance().setScaledSize(walkDisTv, screenWidth, 160, 60);
        walkDisTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
        // The walk distance is cast to int before formatting, which drops any fraction: 850.7
        // becomes 850.
        walkDisTv.setText(getString(R.string.guide_walkWay) + GuideUtils.formatDistance((int) busPath.getWalkDistance(), true));

        View midLine = rootView.findViewById(R.id.bus_item_midLine);
        ViewHelper.getInstance().setScaledSize(midLine, screenWidth, ScreenDimens.intScale, 110);

        View rightView = rootView.findViewById(R.id.bus_item_rightView);
        ViewHelper.getInstance().setScaledSize(rightView, screenWidth, -1, 120);
        ViewHelper.getInstance().setScaledMargins(rightView, 40, 20, 40, 20);

        TextView pathLineTv = rootView.findViewById(R.id.bus_item_pathLineTv);
        ViewHelper.getInstance().setScaledSize(pathLineTv, screenWidth, -1, 80);
        pathLineTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);
        pathLineTv.setText(GuideUtils.describeRoute(busPath.getSteps()));

        TextView stationNumTv = rootView.findViewById(R.id.bus_item_stationNumTv);
        ViewHelper.getInstance().setScaledSize(stationNumTv, screenWidth, 100, 40);
        stationNumTv.setText(GuideUtils.countStations(busPath.getSteps()));

        TextView costTv = rootView.findViewById(R.id.bus_item_costTv);
        ViewHelper.getInstance().setScaledSize(costTv, screenWidth, 100, 40);
        costTv.setText(String.valueOf(busPath.getCost()) + getString(R.string.yuan));

        TextView startStationTv = rootView.findViewById(R.id.bus_item_startStationTv);
        ViewHelper.getInstance().setScaledSize(startStationTv, screenWidth, -1, 40);
        startStationTv.setSingleLine(true);
        // A single line keeps a long stop name from growing the card's height.
        startStationTv.setText(GuideUtils.getBoardingStopName(busPath.getSteps()));

        View cutLine = rootView.findViewById(R.id.guideBus_cutLine);
        ViewHelper.getInstance().setScaledSize(cutLine, screenWidth, 720, ScreenDimens.intScale);

        // A vertical list that receives the same steps as the summary card, one entry per step.
        RecyclerView detailView = rootView.findViewById(R.id.guideBus_detailView);
        detailView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        BusDetailAdapter busDetailAdapter = new BusDetailAdapter(getContext());
        detailView.setAdapter(busDetailAdapter);
        busDetailAdapter.setSteps(busPath.getSteps());
    }

    /**
     * The route is drawn from the map-loaded callback onto the map obtained here; routeOverlay
     * already exists by then because onCreate runs before onCreateView.
     */
    private void initMap() {
        aMap = mapView.getMap();
        aMap.getUiSettings().setScrollGesturesEnabled(true);
        aMap.getUiSettings().setTiltGesturesEnabled(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        aMap.setOnMapLoadedListener(() -> {
            if (routeOverlay != null) {
                routeOverlay.show(busPath, aMap);
            }

        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hostActivity == null) {
            hostActivity = (ContentHost) getActivity();
        }
        routeOverlay = new BusRouteOverlay();
        if (getArguments() != null) {
            busPath = getArguments().getParcelable("busPath");
            routeOverlay.setStart(getArguments().getDouble("startLat"), getArguments().getDouble("startLon"));
            routeOverlay.setEnd(getArguments().getDouble("endLat"), getArguments().getDouble("endLon"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The sheet is set up before the map. The map view is then given the saved state through
        // onCreate, which has to happen before initMap calls getMap.
        rootView = inflater.inflate(R.layout.guide_bus_fragment, container, false);
        initViews();
        mapView = rootView.findViewById(R.id.guideBus_mapView);
        ViewHelper.getInstance().setScaledMargins(mapView, -1, -1, -1, 190);
        mapView.onCreate(savedInstanceState);
        initMap();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map view comes from onCreateView and is normally already destroyed in onDestroyView.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the drawing cache and destroys the map along with its view.
        mapView.destroyDrawingCache();
        mapView.onDestroy();
        // Nulling the field lets onDestroy and onSaveInstanceState see that the map view is gone.
        mapView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The null check covers a save that arrives after onDestroyView has released the map view.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }
}
