package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter, a reporting service that is not here: reports
 * go to the log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception reported", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "User identifier: " + identifier);
    }
}
