package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' status of a failed call: carries the reason.
 */
public class Status {

    private final String statusMessage;

    public Status(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public String toString() {
        return "Status{" + statusMessage + "}";
    }
}
