/*
 * Sends app analytics to Segment, and also to Mixpanel, Facebook app events and Branch. The
 * constructor builds one Segment client. If building it throws, mSegmentIo stays null, and every
 * method that uses Segment then does nothing. The Facebook and Branch methods do not depend on the
 * Segment client. setSignup sets a flag that the next setUserId call with a non-zero id uses and
 * then clears, so an alias is sent once per signup.
 */
package com.elvetro.nElvetro.analytics;

import android.os.Bundle;
import android.util.Log;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.User;
import com.facebook.appevents.AppEventsLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.segment.analytics.Options;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import io.branch.referral.Branch;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Analytics {

    /**
     * Segment client. It is null when the builder threw, so each Segment method checks it before
     * use.
     */
    private com.segment.analytics.Analytics mSegmentIo;

    /**
     * Set by setSignup. Cleared by the next setUserId call with a non-zero id, right after its
     * identify.
     */
    private boolean mSignedUp = false;

    /**
     * Package-private, so instances come through Analytics_Factory. Queued events are flushed
     * every 5 minutes, and the client's own logging is off. An init failure is only logged.
     */
    Analytics() {
        try {
            mSegmentIo = new com.segment.analytics.Analytics.Builder(Elvetro.getApp(), Elvetro.getApp().getString(R.string.analytics_write_key))
                    .flushInterval(5, TimeUnit.MINUTES)
                    .logLevel(com.segment.analytics.Analytics.LogLevel.NONE)
                    .tag("seg_crash")
                    .build();
        } catch ( Exception e ) {
            Log.e("Analytics", "segment init", e);
        }
    }

    /**
     * A userId of 0 skips alias and identify, but the queue is still flushed. For a non-zero id,
     * the traits carry the current user's email and creation time, and each is added only when it
     * is non-null.
     */
    public void setUserId(int userId) {
        if (mSegmentIo != null) {
            if (userId != 0) {
                Traits traits = new Traits();
                User user = Elvetro.getApp().currentUser();
                if (user.getEmail() != null) {
                    traits.putValue("email", user.getEmail());
                }
                if (user.getCreatedAt() != null) {
                    traits.putValue("$created", user.getCreatedAt());
                }
                // After a signup, alias runs before identify, while the client still holds the
                // previous id, so that id is linked to the new one.
                if (mSignedUp) {
                    mSegmentIo.alias(String.valueOf(userId));
                }
                mSegmentIo.identify(String.valueOf(userId), traits, new Options());
                // The flag is cleared only after identify, so a later id change does not alias
                // again.
                if (mSignedUp) {
                    mSignedUp = false;
                }
            }
            // Runs for a zero id too, so queued events go out right away instead of waiting up to
            // 5 minutes.
            mSegmentIo.flush();
        }
    }

    public void setSignup( ) {
        mSignedUp = true;
    }

    public void logout( ) {
        if (mSegmentIo != null) {
            mSegmentIo.logout();
        }
    }

    /**
     * The registration id goes both into Segment's device token and onto the Mixpanel people
     * profile. The Mixpanel update also runs only when Segment was initialized.
     */
    public void setGcmId(String gcmRegId) {
        if (mSegmentIo != null) {
            mSegmentIo.getAnalyticsContext().putDeviceToken(gcmRegId);
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(Elvetro.getApp(), "YOUR_MIXPANEL_TOKEN");
            mixpanel.getPeople().setPushRegistrationId(gcmRegId);
        }
    }

    public void clearGcmId() {
        if (mSegmentIo != null) {
            // Passing null clears the token in both places, which undoes setGcmId.
            mSegmentIo.getAnalyticsContext().putDeviceToken(null);
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(Elvetro.getApp(), "YOUR_MIXPANEL_TOKEN");
            mixpanel.getPeople().setPushRegistrationId(null);
        }
    }

    public void screenView( String screenName ) {
        if (mSegmentIo != null) {
            // The screen is recorded with a null category and this name.
            mSegmentIo.screen(null, screenName);
        }
    }

    public void segmentEvent( String name ) {
        if (mSegmentIo != null) {
            mSegmentIo.track(name);
        }
    }

    /**
     * Copies each map entry into Segment Properties. data must be non-null.
     */
    public void segmentEvent( String name, Map<String, Object> data) {
        if (mSegmentIo != null) {
            Properties p = new Properties();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                p.put(e.getKey(), e.getValue());
            }
            mSegmentIo.track(name, p);
        }
    }

    /**
     * Takes alternating keys and values. For example, ("Checkout", "items", 3, "total", 9.5)
     * tracks Checkout with {items: 3, total: 9.5}. An odd count throws, but only when Segment is
     * initialized. A key that is not a String throws ClassCastException.
     */
    public void segmentEvent( String name, Object... properties ) {
        if (mSegmentIo != null) {
            if (properties.length % 2 != 0) {
                throw new IllegalArgumentException("properties must be name value pairs");
            }
            Properties p = new Properties();
            for ( int i = 0; i < properties.length; i += 2 ) {
                p.put((String)properties[i], properties[i + 1]);
            }
            mSegmentIo.track(name, p);
        }
    }

    /**
     * Both keys and values are cast to String, so a non-String value such as an Integer throws
     * ClassCastException. price is logged as the event's value. Odd-length input throws whether or
     * not Segment is set up.
     */
    public void facebookProductEvent( String event, float price, Object... properties ) {
        if (properties.length % 2 != 0) {
            throw new IllegalArgumentException("properties must be name value pairs");
        }
        Bundle params = new Bundle();
        for ( int i = 0; i < properties.length; i += 2 ) {
            params.putString((String)properties[ i ], (String)properties[ i + 1 ]);
        }
        AppEventsLogger logger = AppEventsLogger.newLogger(Elvetro.getApp());
        logger.logEvent(event, price, params);
    }

    /**
     * identify with only traits sets a single user trait named event on the current identity.
     */
    public void userEvent(String event, Object value) {
        if (mSegmentIo != null) {
            Traits traits = new Traits();
            traits.put(event, value);
            mSegmentIo.identify(traits);
        }
    }

    /**
     * Reports a completed action to the Branch singleton tied to the app.
     */
    public void branchEvent(String event) {
        Branch branch = Branch.getInstance(Elvetro.getApp());
        branch.userCompletedAction(event);
    }

    public void branchEvent(String event, JSONObject metadata) {
        Branch branch = Branch.getInstance(Elvetro.getApp());
        branch.userCompletedAction(event, metadata);
    }

    /**
     * Same pairing and String-casting rules as facebookProductEvent, but the event is logged
     * without a value.
     */
    public void facebookEvent( String event, Object... properties ) {
        if (properties.length % 2 != 0) {
            throw new IllegalArgumentException("properties must be name value pairs");
        }
        Bundle params = new Bundle();
        for ( int i = 0; i < properties.length; i += 2 ) {
            params.putString((String)properties[ i ], (String)properties[ i + 1 ]);
        }
        AppEventsLogger logger = AppEventsLogger.newLogger(Elvetro.getApp());
        logger.logEvent(event, params);
    }

}
