// Stand-in for the AMap search SDK (not served): route planning, a remote service.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.Places;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Answers on the main looper with routes of straight legs between the points it is given.
 */
public class RouteSearch {
    public static final int BusDefault = 0;
    private static final float WALK_SPEED = 1.2f, BUS_SPEED = 5.5f; // metres per second

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from, to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        private final List<LatLonPoint> passedBy;

        /**
         * Only the endpoints and passed points are kept; mode, avoid polygons and avoid road are
         * ignored, though the SDK uses them to choose and shape the route.
         */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedBy,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.passedBy = passedBy;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    public static class BusRouteQuery {
        private final FromAndTo fromAndTo;

        /**
         * Mode, city and night flag are ignored here, though the SDK plans with them.
         */
        public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
            this.fromAndTo = fromAndTo;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /** One path: a straight leg from the start through each passed point to the end. */
    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        List<LatLonPoint> points = new ArrayList<>();
        points.add(query.fromAndTo.from);
        if (query.passedBy != null) points.addAll(query.passedBy);
        points.add(query.fromAndTo.to);
        List<DriveStep> steps = new ArrayList<>();
        // Each leg is a straight two-point line, whereas the SDK's drive steps follow roads.
        for (int i = 1; i < points.size(); i++) steps.add(new DriveStep(Arrays.asList(points.get(i - 1), points.get(i))));
        DriveRouteResult result = new DriveRouteResult(query, Collections.singletonList(new DrivePath(steps)));
        main.post(() -> {
            if (listener != null) listener.onDriveRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    /**
     * One path: walk to the listed place nearest the start, ride a non-stop bus (2 yuan) to the
     * place nearest the end, walk on. No path when both are the same place.
     */
    public void calculateBusRouteAsyn(BusRouteQuery query) {
        LatLonPoint from = query.fromAndTo.from, to = query.fromAndTo.to;
        PoiItem board = Places.nearest(from).get(0), alight = Places.nearest(to).get(0);
        List<BusPath> paths = new ArrayList<>();
        if (!board.getTitle().equals(alight.getTitle())) {
            RouteBusWalkItem walkIn = walk(from, board.getLatLonPoint()), walkOut = walk(alight.getLatLonPoint(), to);
            float ride = Places.distance(board.getLatLonPoint(), alight.getLatLonPoint());
            RouteBusLineItem line = new RouteBusLineItem("Bus 1(" + board.getTitle() + "--" + alight.getTitle() + ")", "Bus", new BusStationItem(board.getTitle()),
                    new BusStationItem(alight.getTitle()), Arrays.asList(board.getLatLonPoint(), alight.getLatLonPoint()), ride / BUS_SPEED);
            List<BusStep> steps = Arrays.asList(new BusStep(walkIn, Collections.singletonList(line)),
                    new BusStep(walkOut, Collections.<RouteBusLineItem>emptyList()));
            paths.add(new BusPath(steps, walkIn.getDuration() + walkOut.getDuration() + (long) line.getDuration(),
                    walkIn.getDistance() + walkOut.getDistance(), 2));
        }
        BusRouteResult result = new BusRouteResult(paths);
        main.post(() -> {
            if (listener != null) listener.onBusRouteSearched(result, AMapException.CODE_AMAP_SUCCESS);
        });
    }

    private static RouteBusWalkItem walk(LatLonPoint a, LatLonPoint b) {
        float d = Places.distance(a, b);
        return new RouteBusWalkItem(Collections.singletonList(new WalkStep(Arrays.asList(a, b))), d, (long) (d / WALK_SPEED));
    }
}
