package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' circle options.
 */
public class CircleOptions {

    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /**
     * In metres.
     */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /**
     * The stroke is only drawn, and nothing is drawn.
     */
    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
