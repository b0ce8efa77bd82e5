package com.elvetro.sdk.support;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps as the server reads them: ISO 8601 in UTC, e.g. "2017-05-31T14:03:07.250Z".
 */
public class Timestamps {

    public static String now() {
        return format(System.currentTimeMillis());
    }

    public static String format(long epochMillis) {
        // A new SimpleDateFormat per call, because the class is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(epochMillis));
    }
}
