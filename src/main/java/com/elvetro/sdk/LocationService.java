/*
 * Receives intents carrying fused location results, geofence transitions, activity recognition
 * results, beacon sightings or a request to refresh tracked stores. Location, geofence and beacon
 * intents record the location with LocationWatcher and call sendLocation. sendLocation skips empty
 * reports, reports equal to the last one sent, and moves under one metre, and posts the rest to
 * LocationApi. Every intent except a store refresh then runs adjustPowerLevel, which retunes
 * LocationWatcher's interval and priority from the closest store distance at most once every five
 * seconds. The static previousReport and lastStoreFetchMillis are written back by the two callback
 * classes.
 */
package com.elvetro.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elvetro.sdk.support.LocationDistance;
import com.elvetro.sdk.support.LogBridge;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Callback service to receive location updates when subscribed
 * Before an event is received, logs that the service object was created
 * Once an event is received, uses LocationResult from intent to get most recent location
 * then takes this location and adjusts power levels
 **/
public class LocationService extends IntentService {

    /**
     * Set only while handling a beacon intent and cleared at the start of every onHandleIntent, so
     * it affects only that same intent's adjustPowerLevel call.
     */
    private boolean beaconDetected;
    /**
     * Static, so it outlives a single service instance. It stays null until LocationSendCallback
     * records the first report the server accepted, and sendLocation compares each new report
     * against it.
     */
    static ADData previousReport = null;
    private SharedPreferences preferences;
    /**
     * Most probable activity type from the last activity recognition result. It is persisted so a
     * recreated service reloads it in onCreate, and it is 0 when nothing has been stored.
     */
    private int activityCode;
    /**
     * Request time of the last successful store fetch, set by FetchStoresCallback. It starts at 0,
     * so the first fetch always passes the ten-second check.
     */
    static long lastStoreFetchMillis;

    public LocationService() {
        super("LocationService");
        LogBridge.log(String.format("%s:     Created new Location Service object", LOG_TAG));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, because adjustPowerLevel and setActivityCode both
        // use preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        activityCode = preferences.getInt(PREF_ACTIVITY_CODE, 0);
    }

    private void setActivityCode(int code) {
        activityCode = code;
        preferences.edit().putInt(PREF_ACTIVITY_CODE, activityCode).apply();
    }

    private static final String LOG_TAG = "LocationService";
    private static final String TRK_LOCS_KEY = "com.elvetro.EXTRA_TRACKING_LOCS";
    private static final String BLE_KEY = "com.elvetro.EXTRA_BLE";
    private static final String PREF_ACTIVITY_CODE = "activity_code";

    /**
     * In milliseconds. fetchTrackedStores ignores calls made sooner than this after the last
     * successful fetch was requested.
     */
    private static final long MIN_TIME_INTERVAL_FOR_STORE_FETCH = 10000;

    /**
     * Derives an update interval and a priority from the distance to the closest tracked store and
     * passes both to LocationWatcher. The time of the last run is kept in preferences under
     * last_adjust, so the five-second limit holds across service instances; a missing value reads
     * as 0, so the first call always adjusts.
     */
    private void adjustPowerLevel() {
        LogBridge.log(String.format("%s:         Adjusting power level", LOG_TAG));
        long timeNow = System.currentTimeMillis();
        long prevAdjust = preferences.getLong("last_adjust", 0);
        if (timeNow - prevAdjust > 5000) {
            float closeDist = LocationWatcher.getInstance().getClosestStoreDistance();

            int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            // Starts from 8000 ms times the square root of the distance; for example, a store
            // 10000 m away gives sqrt 100, so 800000 ms, about 13 minutes. Within one of the three
            // threshold distances, the first band whose distance covers it replaces this value
            // with its fixed interval.
            long interval = (long) (8000.0 * Math.sqrt(closeDist));
            LogBridge.log(String.format(Locale.getDefault(),
                    "%s:            Initial interval setting for closest store distance %f is %d sec ", LOG_TAG, closeDist, interval / 1000));

            if (closeDist <= ThresholdDistance.M400.distance) {
                interval = ThresholdDistance.M400.interval;
            } else if (closeDist <= ThresholdDistance.M800.distance) {
                interval = ThresholdDistance.M800.interval;
            } else if (closeDist <= ThresholdDistance.M1200.distance) {
                interval = ThresholdDistance.M1200.interval;
            }
            // Any store within the M1200 distance also switches the priority to high accuracy;
            // beyond that distance it stays at balanced power.
            if (closeDist <= ThresholdDistance.M1200.distance) {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                LogBridge.log(String.format("%s: Priority changed to high accuracy", LOG_TAG));

            }
            // Applied after the distance rules, so a beacon cuts whichever interval was chosen to
            // a tenth; for example, 800000 ms becomes 80000 ms.
            if (beaconDetected) {
                // if we found a beacon, set the location to very high accuracy
                interval /= 10;
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            }

            // Written only when an adjustment is made, so skipped calls do not push the next
            // allowed adjustment further out.
            preferences.edit().putLong("last_adjust", timeNow).apply();
            LogBridge.log(String.format("%s:  adjustPowerLevel triggered: dist: %.2f interval: %d priority: %d", LOG_TAG, closeDist, interval / 1000, priority));
            LocationWatcher.getInstance().setLocationPriority(priority);
            LocationWatcher.getInstance().setUpdateInterval(interval);

        } else {
            LogBridge.log(String.format("%s:             Skipping adjusting as we are less than 5 sec", LOG_TAG));

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each intent takes the first matching branch in a fixed order: location result, geofence
     * extra, activity result, beacon extra, store-refresh extra. Any exception is caught and
     * logged, and the finally block hands the intent back to
     * LocationReceiver.completeWakefulIntent whether or not handling succeeded.
     */
    @Override
    protected synchronized void onHandleIntent(Intent intent) {
        LogBridge.log(String.format("%s: onHandleIntent", LOG_TAG));
        try {
            // Cleared for every intent so a beacon seen by an earlier intent does not keep the
            // shortened interval.
            beaconDetected = false;
            if(LocationResult.hasResult(intent)) {
                LocationResult locationResult = LocationResult.extractResult(intent);
                Location lastLocation = locationResult.getLastLocation();
                LocationWatcher.getInstance().recordLocation(lastLocation);
                // The KML placemark lists longitude before latitude, as KML coordinates require,
                // while the text before it gives latitude first.
                LogBridge.log(String.format(Locale.getDefault(), "%s:    Key location changed to: %.8f, %.8f \n__KML__ <Placemark><Point><coordinates>%.2f, %.2f</coordinates></Point></Placemark> ", LOG_TAG,lastLocation.getLatitude(), lastLocation.getLongitude(),lastLocation.getLongitude(),lastLocation.getLatitude()));
                sendLocation();
            } else if (intent.hasExtra("com.elvetro.EXTRA_GEO_FENCE")) {
                // trigger upon break of geo fence / geo dwell
                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                if (!geofencingEvent.hasError()) {
                    Location location = geofencingEvent.getTriggeringLocation();
                    LocationWatcher.getInstance().recordLocation(location);
                    int transhhhhh = geofencingEvent.getGeofenceTransition();
                    String transString = "Unknown";
                    // Sized to the number of triggering fences. Entries are filled only for enter,
                    // dwell or exit transitions; for any other transition they stay null in the
                    // log line.
                    String[] fenceIds = new String[geofencingEvent.getTriggeringGeofences().size()];
                    String type = null;
                    if (transhhhhh == Geofence.GEOFENCE_TRANSITION_ENTER || transhhhhh == Geofence.GEOFENCE_TRANSITION_DWELL || transhhhhh == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        for (int g = 0; g < geofencingEvent.getTriggeringGeofences().size(); ++g) {
                            Geofence fence = geofencingEvent.getTriggeringGeofences().get(g);
                            fenceIds[g] = fence.getRequestId();
                        }

                        // Only an enter sets a visual event type; dwell and exit leave type null
                        // and differ only in transString.
                        if(transhhhhh == Geofence.GEOFENCE_TRANSITION_ENTER) {
                            type = LogEventType.VLTypeGeoFenceEnter.type;
                            transString = "Entered";
                        } else if (transhhhhh == Geofence.GEOFENCE_TRANSITION_DWELL) {
                            transString = "Dwell";
                        } else if (transhhhhh == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            transString = "Exited";
                        }
                        LogBridge.log("\n__VISUAL:"+ LocationJson.locationToJson(location,type,0.0f, null));
                    }
                    LogBridge.log(String.format(Locale.getDefault(), "%s:    Geofence tripped and the new location is: %.2f,%.2f. Fences %s went to state %s", LOG_TAG, location.getLatitude(), location.getLongitude(), Arrays.toString(fenceIds), transString));
                    // Runs for every geofence event without an error, whatever the transition,
                    // after the triggering location has been recorded.
                    sendLocation();
                } else {
                    LogBridge.log(String.format("%s: Error occurred during Geofencing event. Error code is: %s", LOG_TAG, (geofencingEvent == null) ? "unknown" : String.format("%d", geofencingEvent.getErrorCode())));
                }
            } else if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                DetectedActivity act = result.getMostProbableActivity();
                // Persists the activity type so it survives service restarts; this branch sends no
                // location.
                this.setActivityCode(act.getType());
                LogBridge.log(String.format(Locale.getDefault(), "%s:     ActivityRecognitionResult. Activity  %d", LOG_TAG, activityCode));
            } else if (intent.hasExtra(BLE_KEY)) {
                beaconDetected = true;
                LogBridge.log(String.format("%s:     Beacon detected!!!", LOG_TAG));
                // beaconDetected is already true here, so the adjustPowerLevel call after the
                // branches uses the shortened interval.
                sendLocation();
            } else if (intent.hasExtra(TRK_LOCS_KEY)) {
                LogBridge.log(String.format("%s:     Extra Fetch Tracking Locs...fetching pickup stores now", LOG_TAG));
                fetchTrackedStores();
            }

            // Store-refresh intents skip the power adjustment. Every other intent runs it,
            // including activity results and intents that matched no branch.
            if (!intent.hasExtra(TRK_LOCS_KEY)) {
                // only adjust location settings if we are not fetching tracking locations
                LogBridge.log(String.format("%s:     Adjusting power level", LOG_TAG));
                adjustPowerLevel();
            }
        } catch (Exception e) {
            LogBridge.log(String.format("%s:     Error in updating location due to: %s", LOG_TAG, e.toString()));
        } finally {
            if (intent != null) {
                // Runs in finally so the intent is handed back to LocationReceiver even when
                // handling throws.
                LocationReceiver.completeWakefulIntent(intent);
            } else {
                LogBridge.log(String.format("%s:     Intent is null...", LOG_TAG));

            }
        }
    }

    /**
     * Builds a report from LocationWatcher and posts it only when the report is non-empty, differs
     * from previousReport by isEqual, and has a first location at least 1 m from the first
     * location of previousReport. The reply is handled by LocationSendCallback, which updates
     * previousReport only on success.
     */
    private void sendLocation() {
        LogBridge.log(String.format("%s: sendLocation()", LOG_TAG));

        ADData locationReport = LocationWatcher.getInstance().buildAdData();

        // An empty report is never posted, so LocationSendCallback can rely on the report having
        // at least one location.
        if (locationReport == null || locationReport.locations == null || locationReport.locations.size() == 0) {
            LogBridge.log(String.format("%s:     Null or empty LocationReport..returning",LOG_TAG));
            return;
        }

        // Check whether the current location report being sent is equal to the previous location report sent.
        // If they are equal, do not send the data to server.
        if (locationReport.isEqual(previousReport) == false) {
            // Equal reports stop before this point. For reports that differ, the first locations
            // are compared: 0.6 m apart is dropped, while 1.0 m or more is posted.
            LogBridge.log(String.format("%s: location report is not equal to previous location report", LOG_TAG));
            // If both the current and previous location reports are not equal, calculate the distance
            // between the first entries of both of them.
            float distance = LocationDistance.distanceBetween((locationReport != null
                    && locationReport.locations != null && locationReport.locations.size() > 0 ?
                    locationReport.locations.get(0) : null), (previousReport != null
                    && previousReport.locations != null && previousReport.locations.size() > 0 ?
                    previousReport.locations.get(0) : null));
            // If the distance between both of them is less than 1.0 meter, do not send the location report to server.
            // Otherwise send the location report to server.
            if (distance < 1.0) {
                LogBridge.log(String.format("%s: Distance between two locations is less than 1 meter..not sending location to server.", LOG_TAG));
            } else {
                LogBridge.log(String.format("%s: Distance between two locations is greater than 1 meter.", LOG_TAG));
                try {
                    // The report is passed to the callback so it can become previousReport on
                    // success. Exceptions thrown while starting the request are logged and not
                    // rethrown.
                    LocationApi.getClient().notify(locationReport, new LocationSendCallback(this, locationReport));
                } catch (Exception e) {
                    LogBridge.log(String.format("%s: Exception occurred due to %s", LOG_TAG, e.toString()));
                }
            }
        } else {
            LogBridge.log(String.format("%s:     Location Report is equal to previous location report", LOG_TAG));
        }
    }

    /**
     * Posts a store-refresh request unless one succeeded less than ten seconds ago or no tracking
     * identifier is set. For example, if a successful fetch was requested at 100000 ms, a call at
     * 105000 ms gives lastDelta 5000 and is ignored, while a call at 112000 ms proceeds.
     */
    public void fetchTrackedStores() {
        long currentTime = System.currentTimeMillis();
        long lastDelta = currentTime - lastStoreFetchMillis;
        if (lastDelta < MIN_TIME_INTERVAL_FOR_STORE_FETCH) {
            LogBridge.log(String.format("%s: Ignoring fetchTrackedStores() as lastDelta = %d", LOG_TAG, lastDelta));
        }
        else {
            try {
                String trackId = CSUserSession.getImpl().getTrackingIdentifier();
                if(!TextUtils.isEmpty(trackId)) {
                    LogBridge.log(String.format("%s: Fetching pickup stores as lastDelta > MIN_TIME_INTERVAL_FOR_STORE_FETCH",LOG_TAG));
                    // The request carries only the package name, the tracking identifier, the
                    // subscription and an empty location list; the reply goes to
                    // FetchStoresCallback.
                    ADData fetchTrackDate = new ADData(CSUserSessionImpl.getImpl().getAppPackageName(), trackId, null, CSUserSessionImpl.getImpl().getSubscription(), new ArrayList<>(), null,
                            null, null, null, null, null,null, null, null);
                    // currentTime is passed along so the callback can record it as
                    // lastStoreFetchMillis.
                    LocationApi.getClient().notify(fetchTrackDate, new FetchStoresCallback(this,currentTime));
                }
                else {
                    LogBridge.log(String.format("%s: Cannot fetch stores as tracking is null..returning",LOG_TAG));
                }
            }
            catch (Exception e) {
                LogBridge.log(String.format("%s: StringError occurred during fetching of stores due to %s",LOG_TAG,e.toString()));
            }
        }
    }
}
