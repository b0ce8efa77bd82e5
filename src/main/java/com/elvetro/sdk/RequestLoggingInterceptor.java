/*
 * OkHttp interceptor that logs each request's URL, headers, method and UTF-8 body through
 * LogBridge, then passes the request on unchanged and returns the response.
 */
package com.elvetro.sdk;

import android.util.Log;

import com.elvetro.sdk.support.LogBridge;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import okio.Buffer;

/**
 * Interceptor that logs each outgoing request before sending it.
 */
class RequestLoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        try {
            Request request = chain.request();
            // The body is written into a throwaway buffer only so it can be logged; a request
            // without a body logs an empty body text.
            Buffer buffer = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(buffer);
            }
            LogBridge.log(String.format("%n%n%s: URL: %s %nHeader: %s Method: %s %nBody: %s%n%n", "RequestInterceptor", request.urlString(), request.headers().toString(), request.method(), buffer.readUtf8()));

            // Any exception, including one from proceed, is logged and then thrown on to the
            // caller.
            response = chain.proceed(request);
        } catch (Exception e) {
            // Java's precise rethrow lets the caught Exception be rethrown under the method's
            // IOException signature, since only IOException or unchecked exceptions can reach
            // here.
            LogBridge.log(String.format("Error occurred while sending http request due to %s", e.toString()));
            Log.e("RequestInterceptor", "err", e);
            e.printStackTrace();
            throw e;
        }
        return response;
    }
}
