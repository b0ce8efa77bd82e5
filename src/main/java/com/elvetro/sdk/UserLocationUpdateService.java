/*
 * Handles each forwarded broadcast by asking LocationApi to refresh the monitored site's data for
 * the current tracking identifier, with replies going to UserLocationUpdateCallback. When the app
 * package name or the tracking identifier is empty, the request is skipped and only a debug line
 * is logged.
 */
package com.elvetro.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

public class UserLocationUpdateService extends IntentService {
    public UserLocationUpdateService() {
        super("UserLocUpdateService");
    }

    @Override
    protected synchronized void onHandleIntent(Intent intent) {
        String appId = CSMonitoringSessionImpl.getImpl().getAppPackageName();
        String tid = CSMonitoringSession.getImpl().getTrackingIdentifier();
        if (TextUtils.isEmpty(appId)) {
            Log.d("UserLocUpdateService", "Cannot fetch location update as app id is invalid");
        } else if (TextUtils.isEmpty(tid)) {
            Log.d("UserLocUpdateService", "Cannot fetch location update as tid is invalid");
        } else {
            // Only the package name, tracking identifier and subscription are filled in; the site
            // id travels as a separate argument to refresh.
            ADData fetchTrackData = new ADData(CSMonitoringSessionImpl.getImpl().getAppPackageName(), CSMonitoringSession.getImpl().getTrackingIdentifier(), null, CSMonitoringSessionImpl.getImpl().getSubscription(),
                    null, null,
                    null, null, null, null,
                    null, null, null, null);

            LocationApi.getClient().refresh(fetchTrackData, CSMonitoringSessionImpl.getImpl().getSiteId(), new UserLocationUpdateCallback(this));
        }
        // Reached on both the skipped and the sent paths, so the wakeful start made by
        // UserLocationUpdateReceiver is completed either way.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
