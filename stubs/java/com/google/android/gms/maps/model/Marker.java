package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * Stand-in for Google Maps' marker: a position, title, snippet and icon kept on the map.
 * Showing its info window asks the map's info window adapter for the content.
 */
public class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final Consumer<Marker> infoWindow;

    public Marker(MarkerOptions options, Consumer<Marker> infoWindow) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        this.infoWindow = infoWindow;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * The anchor only places the drawn icon, and nothing is drawn.
     */
    public void setAnchor(float anchorU, float anchorV) {
    }

    public void showInfoWindow() {
        infoWindow.accept(this);
    }
}
