/*
 * Sets up the process-wide application object: crash reporting, the session SDK for the chosen
 * server environment, dependency injection, analytics and other SDKs, then restores the saved user
 * and loads carts, pickups and retailers. Activities reach the shared event bus, Gson, preferences
 * and current user through the static instance returned by getApp. The injected managers are used
 * by initializeUser, so onCreate must inject members before it restores the user. Location fixes
 * come in through setLocation and are passed to Observers on the main thread. Session-SDK state
 * events, activity start/stop counts and the current activity together decide when the pickup pass
 * is shown.
 */
package com.elvetro.nElvetro.app;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.provider.Settings.SettingNotFoundException;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.content.LocationGetter;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.EventBus;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.CardValidation;
import com.elvetro.nElvetro.model.CartManager;
import com.elvetro.nElvetro.model.DeliveryManager;
import com.elvetro.nElvetro.model.Retailer;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.elvetro.sdk.CSEvent;
import com.elvetro.sdk.CSSessionStateEvent;
import com.elvetro.sdk.CSSessionStateEventListener;
import com.elvetro.sdk.CSUserSession;
import com.elvetro.sdk.config.CSEnvironment;
import com.elvetro.sdk.credentialprovider.ElvetroBasicCredentialProvider;
import com.elvetro.sdk.credentialprovider.TokenElvetroCredentialProvider;
import com.elvetro.sdk.model.CSUserInfo;
import com.facebook.FacebookSdk;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.elvetro.nElvetro.event.Status.False;
import static com.elvetro.nElvetro.event.Status.True;

public class Elvetro extends MultiDexApplication implements ComponentCallbacks2, CSSessionStateEventListener {
    /**
     * Set in onCreate from the Android secure ID, so it is null until the application has been
     * created.
     */
    public static String DEVICE_ID;
    public static final String EXTRA_PRODUCT_HTML = "com.elvetro.EXTRA_PRODUCT_HTML";
    public static final String EXTRA_PRODUCT_NAME = "com.elvetro.EXTRA_PRODUCT_NAME";
    /**
     * Assigned early in onCreate so that getApp works for code called later in onCreate, such as
     * setFirstLaunch.
     */
    private static Elvetro          sInstance;
    private EventBus mEventBus;
    /**
     * Number of started activities, kept by activityStarted and activityStopped; zero means no
     * activity is visible.
     */
    private static int               sActiveActivities         = 0;
    private SharedPreferences mPreferences;
    /**
     * Mirrors the "first_launch" preference; setFirstLaunch is the only writer after onCreate.
     */
    private boolean mFirstLaunch;
    public User mCurrentUser;
    private String mSessionId;
    /**
     * Guard that lets initializeAppData do its fetches once per process unless it is forced.
     */
    private boolean mDataInitialized;
    private boolean mPickupReady;
    private String               mDensity;
    private String               mImageType;
    private Gson mGson;
    private Handler mHandler;
    private String mDeviceId;
    private String mBraintreeKey;
    /**
     * The injected fields are filled by mAppComponent.inject in onCreate and are null before that
     * call.
     */
    @Inject LocationGetter locationGetter;
    @Inject CartManager cartManager;
    @Inject Analytics analytics;
    @Inject CardList cardList;
    @Inject DeliveryManager mDeliveryManager;
    /**
     * Last non-null fix passed to setLocation; mNotifier sends it to the location observers.
     */
    private Location mLocation;
    private boolean isFetchingAccount;
    /**
     * Set when the first activity starts and cleared once the pickup pass is shown; showPickupPass
     * needs it together with haveLocation and haveTrackingList.
     */
    private boolean appResumed;
    private boolean haveLocation;
    private boolean haveTrackingList;
    private BaseActivity currentActivity;
    private AppComponent mAppComponent;
    /**
     * When non-null, getLocationOverride returns this instead of mLocation.
     */
    private Location    mLocationOverride;
    /**
     * The handler that was installed before this class sets its own; handleCrashes uses it when
     * there is no current activity.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting starts first so that failures in the rest of onCreate are reported.
        Fabric.with(this, new Crashlytics());
        sInstance = this;
        DEVICE_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        // Bound to the main looper, so location notifications posted here run on the UI thread.
        mHandler = new Handler(getMainLooper());
        // With readAgain false, defaults from R.xml.preferences are written only the first time,
        // so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The new handler logs and reports the throwable, then lets handleCrashes choose between
        // restarting the UI and the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.d("Elvetro", "Caught Exception " + e);
            e.printStackTrace();
            Crashlytics.logException(e);
            handleCrashes(thread, e);
        });
        mDensity = getResources().getString(R.string.density_bucket);
        mImageType = getResources().getString(R.string.density_bucket_image_type);
        Log.d("Elvetro", "density: "+mDensity);

        Log.d("Elvetro", "RADLOG ******** APPLICATION RESTARTED ********");
        // Maps camelCase fields to lower_case_with_underscores JSON names, so a field firstName is
        // stored as "first_name". This affects both the saved user and its reload.
        mGson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        mEventBus = new EventBus();
        mPreferences = getSharedPreferences("prefs", MODE_PRIVATE);

        // If the key is missing (a fresh install or cleared data), the default true treats this
        // run as a first launch.
        mFirstLaunch = mPreferences.getBoolean("first_launch", true);
        mPickupReady = mPreferences.getBoolean("has_pickup_ready", false);
        mDeviceId = Secure.getString(getApplicationContext().getContentResolver(), Secure.ANDROID_ID);
        // Concatenating with "" passes the text "null" rather than a null reference when the ID is
        // missing.
        Crashlytics.setUserIdentifier(mDeviceId + "");

        // Writes the flag back and posts a FirstLauch event, which needs sInstance and mEventBus
        // to be set above.
        setFirstLaunch(mFirstLaunch);
        // Stores false under "has_pickup_ready" on every start; mPickupReady keeps the value read
        // just above.
        setPickupReady(false);

        // The following key is used to set the braintree api key for staging and sandbox servers
        mBraintreeKey =
                "YOUR_BRAINTREE_KEY";

        // Each case calls CSUserSession.init before getInstance is used further down. PRODUCTION
        // keeps the SDK's default environment and replaces mBraintreeKey. The other cases set the
        // SDK environment and keep the key assigned above.
        switch (ElvetroApi.getSdkEnvironment()){
            case PRODUCTION : {
                ElvetroBasicCredentialProvider elvetroBasicCredentialsProvider =
                        new TokenElvetroCredentialProvider("YOUR_PRODUCTION_TOKEN");
                CSUserSession.init(this, elvetroBasicCredentialsProvider);
                mBraintreeKey =
                        "YOUR_PRODUCTION_BRAINTREE_KEY";
                break;
            }
            case STAGING   :{
                ElvetroBasicCredentialProvider elvetroBasicCredentialsProvider =
                        new TokenElvetroCredentialProvider("YOUR_STAGING_TOKEN");
                CSUserSession.init(this, elvetroBasicCredentialsProvider);
                CSUserSession.getInstance().setEnvironment(CSEnvironment.STAGING);

                break;
            }
            case SANDBOX   :{
                ElvetroBasicCredentialProvider elvetroBasicCredentialsProvider =
                        new TokenElvetroCredentialProvider("YOUR_SANDBOX_TOKEN");
                CSUserSession.init(this, elvetroBasicCredentialsProvider);
                CSUserSession.getInstance().setEnvironment(CSEnvironment.SANDBOX);

                break;
            }
            case Q1        :{
                ElvetroBasicCredentialProvider elvetroBasicCredentialsProvider =
                        new TokenElvetroCredentialProvider("key");
                CSUserSession.init(this, elvetroBasicCredentialsProvider);
                CSUserSession.getInstance().setEnvironment(CSEnvironment.Q1);
                break;
            }

        }

        // True when the stored flag is true or missing, which logs a server event about cleared
        // app data.
        if (isFirstLaunch()) {
            CSUserSession.getInstance().logServerEvent("app data is cleared",
                    "area locked field does not exist in shared preferences", null, null);
        }
        // An empty string means no session has been saved; initializeAppData checks for that
        // value.
        mSessionId = mPreferences.getString("cs_session_key", "");
        ElvetroApi.init(mSessionId);

        CSUserSession.getInstance().registerGCMSenderId("YOUR_GCM_SENDER_ID");
        // The component must be created and injected here, because the location, user and cart
        // code below use the injected fields.
        mAppComponent = DaggerAppComponent.create();
        mAppComponent.inject(this);

        // Both location permissions must be granted; below API 23 checkPermission always reports
        // them as granted.
        if (checkPermission(permission.ACCESS_COARSE_LOCATION) && checkPermission(permission.ACCESS_FINE_LOCATION)) {
            locationGetter.connectLocationServices();
        }

        initializeUser();

        // These callbacks run initializeAppData when the first activity is created.
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));
        Localytics.registerPush(getString(R.string.gcm_sender_id));

        FacebookSdk.sdkInitialize(getApplicationContext());
        CSUserSession.getInstance().addEventListener(this);
        // Branch init
        Branch.getAutoInstance(this);
        // A signed-in user with ID 42 gives "cuin_42"; a signed-out user gives null. The same
        // format is used for the resume, background and tracking calls.
        String userId = mCurrentUser != null && mCurrentUser.isSignedIn() ?
                String.format("cuin_%d", mCurrentUser.getId()) : null;
        CSUserSession.getInstance().sendEvent(CSEvent.APPLICATION_LAUNCHED, userId, null, null, null);
    }

    public String getBraintreeKey() {
        return mBraintreeKey;
    }

    private void handleCrashes(Thread thread, Throwable e) {
        // With no current activity, the previous default handler, if any, runs.
        if (currentActivity != null) {
            // Starts the store list in a new, cleared task and then ends the process; in this
            // branch the previous default handler is not called.
            Intent intent = new Intent(currentActivity, StoreListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            System.exit(1);
        } else if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, e);
        }
    }

    /**
     * @return the preferences
     */
    public SharedPreferences getPreference() {
        // Opens the same "prefs" file as onCreate if the field has not been set yet.
        if (mPreferences == null) {
            mPreferences = getSharedPreferences("prefs", MODE_PRIVATE);
        }
        return mPreferences;
    }

    public void initializeUser() {

        // With nothing stored, "{}" gives a User with only default field values. persistUser
        // removes the key for signed-out users, so this is also the signed-out path.
        mCurrentUser = mGson.fromJson(mPreferences.getString("current_user", "{}"), User.class);

        mCurrentUser.hydrate(mAppComponent.user());

        // The signed-in state decides both the account fetch and whether the UserSignedIn event
        // carries True or False.
        if (mCurrentUser.isSignedIn()) {
            mCurrentUser.fetchAccount();
            getEventBus().event(new Event<>("user", Type.UserSignedIn, True, true));
        } else {
            getEventBus().event(new Event<>("user", Type.UserSignedIn, False, true));
        }

        // Registers for push again when no registration ID is stored or when the stored app
        // version is not 145.
        if (mCurrentUser.getGcmRegId() == null || mCurrentUser.getAppVersion() != 145) {
            mCurrentUser.registerGcm(this);
        }

        refreshUser();
    }

    public boolean checkPermission(String permission) {
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        return VERSION.SDK_INT < 23 ||
                ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void initializeAppData() {
        initializeAppData(false);
    }

    /**
     * The flag is checked and set inside this synchronized method, so concurrent callers start the
     * fetches only once. Passing force true runs them again.
     */
    private synchronized void initializeAppData(boolean force) {
        if (!mDataInitialized || force) {
            mDataInitialized = true;
            Callback callback = null;
            // mSessionId is assigned only in onCreate, so this stays true for the whole process
            // when no session was saved at launch. In that case setCurrentUser saves and refreshes
            // the user whether the retailer fetch succeeds or fails; otherwise fetchRetailers
            // receives null.
            if (mSessionId.equals("")) {   // this is the first time so update  user
                callback = new Callback() {
                    @Override
                    public void success() {
                        setCurrentUser(mCurrentUser);
                    }

                    @Override
                    public void failure() {
                        setCurrentUser(mCurrentUser);
                    }
                };
            }

            Retailer.fetchRetailers(callback);
            CardValidation.fetchValidations();
            analytics.segmentEvent("App Start");
        }

    }

    public void setCurrentUser(User user) {
        Log.d("Elvetro", "setCurrent isSignedIn: " + user.isSignedIn());
        // Order matters: analytics gets the new ID, persistUser strips the password and saves,
        // then refreshUser reloads the user-dependent data.
        mCurrentUser = user;
        analytics.setUserId(user.getId());
        persistUser();
        refreshUser();
    }


    private void refreshUser() {
        CartsPickupsLoader.INSTANCE.resetInFlightFlag();
        cartManager.fetchCarts();
        cartManager.fetchPickups();
        // A signed-in user also gets an address fetch, and with fine location granted the SDK
        // receives the profile and tracking ID. A signed-out user with the permission is
        // unregistered from tracking. Without the permission neither SDK call is made.
        if (mCurrentUser.isSignedIn()) {
            mDeliveryManager.fetchAddress();
            if (checkPermission(ACCESS_FINE_LOCATION)) {
                CSUserSession.getInstance().setUserInfo(
                        new CSUserInfo(mCurrentUser.getName(),mCurrentUser.getEmail(),mCurrentUser.getPhone()));
                CSUserSession.getInstance().registerTrackingIdentifier(String.format("cuin_%d", mCurrentUser.getId()));
            }
        } else if (checkPermission(ACCESS_FINE_LOCATION)) {
            CSUserSession.getInstance().unregisterTrackingIdentifier();
        }
    }

    //
    // Session
    //

    public void saveSession(String sesssionId) {
        // Only the stored key changes; mSessionId keeps the value read in onCreate.
        SharedPreferences.Editor prefEditor = mPreferences.edit().putString("cs_session_key", sesssionId);
        prefEditor.apply(); // async save
    }

    public String getSession() {
        // Reads the stored value on each call, so it reflects saveSession; it returns "" when
        // nothing is saved.
        return mPreferences.getString("cs_session_key", "");
    }


    public void persistUser() {


        // The password is cleared on the in-memory user before serializing, so it is never written
        // out and is also gone from mCurrentUser afterwards.
        mCurrentUser.setPassword(null);

        SharedPreferences.Editor prefEditor = mPreferences.edit();
        if (mCurrentUser.isSignedIn()) {
            String userString = mGson.toJson(mCurrentUser);

            prefEditor.putString("current_user", userString);
        } else {
            // Removing the key makes the next initializeUser fall back to "{}".
            prefEditor.remove("current_user");
        }
        prefEditor.apply(); // async save
    }

    /**
     * java.util.Observable only notifies after setChanged, so both overrides set it first; without
     * this, every notify call would reach no observer.
     */
    private Observable mLocationObservable = new Observable() {

        @Override
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }

        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    };

    public void setLocationOverride(final Location location) {
        // Observers are notified with mLocation, not the override, and nothing is posted while
        // mLocation is null.
        mLocationOverride = location;
        notifyLocationObservers();
    }

    public Location getLocationOverride() {
        // Falls back to the last real fix, so it can return null when neither value is set.
        return mLocationOverride != null ? mLocationOverride : mLocation;
    }

    public boolean isLocationOverride() {
        return mLocationOverride != null;
    }

    public synchronized void setLocation(Location location) {
        // A null fix is ignored and the previous one is kept. A non-null fix is stored, announced
        // with a LocationSet event and sent to observers.
        if (location != null) {

            mLocation = location;

            mEventBus.event(new Event<>("location", Type.LocationSet, True, true));

            notifyLocationObservers();
        }
    }

    public synchronized void addLocationObserver(Observer obs) {
        mLocationObservable.addObserver(obs);
        // Posts a notification to every registered observer, not only the new one, so existing
        // observers get the current fix again.
        notifyLocationObservers();
    }

    private Runnable mNotifier = new Runnable() {
        @Override
        public void run() {

            // Reads mLocation when it runs on the main thread, so it delivers the latest fix
            // rather than the one current when it was posted.
            mLocationObservable.notifyObservers(mLocation);

        }
    };

    private synchronized void notifyLocationObservers() {
        if (mLocation != null) {
            // Each call posts its own run of mNotifier; nothing is posted while there is no fix.
            mHandler.post(mNotifier);
        }
    }

    public synchronized void deleteLocationObserver(Observer obs) {
        mLocationObservable.deleteObserver(obs);
    }

    public synchronized Location getLocation() {
        return mLocation;
    }

    public static String formatLocation(Location location) {
        // "%f" gives six decimals with a dot separator in any locale. For example, 37.5 and -122.25 become
        // "37.500000,-122.250000".
        return location == null ? ""
                : String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
    }

    public boolean isFirstLaunch() {
        return mFirstLaunch;
    }

    public void connectLocationServices() {
        // Unlike refreshUser, this does not check the location permission before updating SDK
        // tracking for the current user.
        locationGetter.connectLocationServices();
        if (mCurrentUser.isSignedIn()) {
            CSUserSession.getInstance().setUserInfo(
                    new CSUserInfo(mCurrentUser.getName(), mCurrentUser.getEmail(), mCurrentUser.getPhone()));
            CSUserSession.getInstance().registerTrackingIdentifier(String.format("cuin_%d", mCurrentUser.getId()));
        } else {
            CSUserSession.getInstance().unregisterTrackingIdentifier();
        }
    }

    public EventBus getEventBus() {

        return mEventBus;
    }

    public static Elvetro getApp() {
        return sInstance;
    }

    public void setPickupReady(boolean mPickupReady) {
        // Writes only the preference; the parameter shadows the field, so mPickupReady is left
        // unchanged.
        mPreferences.edit().putBoolean("has_pickup_ready", mPickupReady).apply();
    }

    public void setFirstLaunch(boolean firstLaunch) {
        mFirstLaunch = firstLaunch;
        mPreferences.edit().putBoolean("first_launch", mFirstLaunch).apply();
        getApp().getEventBus().event(new Event<>(null, Type.FirstLauch,
                firstLaunch ? True : Status.False, true));
    }

    public Gson getGson() {
        return mGson;
    }

    public String getDensity() {
        return mDensity;
    }


    public String getImageType() {
        return mImageType;
    }


    public boolean isTestCheckout() {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);

        return sharedPref.getBoolean(getString(R.string.pref_test_checkout_key), false);


    }

    public boolean isNetworkConnected() {
        boolean connected = true;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network gives false; a network that is still connecting counts as
            // connected.
            connected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();
        } catch (Exception exception)  {
            // network state unknown; treated as connected
        }
        return connected;
    }

    public boolean isLocationEnabled() {
        boolean enabled ;
        // From KitKat on, the location mode setting decides, and a missing setting counts as
        // disabled. Older versions count location as enabled when the allowed-providers list is
        // not empty.
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            final int locationMode;
            try {
                locationMode = Secure.getInt(getContentResolver(),
                        Secure.LOCATION_MODE);
                enabled = locationMode != Secure.LOCATION_MODE_OFF;
            } catch (SettingNotFoundException e) {
                e.printStackTrace();
                enabled = false;
            }
        } else {
            String locationProviders = Secure.getString(getContentResolver(),
                    Secure.LOCATION_PROVIDERS_ALLOWED);
            enabled = !TextUtils.isEmpty(locationProviders);
        }
        return enabled;
    }

    private void showPickupPass() {
        // All four conditions must hold. Clearing appResumed before the call shows the pass at
        // most once per return from the background. Both onEvent and setCurrentActivity call this,
        // so whichever condition is met last triggers it.
        if (haveLocation && haveTrackingList && appResumed && currentActivity != null) {
            appResumed = false;
            currentActivity.checkAndshowPickupPass();
        }
    }

    @Override
    public void onEvent(CSSessionStateEvent event) {
        // TripsListEmpty only clears the flag; haveLocation is never reset here, and other events
        // are ignored.
        switch (event) {
            case TripsListEmpty:
                haveTrackingList = false;
                break;
            case TripsListNotEmpty:
                haveTrackingList = true;
                showPickupPass();
                break;
            case GotFirstLocationLock:
                haveLocation = true;
                showPickupPass();
                break;

        }
    }

    private ActivityLifecycleCallbacks mActivityLifecycleCallbacks =
            new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // Runs for every created activity, but the mDataInitialized guard lets only
                    // the first call do the fetches.
                    initializeAppData();
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };

    public void activityStarted() {
        // The count only stays correct if each call is matched by one activityStopped. Moving from
        // zero to one marks the app as resumed and sends APPLICATION_RESUMED.
        if (sActiveActivities == 0) {
            appResumed = true;
            String userId = mCurrentUser != null && mCurrentUser.isSignedIn() ?
                    String.format("cuin_%d", mCurrentUser.getId()) : null;
            CSUserSession.getInstance().sendEvent(CSEvent.APPLICATION_RESUMED, userId, null, null, null);
        }
        sActiveActivities++;

    }

    public void activityStopped() {
        sActiveActivities--;
        // Moving from one to zero clears the temporary model cache and sends
        // APPLICATION_BACKGROUNDED.
        if (sActiveActivities == 0) {
            TemporaryModelCache.INSTANCE.clearCache();
            String userId = mCurrentUser != null && mCurrentUser.isSignedIn() ?
                    String.format("cuin_%d", mCurrentUser.getId()) : null;
            CSUserSession.getInstance().sendEvent(CSEvent.APPLICATION_BACKGROUNDED, userId, null, null, null);
        }
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(BaseActivity currentActivity) {
        this.currentActivity = currentActivity;
        // A non-null activity may trigger the pickup pass. Passing null only clears the field,
        // which makes handleCrashes use the previous default handler.
        if (currentActivity != null) {
            showPickupPass();
        }
    }

    public boolean showExperimentalStores() {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Read from the default shared preferences, with false when the key is missing.
        return sharedPref.getBoolean(getString(R.string.pref_experimental_retailers_key), false);
    }

    public User createUser() {
        return mAppComponent.user();
    }

    public AppComponent getScope() {
        return mAppComponent;
    }

    public User currentUser() {
        return mCurrentUser;
    }

    public boolean isFetchingAccount() {
        return isFetchingAccount;
    }

    public void setFetchingAccount(boolean fetchingAccount) {
        isFetchingAccount = fetchingAccount;
    }
}
