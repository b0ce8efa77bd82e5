/*
 * Receives the fused location broadcasts and stores each delivered fix on the application object;
 * broadcasts without the location extra are ignored.
 */
package com.elvetro.nElvetro.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.elvetro.nElvetro.app.Elvetro;

public class LocationReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("com.google.android.location.LOCATION")){
            Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
            Elvetro.getApp().setLocation(location);
        }
    }
}
