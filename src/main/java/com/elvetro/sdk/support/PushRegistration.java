/*
 * Holds the push registration ID and app version in static fields that GcmRegistrationTask fills
 * in the background. register skips the task only when an ID is present and appVersion is -1.
 * saveToPreferences writes both values under app_version and registration_id, using apply so the
 * write finishes in the background.
 */
package com.elvetro.sdk.support;

import android.content.Context;
import android.content.SharedPreferences;

public class PushRegistration {
    static String registrationId;
    static int appVersion;

    static void saveToPreferences(SharedPreferences preferences) {
        preferences.edit()
                .putInt("app_version", appVersion)
                .putString("registration_id", registrationId)
                .apply();
    }

    /**
     * Assigns only when the new ID differs from the current one.
     */
    public static void setRegistrationId(String regId) {
        if (!StringUtils.equal(registrationId, regId)) {
            registrationId = regId;
        }
    }

    public static String getRegistrationId() {
        return registrationId;
    }

    public static void register(Context context, String senderId, SharedPreferences preferences) {
        if (registrationId == null || appVersion != -1) {
            new GcmRegistrationTask(context, senderId, preferences).execute();
        }
    }
}
