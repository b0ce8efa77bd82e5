/*
 * Declares asynchronous Retrofit calls that POST an ADData body to versioned endpoints and return
 * arrival information, a raw response or tracking info through the supplied callback.
 */
package com.elvetro.sdk;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

interface LocationRestInterface {

    // replies with the SiteArrivalInformation for the given site
    @POST("/plt/ad/2017-05-31/refresh")
    void refresh(
            @Body ADData body,
            @Query("site_csin") String siteCsin,
            Callback<SiteArrivalInformation> callback);

    /**
     * The callback receives the raw HTTP response with no body conversion.
     */
    @POST("/plt/ad/2017-05-31/tell")
    void tell(
            @Body ADData body,
            Callback<Response> callback);

    @POST("/plt/ad/2017-05-31/notify")
    void notify(
            @Body ADData body,
            Callback<TrackingInfo> callback);

}
