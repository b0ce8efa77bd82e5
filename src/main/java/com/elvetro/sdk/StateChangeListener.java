package com.elvetro.sdk;

/**
 * Told the session's new state after each state change.
 */
interface StateChangeListener {
    void onChange(CSSessionState state);
}
