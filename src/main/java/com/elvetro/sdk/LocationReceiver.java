package com.elvetro.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Handler for incoming broadcast intents.
 * <p>
 * Forwards each received intent, with its extras, to {@link LocationService} while holding a wake lock.
 */
public class LocationReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copies only the extras. The incoming action and data do not reach LocationService.
        Intent newIntent = new Intent(context, LocationService.class);
        newIntent.putExtras(intent);
        startWakefulService(context, newIntent);
    }
}
