/*
 * Carries one user's status relative to one site, as built from server estimates. Fields are
 * written only through package-private setters, mostly by prepareUserLocationObjectFromEstimates.
 * That method turns each Estimate in a SiteArrivalInformation into one update and merges in trip
 * and customer details from the open trip that shares its tracking identifier.
 */
package com.elvetro.sdk;

import android.location.Location;

import com.elvetro.sdk.event.EventBus;
import com.elvetro.sdk.model.CSUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This holds the status information of a user for a site.
 */
public class CSUserStatusUpdate {

    private CSUserInfo customerInfo;
    private Location location;
    private String trackingIdentifier;
    private String siteCsin;
    private int distance;
    private String lastUpdateTimeStamp;
    private String opsAcknowledegedTimeStamp;
    private String opsTrackingIdentifier;
    private List<Object> tripsInfo;
    private CSUserStatus userStatus;
    private EventBus eventBus;
    /**
     * Estimated time of arrival in seconds, as reported by the estimate.
     */
    private float eta;
    /**
     * True only when the server acknowledged the estimate's current status; see
     * Estimate.hasSiteOpsAcknowledgedRequest.
     */
    private boolean hasSiteOpsAcknowledgedRequest;
    private String acknowledgedToken;

    /**
     * Sets the tracking identifier of the user.
     * @param trackingIdentifier
     */
    void setTrackingIdentifier(String trackingIdentifier) {
        this.trackingIdentifier = trackingIdentifier;
    }

    /**
     * @param distance
     * Sets the distance from the site.
     */
    void setDistance(int distance) {
        this.distance = distance;
    }
    /**
     * Sets the CSIN for the corresponding site
     * @param siteCsin
     */
    void setSiteCsin(String siteCsin) {
        this.siteCsin = siteCsin;
    }

    void setLocation(Location location) {

        this.location = location;
    }

    void setCustomerInfo(CSUserInfo customerInfo){
        this.customerInfo = customerInfo;
    }

    void setOpsTrackingIdentifier(String opsTrackingIdentifier){
        this.opsTrackingIdentifier = opsTrackingIdentifier;
    }

    void setLastUpdateTimeStamp(String timeStamp) {
        this.lastUpdateTimeStamp = timeStamp;
    }

    void setOpsAcknowledegedTimeStamp(String opsAcknowledegedTimeStamp) {
        this.opsAcknowledegedTimeStamp = opsAcknowledegedTimeStamp;
    }

    void setTripsInfo(List<Object> tripsInfo) {
        this.tripsInfo = tripsInfo;
    }

    void setUserStatus(CSUserStatus userStatus){
        this.userStatus = userStatus;
    }

    void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    void setEstimatedTimeOfArrivalInSeconds(float eta) {
        this.eta = eta;
    }

    void setHasSiteOpsAcknowledgedRequest(boolean opsAcknowledged) {
        this.hasSiteOpsAcknowledgedRequest = opsAcknowledged;
    }

    void setAcknowledgedToken(String token) {
        this.acknowledgedToken = token;
    }

    /**
     * Returns one update per estimate, in the estimates' order, and ignores open trips that match
     * no estimate. Example: estimates for t1 and t2 with an open trip only for t1 give two
     * updates, and only the t1 update has trips and customer info.
     */
    static List<CSUserStatusUpdate> prepareUserLocationObjectFromEstimates(SiteArrivalInformation siteArrivalInformation) {

        Map<String, OpenTrip> openTrips = new HashMap<>();
        List<OpenTrip> openTripList = siteArrivalInformation.getOpenTrips();
        // Open trips are indexed by tracking identifier; if two share an identifier, the later one
        // replaces the earlier in the map.
        if (openTripList != null) {
            for(OpenTrip openTrip : openTripList){
                openTrips.put(openTrip.getTrackingIdentifier(), openTrip);
            }
        }

        List<Estimate> estimateList = siteArrivalInformation.getEstimates();
        List<CSUserStatusUpdate> csUserUpdates = new ArrayList<>();

        // A null estimate list yields an empty, non-null list rather than null.
        if (estimateList == null){
            return csUserUpdates;
        }

        for (Estimate  estimate : estimateList) {
            CSUserStatusUpdate csUserStatusUpdate = new CSUserStatusUpdate();

            csUserStatusUpdate.setTrackingIdentifier(estimate.getTrackingIdentifier());
            // Distance is the estimate's integer meters from the site.
            csUserStatusUpdate.setDistance(estimate.getDistanceFromSiteInMeters());
            csUserStatusUpdate.setLastUpdateTimeStamp(estimate.getLastUpdateTimeStamp());
            csUserStatusUpdate.setLocation(estimate.getLocation());
            csUserStatusUpdate.setOpsAcknowledegedTimeStamp(estimate.getOpsAcknowledgedTimestamp());
            csUserStatusUpdate.setSiteCsin(estimate.getSiteId());
            csUserStatusUpdate.setUserStatus(estimate.getUserStatus());
            csUserStatusUpdate.setEstimatedTimeOfArrivalInSeconds(estimate.getEstimatedTimeOfArrivalInSeconds());
            csUserStatusUpdate.setHasSiteOpsAcknowledgedRequest(estimate.hasSiteOpsAcknowledgedRequest());
            csUserStatusUpdate.setOpsTrackingIdentifier(estimate.getOpsTrackingIdentifier());
            csUserStatusUpdate.setAcknowledgedToken(estimate.getAcknowledgedToken());
            // Each update shares the monitoring session's event bus, so
            // CSMonitoringSession.getImpl() must be non-null whenever estimates are present.
            csUserStatusUpdate.setEventBus(CSMonitoringSession.getImpl().getEventBus());

            String trackingId = estimate.getTrackingIdentifier();
            // Without a matching open trip, tripsInfo and customerInfo stay null.
            if (openTrips.containsKey(trackingId)){
                csUserStatusUpdate.setTripsInfo(openTrips.get(trackingId).getTrips());
                csUserStatusUpdate.setCustomerInfo(openTrips.get(trackingId).getCustomerInfo());
            }

            csUserUpdates.add(csUserStatusUpdate);
        }

        return csUserUpdates;
    }
}
