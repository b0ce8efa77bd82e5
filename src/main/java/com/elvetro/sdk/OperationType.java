/*
 * Lists operation outcomes, each carrying a camelCase string that toString returns; for example,
 * SUCCESS prints as success and FAILURE_SITE_ID_NULL prints as failureSiteIdNull.
 */
package com.elvetro.sdk;

public enum OperationType {
    FAILURE_SESSION_VALIDATION("failureSessionValidation"),
    FAILURE_TRACKING_ID_NULL("failureTrackingIdNull"),
    FAILURE_TRACK_TOKENS_NULL("failureTrackTokensNULL"),
    FAILURE_SITE_ID_NULL("failureSiteIdNull"),
    FAILURE_SITE_INSTANCE_NULL("failureSiteInstanceNull"),
    FAILURE_TRACKING_ID_MAX_LENGTH_EXCEEDED("failureTrackingIdMaxLengthExceeded"),
    SUCCESS("success"),
    FAILURE_LOCATIONS_SERVICES_DISABLED("failureLocationsServicesValidation");

    public final String name;

    private OperationType(String s) {
        name = s;
    }

    @Override
    public String toString() {
        return name;
    }
}
