/*
 * Fragment that lists a user's or a courier's delivery history, chosen by the "pageValue"
 * argument, and lets the user search and delete entries. Requests go through webUtil, and the
 * responses come back to onSuccess and onError keyed by subtag. The full list lives in
 * historyItems and is shown in historyListView. Searching filters historyItems by order code into
 * searchResults, shown in a second RecyclerView, and the searching flag decides which list is
 * visible. Deleting starts from an adapter long press: itemListener stores the item's index in
 * selectedPosition and sends the request, and onSuccess then removes that index from both lists.
 */
package com.valderix.fro.history;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valderix.fro.R;
import com.valderix.fro.apiUtil.ContentData;
import com.valderix.fro.apiUtil.ErrorHandler;
import com.valderix.fro.apiUtil.ResultData;
import com.valderix.fro.apiUtil.WebUtil;
import com.valderix.fro.cache.ScreenDimens;
import com.valderix.fro.container.BaseFragment;
import com.valderix.fro.container.ContentHost;
import com.valderix.fro.expressUser.util.ViewStyles;
import com.valderix.fro.util.CommonUtil;
import com.valderix.fro.util.Logger;
import com.valderix.fro.util.ViewHelper;
import com.valderix.fro.widget.SpacingItemDecoration;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryMain extends BaseFragment implements View.OnClickListener, WebUtil.ResultListener {
    /**
     * pageType is compared with these values. USER_ROLE is 0, which is also what pageType holds
     * when no argument is supplied.
     */
    public static int COURIER_ROLE = 1;
    public static int USER_ROLE = 0;
    private String tag = HistoryMain.class.getSimpleName();
    private Button clearSearchButton;
    private View rootView;
    private EditText searchEditText;
    private Button searchButton;
    private ContentHost host;
    private RecyclerView historyListView, searchListView;
    private HistoryItemAdapter historyAdapter, searchAdapter;
    private ArrayList<ContentData.HistoryItem> historyItems, searchResults;
    private ImageView emptyView;
    private View loadingView;
    /**
     * historyLoaded lives on the fragment instance and survives onDestroyView, so a recreated view
     * reuses historyItems instead of requesting the list again; searching records whether the
     * search bar is showing.
     */
    private boolean historyLoaded, searching;
    private int pageType;
    /**
     * Index into historyItems of the entry whose delete request is in flight; it is -1 when none
     * is, and it is reset on both success and error.
     */
    private int selectedPosition = -1;

    /**
     * The role is stored in the arguments bundle and read into pageType by onCreate.
     */
    public static HistoryMain newInstance(int pageValue) {
        HistoryMain fragment = new HistoryMain();
        Bundle args = new Bundle();
        args.putInt("pageValue", pageValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_main_naviClearSearBtn:
                // Clears the keyword and the results but stays in search mode.
                searchEditText.setText("");
                clearSearchResults();
                break;
            case R.id.history_main_naviLeftBtn:
                // While searching, back only closes the search bar; a second press pops the
                // fragment.
                if (searching) hideSearchBar();
                else host.popFragment();
                break;
            case R.id.history_main_naviRightBtn:
                // Ignored until the history has loaded and while it is empty. The first press
                // opens the search bar, and later presses while searching run the search.
                if (historyLoaded) {
                    if (historyItems.size() == 0) return;
                    if (searching) {
                        runSearch();
                    } else showSearchBar();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned only once; the activity must implement ContentHost, or the cast throws
        // ClassCastException.
        if (host == null) host = (ContentHost) getActivity();
        if (getArguments() != null) pageType = getArguments().getInt("pageValue");
        // Created here rather than in onCreateView so the loaded data outlives view recreation.
        historyItems = new ArrayList<>();
    }

    /**
     * Screen width minus two scaled 20-unit margins; both lists and both adapters use it as the
     * row width.
     */
    private int itemWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.drawer_history_main, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.history_main_toolbar);
        ViewHelper.getInstance().setScaledSize(toolbar, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, ScreenDimens.itemHeight);
        ViewStyles.applyAppBarStyle(toolbar);

        Button naviLeftBtn = (Button) rootView.findViewById(R.id.history_main_naviLeftBtn);
        ViewHelper.getInstance().setBackgroundRes(naviLeftBtn, R.drawable.ic_back);
        ViewHelper.getInstance().setScaledSize(naviLeftBtn, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledPadding(naviLeftBtn, ScreenDimens.scaledMargin, ViewGroup.LayoutParams.MATCH_PARENT, ScreenDimens.scaledMargin, ViewGroup.LayoutParams.MATCH_PARENT);
        naviLeftBtn.setOnClickListener(this);

        TextView naviMidTextView = (TextView) rootView.findViewById(R.id.history_main_naviMidTv);
        naviMidTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp40);

        searchButton = (Button) rootView.findViewById(R.id.history_main_naviRightBtn);
        ViewHelper.getInstance().setBackgroundRes(searchButton, R.drawable.ic_search_dark);
        ViewHelper.getInstance().setScaledSize(searchButton, screenWidth, 64, 64);
        ViewHelper.getInstance().setScaledPadding(searchButton, ScreenDimens.scaledMargin, ViewGroup.LayoutParams.MATCH_PARENT, ScreenDimens.scaledMargin, ViewGroup.LayoutParams.MATCH_PARENT);
        searchButton.setOnClickListener(this);

        searchEditText = (EditText) rootView.findViewById(R.id.history_main_naviSearEditTv);
        searchEditText.setBackgroundResource(R.drawable.common_edit_bg);
        ViewHelper.getInstance().setScaledSize(searchEditText, screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 80);
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenDimens.dp30);
        // The keyboard's search action runs the search; any other action returns false so the
        // default handling still happens.
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch();
                return true;
            } else return false;
        });
        clearSearchButton = (Button) rootView.findViewById(R.id.history_main_naviClearSearBtn);
        ViewHelper.getInstance().setBackgroundRes(clearSearchButton, R.drawable.ic_delete);
        ViewHelper.getInstance().setScaledSize(clearSearchButton, screenWidth, 36, 36);
        ViewHelper.getInstance().setScaledMargins(clearSearchButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 10, ViewGroup.LayoutParams.MATCH_PARENT);
        clearSearchButton.setOnClickListener(this);
        // Only the right padding changes, to scaleWidth(46); the other three sides keep the
        // padding of the background just set.
        searchEditText.setPadding(searchEditText.getPaddingLeft(), searchEditText.getPaddingTop(), ScreenDimens.scaleWidth(46), searchEditText.getPaddingBottom());

        int sideMargin = ScreenDimens.scaleWidth(20);
        itemWidth = screenWidth - sideMargin - sideMargin;

        historyListView = (RecyclerView) rootView.findViewById(R.id.history_main_listView);
        ViewHelper.getInstance().setSize(historyListView, itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        historyListView.setLayoutManager(linearLayoutManager);
        // One decoration instance is shared by both lists.
        SpacingItemDecoration spacingItemDecoration = new SpacingItemDecoration(0, sideMargin, 0, 0);
        historyListView.addItemDecoration(spacingItemDecoration);

        searchListView = (RecyclerView) rootView.findViewById(R.id.history_main_searListView);
        ViewHelper.getInstance().setSize(searchListView, itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        searchListView.setLayoutManager(linearLayoutManager2);
        searchListView.addItemDecoration(spacingItemDecoration);

        emptyView = (ImageView) rootView.findViewById(R.id.history_main_emptyView);
        ViewHelper.getInstance().setBackgroundImage(emptyView, R.drawable.common_empty_imv);
        ViewHelper.getInstance().setScaledSize(emptyView, screenWidth, 282, 338);
        loadingView = rootView.findViewById(R.id.history_main_matchUtilView);
        // While visible, the loading overlay consumes every touch, which blocks the list and
        // toolbar behind it.
        loadingView.setOnTouchListener((view, motionEvent) -> true);

        // After view recreation with data already loaded, refreshList builds a new adapter for the
        // new RecyclerView. Otherwise the search button stays hidden until the first load
        // finishes.
        if (historyLoaded) {
            refreshList();
        } else {
            searchButton.setVisibility(View.GONE);
            loadHistory();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard and cancels any outstanding request under the four subtags this
        // fragment sends.
        CommonUtil.setSoftInputVisible(getContext(), false, searchEditText);
        if (webUtil != null) {
            webUtil.cancelRequests(
                    "userhistorypage",
                    "courierhistorypage",
                    "deleteuserhistory",
                    "deletecourierhistory"
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onError(String subtag, int errorCode, int detailCode, String error) {
        hideLoading();
        loadingView.setVisibility(View.GONE);
        ErrorHandler.showError(errorCode, error);
        if (subtag.equals("deleteuserhistory") || subtag.equals("deletecourierhistory"))
            selectedPosition = -1;
    }

    @Override
    public void onSuccess(String subtag, String aJSONString) {
        Logger.log(this.tag, "aJSONString___" + aJSONString);
        hideLoading();
        loadingView.setVisibility(View.GONE);
        Gson gson = new Gson();
        if (subtag.equals("userhistorypage") || subtag.equals("courierhistorypage")) {
            // Set before parsing, so the search button logic treats even an empty result as
            // loaded.
            historyLoaded = true;
            ResultData.getHistoryList result = gson.fromJson(aJSONString, ResultData.getHistoryList.class);
            historyItems.clear();
            // A null or empty order list leaves historyItems empty, and refreshList then shows the
            // empty view.
            if (result.iOrderList != null && result.iOrderList.size() > 0) historyItems.addAll(result.iOrderList);
            refreshList();
        } else if (subtag.equals("deleteuserhistory") || subtag.equals("deletecourierhistory")) {
            ResultData.clearHistory result = gson.fromJson(aJSONString, ResultData.clearHistory.class);
            // a delivery id of 0 means the whole history was cleared
            if (result.iDeliveryId == 0) {
                historyItems.clear();
                refreshList();
            } else {
                // Removes by index, so selectedPosition must hold the index stored by
                // onDeliveryDelete; -1 would throw here.
                ContentData.HistoryItem removedItem = historyItems.remove(selectedPosition);
                // The adapter holds its own copy, so after a removal it has to be refilled from
                // historyItems before notifying.
                historyAdapter.setItems(historyItems, true);
                historyAdapter.notifyDataSetChanged();
                // Removes the same object from the search results. Because of the && order, the
                // search adapter is touched only when something was actually removed and the
                // adapter exists.
                if (searchResults != null && searchResults.remove(removedItem) && searchAdapter != null) {
                    searchAdapter.setItems(searchResults, true);
                    searchAdapter.notifyDataSetChanged();
                }
                // Same visibility rule as refreshList, but the search bar is left in whatever
                // state it is in.
                if (historyItems.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                }
            }
            selectedPosition = -1;
        }
    }

    /**
     * Shows the overlay and spinner, then sends an empty-parameter request whose subtag depends on
     * the role; the overlay is hidden again in onSuccess or onError.
     */
    private void loadHistory() {
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.history_main_matchUtilView);
        HashMap<String, String> paramMap = new HashMap<>();
        if (pageType == USER_ROLE) {
            webUtil.sendRequest("userhistorypage", paramMap, null, true, true, this);
        } else {
            webUtil.sendRequest("courierhistorypage", paramMap, null, true, true, this);
        }
    }

    private void deleteHistory(int deliveryId) {
        loadingView.setVisibility(View.VISIBLE);
        showLoading(rootView, R.id.history_main_matchUtilView);
        HashMap<String, String> paramMap = new HashMap<>();
        // With -1 no deliveryId parameter is sent; the shown callers always pass the item's
        // iDeliveryId.
        if (deliveryId != -1) paramMap.put("deliveryId", deliveryId + "");
        if (pageType == USER_ROLE) {
            webUtil.sendRequest("deleteuserhistory", paramMap, null, true, true, this);
        } else {
            webUtil.sendRequest("deletecourierhistory", paramMap, null, true, true, this);
        }
    }

    /**
     * Always leaves search mode first, then toggles the empty view and the search button by list
     * size and refreshes or builds the history adapter.
     */
    private void refreshList() {
        hideSearchBar();
        if (historyItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
        }
        // A new adapter is made when the list view has none, as after view recreation; otherwise
        // the existing adapter is refilled from historyItems.
        if (historyListView.getAdapter() == null || historyAdapter == null) {
            historyAdapter = new HistoryItemAdapter(getContext(), historyItems, itemWidth);
            historyAdapter.setItemListener(itemListener);
            historyAdapter.setPageType(pageType);
            historyListView.setAdapter(historyAdapter);
        } else {
            historyAdapter.setItems(historyItems, true);
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches to the search list with an empty keyword and empty results. The keyboard is shown
     * in a post delayed by 5 ms, after the focus requests.
     */
    private void showSearchBar() {
        searching = true;
        searchEditText.setText("");
        historyListView.setVisibility(View.GONE);
        searchListView.setVisibility(View.VISIBLE);
        searchEditText.setVisibility(View.VISIBLE);
        clearSearchButton.setVisibility(View.VISIBLE);
        clearSearchResults();
        searchEditText.requestFocus();
        searchEditText.requestFocusFromTouch();
        searchEditText.postDelayed(() -> CommonUtil.setSoftInputVisible(getContext(), true, searchEditText), 5);
    }

    /**
     * Creates searchResults on first use so that runSearch can clear it; the search adapter is
     * refilled only if it is already attached.
     */
    private void clearSearchResults() {
        if (searchResults != null) searchResults.clear();
        else searchResults = new ArrayList<>();
        if (searchListView.getAdapter() == null) return;
        else if (searchAdapter == null) searchListView.setAdapter(null);
        else {
            searchAdapter.setItems(searchResults, true);
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignores a blank keyword. Otherwise it keeps every history item whose iOrderformCode contains
     * the keyword as a case-sensitive substring, so "123" matches "A12345".
     */
    private void runSearch() {
        String keywordText = searchEditText.getText().toString().trim();
        if (keywordText.isEmpty()) return;
        searchResults.clear();
        for (int i = 0; i < historyItems.size(); i++) {
            ContentData.HistoryItem item = historyItems.get(i);
            if (item.iOrderformCode.contains(keywordText)) searchResults.add(historyItems.get(i));
        }
        if (searchListView.getAdapter() == null || searchAdapter == null) {
            searchAdapter = new HistoryItemAdapter(getContext(), searchResults, itemWidth);
            searchAdapter.setItemListener(itemListener);
            searchAdapter.setPageType(pageType);
            searchListView.setAdapter(searchAdapter);
        } else {
            searchAdapter.setItems(searchResults, true);
            searchAdapter.notifyDataSetChanged();
        }
        // With no matches a toast is shown and the keyboard stays open for another try; with
        // matches the keyboard is hidden.
        if (searchAdapter.getItemCount() == 0) {
            ViewHelper.getInstance().showToast(getString(R.string.invalid_history_searCode));
        } else
            CommonUtil.setSoftInputVisible(getContext(), false, searchEditText);
    }

    /**
     * Clears searchResults, but the search adapter keeps its own copy until the next setItems
     * call.
     */
    private void hideSearchBar() {
        searching = false;
        if (searchResults != null) searchResults.clear();
        CommonUtil.setSoftInputVisible(getContext(), false, searchEditText);
        searchEditText.setVisibility(View.GONE);
        clearSearchButton.setVisibility(View.GONE);
        historyListView.setVisibility(View.VISIBLE);
        searchListView.setVisibility(View.GONE);
    }

    /**
     * One listener is shared by the history adapter and the search adapter.
     */
    private HistoryItemAdapter.OnHistoryItemListener itemListener = new HistoryItemAdapter.OnHistoryItemListener() {
        @Override
        public void onDeliveryDelete(int position, ContentData.HistoryItem item) {
            // the position may come from the search list, so locate the item in the full history
            selectedPosition = historyItems.indexOf(item);
            // Sends the item's own delivery id. If the item is no longer in historyItems,
            // selectedPosition is -1.
            deleteHistory(item.iDeliveryId);
        }

        @Override
        public void onItemClick(ContentData.HistoryItem item) {
            // Taps are ignored while the history list has no adapter.
            if (historyListView.getAdapter() == null) return;
            boolean userRole = pageType == USER_ROLE;
            // Opens the detail fragment with the delivery id and a flag saying whether this is the
            // user page.
            UserOrderHistory fragment = UserOrderHistory.newInstance(item.iDeliveryId, userRole);
            host.replaceFragment(fragment, true, true, false);
        }
    };
}
