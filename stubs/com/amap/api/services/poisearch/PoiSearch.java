// Stand-in for the AMap search SDK (not served): POI search, a remote service.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.Places;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers on the main looper from the place list: by keyword (name or address), or within a
 * bound, nearest first.
 */
public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private int pageSize = 20, pageNum = 1;

        /**
         * Type and city are ignored here, unlike the SDK, which filters results by both.
         */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
        }

        public void setCityLimit(boolean limit) {
        }

        public void setPageSize(int size) {
            pageSize = size;
        }

        /** Pages count from 1. */
        public void setPageNum(int num) {
            pageNum = num;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;

        /**
         * Radius and sort flag are ignored; results are always nearest first with no radius cut,
         * unlike the SDK.
         */
        public SearchBound(LatLonPoint center, int radiusMetres, boolean distanceSort) {
            this.center = center;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        List<PoiItem> found = Places.matching(bound == null ? Places.all() : Places.nearest(bound.center), query.keyword);
        ArrayList<PoiItem> page = new ArrayList<>();
        for (int i = Math.max(0, (query.pageNum - 1) * query.pageSize); i < found.size() && page.size() < query.pageSize; i++) {
            page.add(found.get(i));
        }
        PoiResult result = new PoiResult(query, page);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
