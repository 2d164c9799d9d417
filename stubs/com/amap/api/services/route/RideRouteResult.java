// Stand-in for the AMap search SDK (not served): a riding route answer (the app asks for none).
package com.amap.api.services.route;

public class RideRouteResult {
}
