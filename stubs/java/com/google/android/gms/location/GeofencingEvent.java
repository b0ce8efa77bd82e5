package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' geofencing event: reads a transition from the intent's
 * extras "geofence_transition" (int), "geofence_request_ids" (string list),
 * "geofence_location" (Location) and "geofence_error_code" (int, absent when there is no error).
 */
public class GeofencingEvent {

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra("geofence_error_code", -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra("geofence_transition", -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        List<String> ids = intent.getStringArrayListExtra("geofence_request_ids");
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra("geofence_location");
    }
}
