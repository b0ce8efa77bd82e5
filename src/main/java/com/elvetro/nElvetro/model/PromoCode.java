/*
 * Promo code payload: the JSON keys "unlockable?" and "error-message" map to plain field names,
 * and Request carries only the code being submitted.
 */
package com.elvetro.nElvetro.model;

import com.google.gson.annotations.SerializedName;

public class PromoCode {
    public String retailer;
    public String title;
    public String subtitle;
    public String type;
    public String code;
    public String deviceId;

    @SerializedName("unlockable?")
    public boolean unlockable;
    public boolean unlocked;

    public int amount;

    @SerializedName("error-message")
    public String errorMessage;

    public static class Request {
        public String promoCode;
    }

    /**
     * Sets only deviceId; every other field keeps its default until filled.
     */
    public PromoCode(String deviceId) {
        this.deviceId = deviceId;
    }
}
