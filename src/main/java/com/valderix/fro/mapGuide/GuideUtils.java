/*
 * Static helpers shared by the route-guide screens. They format distances, durations and arrival
 * clock times, and they summarise a BusStep list as a boarding stop, a station count or a route
 * text joined with " > ". They also map a line name to a colour or a map-marker asset through
 * ordered substring tests. Every resource string and colour is read through appContext, which is
 * taken from the application instance when the class first loads, so that instance must already
 * exist by then.
 */
package com.valderix.fro.mapGuide;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteRailwayItem;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

//保存公共成员，供各类调用
public class GuideUtils {
    /**
     * Read once in the static initializer on first use of GuideUtils; every helper here reads
     * strings and colours through it.
     */
    public static Context appContext = ExpressApplication.getInstance().getAppContext();

    //解析BitMap
    public static Bitmap decodeBitmap(int resource) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

        // RGB_565 stores each pixel in 2 bytes with no alpha channel, half the memory of
        // ARGB_8888.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;// 表示16位位图

        return BitmapFactory.decodeResource(appContext.getResources(), resource,
                bitmapOptions);
    }

    //格式化距离，是否客户端显示，使用中文单位
    public static String formatDistance(int distance, boolean valuable) {
        String km;
        String meter;

        // Chooses localised unit strings from resources, or the literal "KM" and "M" when valuable
        // is false.
        if (valuable) {
            km = appContext.getString(R.string.commentList_mileage_unit);
            meter = appContext.getString(R.string.guide_distanceMeter);
        }

        else {
            km = "KM";
            meter = "M";
        }

        // Example: 12345 gives "12" plus km. Exactly 10000 falls through to the next branch and
        // gives "10.0" plus km.
        if (distance > 10000) {
            int dt = distance / 1000;
            return dt + km;
        }

        if (distance > 1000) {
            float dt = distance / (float) 1000;
            // DecimalFormat rounds half-even and uses the default locale's decimal separator, so
            // 1560 gives "1.6".
            DecimalFormat decimalFormat = new DecimalFormat("##0.0");
            return decimalFormat.format(dt) + km;
        }

        if (distance > 100) {
            // Rounds down to a multiple of 50: 273 gives 250, and exactly 1000 lands here as 1000
            // meters.
            int dt = distance / 50 * 50;
            return dt + meter;
        }

        // Rounds down to a multiple of 10 (87 gives 80). A result of 0, for example from 5, is
        // raised to 10, so the output is never zero meters.
        int dt = distance / 10 * 10;

        if (dt == 0) {
            dt = 10;
        }

        return dt + meter;
    }

    /**
     * 格式化时间
     */
    public static String formatDuration(long second) {
        // Example: 3725 gives 1 hour and 2 minutes (125 / 60). Exactly 3600 falls to the minute
        // branch and gives 60 minutes, and values under 60 are shown in seconds.
        if (second > 3600) {
            int hour = (int) second / 3600;
            int minute = (int) (second % 3600) / 60;
            return hour + appContext.getString(R.string.userOrder_overTime_hour)
                    + minute
                    + appContext.getString(R.string.userOrder_overTime_minute);
        }

        if (second >= 60) {
            int minute = (int) second / 60;
            return minute + appContext.getString(R.string.userOrder_overTime_minute);
        }

        return second + appContext.getString(R.string.userOrder_overTime_second);
    }

    //字符串去除括号以及其中的文字
    public static String stripParenthetical(String condition) {
        if (condition == null) {
            return "";
        }

        // The non-greedy pattern removes each "(...)" pair separately, so "A(x)B(y)" gives "AB".
        // An unmatched "(" is kept.
        return condition.replaceAll("\\(.*?\\)", "");
    }

    //上车站点提示
    public static String getBoardingStopName(List<BusStep> posSteps) {
        String stopName = String.valueOf("");

        if (posSteps == null) {
            // A null list returns an empty string without the guide_getWay suffix.
            return stopName;
        }

        // The first step with a bus line sets the name and ends the loop. A railway step only sets
        // the name, so a later railway or bus step overwrites it.
        for (BusStep step : posSteps) {
            if (step.getBusLine() != null) {
                stopName = step.getBusLine().getDepartureBusStation().getBusStationName();
                break;
            }

            if (step.getRailway() != null) {
                stopName = step.getRailway().getDeparturestop().getName();
            }
        }

        // The suffix is added even if no step supplied a stop name.
        return stopName + appContext.getString(R.string.guide_getWay);
    }

    //圆角色块
    public static void setRoundedLineBackground(View view, int radius, String nameStr) {
        int lineColor = getLineColor(nameStr);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);   //设置角度
        drawable.setColor(lineColor);

        // The 3-pixel stroke uses the fill colour, so the border blends into the fill.
        drawable.setStroke(3, lineColor);
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * 判断高德是否安装
     *
     */
    public static boolean isAmapInstalled() {
        // Passing 0 as the flag returns basic package info only. The test matches any package
        // whose name contains the given id as a substring.
        List<PackageInfo> packages = ExpressApplication.getInstance().getAppContext().getPackageManager().getInstalledPackages(0);

        if (packages != null) {
            for(int i = 0; i < packages.size(); i++) {
                if (packages.get(i).packageName.contains("com.autonavi.minimap")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 获取地铁线路颜色
     */
    public static int getLineColor(String name) {
        int lineColor;

        // The tests run in order and the first match wins. The guards excluding the two-digit
        // forms are needed because, for example, the "4" pattern is a substring of the "14"
        // pattern. Names that match nothing get the bus colour.
        if (name.contains("1\u53f7\u7ebf") || name.contains("\u516b\u901a\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_one);
        }

        else if (name.contains("2\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_two);
        }

        else if (name.contains("4\u53f7\u7ebf") && !name.contains("14\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_four);
        }

        else if (name.contains("5\u53f7\u7ebf") && !name.contains("15\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_five);
        }

        else if (name.contains("6\u53f7\u7ebf") && !name.contains("16\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_six);
        }

        else if (name.contains("7\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_seven);
        }

        else if (name.contains("8\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_eight);
        }

        else if (name.contains("9\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_nine);
        }

        else if (name.contains("10\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_ten);
        }

        else if (name.contains("13\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_thirteen);
        }

        else if (name.contains("14\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_fourteen);
        }

        else if (name.contains("15\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_fifteen);
        }

        else if (name.contains("16\u53f7\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_sixteen);
        }

        else if (name.contains("\u660c\u5e73\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_changPing);
        }

        else if (name.contains("\u623f\u5c71\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_fangShan);
        }

        else if (name.contains("\u673a\u573a\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_airportLine);
        }

        else if (name.contains("\u4ea6\u5e84\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_yiZhuang);
        }

        else if (name.contains("\u71d5\u623f\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_yanFang);
        }

        else if (name.contains("S1\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_S_one);
        }

        else if (name.contains("\u897f\u90ca\u7ebf")) {
            lineColor = appContext.getResources().getColor(R.color.beijing_subway_xiJiao);
        }

        else {
            lineColor = appContext.getResources().getColor(R.color.beijing_bus_line);
        }

        return lineColor;
    }

    /**
     * 格式化到站时刻(从当前系统时间+预计到站秒数，计算到站时刻）
     *
     */
    public static String formatArrivalTime(long seconds) {
        Date date = new Date();

        // Adds the offset to the current time, so 1500 seconds from 14:50 gives "15:15". "HH:mm"
        // is a 24-hour clock in the default time zone.
        long atMillis = date.getTime() + seconds * 1000;
        date.setTime(atMillis);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        return sdf.format(date);
    }

    //统计停靠站数，包括铁路
    public static String countStations(List<BusStep> posSteps) {
        String totalStops = String.valueOf(0);
        String stationStr;

        if (posSteps == null) {
            stationStr = totalStops + appContext.getString(R.string.guide_station);
            return stationStr;
        }

        int stopCount = 0;

        //统计总停靠站数量
        for (BusStep step : posSteps) {
            // Each bus leg adds its first line's passed stations plus one. Each railway leg adds
            // its via stops plus one. A bus leg with 3 passed stations and a railway leg with 2
            // via stops total 7.
            if (step.getBusLine() != null) {
                stopCount = stopCount + step.getBusLines().get(0).getPassStationNum() + 1;
            }

            if (step.getRailway() != null) {
                stopCount = stopCount + step.getRailway().getViastops().size() + 1;
            }
        }

        totalStops = String.valueOf(stopCount);
        stationStr = totalStops + appContext.getString(R.string.guide_station);

        return stationStr;
    }

    //取地铁图片
    public static BitmapDescriptor getLineAsset(String nameStr){
        BitmapDescriptor bitmapDescriptor;
        String asset;

        // The tests and their order match getLineColor, so a line's marker asset and colour stay
        // paired. A change to one chain needs the same change in the other.
        if (nameStr.contains("1\u53f7\u7ebf") || nameStr.contains("\u516b\u901a\u7ebf")) {
            asset = "line_one.png";
        }

        else if (nameStr.contains("2\u53f7\u7ebf")) {
            asset = "line_two.png";
        }

        else if (nameStr.contains("4\u53f7\u7ebf") && !nameStr.contains("14\u53f7\u7ebf"))  {
            asset = "line_four.png";
        }

        else if (nameStr.contains("5\u53f7\u7ebf") && !nameStr.contains("15\u53f7\u7ebf")) {
            asset = "line_five.png";
        }

        else if (nameStr.contains("6\u53f7\u7ebf") && !nameStr.contains("16\u53f7\u7ebf")) {
            asset = "line_six.png";
        }

        else if (nameStr.contains("7\u53f7\u7ebf")) {
            asset = "line_seven.png";
        }

        else if (nameStr.contains("8\u53f7\u7ebf")) {
            asset = "line_eight.png";
        }

        else if (nameStr.contains("9\u53f7\u7ebf")) {
            asset = "line_nine.png";
        }

        else if (nameStr.contains("10\u53f7\u7ebf")) {
            asset = "line_ten.png";
        }

        else if (nameStr.contains("13\u53f7\u7ebf")) {
            asset = "line_thirteen.png";
        }

        else if (nameStr.contains("14\u53f7\u7ebf")) {
            asset = "line_fourteen.png";
        }

        else if (nameStr.contains("15\u53f7\u7ebf")) {
            asset = "line_fifteen.png";
        }

        else if (nameStr.contains("16\u53f7\u7ebf")) {
            asset = "line_sixteen.png";
        }

        else if (nameStr.contains("\u660c\u5e73\u7ebf"))  {
            asset = "line_changping.png";
        }

        else if (nameStr.contains("\u623f\u5c71\u7ebf")) {
            asset = "line_fangshan.png";
        }

        else if (nameStr.contains("\u673a\u573a\u7ebf")) {
            asset = "line_airport.png";
        }

        else if (nameStr.contains("\u4ea6\u5e84\u7ebf")) {
            asset = "line_yizhuang.png";
        }

        else if (nameStr.contains("\u71d5\u623f\u7ebf")) {
            asset = "line_yanfang.png";
        }

        else if (nameStr.contains("S1\u7ebf")) {
            asset = "line_s_one.png";
        }

        else if (nameStr.contains("\u897f\u90ca\u7ebf")) {
            asset = "line_xijiao.png";
        }

        else {
            asset = "line_bus.png";
        }

        // fromAsset loads the named file from the app's assets folder.
        bitmapDescriptor = BitmapDescriptorFactory.fromAsset(asset);

        return bitmapDescriptor;
    }

    /**
     * 展示公共交通线路，包括地铁和铁路
     */
    public static String describeRoute(List<BusStep> posSteps) {
        if (posSteps == null)
            return String.valueOf("");

        StringBuilder route = new StringBuilder();

        for (BusStep busStep : posSteps) {
            StringBuilder busClause = new StringBuilder();

            // A step's alternative lines are joined with " / ", and the trailing three characters
            // are cut. Lines "A(x)" and "B" give "A / B".
            if (busStep.getBusLines().size() > 0) {
                for (RouteBusLineItem busLine : busStep.getBusLines()) {
                    if (busLine == null) {
                        continue;
                    }

                    String busLineName = busLine.getBusLineName() == null ? "" : busLine.getBusLineName().replaceAll("\\(.*?\\)", "");
                    busClause.append(busLineName).append(" / ");
                }

                if (busClause.length() > 0) {
                    route.append(busClause.substring(0, busClause.length() - 3)).append(" > ");
                }
            }

            if (busStep.getRailway() != null) {
                RouteRailwayItem rail = busStep.getRailway();
                // A railway leg is written as trip(departure - arrival), for example "T(P - Q)".
                String railClause = rail.getTrip() + "(" + rail.getDeparturestop().getName() + " - " + rail.getArrivalstop().getName() + ")";

                route.append(railClause).append(" > ");
            }
        }

        // Steps are joined with " > " and the final three characters are cut, so the example above
        // gives "A / B > T(P - Q)". No clauses gives "".
        return route.length() == 0 ? "" : route.substring(0, route.length() - 3);
    }
}
