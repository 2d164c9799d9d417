// Stand-in for the AMap search SDK (not served): a geocoding answer (the app asks for none).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
