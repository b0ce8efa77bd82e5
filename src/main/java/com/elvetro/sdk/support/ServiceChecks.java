/*
 * Holds two checks used by the SDK. isLocationEnabled reads the context stored by SdkConfig, so
 * SdkConfig.init must have run first. toErrorCode maps a Retrofit failure to a CSErrorCode, using
 * the server's error message when the body has one and otherwise the HTTP status.
 */
package com.elvetro.sdk.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elvetro.sdk.CSErrorCode;
import com.elvetro.sdk.RestError;
import com.elvetro.sdk.config.SdkConfig;

import retrofit.RetrofitError;

public class ServiceChecks {

    /**
     *  Determine whether service is available on the device to provide location data
     *
     *  return true if Location Services System Setting is on and, from Android Marshmallow on, the app has
     *  permission to access both fine and coarse location, otherwise false
     */
    public static boolean isLocationEnabled() {
        boolean retVal = false;
        Context context = SdkConfig.getInstance().getContext();
        if (context != null) {
            // From KitKat on, the single LOCATION_MODE setting decides; if the setting cannot be
            // found, location counts as disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Location Services System setting
                try {
                    if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE)
                            == Settings.Secure.LOCATION_MODE_OFF) {
                        return retVal;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    return retVal;
                }

            } else {
                // Before KitKat, location counts as on if any provider is listed; a null or empty
                // list means none is.
                String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (TextUtils.isEmpty(locationProviders)) {
                    return retVal;
                }
            }

            // From Android Marshmallow on, the app must also hold both the ACCESS_FINE_LOCATION and the
            //  ACCESS_COARSE_LOCATION runtime permissions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Maps the known server error strings to specific codes, so "ad-unknown-site-id" and
     * "ad-start-track-at-invalid-site" both give INVALID_SITE. Any other message that is not empty
     * gives UNKNOWN, even on a 401 response.
     */
    public static CSErrorCode toErrorCode(RetrofitError error) {
        CSErrorCode retVal;
        String errorCode;

        if (error != null) {
            // The error body is parsed as RestError; if it cannot be parsed or has no details,
            // errorCode stays null and the status check below decides.
            RestError restError = (RestError)error.getBodyAs(RestError.class);
            errorCode = restError != null && restError.getDetails() != null ? restError.getDetails().getErrorMessage(): null;

            if ((errorCode != null) && (!errorCode.isEmpty())) {
                if (errorCode.equals("ad-unknown-app-id")) {
                    retVal = CSErrorCode.UNKNOWN_APP_ID;
                } else if (errorCode.equals("ad-unknown-site-id") ||
                        errorCode.equals("ad-start-track-at-invalid-site")) {
                    retVal = CSErrorCode.INVALID_SITE;
                } else if (errorCode.equals("ad-invalid-tid-format")) {
                    retVal = CSErrorCode.TRACKING_IDENTIFIER_INVALID;
                } else if (errorCode.equals("ad-trip-limit-exceeded")) {
                    retVal = CSErrorCode.TRIP_LIMIT_EXCEEDED;
                } else if (errorCode.equals("ad-too-many-destinations")) {
                    retVal = CSErrorCode.TOO_MANY_SITES;
                } else if (errorCode.equals("ad-start-track-with-track-token-already-terminated")) {
                    retVal = CSErrorCode.TRACK_TOKEN_ALREADY_USED;
                } else {
                    retVal = CSErrorCode.UNKNOWN;
                }
            } else {
                // Only when the body carries no message do 401 and 403 map to UNAUTHORIZED; a
                // failure with no response at all gives UNKNOWN.
                if (error.getResponse() != null && (error.getResponse().getStatus() == 403 || error.getResponse().getStatus() == 401)) {
                    retVal = CSErrorCode.UNAUTHORIZED;
                } else {
                    retVal = CSErrorCode.UNKNOWN;
                }
            }

        } else {
            // A null error also gives UNKNOWN instead of throwing.
            retVal = CSErrorCode.UNKNOWN;
        }

        return retVal;
    }
}
