// Stand-in for the AMap search SDK (not served): a walking route answer (the app asks for none).
package com.amap.api.services.route;

public class WalkRouteResult {
}
