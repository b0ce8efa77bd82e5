/*
 * Redirects each received broadcast to GcmService in this app's package, holding a wake lock that
 * GcmService releases after handling the intent.
 */
package com.elvetro.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports the broadcast as handled with RESULT_OK.
        setResultCode(Activity.RESULT_OK);
    }
}
