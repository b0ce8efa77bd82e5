/*
 * Pairs a site CSIN with a track token; Gson writes the CSIN under the explicit key site_csin.
 */
package com.elvetro.sdk;

import com.google.gson.annotations.SerializedName;

public class Destination {

    @SerializedName("site_csin")
    private String siteCsin;
    private String trackToken;

    public Destination(String siteCsin, String trackToken) {
        this.siteCsin = siteCsin;
        this.trackToken = trackToken;
    }

    public Destination() {}

}
