/*
 * Fragment screen for picking an address for a request: a map with a fixed centre marker, a list
 * of nearby points of interest or of saved history, and optional home and company shortcuts. The
 * chosen address goes back to the hosting activity as a RESULT_OK Intent, and the activity then
 * finishes. On resume it asks for location permission. Once permission is granted, a one-shot
 * location fix either starts a nearby search around the device or just recentres the map. A
 * finished camera pan reloads nearby results and reverse-geocodes the new centre. poiItems,
 * searchCenter, searchKeyword, currentPage and selectedLocation are shared by the map, search,
 * list and click callbacks, and ignoreCameraChange tells camera moves made by code apart from pans
 * made by the user.
 */
package com.valderix.fro.user.request;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.SessionUtil;
import com.valderix.fro.cache.PrefStore;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.orderdetail.MarkerInfoWindowAdapter;
import com.valderix.fro.expressUser.util.DrawableUtils;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.setPage.UserProfileEditPage;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.PermissionUtil;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.CommonAlertDialog;
import com.valderix.fro.widget.PullToRefreshView;
import com.valderix.fro.widget.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the location, search and permission callbacks itself, so the SDK clients and
 * PermissionUtil report straight back into this fragment's fields.
 */
public class UserRequestSelectLocation extends BaseFragment implements AMapLocationListener, PoiSearch.OnPoiSearchListener, PermissionUtil.PermissionGrant {
    private static final String TAG = "UserRequestSelectLocation";
    private View rootView;
    private TextureMapView mapView;
    private ContentHost pageContainer;
    private TextView mapTitleView;
    private ImageView centerMarker;
    private TextView locationEdit;
    private AMap aMap;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private GeocodeSearch geocodeSearch;
    private PullToRefreshView refreshView;
    private RecyclerView recyclerView;
    /**
     * Created once when no selection exists yet and reused if the view is rebuilt, so the else
     * branch of onCreateView can still read its item count.
     */
    private PoiAdapter poiAdapter;
    private HistoryAdapter historyAdapter;
    /**
     * poiItems holds every page loaded for the current search in order and is also handed to the
     * find-location page. searchResults holds only the most recent page returned.
     */
    private List<PoiItem> poiItems, searchResults;

    private ContentData.LoginUserInfo userInfo;
    /**
     * Saved addresses for addrMode as loaded from PrefStore. If it is null or empty, the screen
     * starts in nearby mode.
     */
    private ArrayList<AddressRequest> historyList;
    private TextView homeAddrView, companyAddrView;

    /**
     * The last query sent is kept so onPoiSearched can drop results that belong to an older query.
     */
    private PoiSearch.Query poiQuery;
    private PoiSearch poiSearch;
    private CommonAlertDialog permissionDialog;
    private static final String LOCATION_PERMISSIONS[] = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Toggles on each call to requestLocationPermission, so the call that comes after a request
     * only clears the flag instead of asking again.
     */
    private boolean permissionRequesting = false;
    /**
     * searchRadius is the nearby search bound around searchCenter, in metres. currentPage is
     * 1-based and advances by one on each pull-up load.
     */
    private int searchRadius = 1000, currentPage = 1;
    /**
     * Stays null until a location fix, a finished camera pan or a picked search result sets it.
     * While it is null, an empty-keyword search is skipped.
     */
    private LatLonPoint searchCenter;
    /**
     * An empty keyword means a bounded nearby search. Text means a city-wide keyword search.
     * addrMode selects which saved address list PrefStore reads and writes.
     */
    private String searchKeyword = "", addrMode;
    /**
     * nearbySearchMode is true while the list shows search results and false while it shows
     * history. It decides what a location fix does.
     */
    private boolean showHouseAddr = true, needsPermissionCheck, nearbySearchMode;
    /**
     * The address the finish button returns. The geocoder, list taps and the find-location page
     * all overwrite it, and list rows compare against it to show the check mark.
     */
    private AddressRequest selectedLocation;
    /**
     * Set before any camera move made by code and cleared by the next onCameraChangeFinish, so
     * that move does not trigger a new search and reverse geocode.
     */
    private boolean ignoreCameraChange = false;

    /**
     * Builds the arguments that onCreate reads back under the same two keys.
     */
    public static Bundle createArguments(boolean isShowHouseAddr, String addrMode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowHouseAddr", isShowHouseAddr);
        bundle.putString("addrMode", addrMode);
        return bundle;
    }

    /**
     * Moves straight to zoom level 18 and shows the given text as the map title. The ignore flag
     * is raised first so the finish callback skips this move.
     */
    private void moveToPosition(double latitude, double longitude, String address) {
        ignoreCameraChange = true;
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18));
        mapTitleView.setVisibility(View.VISIBLE);
        mapTitleView.setText(address);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ContentHost, or this cast throws ClassCastException.
        // The fragment uses it to push and pop pages.
        if (pageContainer == null) {
            pageContainer = (ContentHost) getActivity();
        }

        // Without arguments, showHouseAddr keeps its default of true and addrMode stays null.
        if (getArguments() != null) {
            showHouseAddr = getArguments().getBoolean("isShowHouseAddr");
            addrMode = getArguments().getString("addrMode");
        }

        // Created here, not in onCreateView, so results loaded before the view is rebuilt are
        // still kept.
        poiItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.user_request_select_location, container, false);

        final int buttonSize = 64;

        Toolbar naviToolbar = (Toolbar) rootView.findViewById(R.id.userRequest_select_location_naviToolbar);
        ViewHelper.getInstance().setScaledSize(naviToolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(naviToolbar);

        ImageButton naviLeftBtn = (ImageButton) rootView.findViewById(R.id.userRequest_select_location_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviLeftBtn, screenWidth, buttonSize, buttonSize);
        ViewHelper.getInstance().setScaledPadding(naviLeftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        naviLeftBtn.setOnClickListener(clickListener);

        locationEdit = (TextView) rootView.findViewById(R.id.userRequest_select_location_edtLocation);
        ViewHelper.getInstance().setScaledSize(locationEdit, screenWidth, 460, buttonSize);
        locationEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        locationEdit.setBackgroundResource(R.drawable.common_edit_bg);
        locationEdit.setOnClickListener(clickListener);
        locationEdit.setPadding(80, 6, 20, 6);

        final Button btFinish = (Button) rootView.findViewById(R.id.userRequest_finish_btn);
        btFinish.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        ViewHelper.getInstance().setScaledMargins(btFinish, 10, 0, 10, 0);
        ViewHelper.getInstance().setScaledSize(btFinish, screenWidth, 120, -1);
        // Does nothing until a location has been selected, whether by a tap, a picked search
        // result or a reverse geocode.
        btFinish.setOnClickListener(v -> {
            if (selectedLocation != null) {
                returnSelectedLocation();
            }
        });

        refreshView = (PullToRefreshView) rootView.findViewById(R.id.userRequest_select_location_pullRefreshView);
        userInfo = SessionUtil.getInstance().getLoginUserInfo();
        int smallItemMargin = ScreenDimens.scaleWidth(16), bigItemMargin = ScreenDimens.scaleWidth(32);

        View myAddressView = rootView.findViewById(R.id.userRequest_select_location_myAddressView);
        // The home and company shortcuts appear only when showHouseAddr is true. Otherwise the
        // block stays INVISIBLE with a one-unit height, and the home and company views are never
        // looked up, so refreshAddressViews returns early in that case.
        if (showHouseAddr) {
            myAddressView.setVisibility(View.VISIBLE);
            ViewHelper.getInstance().setScaledSize(myAddressView, screenWidth, -1, 136);

            View homeBtnView = rootView.findViewById(R.id.userRequest_select_location_myAddress_home_btn);
            ViewHelper.getInstance().setScaledSize(homeBtnView, screenWidth, 360, 136);
            homeBtnView.setOnClickListener(clickListener);
            ImageView leftBgView = (ImageView) rootView.findViewById(R.id.userRequest_select_location_myAddress_home_leftBg);
            ViewHelper.getInstance().setScaledSize(leftBgView, screenWidth, 32, 32);
            ViewHelper.getInstance().setScaledPadding(leftBgView, bigItemMargin, -1, smallItemMargin, -1);
            ViewHelper.getInstance().setBackgroundRes(leftBgView, R.drawable.ic_home_address);
            ImageView rightBgView = (ImageView) rootView.findViewById(R.id.userRequest_select_location_myAddress_home_rightBg);
            ViewHelper.getInstance().setScaledSize(rightBgView, screenWidth, 40, 40);
            ViewHelper.getInstance().setScaledPadding(rightBgView, smallItemMargin, -1, smallItemMargin, -1);
            ViewHelper.getInstance().setBackgroundRes(rightBgView, R.drawable.ic_arrow_dark);
            TextView titleView = (TextView) rootView.findViewById(R.id.userRequest_select_location_myAddress_home_title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            homeAddrView = (TextView) rootView.findViewById(R.id.userRequest_select_location_myAddress_home_content);
            homeAddrView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

            View midLineView = rootView.findViewById(R.id.userRequest_select_location_myAddress_midLine);
            ViewHelper.getInstance().setScaledSize(midLineView, screenWidth, ScreenDimens.intScale, 100);

            View companyBtnView = rootView.findViewById(R.id.userRequest_select_location_myAddress_company_btn);
            ViewHelper.getInstance().setScaledSize(companyBtnView, screenWidth, 360, 136);
            companyBtnView.setOnClickListener(clickListener);
            leftBgView = (ImageView) rootView.findViewById(R.id.userRequest_select_location_myAddress_company_leftBg);
            ViewHelper.getInstance().setScaledSize(leftBgView, screenWidth, 32, 32);
            ViewHelper.getInstance().setScaledPadding(leftBgView, smallItemMargin, -1, smallItemMargin, -1);
            ViewHelper.getInstance().setBackgroundRes(leftBgView, R.drawable.ic_work_address);
            rightBgView = (ImageView) rootView.findViewById(R.id.userRequest_select_location_myAddress_company_rightBg);
            ViewHelper.getInstance().setScaledSize(rightBgView, screenWidth, 40, 40);
            ViewHelper.getInstance().setScaledPadding(rightBgView, smallItemMargin, -1, smallItemMargin, -1);
            ViewHelper.getInstance().setBackgroundRes(rightBgView, R.drawable.ic_arrow_dark);
            titleView = (TextView) rootView.findViewById(R.id.userRequest_select_location_myAddress_company_title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
            companyAddrView = (TextView) rootView.findViewById(R.id.userRequest_select_location_myAddress_company_content);
            companyAddrView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);

            View bottomLineView = rootView.findViewById(R.id.userRequest_select_location_myAddress_bottomLine);
            ViewHelper.getInstance().setScaledSize(bottomLineView, screenWidth, -1, ScreenDimens.intScale);
        } else {
            myAddressView.setVisibility(View.INVISIBLE);
            ViewHelper.getInstance().setScaledSize(myAddressView, screenWidth, -1, 1);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.userRequest_select_location_listView);
        LinearLayoutManager linearManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(0, ScreenDimens.scaleWidth(10), 0, 0));

        mapView = (TextureMapView) rootView.findViewById(R.id.userRequestFindLocationMapView);
        ViewHelper.getInstance().setScaledSize(mapView, screenWidth, -1, 400);
        centerMarker = (ImageView) rootView.findViewById(R.id.userRequestFindLocationMapIv);
        ViewHelper.getInstance().setScaledSize(centerMarker, screenWidth, 82, 82);
        mapTitleView = (TextView) rootView.findViewById(R.id.userRequestFindLocationMapTitle);
        ViewHelper.getInstance().setScaledMargins(mapTitleView, 0, 0, 0, 20);
        mapTitleView.setPadding(ScreenDimens.scaleWidth(40), ScreenDimens.scaleWidth(14), ScreenDimens.scaleWidth(40), ScreenDimens.scaleWidth(14));
        mapTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp26);

        // The reverse-geocode listener is bound once per view. reverseGeocode only sends queries,
        // and the answers arrive here asynchronously.
        geocodeSearch = new GeocodeSearch(getContext());
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // Any result code other than 1000, or a missing address, is ignored. In that case
                // the title stays hidden after a pan and the previous selection is kept.
                if (rCode != 1000 || result == null || result.getRegeocodeAddress() == null) {
                    return;
                }
                mapTitleView.setVisibility(View.VISIBLE);
                mapTitleView.setText(result.getRegeocodeAddress().getFormatAddress());
                // The selection uses the queried point, which is the camera centre, rather than a
                // geocoded position. The house field is empty, and the doubles become strings by
                // concatenation, for example 39.9 + "" gives "39.9".
                selectedLocation = new AddressRequest(result.getRegeocodeAddress().getFormatAddress(), "",
                        result.getRegeocodeQuery().getPoint().getLatitude() + "", result.getRegeocodeQuery().getPoint().getLongitude() + "");
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
            }
        });

        aMap = mapView.getMap();
        aMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(getContext()));

        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setScaleControlsEnabled(false);
        settings.setRotateGesturesEnabled(false);

        // TextureMapView needs its lifecycle forwarded by hand. The matching onResume, onPause and
        // onDestroy calls come from this fragment's own lifecycle methods.
        mapView.onCreate(null);

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                Logger.info(TAG, "Camera Change");
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                Logger.info(TAG, "Camera Change Finished");

                // A move made by code clears the flag here and stops, so only pans by the user
                // reach the reload below.
                if (ignoreCameraChange) {
                    ignoreCameraChange = false;
                    return;
                }

                // After a pan, the list is emptied at once, the keyword is dropped and page 1 of a
                // nearby search around the new centre starts. The title stays hidden until the
                // reverse geocode for the same point fills it in.
                searchCenter = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
                poiAdapter.setPoiItems(Collections.emptyList());
                recyclerView.setAdapter(poiAdapter);
                searchKeyword = "";
                loadPois(true);
                mapTitleView.setVisibility(View.INVISIBLE);
                reverseGeocode(cameraPosition.target);
            }
        });

        // Pull-down is turned off and only pull-up paging works. After a 500 ms delay the page
        // number grows, for example from 1 to 2, and loadPois(false) adds page 2 after the items
        // already shown.
        refreshView.setEnablePullTorefresh(false);
        refreshView.setEnablePullLoadMoreDataStatus(true);
        refreshView.setOnFooterRefreshListener(view -> {
            refreshView.postDelayed(() -> {
                currentPage++;
                loadPois(false);
            }, 500);
        });

        // selectedLocation is null on first creation. It is set only when the view is rebuilt on
        // the same fragment instance after a choice, for example on coming back from the
        // find-location page.
        if (selectedLocation == null) {
            needsPermissionCheck = true;
            poiAdapter = new PoiAdapter();
            historyList = PrefStore.loadAddressList(addrMode);

            // With no saved history the screen starts in nearby mode and shows an empty list until
            // the location fix leads to a search. Otherwise it shows the history list and the fix
            // only recentres the map.
            if (historyList == null || historyList.size() == 0) {
                nearbySearchMode = true;
                poiAdapter.setPoiItems(poiItems);
                recyclerView.setAdapter(poiAdapter);
            } else {
                nearbySearchMode = false;
                historyAdapter = new HistoryAdapter();
                historyAdapter.setHistoryItems(historyList);
                recyclerView.setAdapter(historyAdapter);
            }
        } else {
            // With a selection already made there is no permission prompt. The map recentres on
            // the selection instead, and the selection's string coordinates are parsed back to
            // doubles.
            needsPermissionCheck = false;
            moveToPosition(Double.parseDouble(selectedLocation.lat), Double.parseDouble(selectedLocation.lon), selectedLocation.getLocation());

            // If no results are cached, the list shows the adapter for the current mode and a
            // fresh search runs with the stored keyword or centre. Otherwise the cached results
            // stay on screen.
            if (poiAdapter.getItemCount() <= 0) {
                recyclerView.setAdapter(nearbySearchMode ? poiAdapter : historyAdapter);
                loadPois(true);
            } else {
                recyclerView.setAdapter(poiAdapter);
            }
        }

        return rootView;
    }

    /**
     * Asks for the address within 500 m of the point, using AMap coordinates. The answer arrives
     * at the listener set up in onCreateView.
     */
    private void reverseGeocode(LatLng center) {
        Logger.info(TAG, "Querying Position");
        LatLonPoint point = new LatLonPoint(center.latitude, center.longitude);
        RegeocodeQuery query = new RegeocodeQuery(point, 500, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    /**
     * Only addresses that are neither profile nor home entries are recorded. A history tap passes
     * false, false and so is saved again. The home and company shortcuts pass true and are not
     * recorded. Both flags go to the caller, which can tell the sources apart.
     */
    private void returnResult(String location, String house, String lat, String lon, boolean isUserProfileAddr, boolean isHomeAddress) {
        if (!isUserProfileAddr && !isHomeAddress) {
            PrefStore.saveAddressRecord(addrMode, location, house, lat, lon);
        }

        Intent intent = new Intent();
        intent.putExtra("Location", location);
        intent.putExtra("House", house);
        intent.putExtra("Lat", lat);
        intent.putExtra("Lon", lon);
        intent.putExtra("isUserProfileAddr", isUserProfileAddr);
        intent.putExtra("isHomeAddress", isHomeAddress);
        // The result goes to the hosting activity, which then finishes, so this screen closes
        // instead of popping back.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Runs on every resume. An address that is blank after trimming shows the set-address prompt,
     * and any other value is shown as stored.
     */
    private void refreshAddressViews() {
        if (userInfo == null) return;
        if (!showHouseAddr) return;

        if (!userInfo.iFamilyAddr.trim().isEmpty()) {
            homeAddrView.setText(userInfo.iFamilyAddr);
        } else {
            homeAddrView.setText(getString(R.string.userRequest_setAddress));
        }

        if (!userInfo.iJobAddr.trim().isEmpty()) {
            companyAddrView.setText(userInfo.iJobAddr);
        } else {
            companyAddrView.setText(getString(R.string.userRequest_setAddress));
        }
    }

    /**
     * One listener serves the back button, the search field and the two shortcuts, and view id
     * picks the action. Ids not listed here are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UserProfileEditPage userProfileEditPage;

            switch (view.getId()) {
                case R.id.userRequest_select_location_naviLeftBtn:
                    pageContainer.popFragment();
                    break;

                case R.id.userRequest_select_location_edtLocation:
                    // The find-location page opens seeded with the results already loaded. Its
                    // pick callback copies the keyword and page back, so a later pull-up continues
                    // that keyword search from the page it reached.
                    UserRequestFindLocation userRequestFindLocation = UserRequestFindLocation.newInstance(addrMode, poiItems);
                    userRequestFindLocation.setPickListener(new UserRequestFindLocation.LocationPickListener() {
                        @Override
                        public void onLocationPicked(List<PoiItem> poiItems, int selected, String keyword, int page) {
                            PoiItem selectedItem = poiItems.get(selected);
                            searchKeyword = keyword;
                            currentPage = page;
                            selectedLocation = new AddressRequest(selectedItem.getTitle(), "",
                                    selectedItem.getLatLonPoint().getLatitude() + "", selectedItem.getLatLonPoint().getLongitude() + "");
                            // The picked point becomes the search centre and the picked page's
                            // items replace the list. PoiAdapter then marks and recentres on the
                            // matching row when it binds it.
                            searchCenter = selectedItem.getLatLonPoint();
                            UserRequestSelectLocation.this.poiItems.clear();
                            UserRequestSelectLocation.this.poiItems.addAll(poiItems);
                            poiAdapter.setPoiItems(poiItems);
                        }
                    });
                    pageContainer.replaceFragment(userRequestFindLocation, true, false, false);
                    break;

                case R.id.userRequest_select_location_myAddress_home_btn:
                    if (userInfo == null) {
                        return;
                    }
                    // If no home address is set, the profile edit page opens so one can be
                    // entered. If one is set, it is returned at once with both flags true.
                    if (userInfo.iFamilyAddr.trim().isEmpty()) {
                        userProfileEditPage = UserProfileEditPage.newInstance();
                        pageContainer.replaceFragment(userProfileEditPage, true, true, false);
                    } else {
                        returnResult(userInfo.iFamilyAddr, userInfo.iHouseNumber, userInfo.iFamily_lat, userInfo.iFamily_lon, true, true);
                    }
                    break;

                case R.id.userRequest_select_location_myAddress_company_btn:
                    if (userInfo == null) return;
                    // The company address works like the home one but sets isHomeAddress to false.
                    // Neither shortcut is written to history.
                    if (userInfo.iJobAddr.trim().isEmpty()) {
                        userProfileEditPage = UserProfileEditPage.newInstance();
                        pageContainer.replaceFragment(userProfileEditPage, true, true, false);
                    } else {
                        returnResult(userInfo.iJobAddr, userInfo.iJobHouse, userInfo.iJob_lat, userInfo.iJob_lon, true, false);
                    }
                    break;
            }
        }
    };

    private void requestLocationPermission() {
        Logger.debug(TAG, "isRequetLocation===" + permissionRequesting);
        // The resume that follows the system permission prompt reaches this point with the flag
        // still set. It only resets the flag, so the user is not asked twice.
        if (permissionRequesting) {
            permissionRequesting = false;
            return;
        }

        // A denial dialog still open from the last attempt is closed before asking again.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        permissionRequesting = true;
        // Request code 5 is the one matched in onPermissionGranted and onPermissionDenied.
        PermissionUtil.requestFragmentPermissions(this, 5, LOCATION_PERMISSIONS, false);
    }

    /**
     * Always records the choice in history for addrMode and returns it with both profile flags
     * false.
     */
    private void returnSelectedLocation() {
        PrefStore.saveAddressRecord(addrMode, selectedLocation.getLocation(), selectedLocation.getHouse(), selectedLocation.getLat(), selectedLocation.getLon());

        Intent intent = new Intent();
        intent.putExtra("Location", selectedLocation.getLocation());
        intent.putExtra("House", selectedLocation.getHouse());
        intent.putExtra("Lat", selectedLocation.getLat());
        intent.putExtra("Lon", selectedLocation.getLon());
        intent.putExtra("isUserProfileAddr", false);
        intent.putExtra("isHomeAddress", false);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    public void activate() {
        // The loading indicator appears only in nearby mode when no results are shown yet, because
        // only that mode starts a search from the fix.
        if (poiAdapter.getItemCount() == 0) {
            if (nearbySearchMode) {
                showLoading(rootView, R.id.userRequest_select_location_bottom_layout);
            }
        }

        Logger.debug(TAG, "activate");

        // The client is built lazily because deactivate destroys it and sets it to null on every
        // pause. Each resume after a grant therefore builds a new one-shot, high-accuracy client
        // with caching turned off.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getContext());
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            locationOption.setOnceLocation(true);
            // 设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationOption.setLocationCacheEnable(false);
            locationClient.setLocationOption(locationOption);
        }

        locationClient.startLocation();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        switch (requestCode) {
            case 5:
                Logger.debug(TAG, "grantedSuccess activate()");
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
                activate();
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // A denial shows a dialog that cannot be dismissed by cancelling outside it. Confirming
        // opens the app settings screen, and cancelling does nothing. The dialog is kept in a
        // field so the next request or grant can close it.
        switch (requestCode) {
            case 5:
                permissionDialog = new CommonAlertDialog(getActivity(), false, getString(R.string.reminder),
                        getString(R.string.Permission_location_setting), getString(R.string.cancel), getString(R.string.certain));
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
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the results, with this fragment as the grant callback, to PermissionUtil.
        PermissionUtil.onFragmentPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * isReStart clears the accumulated results and resets currentPage to 1. Without it, the next
     * page's results are added after the current ones. A restart only clears poiItems, because the
     * adapter keeps its own copy until setPoiItems is called.
     */
    protected void loadPois(boolean isReStart) {
        Logger.debug(TAG, "isReStart===" + isReStart + ";iCurrentSearchPage===" + currentPage);
        Logger.debug(TAG, "searchStr===" + searchKeyword + ";searchLatlonPoint===" + searchCenter);

        if (isReStart) {
            showLoading(rootView, R.id.userRequest_select_location_bottom_layout);
            poiItems.clear();
            currentPage = 1;
        }

        if (TextUtils.isEmpty(searchKeyword)) {
            // A nearby search with no centre yet cannot run. The loading indicator and footer are
            // reset so the screen does not stay busy.
            if (searchCenter == null) {
                hideLoading();
                refreshView.finishFooterRefresh();
                return;
            }

            // Empty keyword: up to 30 results per page within searchRadius of searchCenter. The
            // final true in SearchBound asks for distance ordering.
            poiQuery = new PoiSearch.Query(searchKeyword, "", "");
            poiQuery.setCityLimit(true);
            poiQuery.setPageSize(30);
            poiQuery.setPageNum(currentPage);
            poiSearch = new PoiSearch(getContext(), poiQuery);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.setBound(new PoiSearch.SearchBound(searchCenter, searchRadius, true));
        } else {
            // Keyword: up to 30 results per page in the city given by the bei_jing string
            // resource, with no distance bound.
            poiQuery = new PoiSearch.Query(searchKeyword, "", getString(R.string.bei_jing));
            poiQuery.setCityLimit(true);
            poiQuery.setPageSize(30);
            poiQuery.setPageNum(currentPage);
            poiSearch = new PoiSearch(getContext(), poiQuery);
            poiSearch.setOnPoiSearchListener(this);
        }

        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        refreshView.finishFooterRefresh();
        Logger.debug(TAG, "onPoiSearched");
        hideLoading();
        refreshView.finishFooterRefresh();

        // Only result code 1000 counts as success. Any other code shows a network toast with the
        // code added to it.
        if (rCode == 1000) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // A response whose query does not equal the current poiQuery is dropped without a
                // message, so a slow older search cannot add items after a restart.
                if (result.getQuery().equals(poiQuery)) {// 是否是同一条
                    searchResults = result.getPois();

                    // A new page is added to poiItems, and the full list is copied into the
                    // adapter. An empty page only shows a toast and leaves the shown items in
                    // place.
                    if (searchResults != null && searchResults.size() > 0) {
                        poiItems.addAll(searchResults);
                        poiAdapter.setPoiItems(poiItems);
                        poiAdapter.notifyDataSetChanged();
                    } else {
                        ViewHelper.getInstance().showToast(getString(R.string.userRequest_search_no_result));
                    }
                }
            } else {
                ViewHelper.getInstance().showToast(getString(R.string.userRequest_search_no_result));
            }
        } else {
            ViewHelper.getInstance().showToast(getString(R.string.invalid_internet) + "errorCode is" + rCode);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
        // not used
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        Logger.debug(TAG, "onLocationChanged====" + aMapLocation);
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());

                // In nearby mode the fix restarts a nearby search around the device without moving
                // the map. In history mode it only recentres the map, and only when nothing is
                // selected yet.
                if (nearbySearchMode) {
                    searchCenter = new LatLonPoint(latLng.latitude, latLng.longitude);
                    searchKeyword = "";
                    loadPois(true);
                } else {
                    if (selectedLocation == null) {
                        moveToPosition(aMapLocation.getLatitude(), aMapLocation.getLongitude(), getString(R.string.userRequest_find_mylocation));
                    }
                }
            } else {
                Logger.error(TAG, "location Error, ErrCode:" + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo());
                ViewHelper.getInstance().showToast(getString(R.string.user_location_failed));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume checkPermission===" + needsPermissionCheck);
        // The check runs only for a fresh screen without a selection, and it leads to activate on
        // grant. The address shortcuts are refreshed on every resume.
        if (needsPermissionCheck) requestLocationPermission();
        refreshAddressViews();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The location client is torn down on each pause, so no fixes arrive while the screen is
        // hidden.
        deactivate();
        mapView.onPause();
    }

    public void deactivate() {
        Logger.debug(TAG, "deactivate");
        if (locationClient != null) {
            locationClient.stopLocation();
            // Setting the client to null makes the next activate build a new client rather than
            // reuse the destroyed one.
            locationClient.onDestroy();
        }

        locationClient = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases a client that is still held. After a pause, deactivate has already set it to
        // null, so nothing more happens here.
        if (null != locationClient) {
            locationClient.onDestroy();
        }
    }

    /**
     * Lists the saved addresses for addrMode from its own copy of the data. A row shows either a
     * delete button or a check mark, depending on whether it matches selectedLocation.
     */
    class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<AddressRequest> historyItems = new ArrayList<>();

        @Override
        public int getItemCount() {
            if (historyItems == null) return 0;
            return historyItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
            final AddressRequest addrHistory = historyItems.get(position);
            holder.titleView.setText(addrHistory.getLocation());
            holder.addressView.setText(addrHistory.getHouse());
            holder.rowView.setOnClickListener(v -> {
                returnResult(addrHistory.getLocation(), addrHistory.getHouse(), addrHistory.getLat(), addrHistory.getLon(), false, false);
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion removes the entry from the store and from this list. Removing the
                    // last entry switches the screen to nearby mode and requests location again,
                    // after clearing the toggle flag so the request is not swallowed.
                    PrefStore.removeAddress(addrMode, addrHistory.key);
                    historyItems.remove(position);

                    if (historyItems.size() == 0) {
                        nearbySearchMode = true;
                        recyclerView.setAdapter(poiAdapter);
                        permissionRequesting = false;
                        requestLocationPermission();
                    } else {
                        notifyDataSetChanged();
                    }
                }
            });

            // Keys are compared ignoring case. The selected row shows the check mark in place of
            // its delete button, so the current choice cannot be deleted from here.
            if (selectedLocation != null && selectedLocation.getKey().equalsIgnoreCase(addrHistory.getKey())) {
                holder.deleteButton.setVisibility(View.GONE);
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
            }

            // A tap makes this entry the selection, rebinds the rows so only it is checked, and
            // recentres the map without starting a new search.
            holder.rowView.setOnClickListener(view -> {
                selectedLocation = addrHistory;
                notifyDataSetChanged();
                moveToPosition(Double.parseDouble(addrHistory.getLat()), Double.parseDouble(addrHistory.getLon()), addrHistory.getLocation());
            });
        }

        /**
         * Copies into the adapter's own list, so deletions here do not change historyList. The
         * caller must trigger the redraw, because this method does not notify.
         */
        public void setHistoryItems(List<AddressRequest> addrHistories) {
            historyItems.clear();
            historyItems.addAll(addrHistories);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.user_request_location_item, parent, false);
            return new HistoryViewHolder(itemView);
        }

        /**
         * Sizes and icons are set once per holder. The delete button and check mark visibility is
         * set on each bind.
         */
        public class HistoryViewHolder extends RecyclerView.ViewHolder {
            View rowView;
            TextView titleView, addressView;
            Button deleteButton;
            View checkIcon;

            public HistoryViewHolder(View itemView) {
                super(itemView);
                int bigItemMargin = ScreenDimens.scaleWidth(32);
                rowView = itemView.findViewById(R.id.item_location_kyt);
                rowView.setBackgroundResource(R.drawable.common_list_selector_gray);
                ImageView leftIconView = (ImageView) itemView.findViewById(R.id.item_location_bg);
                ViewHelper.getInstance().setScaledSize(leftIconView, screenWidth, 30, 30);
                ViewHelper.getInstance().setBackgroundRes(leftIconView, R.drawable.ic_history_gray);
                ViewHelper.getInstance().setScaledPadding(leftIconView, bigItemMargin, -1, bigItemMargin, -1);

                int contentHeight = ScreenDimens.scaleWidth(50);

                titleView = (TextView) itemView.findViewById(R.id.item_location_title);
                ViewHelper.getInstance().setScaledPadding(titleView, -1, -1, bigItemMargin, -1);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
                titleView.setMinHeight(contentHeight);

                addressView = (TextView) itemView.findViewById(R.id.item_location_address);
                addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
                ViewHelper.getInstance().setScaledPadding(addressView, -1, -1, bigItemMargin, -1);
                addressView.setMinHeight(contentHeight);

                deleteButton = (Button) itemView.findViewById(R.id.item_location_delBtn);
                ViewHelper.getInstance().setScaledSize(deleteButton, screenWidth, 30, 30);
                ViewHelper.getInstance().setBackgroundRes(deleteButton, R.drawable.ic_delete);
                ViewHelper.getInstance().setScaledPadding(deleteButton, -1, -1, bigItemMargin, -1);

                checkIcon = itemView.findViewById(R.id.item_location_cb);
                ViewHelper.getInstance().setScaledSize(checkIcon, screenWidth, 30, 30);
                ViewHelper.getInstance().setBackgroundRes(checkIcon, R.drawable.ic_radio_checked);
                ViewHelper.getInstance().setScaledPadding(checkIcon, -1, -1, bigItemMargin, -1);
            }
        }
    }

    /**
     * Shows search results from a private copy of the list. A row is checked when its
     * latitude_longitude string matches the key of selectedLocation.
     */
    class PoiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<PoiItem> poiItems = new ArrayList<>();

        @Override
        public int getItemCount() {
            if (poiItems == null) return 0;
            return poiItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PoiViewHolder itemHolder = (PoiViewHolder) viewHolder;
            final PoiItem poiItem = poiItems.get(position);
            itemHolder.titleView.setText(poiItem.getTitle());

            // The address line joins the city, direction, district name and snippet with no
            // separators, leaving out null parts. For example, a city "A" with only a snippet "B"
            // gives "AB".
            StringBuffer buffer = new StringBuffer();
            if (poiItem.getCityName() != null) {
                buffer.append(poiItem.getCityName());
            }

            if (poiItem.getDirection() != null) {
                buffer.append(poiItem.getDirection());
            }

            if (poiItem.getAdName() != null) {
                buffer.append(poiItem.getAdName());
            }

            if (poiItem.getSnippet() != null) {
                buffer.append(poiItem.getSnippet());
            }

            itemHolder.addressView.setText(buffer.toString());

            // The row's key is latitude + "_" + longitude, compared with selectedLocation.getKey()
            // ignoring case. The check mark appears only where the two strings match.
            String selectedKey = poiItem.getLatLonPoint().getLatitude() + "_" + poiItem.getLatLonPoint().getLongitude();
            if (selectedLocation != null && selectedKey.equalsIgnoreCase(selectedLocation.getKey())) {
                itemHolder.checkIcon.setBackground(DrawableUtils.getDrawableFromResources(getResources(), R.drawable.ic_radio_checked));
                // Binding the selected row also recentres the map on it with the ignore flag set.
                // This is how a result picked on the find-location page shows up on the map.
                moveToPosition(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude(), poiItem.getTitle());
            } else {
                itemHolder.checkIcon.setBackground(DrawableUtils.getDrawableFromResources(getResources(), R.drawable.ic_radio_unchecked));
            }

            // A tap replaces the selection with this point, with an empty house field, and rebinds
            // every row so only the new match is checked.
            itemHolder.rowView.setOnClickListener(v -> {
                selectedLocation = (new AddressRequest(poiItem.getTitle(), "",
                        poiItem.getLatLonPoint().getLatitude() + "",
                        poiItem.getLatLonPoint().getLongitude() + ""));
                notifyDataSetChanged();
            });
        }

        /**
         * Copies the given items, so the caller's list can be cleared or refilled without changing
         * the displayed rows until the next call. The method notifies the view itself.
         */
        public void setPoiItems(List<PoiItem> poiItems) {
            this.poiItems.clear();
            this.poiItems.addAll(poiItems);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.user_request_location_item, parent, false);
            return new PoiViewHolder(itemView);
        }

        /**
         * Uses the same row layout as history but hides the delete button and always shows the
         * radio icon.
         */
        public class PoiViewHolder extends RecyclerView.ViewHolder {
            View rowView;
            TextView titleView, addressView;
            View checkIcon;

            public PoiViewHolder(View itemView) {
                super(itemView);
                int bigItemMargin = ScreenDimens.scaleWidth(32);
                rowView = itemView.findViewById(R.id.item_location_kyt);
                rowView.setBackgroundResource(R.drawable.common_list_selector_gray);
                ImageView leftIconView = (ImageView) itemView.findViewById(R.id.item_location_bg);
                ViewHelper.getInstance().setScaledSize(leftIconView, screenWidth, 24, 34);
                ViewHelper.getInstance().setBackgroundRes(leftIconView, R.drawable.ic_location_icon);
                ViewHelper.getInstance().setScaledPadding(leftIconView, bigItemMargin, -1, bigItemMargin, -1);

                int contentHeight = ScreenDimens.scaleWidth(50);

                titleView = (TextView) itemView.findViewById(R.id.item_location_title);
                ViewHelper.getInstance().setScaledPadding(titleView, -1, -1, bigItemMargin, -1);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
                titleView.setMinHeight(contentHeight);

                addressView = (TextView) itemView.findViewById(R.id.item_location_address);
                addressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
                ViewHelper.getInstance().setScaledPadding(addressView, -1, -1, bigItemMargin, -1);
                addressView.setMinHeight(contentHeight);

                Button deleteButton = (Button) itemView.findViewById(R.id.item_location_delBtn);
                deleteButton.setVisibility(View.GONE);

                checkIcon = itemView.findViewById(R.id.item_location_cb);
                ViewHelper.getInstance().setScaledSize(checkIcon, screenWidth, 30, 30);
                ViewHelper.getInstance().setBackgroundRes(checkIcon, R.drawable.ic_radio_unchecked);
                checkIcon.setVisibility(View.VISIBLE);
                ViewHelper.getInstance().setScaledPadding(checkIcon, -1, -1, bigItemMargin, -1);
            }
        }
    }
}
