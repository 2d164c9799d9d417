package com.valderix.fro.user.request;

/**
 * One saved address of the location picker, stored as JSON lists by PrefStore per direction. The
 * coordinates are kept as text. key and hash are both "lat_lon", e.g. "39.9_116.4": the picker
 * compares rows by key, PrefStore finds duplicates by hash.
 */
public class AddressRequest {

    public String location = "";
    public String house = "";
    public String lat = "";
    public String lon = "";
    public String key = "";
    public String hash = "";

    public AddressRequest(String location, String house, String lat, String lon) {
        this.location = location;
        this.house = house;
        this.lat = lat;
        this.lon = lon;
        this.key = lat + "_" + lon;
        this.hash = key;
    }

    public String getLocation() {
        return location;
    }

    public String getHouse() {
        return house;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getKey() {
        return key;
    }
}
