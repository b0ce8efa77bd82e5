package com.elvetro.sdk;

import android.content.Context;
import android.location.Location;

import com.elvetro.sdk.credentialprovider.ElvetroBasicCredentialProvider;
import com.elvetro.sdk.model.CSUserInfo;

import java.util.Set;

public abstract class CSUserSession extends CSSession {
    /**
     * Single shared instance, null until the first init call and replaced by each later one.
     */
    protected static CSUserSessionImpl mobileSessionInstance = null;

    protected CSUserSession(Context context, ElvetroBasicCredentialProvider credentialProvider){
        super(context, credentialProvider);
    }

    /**
     * Each call builds a fresh CSUserSessionImpl; nothing from the previous instance is carried
     * over here.
     */
    public static void init(Context context, ElvetroBasicCredentialProvider credentialProvider){
        mobileSessionInstance = new CSUserSessionImpl(context, credentialProvider);
    }

    /**
     * Returns null until init has been called.
     */
    public static CSUserSession getInstance() {
        return mobileSessionInstance;
    }

    /**
     * Gives callers inside the package the concrete type, for methods not on this abstract API,
     * such as the location report controls used by GcmService. Null before init.
     */
    static CSUserSessionImpl getImpl() {
        return mobileSessionInstance;
    }

    public abstract OperationStatus registerTrackingIdentifier(String identifier);

    public abstract OperationStatus startTripToSiteWithIdentifier(String siteIdentifier, String uniqueTripIdentifier);

    /**
     * @return The currently registered tracking identifier
     */
    public abstract String getTrackingIdentifier();

    /**
     * @param currentSite Site of arrival
     */
    public abstract void notifyMonitoringSessionUserOfArrivalAtSite(CSSite currentSite);

    public abstract Set<String> getSitesToNotifyMonitoringSessionUserOfArrival();

    /**
     * @param eventSource Source of the event
     * @param eventReference Event reference
     * @param eventKey Name of the event
     * @param eventData  Event data
     */
    public abstract void logServerEvent(String eventSource, String eventReference, String eventKey, String eventData);

    public abstract void setUserInfo(CSUserInfo newLocation);

    public abstract Location getCurrentLocation();

    public abstract void unregisterTrackingIdentifier();

    public abstract boolean isTracking();

    /**
     * Add an event listener
     *
     * @param sessionStateEventListener The {@link CSSessionStateEventListener} listener
     */
    public abstract void addEventListener(CSSessionStateEventListener sessionStateEventListener);

}
