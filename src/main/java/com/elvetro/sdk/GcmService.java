/*
 * Handles push intents on the IntentService worker thread. Registration results update the stored
 * registration id, and data messages that carry a cscmd code drive the user session. The wake lock
 * taken by GcmReceiver is released in a finally block, so it is freed even if handling throws or
 * the action matches neither case.
 */
package com.elvetro.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.elvetro.sdk.support.PushRegistration;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmService extends IntentService {

    public GcmService() {
        super("GcmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
                handleRegistration(intent);
            } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                handleMessage(intent);
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * An error extra takes precedence and is only logged; otherwise a registration id is stored,
     * or an unregistered extra clears the stored id.
     */
    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        if (error != null) {
            Log.e("GcmService", "Error : " + intent.getStringExtra("error"));
        } else if (registrationId != null) {
            PushRegistration.setRegistrationId(registrationId);
        } else if (intent.getStringExtra("unregistered") != null) {
            PushRegistration.setRegistrationId(null);
        }
    }

    private void handleMessage(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Log.d("GcmService", "gcm: " + messageType + " " + intent.getStringExtra("cscmd"));
        // Only regular messages are acted on; other message types are just logged.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            String command = intent.getStringExtra("cscmd");
            if (command != null) {
                // Code 2 resumes and code 3 stops location reports, and code 100 sends the device
                // configuration; each is skipped while CSUserSession has not been initialized, and
                // unknown codes are logged.
                switch (command) {
                    case "2": // resumeLocationReports
                        Log.d("GcmService", "RADLOG : command resumeLocationReports");
                        if (CSUserSession.getImpl() != null) {
                            CSUserSession.getImpl().resumeLocationReports();
                        }
                        break;
                    case "3":   // stopLocationReports
                        if (CSUserSession.getImpl() != null) {
                            CSUserSession.getImpl().stopLocationReports();
                        }
                        break;
                    case "100":
                        if (CSUserSession.getImpl() != null) {
                            CSUserSession.getImpl().sendDeviceConfig();
                        }
                        break;
                    default:
                        Log.d("GcmService", "unknown command: " + command);
                        break;

                }
            }
        }
    }
}
