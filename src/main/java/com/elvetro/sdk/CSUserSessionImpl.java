/*
 * Keeps one user's tracking session on the device and talks to the location server on its behalf.
 * Each server operation builds an ADData payload and sends it through the LocationApi client's
 * notify call. These operations are registering or unregistering a tracking id, starting a trip,
 * reporting arrival, sending device config and logging traces. The callbacks update fields, feed a
 * CSSessionStateEvent into onEvent and post an Event on the event bus. onEvent tells every event
 * listener first, then asks the current CSSessionState for its successor and tells state-change
 * listeners when that differs. The tracking id, app version and SMS number persist in private
 * SharedPreferences. A 401 reply to a register, unregister, start-trip, arrival or device-config
 * call goes through invalidateSession.
 */
package com.elvetro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.elvetro.sdk.credentialprovider.ElvetroBasicCredentialProvider;
import com.elvetro.sdk.event.Event;
import com.elvetro.sdk.event.Path;
import com.elvetro.sdk.event.Status;
import com.elvetro.sdk.event.Type;
import com.elvetro.sdk.model.CSUserInfo;
import com.elvetro.sdk.support.LogBridge;
import com.elvetro.sdk.support.PushRegistration;
import com.elvetro.sdk.support.ServiceChecks;
import com.elvetro.sdk.support.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Concrete session behind CSUserSession; the static getContext reads mobileSessionInstance, which
 * it inherits.
 */
class CSUserSessionImpl extends CSUserSession {
    public final String KEY_COOKIES;
    private Context mContext;
    private final SharedPreferences mPreferences;
    private List<StateChangeListener> mStateChangeListeners;
    private List<CSSessionStateEventListener> mCSSessionStateEventListeners;
    /**
     * Starts at Unknown and is changed only by stateChange, which onEvent calls when the state
     * machine returns a different state.
     */
    private CSSessionState mState = CSSessionState.Unknown;
    /**
     * True from the moment a registration request is sent until its success or failure callback
     * runs; while true, further registerTrackingIdentifier calls return SUCCESS without sending
     * anything.
     */
    boolean registerationRequestInFlight;
    /**
     * Set only after the server accepts a registration and cleared by performCleanup;
     * getTrackingIdentifier falls back to the persisted value when this is null or empty.
     */
    String mTrackingIdentifier;
    private int mAppVersion;
    private String mDeviceId;

    private Location mLocation;
    private String mAppPackageName;
    /**
     * Built lazily by getSubscription and reused afterwards; setUserInfo sets it back to null when
     * the SMS number changes.
     */
    private Subscription mSubscription = null;
    private String mSmsPhoneNo;
    /**
     * Replaced only by setTrackingInfo with info that has at least one valid tracking location, so
     * a rejected reply keeps the previous value.
     */
    private TrackingInfo mTrackingInfo = null;
    private CSUserInfo mUserInfo = null;
    private Set<CSSite> mTrackedSites = null;
    /**
     * Set true at the start of registerTrackingIdentifier and false in invalidateSession;
     * startTripToSiteWithIdentifier refuses to send while it is false.
     */
    private boolean mIsValidated;
    private int mAuthVersion = 1;

    CSUserSessionImpl(Context context, ElvetroBasicCredentialProvider cp) {
        super(context, cp);
        KEY_COOKIES = "elvetro-cookies";
        // The application context is kept, so the session does not hold on to an activity;
        // preferences, package name and string resources are all read through it.
        mContext = context.getApplicationContext();
        // ANDROID_ID becomes the device id carried in every Subscription and Trace built here.
        mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mPreferences = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Loads the stored push registration id into PushRegistration before any request, so the
        // first getSubscription can use it without a new registration.
        PushRegistration.setRegistrationId(mPreferences.getString("registration_id", null));
        // Read here only so that persistPreferences writes the same value back rather than zero.
        mAppVersion = mPreferences.getInt("app_version", 0);
        mStateChangeListeners = new ArrayList<>();
        mCSSessionStateEventListeners = new ArrayList<>();
        Log.i("CSMobileSession", String.format("Android Acme SDK %s", getSDKVersion()));
        mAppPackageName = mContext.getPackageName();
        LogBridge.enableInfoLogging();
    }

    public static Context getContext() {
        // Returns null until mobileSessionInstance is set, so isLocationEnabled, which calls this,
        // needs a live session instance.
        return mobileSessionInstance == null ? null : mobileSessionInstance.mContext;
    }

    @Override
    public void registerGCMSenderId(String senderId) {
        // Passes the same preferences store that the constructor reads registration_id from.
        PushRegistration.register(mContext, senderId, mPreferences);
    }

    public CSSessionState getState() {
        return mState;
    }

    @Override
    public void addEventListener(CSSessionStateEventListener listener) {
       // Duplicates, as judged by equals, are ignored, so each listener hears each event once;
       // this class has no way to remove a listener.
       if (mCSSessionStateEventListeners.contains(listener) == false) {
           mCSSessionStateEventListeners.add(listener);
       }
    }

    @Override
    public String getTrackingIdentifier() {
        // If mTrackingIdentifier is not set, fall back to the value
        // persisted in preferences, if available.
        if (mTrackingIdentifier == null || mTrackingIdentifier.isEmpty()) {
            // Example: the field is null and preferences hold "abc", so "abc" is returned. When
            // both are null or empty, the field itself is returned, which may be null or "", so
            // callers check both.
            String trackingIdentifier = mPreferences.getString(mContext.getString(R.string.KEY_TRACKING_ID), null);
            if (trackingIdentifier != null && !trackingIdentifier.isEmpty())
                return trackingIdentifier;
        }
        return mTrackingIdentifier;
    }

    final void persistPreferences() {
        // The three values go in one batch, and apply writes it asynchronously. A null putString
        // removes the key, so after performCleanup the preferences fallback in
        // getTrackingIdentifier finds nothing.
        mPreferences.edit()
                .putInt("app_version", mAppVersion)
                .putString(mContext.getString(R.string.KEY_TRACKING_ID), mTrackingIdentifier)
                .putString("sms_phone_no", mSmsPhoneNo)
                .apply();
    }

    public void setLocation(Location newLocation) {
        // True only on a change from no location to a location; passing null resets mLocation, so
        // the next real fix fires GotFirstLocationLock again.
        boolean firstTime = mLocation == null && newLocation != null;
        mLocation = newLocation;
        if (firstTime) {
            // Fixes also come on LocationService's worker thread; listeners hear of them on the
            // main thread, as TripsListRunnable tells them of the trips list.
            new Handler(mContext.getMainLooper()).post(() -> onEvent(CSSessionStateEvent.GotFirstLocationLock));
        }
    }

    public Location getLocation() {
        return mLocation;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getAppPackageName() {
        return mAppPackageName;
    }

    public Subscription getSubscription() {
        // The cached subscription stays in use until setUserInfo clears it, so later changes to
        // the registration id are not picked up before then.
        if (mSubscription != null) {
            return mSubscription;
        }
        String registrationId = PushRegistration.getRegistrationId();

        if (TextUtils.isEmpty(registrationId)) {
            // An empty registration id is replaced by a fixed constant, so the Subscription always
            // carries a non-empty value.
            registrationId = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
        }
        String smsPhoneNo = mSmsPhoneNo;
        if (TextUtils.isEmpty(smsPhoneNo)) {
            // When no number has been set in this run, the one persisted by an earlier setUserInfo
            // is used.
            smsPhoneNo = mPreferences.getString("sms_phone_no", null);
        }
        // The last argument "true" marks a subscribing request; getUnsubscribeSubscription builds
        // the same object with "false".
        mSubscription = new Subscription(mAppPackageName, getDeviceId(), registrationId, smsPhoneNo, "true");
        return mSubscription;
    }

    void onEvent(CSSessionStateEvent event) {
        // Event listeners run before the state changes, so getState() inside one still returns the
        // old state. A listener that throws is logged, and the rest are still called.
        for (CSSessionStateEventListener listener : mCSSessionStateEventListeners) {
            try {
                listener.onEvent(event);
            } catch (Exception e) {
                Log.e("CSMobileSession", "EventListener", e);
            }
        }
        // The current state decides the successor; when the same state comes back, no state-change
        // listener is called.
        final CSSessionState newState = mState.onEvent(event);
        if (newState != mState) {
            stateChange(newState);
        }
    }

    private void stateChange(CSSessionState newState) {
        Log.d("CSMobileSession", "stateChange from: " + mState + " to: " + newState);
        // mState is assigned before the listeners run, so getState() inside a listener already
        // matches the value passed to onChange.
        mState = newState;
        for (StateChangeListener listener : mStateChangeListeners) {
            try {
                listener.onChange(mState);
            } catch (Exception e) {
                Log.e("CSMobileSession", "StateChangeListener", e);
            }
        }
    }

    @Override
    public OperationStatus registerTrackingIdentifier(final String trackingIdentifier) {
        // These two steps run before the argument checks, so a call with an id that is then
        // rejected still leaves mIsValidated true and has fed ValidateSuccess.
        mIsValidated = true;
        onEvent(CSSessionStateEvent.ValidateSuccess);
        Log.i("CSMobileSession", String.format("Registering TrackingIdentifier: %s", trackingIdentifier));
        LogBridge.log(String.format("%s: Registering Tracking Id: %s", "CSMobileSession", trackingIdentifier));
        // The returned status covers only the local checks and the queuing of the request. The
        // server's answer arrives later as a REGISTER_TRACKING_ID event on the event bus.
        if (trackingIdentifier == null || trackingIdentifier.isEmpty()) {
            LogBridge.log("Cannot Register Tracking Id as tracking id is either null or empty");
            mEventBus.sendNext(new Event(Path.USER, Type.REGISTER_TRACKING_ID, Status.FAILURE, CSErrorCode.TRACKING_IDENTIFIER_INVALID));
            return new OperationStatus(OperationType.FAILURE_TRACKING_ID_NULL, "No tracking identifier set.");
        }
        // The limit is 36 characters, so a 36-character id passes and a 37-character one returns
        // FAILURE_TRACKING_ID_MAX_LENGTH_EXCEEDED.
        if(trackingIdentifier.length() > 36) {
            LogBridge.log(String.format("%s: %s", "CSMobileSession", String.format("Cannot Register Tracking Id as length of tracking id: %d which is greater than allowed max length: %d", trackingIdentifier.length(), 36)));
            mEventBus.sendNext(new Event(Path.USER, Type.REGISTER_TRACKING_ID, Status.FAILURE, CSErrorCode.TRACKING_IDENTIFIER_INVALID));
            return new OperationStatus(OperationType.FAILURE_TRACKING_ID_MAX_LENGTH_EXCEEDED, String.format("Tracking Id length exceeded allowed max length"));
        }
        // Re-registering the current id, or calling while a request is pending, returns SUCCESS
        // with no request and no event-bus event.
        if(registerationRequestInFlight || (mTrackingIdentifier != null && trackingIdentifier != null && mTrackingIdentifier.equals(trackingIdentifier))) {
            LogBridge.log(String.format("%s: %s", "CSMobileSession", "Request in Flight or same mTrackingIdentifier and newTrackingIdentifier"));
            return new OperationStatus(OperationType.SUCCESS, "Success");
        }
        final ADData ins = new ADData(mAppPackageName, trackingIdentifier, null, getSubscription(), null, null, null, null, null, null, null, null, null, null);
        final LocationRestInterface api = LocationApi.getClient();
        // Set before notify so a second call made before the callback is ignored; both callbacks
        // clear it again.
        registerationRequestInFlight = true;
        api.notify(ins, new Callback<TrackingInfo>() {
            @Override
            public void success(TrackingInfo trackingInfo, Response response) {
                // The field is assigned and persisted before RegisterSuccess is fed, so listeners
                // and the SET_TID event see the new id.
                mTrackingIdentifier = trackingIdentifier;
                persistPreferences();
                onEvent(CSSessionStateEvent.RegisterSuccess);
                sendEvent(CSEvent.SET_TID, getTrackingIdentifier(), null, null, null);
                LocationWatcher.getInstance().fetchTrackingInfo();
                registerationRequestInFlight = false;
                mEventBus.sendNext(new Event(Path.USER, Type.REGISTER_TRACKING_ID, Status.SUCCESS));
                LogBridge.log(String.format("%s: Successfully registered Tracking Id, Tracking Info: %s", "CSMobileSession", new Gson().toJson(trackingInfo)));
            }

            @Override
            public void failure(RetrofitError error) {
                // A 401 goes to invalidateSession, which feeds ValidateFailure instead of
                // RegisterFailure; either way the flag is cleared and handleRestErrors posts the
                // failure with a mapped error code.
                if(error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    invalidateSession(CSEvent.REGISTER_TRACKING_ID);
                } else {
                    onEvent(CSSessionStateEvent.RegisterFailure);
                }
                registerationRequestInFlight = false;
                LogBridge.log(String.format("%s: Failure in registering Tracking id: %s due to %s", "CSMobileSession", trackingIdentifier, error));
                handleRestErrors(error, Path.USER, Type.REGISTER_TRACKING_ID, Status.FAILURE);
            }
        });
        return new OperationStatus(OperationType.SUCCESS, "Success");
    }

    @Override
    public void unregisterTrackingIdentifier() {
        // Uses getTrackingIdentifier, so an id persisted in an earlier run can still be
        // unregistered when the field is empty.
        final String trackingIdentifier = getTrackingIdentifier();
        LogBridge.log(String.format("%s: Unregistering Tracking Id: %s", "CSMobileSession", trackingIdentifier));
        if(trackingIdentifier == null || trackingIdentifier.isEmpty()) {
            mEventBus.sendNext(new Event(Path.USER, Type.UNREGISTER_TRACKING_ID, Status.FAILURE, CSErrorCode.TRACKING_IDENTIFIER_INVALID));
            LogBridge.log(String.format("%s: Cannot unregister as tracking Id is null..returning", "CSMobileSession"));
            return;
        }

        // Built fresh with the "false" flag, so the cached subscription used by other requests is
        // left untouched.
        Subscription subscription = getUnsubscribeSubscription();
        ADData data = new ADData(mAppPackageName, trackingIdentifier, null, subscription, null, null, null, null, null, null, null, null, null, null);
        final LocationRestInterface api = LocationApi.getClient();
        api.notify(data, new Callback<TrackingInfo>() {
            @Override
            public void success(TrackingInfo info, Response response) {
                LogBridge.log(String.format("%s: Unregister trackingIdentifier: %s successful, TrackingInfo: %s", "CSMobileSession", trackingIdentifier, new Gson().toJson(info)));
                // UNSET_TID is sent before performCleanup clears the id, so the event still
                // carries the id being removed.
                sendEvent(CSEvent.UNSET_TID, getTrackingIdentifier(), null, null, null);
                onEvent(CSSessionStateEvent.UnregisterSuccess);
                performCleanup();
                mEventBus.sendNext(new Event(Path.USER, Type.UNREGISTER_TRACKING_ID, Status.SUCCESS));
            }

            @Override
            public void failure(RetrofitError error) {
                if(error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    invalidateSession(CSEvent.UNREGISTER_TRACKING_ID);
                } else {
                    onEvent(CSSessionStateEvent.UnregisterFailure);
                }
                LogBridge.log(String.format("%s: Unregister trackingIdentifier: %s unsuccessful due to %s", "CSMobileSession", trackingIdentifier, error));
                handleRestErrors(error, Path.USER, Type.UNREGISTER_TRACKING_ID, Status.FAILURE);
            }
        });
    }

    /**
     * Follows the same fallbacks as getSubscription but is never cached, and it marks the request
     * as an unsubscribe.
     */
    private Subscription getUnsubscribeSubscription() {
        String registrationId = PushRegistration.getRegistrationId();
        if (TextUtils.isEmpty(registrationId)) {
            registrationId = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";
        }
        String smsPhoneNo = mSmsPhoneNo;
        if (TextUtils.isEmpty(smsPhoneNo)) {
            smsPhoneNo = mPreferences.getString("sms_phone_no", null);
        }
        Subscription subscription = new Subscription(mAppPackageName, getDeviceId(), registrationId, smsPhoneNo, "false");
        return subscription;
    }

    @Override
    public OperationStatus startTripToSiteWithIdentifier(String siteId, String trackingToken) {
        // The checks run in a fixed order, and the first one that fails decides the result. Each
        // failure sends a trace to the server, posts one START_TRIP failure event and returns a
        // matching OperationType. Example: siteId "s1" with a null token returns
        // FAILURE_TRACK_TOKENS_NULL, even when the session is not validated.
        if(siteId == null || siteId.isEmpty()) {
            logServerEvent("track_failure", "SiteId is either null or empty", null, null);
            mEventBus.sendNext(new Event(Path.USER, Type.START_TRIP, Status.FAILURE, CSErrorCode.INVALID_SITE_INSTANCE));
            return new OperationStatus(OperationType.FAILURE_SITE_ID_NULL, "SiteId is either null or empty");
        } else if(trackingToken == null || trackingToken.isEmpty()) {
            logServerEvent("track_failure", "No trackingTokens present in site region", siteId, null);
            mEventBus.sendNext(new Event(Path.USER, Type.START_TRIP, Status.FAILURE, CSErrorCode.NO_TRACK_TOKENS_FOR_SITE));
            return new OperationStatus(OperationType.FAILURE_TRACK_TOKENS_NULL, "No trackingTokens present in site region");
        } else if(mIsValidated == false) {
            String message = String.format("Session Error. State %s", getState());
            logServerEvent("track_failure", message, siteId, trackingToken);
            mEventBus.sendNext(new Event(Path.USER, Type.START_TRIP, Status.FAILURE, CSErrorCode.NOT_AUTHENTICATED));
            return new OperationStatus(OperationType.FAILURE_SESSION_VALIDATION, message);
        } else if(getTrackingIdentifier() == null || getTrackingIdentifier().isEmpty()) {
            String message = String.format("No tracking identifier set");
            logServerEvent("track_failure", message, siteId, trackingToken);
            mEventBus.sendNext(new Event(Path.USER, Type.START_TRIP, Status.FAILURE, CSErrorCode.TRACKING_IDENTIFIER_INVALID));
            return new OperationStatus(OperationType.FAILURE_TRACKING_ID_NULL, message);
        } else if(isLocationEnabled() == false) {
            logServerEvent("track_failure", "Location not authorized", siteId, trackingToken);
            mEventBus.sendNext(new Event(Path.USER, Type.START_TRIP, Status.FAILURE, CSErrorCode.LOCATION_NOT_AUTHORIZED));
            return new OperationStatus(OperationType.FAILURE_LOCATIONS_SERVICES_DISABLED, "Location not authorized");
        }
        List<Destination> destinations = new ArrayList<>();
        // A trip request always carries exactly one destination, pairing the site with its token.
        destinations.add(new Destination(siteId, trackingToken));

        Subscription subscription = getSubscription();
        ADData data = new ADData(mAppPackageName, getTrackingIdentifier(), mUserInfo, subscription, new ArrayList<>(), new TrackOrder(destinations), null, null, null, null, null, null, null, null);

        final LocationRestInterface api = LocationApi.getClient();
        api.notify(data, new Callback<TrackingInfo>() {
            @Override
            public void success(TrackingInfo info, Response response) {
                // setTrackingInfo may reject a reply that has no valid locations and feed
                // TripsListEmpty. START_TRIP SUCCESS is still posted and StartTripSuccess is still
                // fed afterwards.
                setTrackingInfo(info);
                LocationWatcher.getInstance().onTrackingInfoFetched(info);
                // Notify listeners of the successful trip start
                mEventBus.sendNext(new Event(Path.USER, Type.START_TRIP, Status.SUCCESS));
                LogBridge.log(String.format("%s: Start Tracking Successful for siteId:%s trackTokens: %s, Tracking Info: %s", "CSMobileSession", siteId, trackingToken, new Gson().toJson(info)));
                onEvent(CSSessionStateEvent.StartTripSuccess);
            }

            @Override
            public void failure(RetrofitError error) {
                if(error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    invalidateSession(CSEvent.START_TRIP);
                } else {
                    onEvent(CSSessionStateEvent.StartTripFailure);
                }
                LogBridge.log(String.format("%s: Failure in start tracking for siteId: %s, trackToken: %s due to %s", "CSMobileSession", siteId, trackingToken, error));
                handleRestErrors(error, Path.USER, Type.START_TRIP, Status.FAILURE);
            }
        });
        return new OperationStatus(OperationType.SUCCESS, "Success");
    }

    private boolean isLocationEnabled() {
        boolean enabled = true;
        // From KitKat on, LOCATION_MODE is read, and a missing setting counts as disabled. Older
        // versions read the list of allowed providers, where an empty list means location is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                enabled = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                enabled = false;
            }
        } else {
            enabled = !TextUtils.isEmpty(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
        return enabled;
    }

    @Override
    public boolean isTracking() {
        return LocationWatcher.getInstance().hasTrackingLocations();
    }

    @Override
    public Location getCurrentLocation() {
        return mLocation;
    }

    @Override
    public Set<String> getSitesToNotifyMonitoringSessionUserOfArrival() {
        // Collects the site ids of locations flagged canNotifyMonitoringSessionUser from the last
        // accepted tracking info. A new set is built on each call, and it is empty when no info is
        // held.
        Set<String> siteIds = new HashSet<>();
        if(mTrackingInfo != null && mTrackingInfo.trackingLocs != null) {
            for(TrackingLocation location : mTrackingInfo.trackingLocs) {
                if(location.canNotifyMonitoringSessionUser) {
                    siteIds.add(location.csin);
                }
            }
        }
        return siteIds;
    }

    private void setTrackedSites(TrackingInfo info) {
        Set<CSSite> trackedSites = null;
        if(info != null && info.trackingLocs != null) {
            // Builds one CSSite per tracking location, and every site shares the info's track
            // tokens. Estimates are matched by site id, so when two estimates match one site, the
            // later one's status and distance win.
            trackedSites = new HashSet<>();
            for(TrackingLocation l : info.trackingLocs) {
                CSSite site = new CSSite(l.csin, info.trackTokens);
                for (Estimate e : info.estimates) {
                    if (site.getSiteIdentifier() != null && e != null && site.getSiteIdentifier().equals(e.getSiteId())) {
                        site.userStatus = e.getUserStatus();
                        site.distanceFromSite = e.getDistanceFromSiteInMeters();
                    }
                }
                trackedSites.add(site);
                if(l.canNotifyMonitoringSessionUser) {
                    // This is posted once for each qualifying location, so two such locations post
                    // two events.
                    getEventBus().sendNext(new Event(Path.USER, Type.CAN_NOTIFY_MONITORING_USER_AT_SITE, Status.TRUE));
                }
            }
        }
        // A null info or a null location list leaves mTrackedSites null rather than empty.
        mTrackedSites = trackedSites;
    }

    @Override
    public void setUserInfo(CSUserInfo userInfo) {
        // A null argument keeps the previous user info and subscription.
        if(userInfo == null) {
            Log.i("CSMobileSession", "User information is null");
            return;
        }
        Log.i("CSMobileSession", String.format("Setting User Information. Name: %s, Email: %s, SmsNumber: %s", userInfo.getFullName(), userInfo.getEmailAddress(), userInfo.getSmsNumber()));
        // Stored on every non-null call, even when the number is unchanged;
        // startTripToSiteWithIdentifier sends it with the trip.
        mUserInfo = userInfo;
        if (!StringUtils.areEqual(mSmsPhoneNo, userInfo.getSmsNumber())) {
            // If the phone number changes, we need to re-subscribe;
            // mSubscription is lazy loaded in getSubscription().
            mSmsPhoneNo = mUserInfo.getSmsNumber();
            persistPreferences();
            mSubscription = null;
        }
    }

    @Override
    public void notifyMonitoringSessionUserOfArrivalAtSite(CSSite site) {
        if(site == null || site.getSiteIdentifier() == null || site.getSiteIdentifier().isEmpty()) {
            Log.i("CSMobileSession", "Site Identifier is not set..returning");
            return;
        }
        // The payload comes from LocationWatcher's current state; when it is null, nothing is sent
        // and no event is posted.
        ADData data = LocationWatcher.getInstance().buildAdData();
        if(data != null) {
            data.iAmHere = new LocationReport.IAmHere(site.getSiteIdentifier());
            LocationApi.getClient().notify(data, new Callback<TrackingInfo>() {
                @Override
                public void success(TrackingInfo info, Response response) {
                    // The callbacks reach the session through CSUserSession.getImpl() rather than
                    // the enclosing instance.
                    CSUserSession.getImpl().setTrackingInfo(info);
                    CSUserSession.getImpl().getEventBus().sendNext(new Event(Path.USER, Type.NOTIFY_MONITORING_SESSION_USER, Status.SUCCESS));
                    LogBridge.log(String.format("%s: Successfully notified associate, TrackingInfo: %s", "CSMobileSession", new Gson().toJson(info)));
                }

                @Override
                public void failure(RetrofitError error) {
                    // Unlike the other calls, a failure that is not a 401 feeds no state event
                    // here; only the event-bus failure is posted.
                    if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        CSUserSession.getImpl().invalidateSession(CSEvent.NOTIFY_ASSOCIATE);
                    }
                    LogBridge.log(String.format("%s: Unsuccessful in notifying associate due to %s", "CSMobileSession", error));
                    CSUserSession.getImpl().handleRestErrors(error, Path.USER, Type.NOTIFY_MONITORING_SESSION_USER, Status.FAILURE);
                }
            });
        }
    }

    void sendDeviceConfig() {
        final String trackingIdentifier = getTrackingIdentifier();
        // Only null stops the request, so an empty id is still sent with the current subscription.
        if(trackingIdentifier == null) {
            LogBridge.log(String.format("%s: Tracking Id is null..returning", "CSMobileSession"));
            return;
        }
        ADData data = new ADData(mAppPackageName, trackingIdentifier, null, getSubscription(), null, null, null, null, null, null, null, null, null, null);
        final LocationRestInterface api = LocationApi.getClient();
        api.notify(data, new Callback<TrackingInfo>() {
            @Override
            public void success(TrackingInfo info, Response response) {
                LogBridge.log(String.format("%s: Successfully sent device config to the server, Tracking Info: %s", "CSMobileSession", new Gson().toJson(info)));
            }

            @Override
            public void failure(RetrofitError error) {
                // A 401 invalidates the session; any other failure is only logged, with no
                // event-bus event.
                if(error != null && error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    invalidateSession(CSEvent.SEND_DEVICE_CONFIG);
                }
                LogBridge.log(String.format("%s: Failure in sending device config to the server due to %s", "CSMobileSession", error));
            }
        });
    }

    public void resumeLocationReports() {
        LogBridge.log(String.format("%s, resumeLocationReports", "CSMobileSession"));
        // Restarts reporting by asking LocationWatcher for fresh tracking info; the session state
        // is not changed here.
        LocationWatcher.getInstance().fetchTrackingInfo();
    }

    public void stopLocationReports() {
        LogBridge.log(String.format("%s, stopLocationReports", "CSMobileSession"));
        // Stops the watcher without changing the session state or clearing the stored tracking
        // info.
        LocationWatcher.getInstance().stopWatching();
    }

    /*
    * Stores the new TrackingInfo if it has at least one valid tracking location.
    * Otherwise stops watching and signals that the trips list is empty.
    */
    public void setTrackingInfo(TrackingInfo newTrackingInfo) {
        LogBridge.log(String.format("%s: Copying new trackingInfo in the previous trackingInfo", "CSMobileSession"));
        boolean validTrackingIdInformation = true;
        if(newTrackingInfo == null) {
            LogBridge.log(String.format("%s: Tracking info is null.", "CSMobileSession"));
            validTrackingIdInformation = false;
        } else if (newTrackingInfo.trackingLocs == null || newTrackingInfo.trackingLocs.size() == 0) {
            LogBridge.log(String.format("%s: Tracking Locations is empty or null.", "CSMobileSession"));
            validTrackingIdInformation = false;
        } else {
            int invalidLocations = 0;
            // Counts locations whose valid flag is false. Example: three locations, all invalid,
            // give 3 == 3, so the info is rejected; one valid location is enough to keep it.
            for (TrackingLocation l : newTrackingInfo.trackingLocs) {
                if (!l.valid) {
                    invalidLocations++;
                }
            }
            if (invalidLocations == newTrackingInfo.trackingLocs.size()) {
                validTrackingIdInformation = false;
                LogBridge.log(String.format("%s:There are no valid locations to track.", "CSMobileSession"));
            }
        }

        // A rejected reply leaves mTrackingInfo and mTrackedSites as they were, but watching stops
        // and TripsListEmpty is fed.
        if (!validTrackingIdInformation) {
            LogBridge.log(String.format("%s:Calling stopWatching()", "CSMobileSession"));
            LocationWatcher.getInstance().stopWatching();
            onEvent(CSSessionStateEvent.TripsListEmpty);
        } else {
            mTrackingInfo = newTrackingInfo;
            setTrackedSites(mTrackingInfo);
        }
    }

    @Override
    public void logServerEvent(String tag, String message, String siteId, String orderIDS) {
        // Example: with no tracking id and orderIDS "", the trace is sent under "_no_tid" with
        // "_no_orderIDS".
        String trackingID = getTrackingIdentifier() != null && !getTrackingIdentifier().isEmpty() ? getTrackingIdentifier() : "_no_tid";
        orderIDS = orderIDS != null && orderIDS.isEmpty() != true ? orderIDS : "_no_orderIDS";
        List<Trace> traces = new ArrayList<>();
        traces.add(new Trace(tag, message, siteId, orderIDS, mDeviceId));
        // The trace payload carries no subscription, so it never triggers a subscribe or an
        // unsubscribe.
        ADData data = new ADData(mAppPackageName, trackingID, null, null, null, null, null, null, null, null, null, null, null, traces);
        final LocationRestInterface api = LocationApi.getClient();
        api.notify(data, new Callback<TrackingInfo>() {
            @Override
            public void success(TrackingInfo trackingInfo, Response response) {
                Log.d("CSMobileSession", "Logs sent successfully");
            }

            // Failures are only logged locally, with no 401 check and no event-bus event, so
            // failure paths can call this without starting a loop.
            @Override
            public void failure(RetrofitError error) {
                Log.d("CSMobileSession", "Failure in sending logs");
            }
        });
    }

    public void invalidateSession(CSEvent event) {
       // The event goes out with the current id before performCleanup clears it. ValidateFailure
       // is fed while mIsValidated is still true, and only then is the flag dropped.
       sendEvent(event, getTrackingIdentifier(), null, null, null);
       onEvent(CSSessionStateEvent.ValidateFailure);
       mIsValidated = false;
       performCleanup();
    }

    final void performCleanup() {
        // Clearing and persisting together means the preferences fallback no longer returns the
        // old id. The SMS number and cached subscription are kept.
        mTrackingIdentifier = null;
        mUserInfo = null;
        persistPreferences();
        // The watcher is stopped only when ServiceChecks reports that location is enabled;
        // otherwise it is left as it is.
        if(ServiceChecks.isLocationEnabled()) {
            LocationWatcher.getInstance().stopWatching();
        }
    }

    public void handleRestErrors(RetrofitError error, Path path, Type type, Status status) {
        // Starts with an event that has no error code, so if mapping the error throws, the
        // exception is logged and that plain event is still posted; exactly one event goes out
        // either way.
        Event event = new Event(path, type, status);
        try {
            CSErrorCode ce = ServiceChecks.toErrorCode(error);
            event = new Event(path, type, status, ce);
        } catch(Exception e) {
            Log.e("CSMobileSession", "toErrorCode", e);
        }
        mEventBus.sendNext(event);
    }
}
