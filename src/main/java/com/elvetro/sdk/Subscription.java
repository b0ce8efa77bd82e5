/*
 * Holds device subscription details that are sent to the server inside ADData. Gson writes these
 * fields under snake_case keys such as app_id, while renew keeps its own name. Values are set only
 * through the constructor.
 */
package com.elvetro.sdk;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
class Subscription {
    @SerializedName("app_id")
    private String appId;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("push_token")
    private String pushToken;

    @SerializedName("sms_number")
    private String smsNumber;

    private String renew;

    public Subscription(String appId, String deviceId, String pushToken, String smsNumber, String renew) {
        this.appId = appId;
        this.deviceId = deviceId;
        this.pushToken = pushToken;
        this.smsNumber = smsNumber;
        this.renew = renew;
    }
}
