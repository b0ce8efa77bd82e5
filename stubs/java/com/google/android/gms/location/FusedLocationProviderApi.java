package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location API: hands on to Android's LocationManager.
 * Updates listen to the passive provider, which gets the fixes of every provider, and each fix is
 * sent through the caller's PendingIntent under KEY_LOCATION_CHANGED, where LocationResult and
 * the app's receiver read it.
 */
public class FusedLocationProviderApi {

    static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final Map<PendingIntent, LocationListener> listeners = new HashMap<>();

    /**
     * The newest last known fix of any provider, or null when there is none.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }

    /**
     * A new request for the same PendingIntent replaces the earlier one. Fixes come at most once
     * per fastest interval and after the smallest displacement.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        removeLocationUpdates(client, intent);
        Context context = client.getContext();
        LocationManager manager = locationManager(client);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                try {
                    intent.send(context, 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(client, intent);
                }
            }
        };
        listeners.put(intent, listener);
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.fastestInterval,
                request.smallestDisplacement, listener, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        LocationListener listener = listeners.remove(intent);
        if (listener != null) {
            locationManager(client).removeUpdates(listener);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
