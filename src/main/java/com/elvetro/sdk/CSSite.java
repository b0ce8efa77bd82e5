/*
 * Holds a site identifier, optional trip objects, and public user-status and distance fields that
 * callers set directly.
 */
package com.elvetro.sdk;

import java.util.List;

/**
 * A site, identified by its site identifier.
 */
public class CSSite {

    public CSUserStatus userStatus;
    /**
     * Integer.MAX_VALUE until a real distance is assigned.
     */
    public int distanceFromSite = Integer.MAX_VALUE;
    private String mSiteIdentifier;
    private List<Object> mTripInfos;

    public CSSite(String siteIdentifier) {
        this.mSiteIdentifier = siteIdentifier;
    }

    public CSSite(String siteIdentifier, List<Object> tripsInfo){
        this.mSiteIdentifier = siteIdentifier;
        this.mTripInfos = tripsInfo;
    }

    public String getSiteIdentifier() {
        return mSiteIdentifier;
    }
}
