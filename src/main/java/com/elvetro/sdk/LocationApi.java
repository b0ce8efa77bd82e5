/*
 * Builds and caches one Retrofit client for LocationRestInterface. getClient creates it on first
 * use. init reads SdkConfig, sets up JSON conversion and an OkHttp client with request logging,
 * and attaches headers to every request.
 */
package com.elvetro.sdk;

import com.elvetro.sdk.config.SdkConfig;
import com.elvetro.sdk.credentialprovider.ElvetroBasicCredentialProvider;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.Map;
import java.util.TimeZone;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

class LocationApi {
    private static LocationRestInterface sInterface;
    private static Gson sGson;

    public static LocationRestInterface getClient() {
        if (sInterface == null) {
            init();
        }
        return sInterface;
    }

    public static void init() {
        // This singleton wrapper caches the RestAdapter
        ElvetroBasicCredentialProvider productionCredentialProvider = SdkConfig.getInstance().getCredentialProvider();
        // Authorization headers are read once here, so credential changes take effect only after
        // init runs again.
        final Map<String, String> authHeaders = (productionCredentialProvider != null) ? productionCredentialProvider.getAuthorizationHeaders() : null;

        // Lower-case-with-underscores naming makes Java fields such as siteCsin travel as
        // site_csin in JSON.
        sGson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        final SdkConfig config = SdkConfig.getInstance();
        // An elvetro.api.url system property, when set, overrides the environment's endpoint.
        String theEndPoint = System.getProperty("elvetro.api.url", config.getEnvironment().apiEndpoint);

        final String theTimezone = TimeZone.getDefault().getID();

        // A null user agent is sent as a single dash.
        final String theUserAgent = config.getUserAgent() == null ? "-" : config.getUserAgent();

        OkHttpClient theClient = new OkHttpClient();

        theClient.interceptors().add(new RequestLoggingInterceptor());

        sInterface = new RestAdapter.Builder()
                .setEndpoint(theEndPoint)
                .setConverter(new GsonConverter(sGson))
                .setClient(new OkClient(theClient))
                .setRequestInterceptor(new RequestInterceptor() {
                    // Runs for each request. The device id is read from config at that moment,
                    // while the time zone, user agent and auth headers are values captured during
                    // init.
                    @Override public void intercept(RequestFacade request) {
                        request.addHeader("Time-Zone", theTimezone);
                        request.addHeader("User-Agent", theUserAgent);
                        request.addHeader("Content-Type", "application/json");
                        request.addHeader("x-client-device", "android");
                        request.addHeader("x-device-id", config.getAndroidId());
                        if (authHeaders != null) {
                            for (Map.Entry<String, String> entry : authHeaders.entrySet()) {
                                request.addHeader(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                })
                .build()
                .create(LocationRestInterface.class);
    }
}
