package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UI settings. The stand-in map draws no controls and takes no
 * gestures, so the settings change nothing.
 */
public class UiSettings {

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
