package com.elvetro.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Corresponds to JSON object returned by REST server when there is an error.
 */
public class RestError {
    /**
     * Filled from the error body; status and details keep 0 and null when the keys are missing.
     */
    private int status = 0;
    @SerializedName("message")
    private String message = null;
    private Detail details = null;

    public Detail getDetails() {
        return details;
    }

    public static class Detail {
        private String error;

        public String getErrorMessage() {
            return error;
        }
    }
}
