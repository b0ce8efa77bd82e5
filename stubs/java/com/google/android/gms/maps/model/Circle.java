package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' circle: a centre and a radius in metres kept on the map.
 */
public class Circle {

    private final LatLng center;
    private final double radius;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
