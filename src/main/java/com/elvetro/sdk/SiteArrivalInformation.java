/*
 * Holds the open trips and estimates read from a site arrival reply; either list is null when it
 * is absent from the data.
 */
package com.elvetro.sdk;

import java.util.List;

public class SiteArrivalInformation {
    @SuppressWarnings("unused")
    private List<OpenTrip> openTrips = null;
    @SuppressWarnings("unused")
    private List<Estimate> estimates;

    List<OpenTrip> getOpenTrips() {
        return openTrips;
    }

    List<Estimate> getEstimates() {
        return estimates;
    }
}
