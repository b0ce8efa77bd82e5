package com.elvetro.sdk;

import java.util.List;

/**
 * Runnable that will be sent to main thread to notify tracking info is available
 */
class TripsListRunnable implements Runnable {

    final LocationWatcher watcher;
    final List trips;

    TripsListRunnable(LocationWatcher watcher, List trips) {
        this.watcher = watcher;
        this.trips = trips;
    }


    @Override
    public void run() {
        // trips must be non-null, and only its size is read. An empty list sends TripsListEmpty,
        // anything else TripsListNotEmpty.
        CSSessionStateEvent trackingEvent = trips.size() > 0 ? CSSessionStateEvent.TripsListNotEmpty : CSSessionStateEvent.TripsListEmpty;
        CSUserSession.getImpl().onEvent(trackingEvent);
    }
}
