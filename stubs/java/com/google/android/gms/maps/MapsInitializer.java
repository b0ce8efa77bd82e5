package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Maps' initializer. The stand-in map needs no setup, so there is nothing
 * to do.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
