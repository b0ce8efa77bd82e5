package com.elvetro.nElvetro.network;

import android.text.TextUtils;

import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.sdk.config.CSEnvironment;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * The clients of the app's server, the card tokeniser and the geocoder. The server's address is the
 * elvetro.api.url setting when it is given (a server on this machine), otherwise the host of the
 * environment the app is built for. The session headers that RestClient reads from each reply are
 * sent back on every request.
 */
public class ElvetroApi {

    public static String xCsrfToken = "";
    public static String xCsApiSession = "";

    private static ElvetroInterface sClient;

    /**
     * Fixed when the app is built. Elvetro.onCreate reads it before the SDK starts.
     */
    public static CSEnvironment getSdkEnvironment() {
        return CSEnvironment.PRODUCTION;
    }

    private static String endpoint(String host) {
        return System.getProperty("elvetro.api.url", host);
    }

    /**
     * Starts the session with the id saved by an earlier run ("" for none) and builds the client.
     */
    public static void init(String sessionId) {
        xCsApiSession = sessionId;
        sClient = new RestAdapter.Builder()
                .setEndpoint(endpoint(getSdkEnvironment().apiEndpoint))
                .setClient(new RestClient())
                .setConverter(new GsonConverter(Elvetro.getApp().getGson()))
                .setRequestInterceptor(request -> {
                    if (!TextUtils.isEmpty(xCsApiSession)) {
                        request.addHeader("Cs-Api-Session", xCsApiSession);
                    }
                    if (!TextUtils.isEmpty(xCsrfToken)) {
                        request.addHeader("X-Csrf-Token", xCsrfToken);
                    }
                })
                .build()
                .create(ElvetroInterface.class);
    }

    public static ElvetroInterface getClient() {
        if (sClient == null) {
            init(Elvetro.getApp().getSession());
        }
        return sClient;
    }

    /**
     * The tokeniser's address comes with each single-use token. A plain client: its replies say
     * nothing about the app's session.
     */
    public static TokenexInterface getTokenexClient(String url) {
        return new RestAdapter.Builder()
                .setEndpoint(url)
                .setClient(new OkClient())
                .build()
                .create(TokenexInterface.class);
    }

    public static GoogleInterface getGoogleClient() {
        return new RestAdapter.Builder()
                .setEndpoint(endpoint("https://maps.googleapis.com"))
                .setClient(new OkClient())
                .build()
                .create(GoogleInterface.class);
    }
}
