/*
 * Handles the server reply to a location report sent by LocationService.sendLocation. On success
 * it saves the returned TrackingInfo to the session and makes the sent report the new
 * previousReport, which later reports are compared against. On failure it logs, and it invalidates
 * the session when the status is 401.
 */
package com.elvetro.sdk;

import com.elvetro.sdk.support.LogBridge;
import com.google.gson.Gson;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

// Callback for sending a location report to the server
class LocationSendCallback implements Callback {
    final LocationService service;
    /**
     * The report that was sent, kept so it becomes previousReport only once the server accepts it.
     */
    final ADData data;

    LocationSendCallback(LocationService locationService, ADData adData) {
        service = locationService;
        data = adData;
    }

    @Override
    public void success(Object o, Response response) {
        handleSuccess((TrackingInfo) o, response);
    }

    public void handleSuccess (TrackingInfo trackingInfo, Response response) {
        LogBridge.log(String.format("%s: Successfully sent location to the server, TrackingInfo: %s. Copying new location report to previous report", "LocationService", new Gson().toJson(trackingInfo)));
        CSUserSessionImpl.getImpl().setTrackingInfo(trackingInfo);
        // previousReport changes only here, so a report that failed to send still differs from
        // previousReport and can be sent again next time.
        LocationService.previousReport = data;
        // Logs the report's last location; sendLocation sends only reports with at least one
        // location.
        LogBridge.log("\n__VISUAL:"+LocationJson.locationReportToJson(LocationService.previousReport.locations.get(LocationService.previousReport.locations.size()-1),LogEventType.VLTypeSendLocation.type,0.0f,null));
    }

    @Override
    public void failure (RetrofitError error) {
        if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
            CSUserSessionImpl.getImpl().invalidateSession(CSEvent.SEND_LOCATION);
        }
        LogBridge.log(String.format("%s: Unsuccessful in sending location to the server due to %s", "LocationService", error.getMessage()));
    }
}
