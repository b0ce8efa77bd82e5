/*
 * Returns the distance in meters between two report positions, using only latitude and longitude
 * copied into Android Location objects. If either argument is null it returns Float.MAX_VALUE, so
 * that pair compares as farther than any real distance.
 */
package com.elvetro.sdk.support;

import android.location.Location;

import com.elvetro.sdk.LocationReport;

public class LocationDistance {
    public static float distanceBetween(LocationReport.Location a, LocationReport.Location b) {
        float retVal = Float.MAX_VALUE;
        if (a != null && b != null) {
            Location lA = new Location("firstLocation");
            lA.setLatitude(a.lat);
            lA.setLongitude(a.lng);

            Location lB = new Location("secondLocation");
            lB.setLatitude(b.lat);
            lB.setLongitude(b.lng);

            retVal = lA.distanceTo(lB);
        }
        return retVal;
    }
}
