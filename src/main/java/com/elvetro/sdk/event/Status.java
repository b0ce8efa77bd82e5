package com.elvetro.sdk.event;

/**
 * The outcome an event reports.
 */
public enum Status {
    SUCCESS,
    FAILURE,
    TRUE
}
