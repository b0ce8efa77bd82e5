package com.elvetro.sdk;

/**
 * Enumeration of all the events that can be sent to the server in the form of Strings.
 */
public enum CSEvent {
    /**
     * Customer is ready for any impending tasks.
     */
    USER_READY("customer-ready"),
    /**
     * Customer is facing difficulties with the actions taken by the merchant associate.
     */
    USER_ISSUE_RAISED("customer-issue-raised"),
    /**
     * Customer's issue with a previous task is resolved now.
     */
    USER_ISSUE_RESOLVED("customer-issue-resolved"),
    /**
     * The user has been located at the site.
     */
    LOCATED_USER_AT_SITE("located-customer-at-site"),
    /**
     * The user could not be located at the site.
     */
    FAILED_TO_LOCATE_USER_AT_SITE("locate-customer-failed"),
    /**
     * User's app is newly launched.
     */
    APPLICATION_LAUNCHED("application-launched"),
    /**
     * User's app is newly resumed.
     */
    APPLICATION_RESUMED("application-resumed"),
    /**
     * User's app is newly backgrounded.
     */
    APPLICATION_BACKGROUNDED("application-backgrounded"),
    /**
     * A tracking identifier was set in the SDK.
     */
    SET_TID("set-tid"),
    /**
     * The tracking identifier got unset.
     */
    UNSET_TID("unset-tid"),
    /**
     * A user has cancelled a trip to a site.
     */
    CANCEL_TRIP("cancel-trip"),
    /**
     * A user has cancelled all the trips to sites.
     */
    CANCEL_ALL_TRIP("cancel-all-trip"),
    /**
     * A user has completed a trip to a site.
     */
    COMPLETE_TRIP("complete-trip"),
    /**
     * A user has completed all the trips to sites.
     */
    COMPLETE_ALL_TRIPS("complete-all-trips"),
    /**
     * Unregister the tracking identifier.
     */
    UNREGISTER_TRACKING_ID("unregister-tracking-id"),
    /**
     * Register the tracking identifier.
     */
    REGISTER_TRACKING_ID("register-tracking-id"),
    /**
     * A user starts a trip to a site.
     */
    START_TRIP("start-trip"),
    /**
     * Validate a tracking token.
     */
    VALIDATE("validate"),
    /**
     * Only the five customer events before APPLICATION_LAUNCHED need a site id and tracking token
     * in sendEvent. These and all other events need just a tracking identifier.
     */
    SEND_DEVICE_CONFIG("send-device-config"),
    FETCH_TRACKED_STORES("fetch-tracked-stores"),
    SEND_LOCATION("send-location"),
    NOTIFY_ASSOCIATE("notify-associate"),
    STORE_NAME_FETCH_FAILED("store-name-fetch-failed"),
    FETCH_LOYALTY_CARD_ERROR("fetch-loyalty-card-error"),
    FETCH_RETAILER_ERROR("fetch-retailer-error"),
    PICKUP_FETCH_ERROR("pickup-fetch-error"),
    PICKUP_TASKS_FETCH("pickup-tasks-fetch"),
    TASK_ACTION_ERROR("task-action-error"),
    PICKUP_TRANSFERRED_TO_CUSTOMER("pickup-transferred-to-customer"),
    CANCEL_PICKUP_ERROR("cancel-pickup-error"),

    /**
     * Error transferring the customer.
     */
    CUSTOMER_TRANSFER_ERROR("customer-transfer-error"),
    FINISHED_TASK("finished-task"),
    BAGS_RETRIEVED("bags-retrieved"),
    PRODUCT_SCAN_ERROR("product-scan-error"),
    OFFLINE_EVENT("offline-event"),
    LOGIN_VALIDATION_ERROR("login-validation-error"),
    PICKUP_PASS_SCAN("pickup-pass-scan"),
    FETCH_AD_LOCATIONS_ERROR("fetch-ad-locations-error"),
    OPS_ACK_WITH_NO_SESSION_TRACKING_IDENTIFIER("ops-ack-with-no-session-tracking-identifier"),
    FETCH_AND_SET_STORE("fetch-and-set-store"),
    LOGIN_ERROR("login-error"),
    STORE_OPS_API_BAD_RESPONSE("store-ops-api-bad-response"),
    STORE_FETCH_ZERO_STORES("store-fetch-zero-stores");


    /**
     * Lower-case, hyphenated string that is sent to the server for this event.
     */
    public final String type;

    /**
     * The type string is the value the server receives. Renaming the constant keeps that value,
     * but changing the string changes it.
     */
    CSEvent(String type) {
        this.type = type;
    }

    /**
     * Returns the wire value, so string formatting and ADStory both use the hyphenated name.
     */
    @Override
    public String toString() {
        return type;
    }
}
