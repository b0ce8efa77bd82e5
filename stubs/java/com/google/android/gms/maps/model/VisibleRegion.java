package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' visible region: the bounds that the map view shows.
 */
public class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
