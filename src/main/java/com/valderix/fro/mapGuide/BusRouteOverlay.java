/*
 * Draws a public-transport route on an AMap map. show stores the map and path, splits the path's
 * steps into walk, bus and subway segments, draws each segment as a polyline, then adds start, end
 * and transfer markers and animates the camera to fit. setStart and setEnd must be called before
 * show, because the start marker, the joining of segments and the camera bounds all read those
 * points. lastLatLng is shared state during drawing: it starts at the start point and moves to the
 * end of each drawn segment so the next segment can be joined to it.
 */
package com.valderix.fro.mapGuide;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteBusWalkItem;
import com.amap.api.services.route.WalkStep;
import com.valderix.fro.ExpressApplication;
import com.valderix.fro.R;

import java.util.ArrayList;
import java.util.List;

public class BusRouteOverlay {

    // 用于显示地图路线的类
    private Context context;
    /**
     * Every polyline added to the map, kept so buildBounds can include their points when fitting
     * the camera.
     */
    private List<Polyline> polylines = new ArrayList<>();
    /**
     * Segments in route order, filled by buildSegments and walked by drawSegments.
     */
    private List<BusRouteOverlay.RouteSegment> segments = new ArrayList<>();
    private AMap aMap;
    private LatLng startLatLng;
    private LatLng endLatLng;
    /**
     * End point of the most recently drawn segment, or the start point before any segment is
     * drawn; used to close the gap to the next segment.
     */
    private LatLng lastLatLng;
    private BusPath busPath;

    /**
     * The application context is used only for a string lookup and a colour lookup.
     */
    public BusRouteOverlay() {
        context = ExpressApplication.getInstance().getAppContext();
    }

    /**
     * Does nothing unless both show arguments are non-null. One step can add two segments: first a
     * walk, only when its distance is positive, then a bus or subway ride. A step that walks and
     * then boards therefore adds both segments, in that order.
     */
    private void buildSegments() {
        if (aMap == null) {
            return;
        }
        if (busPath == null) {
            return;
        }
        addStartMarker();
        BusRouteOverlay.RouteSegment segment;
        int segmentNum = 0;
        // segmentNum counts rides, and from the second ride on showStartMarker is true so a
        // transfer marker is drawn. Example: the steps walk, bus, walk, subway give the bus false
        // and the subway true.
        boolean isShowStartMarker = false;
        List<BusStep> busSteps = busPath.getSteps();
        for (int i = 0; i < busSteps.size(); i++) {
            BusStep bussStep = busSteps.get(i);
            if (bussStep.getWalk() != null && bussStep.getWalk().getDistance() > 0) {// 步行线
                segment = new BusRouteOverlay.RouteSegment();
                segment.type = 1;
                segment.walkItem = bussStep.getWalk();
                segments.add(segment);
            }
            if (bussStep.getBusLine() != null) {// 公共汽车
                // Only the first entry of getBusLines is used, both for the type check and for
                // drawing.
                String busLineType = bussStep.getBusLines().get(0).getBusLineType();
                if (segmentNum >= 1) {
                    isShowStartMarker = true;
                }
                segmentNum++;
                // A line is a subway (type 3) when its type text contains the guide_subWayType
                // string; every other line is drawn as a bus (type 2).
                if (busLineType.contains(context.getString(R.string.guide_subWayType))) {
                    segment = new BusRouteOverlay.RouteSegment();
                    segment.type = 3;
                    segment.showStartMarker = isShowStartMarker;
                    segment.subwayItem = bussStep.getBusLines().get(0);
                } else {
                    segment = new BusRouteOverlay.RouteSegment();
                    segment.type = 2;
                    segment.showStartMarker = isShowStartMarker;
                    segment.busItem = bussStep.getBusLines().get(0);
                }
                segments.add(segment);
            }
        }

        // fitCamera comes after drawSegments because it builds its bounds from the filled
        // polylines list.
        drawSegments();
        addEndMarker();
        fitCamera();
    }

    private void addExchangeMarker(LatLng latLng) {
        aMap.addMarker(new MarkerOptions()
                .position(latLng).icon(
                        BitmapDescriptorFactory
                                .fromResource(R.drawable.guide_exchange)));
    }

    /**
     * Appends the line's points in order, converting each service LatLonPoint into a map LatLng.
     */
    private void collectLinePoints(List<LatLng> wayPoints, RouteBusLineItem busLineItem) {
        for (LatLonPoint pathPt : busLineItem.getPolyline()) {
            wayPoints.add(new LatLng(pathPt.getLatitude(), pathPt.getLongitude()));
        }
    }

    /**
     * Concatenates the points of all walk steps, in order, into one list.
     */
    private void collectWalkPoints(List<LatLng> wayPoints, RouteBusWalkItem walkItem) {
        List<WalkStep> steps = walkItem.getSteps();
        for (int i = 0; i < steps.size(); i++) {
            WalkStep step = steps.get(i);
            for (LatLonPoint pLatLonPoint : step.getPolyline()) {
                wayPoints.add(new LatLng(pLatLonPoint.getLatitude(), pLatLonPoint.getLongitude()));
            }
        }
    }

    /**
     * Walking is drawn as a dotted line in the walk colour, and rides are drawn with a texture
     * that GuideUtils picks from the line name. The method also moves lastLatLng forward. For a
     * transfer it marks the first waypoint, which is the previous segment's end whenever
     * drawSegments prepended it.
     */
    private void drawPolyline(List<LatLng> wayPoints, BusRouteOverlay.RouteSegment routeSegment) {
        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.addAll(wayPoints);
        lineOptions.width(16);
        if (routeSegment.type == 1) {// 走路
            lineOptions.setDottedLine(true);//设置是否是虚线
            lineOptions.color(context.getResources().getColor(R.color.blue_title));
        } else {
            RouteBusLineItem routeBusLineItem;
            if (routeSegment.type == 2) {// 公共汽车
                routeBusLineItem = routeSegment.busItem;
            } else {
                // 地铁
                routeBusLineItem = routeSegment.subwayItem;
            }

            List<BitmapDescriptor> list = new ArrayList<>();
            list.add(GuideUtils.getLineAsset(routeBusLineItem.getBusLineName()));
            // The single index 0 points the line at the only texture in the list.
            List<Integer> index = new ArrayList<>();
            index.add(0);
            lineOptions.setCustomTextureList(list);
            lineOptions.setCustomTextureIndex(index);
            lineOptions.setUseTexture(true);
        }

        Polyline polyline = aMap.addPolyline(lineOptions);
        if (polyline != null) {
            polylines.add(polyline);
        }

        // Remembers this segment's end so drawSegments can connect the next segment to it.
        lastLatLng = wayPoints.get(wayPoints.size() - 1);
        if (routeSegment.showStartMarker) {
            addExchangeMarker(wayPoints.get(0));
        }

    }

    /**
     * Draws the segments in order and joins them. Every segment except the last gets lastLatLng
     * prepended when its first point differs from it. The last segment gets endLatLng appended
     * when its last point differs from it.
     */
    private void drawSegments() {
        List<LatLng> wayPoints = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            BusRouteOverlay.RouteSegment segment = segments.get(i);

            RouteBusLineItem routeBusLineItem;
            wayPoints.clear();
            switch (segment.type) {
                case 1:
                    collectWalkPoints(wayPoints, segment.walkItem);
                    break;
                case 2:
                    routeBusLineItem = segment.busItem;
                    collectLinePoints(wayPoints, routeBusLineItem);
                    break;
                case 3:
                    routeBusLineItem = segment.subwayItem;
                    collectLinePoints(wayPoints, routeBusLineItem);
                    break;
                default:
                    break;
            }

            // A segment with no points stops the loop, so neither it nor any later segment is
            // drawn; buildSegments still adds the end marker and fits the camera.
            if (wayPoints.size() == 0) {
                return;
            }
            // Example: with only one segment, i is 0 and equals size - 1, so only endLatLng is
            // added and the start point is not joined.
            if (i == segments.size() - 1) {
                if (!endLatLng.equals(wayPoints.get(wayPoints.size() - 1))) {
                    wayPoints.add(endLatLng);
                }
            } else {
                if (!lastLatLng.equals(wayPoints.get(0))) {
                    wayPoints.add(0, lastLatLng);
                }
            }
            drawPolyline(wayPoints, segment);
        }
    }

    private void addEndMarker() {
        aMap.addMarker(new MarkerOptions()
                .position(endLatLng)
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.guide_end)));
    }

    private void addStartMarker() {
        aMap.addMarker(new MarkerOptions()
                .position(startLatLng)
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.guide_start)));
        // A copy of the start point seeds lastLatLng so the first segment can be joined to it.
        lastLatLng = new LatLng(startLatLng.latitude, startLatLng.longitude);
    }

    /**
     * Skips when the start point or the map is missing. Any error from building the bounds or
     * animating is printed, and the camera stays where it was.
     */
    private void fitCamera() {
        if (startLatLng == null) {
            return;
        }
        if (aMap == null) {
            return;
        }
        try {
            LatLngBounds bounds = buildBounds();
            // The 50 is the padding kept around the bounds.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    50));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The bounds cover the start, the end and every drawn polyline point, so the whole route fits
     * even where it bends outside the box between start and end.
     */
    private LatLngBounds buildBounds() {
        LatLngBounds.Builder b = LatLngBounds.builder();
        b.include(new LatLng(startLatLng.latitude, startLatLng.longitude));
        b.include(new LatLng(endLatLng.latitude, endLatLng.longitude));
        for (Polyline polyline : polylines) {
            for (LatLng latLng : polyline.getPoints()) {
                b.include(latLng);
            }
        }

        return b.build();
    }

    public void setStart(double startLat, double startLon) {
        startLatLng = new LatLng(startLat, startLon);
    }

    /**
     * Drawing happens at once on the given map, so setStart and setEnd must already have been
     * called.
     */
    public void show(BusPath busPath, AMap aMap) {
        this.aMap = aMap;
        this.busPath = busPath;
        buildSegments();
    }

    public void setEnd(double endLat, double endLon) {
        endLatLng = new LatLng(endLat, endLon);
    }

    /**
     * One drawable piece of the route. Type 1 is walking with walkItem set, type 2 is a bus with
     * busItem set, and type 3 is a subway with subwayItem set; showStartMarker asks for a transfer
     * marker at the segment's start.
     */
    public class RouteSegment {
        public RouteBusWalkItem walkItem = null;
        public RouteBusLineItem busItem = null;
        public RouteBusLineItem subwayItem = null;
        public int type = 1;
        public boolean showStartMarker = false;
    }
}
