/*
 * Declares one Retrofit GET that sends card data as a json query parameter and returns the raw
 * JSONP response.
 */
package com.elvetro.nElvetro.network;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface TokenexInterface {
	@GET("/InPageServices.svc/REST/TokenizeFromInPage?callback=TxJsonpProcessingFunctionForJsonp")
	public void saveCard(@Query("json") String request, Callback<Response> cb);
}
