package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location request. The fused stand-in passes on the fixes
 * that Android's providers make, so only the fastest interval and the smallest displacement,
 * which limit how often a fix is passed on, take effect.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long fastestInterval;
    float smallestDisplacement;

    /**
     * No provider is started for the request, so the priority has nothing to choose.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * No provider is started for the request, so there is no rate to ask it for.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
