/*
 * Connects to the Google Play services location API. Once connected with a location permission, it
 * stores the last known location on the app and asks the fused provider to send further fixes as
 * broadcasts to LocationReceiver. The intended order is connectLocationServices, which builds and
 * connects the client, then onConnected, which sets mLocationConnected and calls
 * updateLocationRequest. updateLocationRequest does nothing until that flag is set. Suspension or
 * failure clears the flag, so later requests are ignored until a new connection succeeds.
 */
package com.elvetro.nElvetro.content;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.elvetro.nElvetro.app.Elvetro;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationGetter implements GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener {

    private final PendingIntent mLocationIntent;

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private long mInterval = 60 * 60 * 1000;

    /**
     * Balanced power priority, applied to each request built in updateLocationRequest.
     */
    private int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    private GoogleApiClient mApiClient;

    /**
     * Set in onConnected only when a permission check passes; cleared on suspension or failure.
     */
    private boolean mLocationConnected;

    public LocationGetter() {
        Intent locationIntent = new Intent(Elvetro.getApp(), LocationReceiver.class);
        // FLAG_MUTABLE lets the system add the location extra when it fires the broadcast; with
        // FLAG_UPDATE_CURRENT, the same request code reuses the matching pending intent.
        mLocationIntent = PendingIntent.getBroadcast(Elvetro.getApp(), 111, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public void connectLocationServices() {
        // Without usable Play services no client is created here, but a client built on an earlier
        // call is still used below.
        if (servicesConnected()) {
            if (mApiClient == null) {
                mApiClient = new GoogleApiClient.Builder(Elvetro.getApp())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
        }

        if (mApiClient != null) {
            // Three cases: an idle client starts connecting and later reports to onConnected or
            // onConnectionFailed; a connected one reruns onConnected at once with a null bundle; a
            // connecting one is left to finish.
            if (!mApiClient.isConnected() && !mApiClient.isConnecting()) {
                mApiClient.connect();
            } else if (mApiClient.isConnected()) {
                onConnected(null);
            }
        }
    }

    public void updateLocationRequest() {
        if (mLocationConnected) {
            // Asks for a fix about once an hour, accepts fixes as often as every 5000 ms when they
            // are available anyway, and only after a move of at least 2 metres.
            LocationRequest request = new LocationRequest();
            request.setPriority(mPriority);
            request.setSmallestDisplacement(2.0f);
            request.setInterval(60 * 60 * 1000);
            request.setFastestInterval(5000);

            // On API 23 and above the request is skipped unless fine location is granted; coarse
            // alone is not enough here, although onConnected accepts it.
            if (android.os.Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(Elvetro.getApp().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                // fine location not granted: no updates are requested
            } else {
                // Fixes arrive through mLocationIntent, not through a listener, so
                // LocationReceiver gets them without any callback object held here.
                LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, request, mLocationIntent);
            }

        }
    }

    private boolean servicesConnected() {

        // Any result other than SUCCESS counts as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Elvetro.getApp());

        return resultCode == ConnectionResult.SUCCESS;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only proceed when a location permission has been granted

        if (ActivityCompat.checkSelfPermission(Elvetro.getApp(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(Elvetro.getApp(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d("LocationWatcher","onConnected");
            mLocationConnected = true;
            // May be null when the provider has no cached fix; then only the repeating request is
            // registered.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
            if (location != null)
            {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                // A fix with zero latitude or longitude is not stored; fixes delivered through
                // LocationReceiver are not filtered this way.
                if (lat != 0 && lng != 0) {
                    Elvetro.getApp().setLocation(location);
                }
            }
            updateLocationRequest();
        } else {
            Log.d("LocationWatcher","no Permission Granted");
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("LocationWatcher","onConnectionSuspended");
        mLocationConnected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("LocationWatcher","onConnectionFailed");
        mLocationConnected = false;
    }
}
