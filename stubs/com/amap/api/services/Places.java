// Stand-in for the AMap search SDK (not served): the place list its searches look in.
package com.amap.api.services;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A small list of places, all in Beijing, that the stand-in POI search, input tips, reverse
 * geocoding and bus routes search in.
 */
public final class Places {
    public static final String CITY = "Beijing";
    // name, address, district, latitude, longitude
    private static final Object[][] LIST = {
            {"Tiananmen Square", "Dongchang'an Street", "Dongcheng District", 39.903740, 116.397827},
            {"Wangfujing Street", "Wangfujing Street", "Dongcheng District", 39.914600, 116.411200},
            {"Beijing Railway Station", "13 Beijingzhan Street", "Dongcheng District", 39.902800, 116.427100},
            {"Temple of Heaven", "1 Tiantan Road", "Dongcheng District", 39.882200, 116.406600},
            {"Lama Temple", "12 Yonghegong Street", "Dongcheng District", 39.947000, 116.417400},
            {"Dongzhimen", "Dongzhimen Outer Street", "Dongcheng District", 39.940900, 116.434300},
            {"Xidan", "Xidan North Street", "Xicheng District", 39.907500, 116.373800},
            {"Financial Street", "Financial Street", "Xicheng District", 39.915500, 116.359900},
            {"Houhai", "Yandai Xiejie", "Xicheng District", 39.940900, 116.386900},
            {"Beijing Zoo", "137 Xizhimen Outer Street", "Xicheng District", 39.941000, 116.338500},
            {"Beijing West Railway Station", "118 Lianhuachi East Road", "Fengtai District", 39.894900, 116.322100},
            {"Beijing South Railway Station", "12 Chezhan Road", "Fengtai District", 39.865200, 116.378600},
            {"Summer Palace", "19 Xinjiangongmen Road", "Haidian District", 39.999900, 116.275500},
            {"Peking University", "5 Yiheyuan Road", "Haidian District", 39.992900, 116.305900},
            {"Tsinghua University", "30 Shuangqing Road", "Haidian District", 40.000300, 116.326500},
            {"Zhongguancun", "Zhongguancun Street", "Haidian District", 39.983700, 116.316400},
            {"Wudaokou", "Chengfu Road", "Haidian District", 39.992500, 116.337900},
            {"Sanlitun", "Sanlitun Road", "Chaoyang District", 39.933400, 116.454700},
            {"China World Trade Center", "1 Jianguomen Outer Street", "Chaoyang District", 39.908800, 116.459000},
            {"Chaoyang Park", "1 Chaoyang Park South Road", "Chaoyang District", 39.943500, 116.478600},
            {"Olympic Park", "National Stadium South Road", "Chaoyang District", 39.992900, 116.396600},
            {"Capital Airport Terminal 3", "Capital Airport", "Shunyi District", 40.052200, 116.610300},
    };

    public static List<PoiItem> all() {
        List<PoiItem> items = new ArrayList<>();
        for (Object[] p : LIST) {
            items.add(new PoiItem((String) p[0], (String) p[1], CITY, (String) p[2], new LatLonPoint((Double) p[3], (Double) p[4])));
        }
        return items;
    }

    /** Those places whose name or address contains the text, ignoring case. */
    public static List<PoiItem> matching(List<PoiItem> places, String text) {
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<PoiItem> items = new ArrayList<>();
        for (PoiItem p : places) {
            if (p.getTitle().toLowerCase(Locale.ROOT).contains(t) || p.getSnippet().toLowerCase(Locale.ROOT).contains(t)) items.add(p);
        }
        return items;
    }

    /** All places, nearest to the point first. */
    public static List<PoiItem> nearest(LatLonPoint point) {
        List<PoiItem> items = all();
        Collections.sort(items, Comparator.comparingDouble(p -> distance(point, p.getLatLonPoint())));
        return items;
    }

    /** Metres between two points. */
    public static float distance(LatLonPoint a, LatLonPoint b) {
        return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()), new LatLng(b.getLatitude(), b.getLongitude()));
    }
}
