package com.elvetro.sdk;

/**
 * One diagnostic line sent to the server in ADData's trace list.
 */
@SuppressWarnings("unused")
class Trace {
    private String tag;
    private String message;
    private String siteId;
    private String orderIds;
    private String deviceId;

    Trace(String tag, String message, String siteId, String orderIds, String deviceId) {
        this.tag = tag;
        this.message = message;
        this.siteId = siteId;
        this.orderIds = orderIds;
        this.deviceId = deviceId;
    }
}
