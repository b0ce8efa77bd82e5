/*
 * Handles the server reply to a tracked-store fetch started by LocationService.fetchTrackedStores.
 * On success it stores the returned TrackingInfo in the user session, passes it to
 * LocationWatcher, and records the request time so later fetches are throttled. On failure it only
 * logs, and it also invalidates the session when the status is 401.
 */
package com.elvetro.sdk;

import com.elvetro.sdk.support.LogBridge;
import com.google.gson.Gson;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

// Callback for fetching tracked stores from the server
class FetchStoresCallback implements Callback {

    final LocationService service;
    final long requestTimeMillis;

    FetchStoresCallback(LocationService locationService, long timeMillis) {
        service = locationService;
        requestTimeMillis = timeMillis;
    }

    @Override
    public void success(Object o, Response response) {
        handleSuccess((TrackingInfo) o, response);
    }

    public void handleSuccess (TrackingInfo trackingInfo, Response response) {
        CSUserSessionImpl.getImpl().setTrackingInfo(trackingInfo);
        LocationWatcher.getInstance().onTrackingInfoFetched(trackingInfo);
        // Stores the time the request was made, not when the reply arrived, so the ten-second
        // throttle counts from the request. A failed fetch leaves it unchanged, so a retry is not
        // throttled.
        LocationService.lastStoreFetchMillis = requestTimeMillis;
        LogBridge.log(String.format("%s: Fetch Tracked Stores Successfully, TrackingInfo: %s", "LocationService", new Gson().toJson(trackingInfo)));
    }

    @Override
    public void failure (RetrofitError error) {
        if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
            CSUserSessionImpl.getImpl().invalidateSession(CSEvent.FETCH_TRACKED_STORES);
        }
        LogBridge.log(String.format("%s: Unsuccessful in fetching stores due to %s", "LocationService", error));
    }
}
