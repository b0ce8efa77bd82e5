package com.elvetro.sdk;

/**
 * Base class of the monitoring session; holds the shared implementation instance.
 */
public abstract class CSMonitoringSession extends CSSession {


    /**
     * Shared across all sessions; getImpl returns null until this is assigned.
     */
    protected static CSMonitoringSessionImpl siteOpsSessionInstance;

    /**
     * Get the concrete implementation of this interface.
     * @return the CSMonitoringSessionImpl instance associated with the object.
     */
    static CSMonitoringSessionImpl getImpl() {
        return siteOpsSessionInstance;
    }

    /**
     * Creates the monitoring session without a context or credential provider.
     */
    protected CSMonitoringSession() {
        // Passes null for both the context and the credential provider to SdkConfig.init.
        super (null, null);
    }
}
