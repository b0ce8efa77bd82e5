package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

/**
 * Stand-in for Google Play services' location result: reads back the fix that the fused
 * stand-in put into the update intent.
 */
public class LocationResult {

    private final Location lastLocation;

    private LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Location location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        return new LocationResult(location);
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
