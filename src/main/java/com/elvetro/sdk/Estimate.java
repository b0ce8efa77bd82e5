/*
 * Holds one server estimate for a tracked user, filled by Gson, and converts its raw fields into
 * SDK values such as a status enum, an acknowledgement flag and an Android Location.
 */
package com.elvetro.sdk;

import android.location.Location;

import com.elvetro.sdk.model.CSUserInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class Estimate {

    private String tid = null;
    private String status = null;
    private Arrived arrived = null;
    private Ack ack = null;
    private CSUserInfo customer = null;
    @SerializedName("site_csin")
    private String siteCsin = null;
    private float eta = 0;
    private double lat = 0;
    private double lng = 0;
    private int distance = 0;
    private String receivedAt;

    public String getTrackingIdentifier() {
        return tid;
    }

    /**
     * Maps the status string: approaching gives APPROACHING; arrived gives INITIATED_ARRIVED when
     * the arrival trigger is i_am_here and ARRIVED otherwise, including when there is no arrival
     * block; any other value or null gives IN_TRANSIT.
     */
    CSUserStatus getUserStatus() {
        if (status != null && status.equals("approaching")) {
            return CSUserStatus.APPROACHING;
        }
        if (status != null && status.equals("arrived")) {
            return (arrived == null) ? CSUserStatus.ARRIVED
                    : (arrived.trigger.equals("i_am_here") ? CSUserStatus.INITIATED_ARRIVED : CSUserStatus.ARRIVED);
        }
        else {
            return CSUserStatus.IN_TRANSIT;
        }
    }

    int getDistanceFromSiteInMeters() {
        return distance;
    }

    String getSiteId() {
        return siteCsin;
    }

    String getAcknowledgedToken() {
        return ack != null ? ack.token : null;
    }

    float getEstimatedTimeOfArrivalInSeconds() {
        return eta;
    }

    /**
     * True only if some acknowledged entry carries the same status as this estimate; for example,
     * status arrived with acks only for approaching gives false.
     */
    boolean hasSiteOpsAcknowledgedRequest() {
        if (ack == null || ack.acked == null) {
            return false;
        }
        for (Acked e : ack.acked) {
            if (status != null && status.equals(e.status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh Location on each call; missing coordinates stay at their 0 defaults.
     */
    public Location getLocation() {
        Location location = new Location("location");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Takes the tid of the first acknowledged entry only, or null when there is no ack, no list or
     * an empty list; getOpsAcknowledgedTimestamp reads ts the same way.
     */
    String getOpsTrackingIdentifier() {
        if(ack != null && ack.acked != null){
            for(Acked acked: ack.acked){
                return acked.tid;
            }
        }
        return null;
    }

    String getLastUpdateTimeStamp() {
        return receivedAt;
    }

    String getOpsAcknowledgedTimestamp() {
        if(ack != null && ack.acked != null){
            for(Acked acked: ack.acked){
                return acked.ts;
            }
        }
        return null;
    }

    static class Ack {
        private String token;
        private List<Acked> acked;
    }

    static class Acked {
        private String status;
        private String ts;
        private String tid;
    }

    static class Arrived {
        private String trigger;
    }

}
