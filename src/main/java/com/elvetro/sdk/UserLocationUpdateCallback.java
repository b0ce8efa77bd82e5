/*
 * Retrofit callback that turns the outcome of a site arrival request into FETCH_LOCATION_UPDATE
 * events on the monitoring session's event bus. Success converts the SiteArrivalInformation into a
 * list of CSUserStatusUpdate objects and posts it with SUCCESS status. Failure posts a FAILURE
 * event carrying a CSErrorCode derived from the RetrofitError.
 */
package com.elvetro.sdk;

import android.util.Log;

import com.elvetro.sdk.event.Event;
import com.elvetro.sdk.event.Path;
import com.elvetro.sdk.event.Status;
import com.elvetro.sdk.event.Type;

import com.elvetro.sdk.support.ServiceChecks;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class UserLocationUpdateCallback implements Callback<SiteArrivalInformation> {

    final UserLocationUpdateService service;

    UserLocationUpdateCallback(UserLocationUpdateService service) {
        this.service = service;
    }


    @Override
    public void success(SiteArrivalInformation siteArrivalInformation, Response response) {
        handleLocationUpdate(siteArrivalInformation, response);
    }

    public void handleLocationUpdate(SiteArrivalInformation siteArrivalInformation, Response response) {
        final String TAG = "UserLocUpdateService";
        Log.d(TAG, "fetched user location update successfully");
        Log.d(TAG, siteArrivalInformation.toString());
        // The log call above dereferences siteArrivalInformation, so a null body throws before any
        // event is posted.
        List<CSUserStatusUpdate> container = CSUserStatusUpdate.prepareUserLocationObjectFromEstimates(siteArrivalInformation);
        Event<List<CSUserStatusUpdate>> siteDetectionEvent = new Event<List<CSUserStatusUpdate>>(Path.USER, Type.FETCH_LOCATION_UPDATE, Status.SUCCESS, container);
        CSMonitoringSessionImpl.getImpl().getEventBus().sendNext(siteDetectionEvent);

    }

    @Override
    public void failure(RetrofitError error) {
        final String TAG = "UserLocUpdateService";
        Log.d(TAG, "error in fetching user location update due to ", error);

        // Fallback event with no payload, built up front and posted only if mapping the error or
        // posting the coded event throws.
        Event<List<Object>> checkIfAtSiteEvent = new Event<List<Object>>(Path.USER, Type.FETCH_LOCATION_UPDATE, Status.FAILURE);
        try {
            CSErrorCode errorCode = ServiceChecks.toErrorCode(error);
            Event<CSErrorCode> errorEvent = new Event<CSErrorCode>(Path.USER, Type.FETCH_LOCATION_UPDATE, Status.FAILURE, errorCode);
            CSMonitoringSessionImpl.getImpl().getEventBus().sendNext(errorEvent);
        } catch (Exception e) {
            CSMonitoringSessionImpl.getImpl().getEventBus().sendNext(checkIfAtSiteEvent);
        }
    }
}
