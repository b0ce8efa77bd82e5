package com.elvetro.sdk;

/**
 * Why a request failed. Carried as the data of a FAILURE event on the session's event bus.
 */
public enum CSErrorCode {
    TRACKING_IDENTIFIER_INVALID,
    INVALID_SITE_INSTANCE,
    NO_TRACK_TOKENS_FOR_SITE,
    NOT_AUTHENTICATED,
    LOCATION_NOT_AUTHORIZED,
    UNKNOWN_APP_ID,
    INVALID_SITE,
    TRIP_LIMIT_EXCEEDED,
    TOO_MANY_SITES,
    TRACK_TOKEN_ALREADY_USED,
    UNAUTHORIZED,
    UNKNOWN
}
