/*
 * Holds one open trip as read from JSON: its tracking identifier, customer details and trip list,
 * each null unless present in the data.
 */
package com.elvetro.sdk;

import com.elvetro.sdk.model.CSUserInfo;

import java.util.List;

public class OpenTrip {
    @SuppressWarnings("unused")
    private String tid = null;
    @SuppressWarnings("unused")
    private CSUserInfo customer = null;
    @SuppressWarnings("unused")
    private List<Object> trips = null;

    public String getTrackingIdentifier() {
        return tid;
    }

    List<Object> getTrips() {
        return trips;
    }

    CSUserInfo getCustomerInfo() {
        return customer;
    }
}
