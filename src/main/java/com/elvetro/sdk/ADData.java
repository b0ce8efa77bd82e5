/*
 * Assembles the request body the SDK sends to the server. One constructor fills the tracking
 * fields (customer, subscription, destinations, track orders, locations, acks, beacons, trace),
 * and the other carries only a list of ADStory events, leaving the rest null. Both constructors
 * take a fresh DeviceConfig snapshot through getDeviceConfig, whose helpers read system services
 * from the SdkConfig singleton's context, so that context must be set before any ADData is built.
 * isEqual compares two payloads only by their location and beacon counts and their first entries.
 */
package com.elvetro.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvetro.sdk.config.SdkConfig;
import com.elvetro.sdk.model.CSUserInfo;
import com.elvetro.sdk.support.LogBridge;
import com.elvetro.sdk.support.ServiceChecks;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;

public class ADData {
    /**
     * tid and appId are the only fields that both constructors set from their arguments.
     */
    final String tid;
    final String appId;
    final CSUserInfo customer;

    /**
     * Unlike the other fields, estimates is public and not final, and no constructor sets it, so
     * it stays null unless it is assigned directly.
     */
    @SuppressWarnings("unused")
    @SerializedName("estimates")
    public List<Estimate> estimates = null;

    final Subscription subscription;
    final List<Destination> destinations;

    /**
     * Captured once at construction, so it reflects the device state at the moment the payload was
     * built.
     */
    final DeviceConfig deviceConfig;

    final TrackOrder startTrack;
    final TrackOrder stopTrack;
    final TrackOrder stopTrackAll;
    final TrackOrder cancelTrack;
    final TrackOrder cancelTrackAll;

    /**
     * locations, acks and beacons stay null in the story constructor; isEqual counts a null list
     * as size 0.
     */
    final List<LocationReport.Location> locations;
    final List<Object> acks;
    final LocationReport.BeaconWrapper beacons;
    final List<Trace> trace;
    /**
     * iAmHere is not final and neither constructor sets it, so it stays null until it is assigned
     * directly.
     */
    public LocationReport.IAmHere iAmHere;
    final List<ADStory> stories;

    public ADData(final String appId,
                  final String tid,
                  final CSUserInfo customer,
                  final Subscription subscription,
                  final List<Destination> destinations,
                  final TrackOrder startTrack,
                  final TrackOrder stopTrack,
                  final TrackOrder stopTrackAll,
                  final TrackOrder cancelTrack,
                  final TrackOrder cancelTrackAll,
                  final List<LocationReport.Location> locations,
                  final List<Object> acks,
                  final List<LocationReport.BeaconIds> beaconIds,
                  final List<Trace> trace) {

        this.appId = appId;
        this.tid = tid;

        this.customer = customer;
        this.subscription = subscription;
        this.destinations = destinations;

        // getDeviceConfig is static and reads nothing from this object, so its place among the
        // assignments does not change its result.
        this.deviceConfig = getDeviceConfig();

        this.startTrack = startTrack;
        this.stopTrack = stopTrack;
        this.stopTrackAll = stopTrackAll;

        this.cancelTrack = cancelTrack;
        this.cancelTrackAll = cancelTrackAll;
        this.locations = locations;
        this.acks = acks;
        // A null or empty beaconIds list leaves beacons null rather than wrapping an empty list,
        // so isEqual sees a beacon size of 0 either way.
        if (beaconIds != null && beaconIds.size() > 0) {
            this.beacons = new LocationReport.BeaconWrapper(beaconIds);
        } else {
            this.beacons = null;
        }
        this.trace = trace;

        // The tracking constructor never carries stories, which keeps the two payload kinds apart.
        this.stories = null;
    }

    /**
     * Constructor for a payload that carries a list of ADStory instead of location data.
     * @param appId The application identifier.
     * @param tid The tracking identifier.
     * @param stories The list of {@link ADStory}s.
     */
    public ADData(final String appId, final String tid, final List<ADStory> stories) {
        this.appId = appId;
        this.tid = tid;
        this.deviceConfig = getDeviceConfig();
        this.stories = stories;

        // Every tracking field is null here, so a story payload holds only appId, tid,
        // deviceConfig and stories.
        this.customer = null;
        this.subscription = null;
        this.destinations = null;
        this.startTrack = null;
        this.stopTrack = null;
        this.stopTrackAll = null;
        this.cancelTrack = null;
        this.cancelTrackAll = null;
        this.locations = null;
        this.acks = null;
        this.beacons = null;
        this.trace = null;
    }

    /**
     * Returns true when both payloads have the same number of locations and beacons and, where
     * those are non-empty, the same first entry; later entries, tid, appId and the other fields
     * are not compared. For example, two reports with 3 locations each and no beacons are equal
     * when their first lat, lng and hAccuracy match, even if their second locations differ.
     */
    public boolean isEqual(ADData anotherLocationReport) {
        String TAG = "ADData";
        boolean equals = false;
        if (anotherLocationReport == null) {
            LogBridge.log(String.format("%s: anotherLocationReport is null.", TAG));
            return equals;
        }

        /* Check Location sizes */
        int locationSize1 = 0;
        int locationSize2 = 0;
        // Suffix 1 holds the other report's count and suffix 2 holds this report's count; a null
        // list counts as 0.
        if (anotherLocationReport.locations != null)
            locationSize1 = anotherLocationReport.locations.size();
        if (locations != null)
            locationSize2 = locations.size();


        if (locationSize1 != locationSize2) {
            LogBridge.log(String.format("%s: Location size is different.", TAG));
            return equals;
        } else {
            // The sizes are equal at this point, so once locationSize2 > 0, index 0 is in range on
            // both lists.
            if (locationSize2 > 0) { // Check the top location is same or not
                LocationReport.Location location1 = locations.get(0);
                LocationReport.Location location2 = anotherLocationReport.locations.get(0);
                if (location1.lat != location2.lat || location1.lng != location2.lng || location1.hAccuracy != location2.hAccuracy) {
                    LogBridge.log(String.format("%s: Location lat or lng or hAccuracy is different.", TAG));
                    return equals;
                }
            }
        }

        /* Check Beacon sizes */
        int beaconSize1 = 0;
        int beaconSize2 = 0;

        // Beacon counts come from the wrapper's ids list, and a null wrapper counts as 0, which
        // matches what the constructor stores for an empty beacon list.
        if (anotherLocationReport.beacons != null)
            beaconSize1 = anotherLocationReport.beacons.ids.size();

        if (beacons != null)
            beaconSize2 = beacons.ids.size();

        if (beaconSize1 != beaconSize2) {
            LogBridge.log(String.format("%s: Beacon size is different.", TAG));
            return equals;
        } else {
            if (beaconSize2 > 0) { // Check the top beacon is same or not
                LocationReport.BeaconIds beaconIds1 = beacons.ids.get(0);
                LocationReport.BeaconIds beaconIds2 = anotherLocationReport.beacons.ids.get(0);
                // The state is compared ignoring case, and the ids with Arrays.equals, which
                // checks length and each element rather than array identity.
                if (!beaconIds1.state.equalsIgnoreCase(beaconIds2.state) || !Arrays.equals(beaconIds1.id, beaconIds2.id)) {
                    LogBridge.log(String.format("%s: Beacon state or beacon id is different.", TAG));
                    return equals;
                }
            }
        }
        equals = true;
        return equals;
    }

    /**
     * Get the device configuration.
     *
     * @return DeviceConfig
     */
    private static DeviceConfig getDeviceConfig() {
        // The fields are filled one by one. appVersion and appBuildVersion are left unset when the
        // context is null or the package lookup fails.
        DeviceConfig deviceConfig = new DeviceConfig();
        final SdkConfig sdkConfig = SdkConfig.getInstance();
        deviceConfig.beacons = isBluetoothPossible();
        // push is reported as true in every case.
        deviceConfig.push = true;
        deviceConfig.locationStatus =
                ServiceChecks.isLocationEnabled()
                        ? LocationStatus.LOCATION_ENABLED.status
                        : LocationStatus.LOCATION_DISABLED.status;
        // getNetworkNames always returns at least one entry and falls back to "unknown".
        deviceConfig.availableNetworks = getNetworkNames();
        deviceConfig.backgroundRefresh = isBackgroundRefresh();
        deviceConfig.batteryLevel = getBatteryLevel();
        deviceConfig.signalStrength = getSignalStrength();
        deviceConfig.deviceName = Build.DEVICE;
        deviceConfig.deviceId = sdkConfig.getAndroidId();
        final boolean isBluetoothPossible = isBluetoothPossible();
        final boolean isBluetoothAvailable = isBluetoothAvailable();
        // No BLE support gives "unsupported" whatever the availability check says; otherwise the
        // BeaconManager check picks "off" or "on".
        deviceConfig.bluetoothState =
                (!isBluetoothPossible ? "unsupported" : (!isBluetoothAvailable ? "off" : "on"));
        deviceConfig.cellCarrier = getCarrierName();
        deviceConfig.osVersion = Build.VERSION.RELEASE;
        try {
            // Reads the name of the field at index SDK_INT + 1 in the reflected VERSION_CODES
            // field array. Any exception, such as an index past the end of the array, falls back
            // to "Android".
            deviceConfig.osName = Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT + 1].getName();
        } catch (Exception ex) {
            deviceConfig.osName = "Android";
        }
        deviceConfig.deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        deviceConfig.platform = "Android";
        deviceConfig.sdkVersion = CSSession.getSDKVersion();

        Context context = sdkConfig.getContext();
        if (context != null) {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
                deviceConfig.appVersion = packageInfo.versionName;
                // versionCode is formatted with %d into a decimal string.
                deviceConfig.appBuildVersion = String.format("%d", packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("ADData", "Package name not found.", e);
            }
        }
        return deviceConfig;
    }

    @TargetApi(18)
    private static boolean isBluetoothPossible() {
        // The && short-circuit skips the BLE feature query, and so the context access, below API
        // 18.
        return (Build.VERSION.SDK_INT >= 18
                && SdkConfig.getInstance()
                .getContext()
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));

    }

    private static boolean isBluetoothAvailable() {
        boolean isAvailable = false;

        LogBridge.log(String.format("%s: isBluetoothAvailable", "ADData"));
        BeaconManager mBeaconManager = BeaconManager.getInstanceForApplication(SdkConfig.getInstance().getContext());
        try {
            // Any exception from checkAvailability is logged and yields false, which
            // getDeviceConfig reports as "off" when BLE is supported.
            isAvailable = mBeaconManager.checkAvailability();
        } catch (Exception e) {
            LogBridge.log(String.format("%s: Error occurred while checking bluetooth availability due to %s", "ADData", e.toString()));
        }
        return isAvailable;
    }

    private static String getCarrierName() {
        TelephonyManager manager = (TelephonyManager) SdkConfig.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when the telephony service is unavailable.
        return manager != null ? manager.getNetworkOperatorName() : null;
    }

    private static float getBatteryLevel() {
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryIntent = SdkConfig.getInstance().getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        float batteryPercentage = -1;
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra("level", -1);
            LogBridge.log(String.format("%s: getBatteryLevel : %d", "ADData", level));
            // The raw "level" extra is returned as it is, without dividing by the battery scale;
            // -1 means there was no intent or no level extra.
            batteryPercentage = level;
        }
        return batteryPercentage;
    }

    private static List<String> getNetworkNames() {
        List<String> networkNamesList = new ArrayList<>();
        try {
            ConnectivityManager connManager = (ConnectivityManager) SdkConfig.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network leaves the list empty, and the size check below turns that
            // into ["unknown"]; an exception adds "unknown" directly.
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null)
                networkNamesList.add(networkInfo.getTypeName());
        } catch (Exception e) {
            Log.e("ADData", "getNetworkNames", e);
            LogBridge.log(String.format("%s: Error occurred while gettingNetworkNames due to %s", "ADData", e.toString()));
            networkNamesList.add("unknown");
        }

        if (networkNamesList.size() == 0)
            networkNamesList.add("unknown");

        return networkNamesList;
    }

    private static boolean isBackgroundRefresh() {
        // The result defaults to true and depends on connectivity only when the active network is
        // mobile. With no active network, getActiveNetworkType returns -1, which is not
        // TYPE_MOBILE, so the result is true.
        boolean backgroundRefresh = true;
        if (getActiveNetworkType() != ConnectivityManager.TYPE_MOBILE) {
            LogBridge.log(String.format("%s: getActiveNetworkType() != ConnectivityManager.TYPE_MOBILE", "ADData"));
        } else {
            backgroundRefresh = isNetworkConnected();
        }
        return backgroundRefresh;
    }

    private static int getActiveNetworkType() {
        int activeNetworkType = -1;
        try {
            ConnectivityManager connManager = (ConnectivityManager) SdkConfig.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // When getActiveNetworkInfo returns null, the exception from calling getType on it is
            // caught and -1 is kept.
            activeNetworkType = connManager.getActiveNetworkInfo().getType();
        } catch (Exception e) {
            LogBridge.log(String.format("%s: Error occurred while getting Active Network Type due to %s", "ADData", e.toString()));
        }
        return activeNetworkType;
    }

    private static boolean isNetworkConnected() {
        LogBridge.log(String.format("%s: isNetworkConnected", "ADData"));
        try {
            ConnectivityManager conManager = (ConnectivityManager) SdkConfig.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a connection that is still being set up as
            // connected.
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            LogBridge.log(String.format("%s: Exception Occurred", "ADData"));
        }
        return false;
    }

    @TargetApi(17)
    private static int getSignalStrength() {
        // The result is 0 whenever location services are off, the API level is 16 or lower, or a
        // NullPointerException is caught.
        int signalStrength = 0;
        List<CellInfo> cellInfoList = null;
        if (ServiceChecks.isLocationEnabled()) {
            if (Build.VERSION.SDK_INT > 16) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) SdkConfig.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        cellInfoList = telephonyManager.getAllCellInfo();
                    }
                    // The result is only taken over once all cells were read without error
                    int strength = 0;
                    if (cellInfoList != null) {
                        // Each GSM, CDMA or LTE cell overwrites strength, and other cell types are
                        // skipped, so the last such cell wins: for cells [LTE at -90, GSM at -70]
                        // the result is -70.
                        for (final CellInfo cellInfo : cellInfoList) {
                            if (cellInfo instanceof CellInfoGsm) {
                                strength = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                            } else if (cellInfo instanceof CellInfoCdma) {
                                strength = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                            } else if (cellInfo instanceof CellInfoLte) {
                                strength = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                            }
                        }
                    }
                    signalStrength = strength;
                } catch (NullPointerException e) {
                    LogBridge.log(String.format("%s: Null Pointer Exception occurred", "ADData"));
                    e.printStackTrace();
                }
            }
        }
        return signalStrength;
    }

}
