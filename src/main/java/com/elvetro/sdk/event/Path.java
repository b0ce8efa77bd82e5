package com.elvetro.sdk.event;

/**
 * What an event is about; EventBus.getObservable filters on it.
 */
public enum Path {
    USER,
    EXTRA_INFORMATION;

    public boolean didReceiveRequest(Path request) {
        return this == request;
    }
}
