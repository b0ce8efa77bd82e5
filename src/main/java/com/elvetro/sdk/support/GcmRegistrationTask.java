/*
 * Registers the device with Google Cloud Messaging on a background thread and keeps the result in
 * PushRegistration's static fields. doInBackground fetches the registration ID for the sender and
 * the app's versionCode. onPostExecute then saves both to preferences through PushRegistration.
 * Errors are logged and not rethrown, so the save still runs with whatever the static fields held
 * before.
 */
package com.elvetro.sdk.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

final class GcmRegistrationTask extends AsyncTask<Void, Void, Void> {
    final Context context;

    // The sender ID used to register with Google Cloud Messaging.
    final String senderId;

    final SharedPreferences preferences;

    GcmRegistrationTask(Context context, String senderId, SharedPreferences preferences) {
        this.context = context;
        this.senderId = senderId;
        this.preferences = preferences;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            if (gcm != null) {
                // Obtain the GCM registration ID using the Sender ID.
                PushRegistration.registrationId = gcm.register(senderId);
            }

            // The version is read even when no GCM instance was returned, so the saved version may
            // sit beside an older registration ID.
            try {
                PushRegistration.appVersion = context.getPackageManager().
                        getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } catch (IOException | SecurityException | NullPointerException e) {
            Log.e("PushNotificationExt", "gcm", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        finishRegistration(aVoid);
    }

    /**
     * Saves both static fields together, whatever the background step managed to set.
     */
    protected void finishRegistration(Void aVoid) {
        super.onPostExecute(aVoid);
        // Store registration information so we don't need to register again.
        PushRegistration.saveToPreferences(preferences);
    }
}
