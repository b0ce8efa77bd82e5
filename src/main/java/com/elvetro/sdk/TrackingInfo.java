/*
 * Holds the server reply to location and store requests; Gson fills trackingLocs from the
 * destinations key.
 */
package com.elvetro.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class TrackingInfo {
    @SuppressWarnings("unused")
    public List<Object> trackTokens;
    @SerializedName("destinations")
    public List<TrackingLocation> trackingLocs;
    @SuppressWarnings("unused")
    public List<Estimate> estimates;
}
