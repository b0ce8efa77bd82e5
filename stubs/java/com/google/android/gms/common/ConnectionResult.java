package com.google.android.gms.common;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play services' connection result: carries a status code, SUCCESS or an
 * error.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
