package com.elvetro.sdk;

/**
 * Types of the "__VISUAL:" debug log entries.
 */
enum LogEventType {
    VLTypeAddTrackingForStore("add-tracking-for-store"),
    VLTypeGeoFenceEnter("geofence-enter"),
    VLTypeSendLocation("send-location");

    final String type;

    LogEventType(String type) {
        this.type = type;
    }
}
