/*
 * Sends messages to Android's log under one tag, at info level once enableInfoLogging has been
 * called and at error level while errorEnabled is true.
 */
package com.elvetro.sdk.support;

import android.util.Log;

public class LogBridge {

    private static boolean infoEnabled = false;
    private static boolean errorEnabled = false;

    public static void log(String msg) {
        if (infoEnabled)
            Log.i("LogBackExtensions", msg);
        if (errorEnabled)
            Log.e("LogBackExtensions", msg);
    }

    public static void enableInfoLogging() {
        infoEnabled = true;
    }
}
