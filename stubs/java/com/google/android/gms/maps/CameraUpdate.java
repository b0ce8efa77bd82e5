package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' camera update: either a target and zoom, or bounds to fit into the
 * map view with padding.
 */
public final class CameraUpdate {

    private static final float MAX_ZOOM = 21;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update on the given map. Bounds get the largest zoom at which they
     * fit; a map with no room left inside the padding can't fit them and throws, like the real
     * map.
     */
    CameraPosition apply(GoogleMap map) {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        int width = map.view.getWidth() - 2 * padding;
        int height = map.view.getHeight() - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map view too small for padding " + padding);
        }
        double north = GoogleMap.worldY(bounds.northeast.latitude);
        double south = GoogleMap.worldY(bounds.southwest.latitude);
        double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double worldSize = Math.min(width / spanX, height / (south - north));
        double fitZoom = Math.log(worldSize / map.worldSize(0)) / Math.log(2);
        LatLng center = new LatLng(GoogleMap.latitude((north + south) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(center, (float) Math.max(0, Math.min(MAX_ZOOM, fitZoom)));
    }
}
