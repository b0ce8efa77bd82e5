package com.localytics.android;

import android.util.Log;

/**
 * Stand-in for Localytics, an analytics and push service that is not here: calls go to the log.
 */
public final class Localytics {

    private Localytics() {
    }

    public static void registerPush(String senderId) {
        Log.d("Localytics", "Push registered for sender " + senderId);
    }
}
