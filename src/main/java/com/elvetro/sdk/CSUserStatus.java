package com.elvetro.sdk;

/**
 * Where a user stands on a trip to a site, as the server estimates it.
 */
public enum CSUserStatus {
    IN_TRANSIT,
    APPROACHING,
    ARRIVED,
    /**
     * Arrived, as the user said through notifyMonitoringSessionUserOfArrivalAtSite.
     */
    INITIATED_ARRIVED
}
