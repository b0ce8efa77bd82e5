package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' geofencing API: keeps the geofences and the PendingIntent
 * they report to. Nothing here watches them, so no transition is sent by itself; an intent
 * carrying GeofencingEvent's extras stands for one.
 */
public class GeofencingApi {

    private final List<Geofence> geofences = new ArrayList<>();
    private PendingIntent pendingIntent;

    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent intent) {
        this.geofences.addAll(geofences);
        pendingIntent = intent;
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent intent) {
        if (intent.equals(pendingIntent)) {
            geofences.clear();
            pendingIntent = null;
        }
    }
}
