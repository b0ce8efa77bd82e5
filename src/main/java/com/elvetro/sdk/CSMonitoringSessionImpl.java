/*
 * Holds the monitoring session's identifiers and push subscription, and reads the tracking and
 * site identifiers from SharedPreferences when the in-memory values are null or empty.
 * getSubscription builds its Subscription on the first call and caches it, so mPreferences and the
 * package and device identifiers must be set before that call.
 */
package com.elvetro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvetro.sdk.support.PushRegistration;

/**
 * Implementation of the monitoring session.
 */
class CSMonitoringSessionImpl extends CSMonitoringSession {
    private Context mContext;
    private String mAppPackageName;
    private String mTrackingIdentifier;
    private String mSiteIdentifier;
    private String mDeviceId;
    private SharedPreferences mPreferences;
    private Subscription mSubscription;
    private boolean setRepeatingAlarm;

    @Override
    public void registerGCMSenderId(String senderId) {
        PushRegistration.register(mContext, senderId, mPreferences);
    }

    /**
     * Once a Subscription is cached, later changes to the push token or the stored phone number
     * are not picked up. An empty registration id is replaced by a fixed placeholder token.
     */
    public Subscription getSubscription() {
        if (mSubscription != null) {
            return mSubscription;
        }
        String deviceToken = PushRegistration.getRegistrationId();
        if (TextUtils.isEmpty(deviceToken)) {
            deviceToken = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"; // dummy device token
        }
        String smsPhoneNo = mPreferences.getString("sms_phone_no", null);
        mSubscription = new Subscription(mAppPackageName, mDeviceId, deviceToken, smsPhoneNo, "true");
        return mSubscription;
    }

    public String getTrackingIdentifier() {
        // If both the field and the stored value are null or empty, the field itself is returned,
        // so callers can get null or "".
        if (mTrackingIdentifier == null || mTrackingIdentifier.isEmpty()) {
            String tid = mPreferences.getString(mContext.getString(R.string.KEY_TRACKING_ID), null);
            if (tid != null && !tid.isEmpty()) {
                return tid;
            }
        }
        return mTrackingIdentifier;
    }

    public String getSiteId() {
        if (mSiteIdentifier == null || mSiteIdentifier.isEmpty()) {
            String siteId = mPreferences.getString("site_id", null);
            if (siteId != null && !siteId.isEmpty()) {
                return siteId;
            }
        }
        return mSiteIdentifier;
    }

    public String getAppPackageName() { return mAppPackageName; }

    public boolean canSetRepeatingAlarm() {
        return setRepeatingAlarm;
    }

}
