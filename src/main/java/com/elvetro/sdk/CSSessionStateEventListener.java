package com.elvetro.sdk;

/**
 * Receives the session's lifecycle events; added through CSUserSession.addEventListener.
 */
public interface CSSessionStateEventListener {
    void onEvent(CSSessionStateEvent event);
}
