package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' activity recognition API: keeps the PendingIntent that
 * updates go to. There are no motion sensors to read here, so none is sent by itself; an intent
 * carrying ActivityRecognitionResult's extra stands for one.
 */
public class ActivityRecognitionApi {

    private PendingIntent pendingIntent;

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent intent) {
        pendingIntent = intent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent intent) {
        if (intent.equals(pendingIntent)) {
            pendingIntent = null;
        }
    }
}
