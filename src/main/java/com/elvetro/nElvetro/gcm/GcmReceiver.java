package com.elvetro.nElvetro.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each push and registration broadcast on to GcmService, keeping the device awake until
 * the service has handled it.
 */
public class GcmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GcmService.class)));
        setResultCode(Activity.RESULT_OK);
    }
}
