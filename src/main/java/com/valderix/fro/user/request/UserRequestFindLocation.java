/*
 * Lets the user look up a place in one fixed city. Each non-blank edit of the search box sends an
 * asynchronous input-tip request that refills a suggestion list. Submitting a keyword, by the
 * search button or a tapped tip, runs an asynchronous POI search. The latest query is kept in a
 * field so that only a matching answer is used. A non-empty answer goes to the
 * LocationPickListener with the keyword and page, then the fragment pops itself. POIs passed in
 * the arguments pre-fill the result list, and a footer pull requests the next page.
 */
package com.valderix.fro.user.request;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.valderix.fro.R;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

public class UserRequestFindLocation extends BaseFragment{
    /**
     * Page number sent with each POI query. A fresh search resets it to 1 and each footer load
     * raises it by one, so the second footer pull after a search asks for page 3.
     */
    private int page;
    private PoiSearch poiSearch;
    private String keyword;
    /**
     * The query most recently sent; poiSearchListener compares each answer's query with it and
     * ignores answers whose query does not equal it.
     */
    private PoiSearch.Query query;
    private String tag = UserRequestFindLocation.class.getSimpleName();

    private ContentHost host;
    private EditText searchInput;
    private ImageView clearButton;
    private RecyclerView poiList;
    private RecyclerView tipList;
    private TipAdapter tipAdapter;
    private View rootView;
    private PoiAdapter poiAdapter;
    private PullToRefreshView refreshView;
    private View loadingView;
    private List<PoiItem> searchResults;
    private ArrayList<PoiItem> initialPois;

    private LocationPickListener pickListener;
    private String addressMode;

    /**
     * Packs the arguments that onCreate reads back. locationData is cast to ArrayList, so a caller
     * must pass an ArrayList or null, otherwise the cast throws ClassCastException.
     */
    public static UserRequestFindLocation newInstance(String addrMod, List<PoiItem> locationData) {
        UserRequestFindLocation f = new UserRequestFindLocation();

        Bundle args = new Bundle();
        args.putParcelableArrayList("locationData", (ArrayList<? extends Parcelable>) locationData);
        args.putString("addrMode",addrMod);
        f.setArguments(args);

        return f;
    }

    /**
     * Shared by the back button, the search button and the clear icon; back hides the keyboard and
     * then pops this fragment from the host.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.userRequest_find_location_naviLeftBtn:
                    CommonUtil.setSoftInputVisible(getContext(), false, searchInput);
                    host.popFragment();
                    break;
                case R.id.userRequest_find_location_naviRightBtn:
                    startSearch();
                    break;

                case R.id.userRequest_find_location_cancel:
                    // Clearing the text goes through textWatcher, which then hides the tip list
                    // and this clear icon.
                    searchInput.setText("");
                    break;
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence newText, int start, int lengthBefore, int lengthAfter) {
            //请求提示接口
            String newTextStr = newText.toString().trim();

            if(newTextStr.length()>0) {
                tipList.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);

                // Tips are limited to the city named by the bei_jing string; setCityLimit is
                // applied before the asynchronous request goes out.
                InputtipsQuery inputquery = new InputtipsQuery(newTextStr, getString(R.string.bei_jing));
                Inputtips inputTips = new Inputtips(getActivity(),inputquery);
                inputquery.setCityLimit(true);
                inputTips.setInputtipsListener(tipsListener);
                inputTips.requestInputtipsAsyn();
            } else {
                tipList.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    private Inputtips.InputtipsListener tipsListener = new Inputtips.InputtipsListener(){
        @Override
        public void onGetInputtips(List<Tip> tipList, int rCode) {
            // The answer can arrive after the fragment is detached, so getString and the adapter
            // are only used while it is still added. The tipList parameter here is the answer's
            // list, shadowing the RecyclerView field.
            if (!isAdded()) return;
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 正确返回
                tipAdapter.setTips(tipList);
            } else {
                Logger.d(tag, "search error:errorCode is" + rCode);
                ViewHelper.getInstance().showToast(getString(R.string.invalid_internet)
                        + "errorCode is" + rCode);
            }
        }
    };

    /**
     * fromRefresh starts a new search: it empties and redraws the result list and resets page to
     * 1. Without it, page stays as the footer listener set it. Each call builds a new query and
     * PoiSearch with a page size of 30. It stores the query so poiSearchListener can match the
     * answer.
     */
    private void searchPoi(boolean fromRefresh){
        if(fromRefresh){
            poiAdapter.clearPois();
            poiAdapter.notifyDataSetChanged();
            page = 1;
        }
        query = new PoiSearch.Query(keyword, "", getString(R.string.bei_jing));
        query.setCityLimit(true);
        query.setPageSize(30);
        query.setPageNum(page);

        poiSearch = new PoiSearch(getContext(), query);
        poiSearch.setOnPoiSearchListener(poiSearchListener);
        poiSearch.searchPOIAsyn();
    }

    private PoiSearch.OnPoiSearchListener poiSearchListener = new PoiSearch.OnPoiSearchListener() {
        @Override
        public void onPoiSearched(PoiResult poiResult, int errorCode) {
            // A search that answers after this page has closed has nothing left to show.
            if (!isAdded()) return;
            // The footer spinner and both loading indicators are cleared before any branch, so
            // they stop for success, empty results and errors alike.
            refreshView.finishFooterRefresh();
            loadingView.setVisibility(View.GONE);
            hideLoading();
            if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                if (poiResult != null && poiResult.getQuery() != null) {// 搜索poi的结果
                    // An answer whose query differs from the latest one is dropped silently, with
                    // no toast.
                    if (poiResult.getQuery().equals(query)) {// 是否是同一条
                        searchResults = poiResult.getPois();//获取搜索结果

                        // Results are handed over with index 0 and the current page, and then the
                        // fragment pops. With no listener set, nothing is shown and the result
                        // list stays as it was.
                        if (searchResults!=null&&searchResults.size()>0) {
                            if(pickListener != null){
                                pickListener.onLocationPicked(searchResults, 0, keyword,page);
                                host.popFragment();
                            }

                        } else {
                            ViewHelper.getInstance().showToast(getString(R.string.userRequest_search_no_result));
                        }
                    }
                }else{
                    ViewHelper.getInstance().showToast(getString(R.string.userRequest_search_no_result));
                }
            } else {
                ViewHelper.getInstance().showToast(getString(R.string.invalid_internet)
                        + "errorCode is" + errorCode);
            }
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int i) {
        }
    };

    /**
     * Must be set before a search answers; otherwise successful results are ignored.
     */
    void setPickListener(LocationPickListener listener) {
        this.pickListener = listener;
    }

    /**
     * 开始进行poi搜索
     */
    private void startSearch() {
        keyword = searchInput.getText().toString();
        // A keyword of only spaces is rejected with a toast; otherwise the untrimmed text stays in
        // keyword and is sent to the search.
        if(keyword == null || keyword.trim().length()==0){
            ViewHelper.getInstance().showToast(getString(R.string.userRequest_no_search));
        }else {
            CommonUtil.setSoftInputVisible(getContext(), false, searchInput);

            // Hidden here since textWatcher reopens it on every non-blank edit, including the
            // setText a tapped tip makes just before calling this.
            tipList.setVisibility(View.GONE);

            loadingView.setVisibility(View.VISIBLE);
            showLoading(rootView, R.id.userRequest_find_location_matchUtilView);
            searchPoi(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cast to ContentHost, so it must implement that interface; the null check
        // keeps a host that is already set.
        if(host == null) {
            host = (ContentHost) getActivity();
        }
        if(getArguments() != null) {
            // Arguments are optional; without them initialPois stays null and the result list
            // starts empty.
            initialPois = getArguments().getParcelableArrayList("locationData");
            addressMode = getArguments().getString("addrMode");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.user_request_find_location, container, false);

        // Scaled 8 units, used as the margin of the search icon and of the clear icon, and five
        // times over as the result list's top padding.
        int leftMargin = ScreenDimens.scaleWidth(8);
        //初始化toolbar
        Toolbar toolbar = (Toolbar)rootView.findViewById(R.id.userRequest_find_location_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, -1, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        //初始化左面按钮
        Button leftBtn = (Button)rootView.findViewById(R.id.userRequest_find_location_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(leftBtn,R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(leftBtn,screenWidth,64,64);
        ViewHelper.getInstance().setScaledMargins(leftBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        leftBtn.setOnClickListener(clickListener);

        //搜索输入框
        searchInput = (EditText) rootView.findViewById(R.id.userRequest_find_location_edtLocation);
        ViewHelper.getInstance().setScaledSize(searchInput, screenWidth, 460, 64);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        searchInput.setBackgroundResource(R.drawable.common_edit_bg);
        searchInput.addTextChangedListener(textWatcher);
        // This padding is in raw pixels, not scaled like the sizes around it.
        searchInput.setPadding(80,6,20,6);

        ImageView searchBg=(ImageView)rootView.findViewById(R.id.userRequest_find_location_search_bg);
        ViewHelper.getInstance().setScaledSize(searchBg,screenWidth,34,34);
        ViewHelper.getInstance().setScaledMargins(searchBg,leftMargin,0,0,0);
        ViewHelper.getInstance().setBackgroundRes(searchBg,R.drawable.ic_search);

        //清除按钮
        clearButton = (ImageView)rootView.findViewById(R.id.userRequest_find_location_cancel);
        ViewHelper.getInstance().setBackgroundRes(clearButton, R.drawable.ic_delete);
        ViewHelper.getInstance().setScaledSize(clearButton,screenWidth,40,40);
        ViewHelper.getInstance().setScaledMargins(clearButton, -1, -1, leftMargin, -1);
        clearButton.setOnClickListener(clickListener);
        //初始化右侧搜索按钮
        TextView rightBtn = (TextView)rootView.findViewById(R.id.userRequest_find_location_naviRightBtn);
        ViewHelper.getInstance().setScaledSize(rightBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledMargins(rightBtn, ScreenDimens.scaledMargin, -1, ScreenDimens.scaledMargin, -1);
        rightBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
        rightBtn.setOnClickListener(clickListener);

        //提示搜索结果列表
        tipList = (RecyclerView)rootView.findViewById(R.id.userRequest_find_location_tipList);
        ViewStyles.applyMaxElevation(tipList);
        ViewHelper.getInstance().setScaledSize(tipList, screenWidth, 600,-1);
        ViewHelper.getInstance().setScaledMargins(tipList, -1, 90, -1, -1);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        tipList.setLayoutManager(llm);

        tipList.setBackgroundResource(R.drawable.user_white_bg);

        tipAdapter = new TipAdapter();
        tipList.setAdapter(tipAdapter);

        //搜索结果列表
        refreshView = (PullToRefreshView)rootView.findViewById(R.id.userRequest_find_location_pullRefreshView);
        // Only the footer load is enabled. A footer pull waits 500 ms, moves to the next page and
        // searches without clearing the list.
        refreshView.setEnablePullTorefresh(false);
        refreshView.setEnablePullLoadMoreDataStatus(true);
        refreshView.setOnFooterRefreshListener(view -> refreshView.postDelayed(() -> {
            page++;
            searchPoi(false);
        }, 500));

        poiList = (RecyclerView)rootView.findViewById(R.id.userRequest_find_location_listView);
        poiList.setPadding(0, leftMargin * 5, 0, 0);

        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        poiList.setLayoutManager(linearLayoutManager);
        poiAdapter = new PoiAdapter();
        // The argument POIs fill the list before the adapter is attached. Searches never add to
        // this adapter; they only clear it.
        if(initialPois!=null)
            poiAdapter.addPois(initialPois);
        poiList.setAdapter(poiAdapter);

        loadingView = rootView.findViewById(R.id.userRequest_find_location_matchUtilView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard when the view goes away, using the searchInput field set in
        // onCreateView.
        CommonUtil.setSoftInputVisible(getContext(), false, searchInput);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Handler is built on the thread running onResume, so the focus and keyboard request
        // run on that thread's looper about 10 ms after resume.
        new Handler().postDelayed(() -> {
            searchInput.requestFocus();
            CommonUtil.setSoftInputVisible(getContext(), true, searchInput);
        }, 10);
    }

    /**
     * Receives a non-empty result list, the chosen index (0 from this class), the keyword as typed
     * and the page the results came from.
     */
    interface LocationPickListener{
        void onLocationPicked(List<PoiItem> results, int locationIndex, String keyword, int page);
    }

    class PoiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<PoiItem> pois = new ArrayList<>();
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PoiViewHolder vh = (PoiViewHolder)holder;
            PoiItem poiItem=pois.get(position);
            vh.titleText.setText(poiItem.getTitle());

            // The address is the city, direction, district name and snippet joined with no
            // separators, skipping nulls. For example, city X, a null direction, district Y and
            // snippet Z give XYZ.
            StringBuffer address = new StringBuffer();
            if(poiItem.getCityName() != null) {
                address.append(poiItem.getCityName());
            }
            if(poiItem.getDirection() != null){
                address.append(poiItem.getDirection());
            }
            if(poiItem.getAdName() != null){
                address.append(poiItem.getAdName());
            }
            if(poiItem.getSnippet() != null){
                address.append(poiItem.getSnippet());
            }
            vh.addressText.setText(address);
        }


        @Override
        public int getItemCount() {
            return pois == null ? 0 : pois.size();
        }

        /**
         * Does not notify the list; the only call here adds items before setAdapter, so the first
         * layout already sees them.
         */
        public void addPois(List<PoiItem> moreItems){
            pois.addAll(moreItems);
        }

        public void clearPois(){pois.clear();}

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            //返回对应itemViewType的Holder
            View v = LayoutInflater.from(getContext()).inflate(R.layout.user_request_location_item, parent, false);
            return new PoiViewHolder(v);
        }

        public class PoiViewHolder extends RecyclerView.ViewHolder {
            View containerView;
            TextView titleText;
            TextView addressText;

            public PoiViewHolder(View itemView) {
                super(itemView);

                // 36 scaled units, shared by both side margins of the icon and the right-side
                // margins of the two texts.
                int leftMargin = ScreenDimens.scaleWidth(36);

                containerView = itemView.findViewById(R.id.item_location_kyt);
                containerView.setBackgroundResource(R.drawable.common_list_selector_gray);

                ImageView background = (ImageView)itemView.findViewById(R.id.item_location_bg);
                ViewHelper.getInstance().setScaledSize(background, screenWidth, 24, 34);
                ViewHelper.getInstance().setBackgroundRes(background,R.drawable.ic_location_icon);
                ViewHelper.getInstance().setScaledMargins(background, leftMargin, -1, leftMargin, -1);

                int minItemHeight = ScreenDimens.scaleWidth(50);

                titleText =(TextView) itemView.findViewById(R.id.item_location_title);
                ViewHelper.getInstance().setScaledMargins(titleText, -1, -1, leftMargin, -1);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,ScreenDimens.dp30);
                titleText.setMinHeight(minItemHeight);

                addressText = (TextView)itemView.findViewById(R.id.item_location_address);
                addressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp23);
                ViewHelper.getInstance().setScaledMargins(addressText, -1, -1, leftMargin, -1);
                addressText.setMinHeight(minItemHeight);

            }
        }
    }

    class TipAdapter extends RecyclerView.Adapter {
        private List<Tip> tips = new ArrayList<>();

        public TipViewHolder createTipHolder(ViewGroup parent, final int viewType) {
            //返回对应itemViewType的Holder
            View v = LayoutInflater.from(getContext()).inflate(R.layout.user_request_find_tip_item, parent, false);
            return new TipViewHolder(v);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTipHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTip((TipViewHolder) holder, position);
        }

        /**
         * Clicking a tip copies its name into the box, puts the cursor at the end and searches at
         * once. setText must come first because startSearch reads the keyword from the box.
         */
        public void bindTip(TipViewHolder holder,int position){
            Tip tip = tips.get(position);
            holder.nameText.setText(tip.getName());
            holder.nameText.setOnClickListener(v -> {
                searchInput.setText(tip.getName());
                searchInput.setSelection(tip.getName().length());
                startSearch();
            });
        }

        @Override
        public int getItemCount() {
            return tips==null?0:tips.size();
        }

        /**
         * Replaces the whole list and redraws it; tips are never appended.
         */
        public void setTips(List<Tip> newTips) {
            tips.clear();
            tips.addAll(newTips);
            notifyDataSetChanged();
        }

        class TipViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            public TipViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView)itemView.findViewById(R.id.tip_content);
                ViewHelper.getInstance().setScaledSize(nameText, screenWidth, 600,60);
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
                nameText.setBackgroundResource(R.drawable.common_list_selector_gray);
            }
        }
    }
}
