package com.valderix.fro.expressUser.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;

/**
 * Checks whether the device offers GPS and has it switched on, and opens the system location
 * settings screen from a fragment so the user can turn it on.
 */
public final class LocationUtils {
    public static String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    public static void openLocationSettings(Fragment fragment) {
        fragment.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The settings screen's result comes back to the fragment's onActivityResult under the given
     * request code.
     */
    public static void openLocationSettingsForResult(Fragment fragment, int code) {
        fragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), code);
    }

    /**
     * This asks whether the GPS provider exists at all, while isGpsEnabled asks whether it is
     * switched on; both answer false when no LocationManager is available.
     */
    public static boolean hasGpsProvider(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
