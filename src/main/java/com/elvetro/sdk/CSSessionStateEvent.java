package com.elvetro.sdk;

/**
 * Events of a session's lifecycle. They go to every CSSessionStateEventListener and move the
 * session through {@link CSSessionState}.
 */
public enum CSSessionStateEvent {
    ValidateSuccess,
    ValidateFailure,
    RegisterSuccess,
    RegisterFailure,
    UnregisterSuccess,
    UnregisterFailure,
    StartTripSuccess,
    StartTripFailure,
    CompleteTripSuccess,
    CancelTripSuccess,
    TripsListEmpty,
    TripsListNotEmpty,
    GotFirstLocationLock
}
