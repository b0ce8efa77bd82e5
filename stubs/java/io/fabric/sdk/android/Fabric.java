package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, which starts reporting kits such as Crashlytics. Their stand-ins need no
 * start, so this only logs.
 */
public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d("Fabric", "Started " + kit.getClass().getSimpleName());
        }
    }
}
