/*
 * Lists the backend environments the SDK can target, each holding its base API address in
 * apiEndpoint.
 */
package com.elvetro.sdk.config;

public enum  CSEnvironment
{
    PRODUCTION("https://api.vendor.example"),
    SANDBOX("https://api-q2.vendor.example"),
    STAGING("https://api-s.vendor.example"),
    Q1("https://api-q1.vendor.example");

    private CSEnvironment(String endpoint) {
        apiEndpoint = endpoint;
    }

    public final String apiEndpoint;
};
