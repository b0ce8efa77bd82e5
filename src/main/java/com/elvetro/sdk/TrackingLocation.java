/*
 * Represents one tracked store read from the server, with its id, inner radius, tokens, beacon ids
 * and coordinates.
 */
package com.elvetro.sdk;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrackingLocation {
    @SerializedName("site_csin")
    public String csin;
    public double innerRadius;

    @SuppressWarnings("unused")
    public List<Object> trackTokens = null;

    public boolean valid = true;
    @SuppressWarnings("unused")
    public List<Object> beaconIds;

    @SuppressWarnings("unused")
    @SerializedName("i_am_here_permitted")
    public boolean canNotifyMonitoringSessionUser;

    public transient Location mLocation;
    /**
     * Builds an Android Location from geo on the first call and caches it in mLocation, which is
     * transient so Gson skips it. If geo is null, the cached location keeps zero coordinates, and
     * later changes to geo are not reflected.
     */
    public Location getLocation() {
        if(mLocation == null) {
            mLocation = new Location("elvetro");
            if(geo != null) {
                mLocation.setLatitude(geo.lat);
                mLocation.setLongitude(geo.lng);
            }
        }
        return mLocation;
    }

    @SuppressWarnings("unused")
    public Geo geo;

    class Geo {
        public double lat;
        public double lng;
    }
}
