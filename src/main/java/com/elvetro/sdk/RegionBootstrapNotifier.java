/*
 * Receives AltBeacon entry and exit events for the regions LocationWatcher.updateBeacons
 * registers, and keeps LocationWatcher.detectedBeacons in step with them. Entering a region
 * installs an empty beacon set, starts ranging so BeaconRangeNotifier can fill that set, and
 * schedules a broadcast of the watcher's bleIntent 3000 ms later. Exiting drops the set and stops
 * ranging.
 */
package com.elvetro.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import java.util.HashSet;

import com.elvetro.sdk.support.LogBridge;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

/**
 * Bootstrapper that's used for requesting beacons.
 */
class RegionBootstrapNotifier implements BootstrapNotifier {

    final LocationWatcher watcher;
    final BeaconManager beaconManager;


    RegionBootstrapNotifier(LocationWatcher watcher, BeaconManager beaconManager) {
        this.watcher = watcher;
        this.beaconManager = beaconManager;
    }


    @Override
    public Context getApplicationContext() {
        return CSUserSessionImpl.getContext();
    }

    @Override
    public void didEnterRegion(final Region region) {
        LogBridge.log(String.format("%s: didEnterRegion: %s", "LocationWatcher", region.getUniqueId()));
        // Re-entering a region replaces its earlier set, so beacons ranged before are forgotten;
        // the set must exist before ranging starts, or the first results are dropped by
        // BeaconRangeNotifier.
        watcher.detectedBeacons.put(region, new HashSet<Beacon>());
        // The no-argument Handler binds to the looper of the thread delivering this callback; by
        // the time the broadcast goes out, ranging has had 3000 ms to fill the set.
        Handler handler = new Handler();

        handler.postDelayed(new BleIntentBroadcastRunnable(this), 3000);

        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            LogBridge.log(String.format("%s: Remote exception occurred", "LocationWatcher"));
            e.printStackTrace();
        }
    }

    @Override
    public void didExitRegion(Region region) {
        LogBridge.log(String.format("%s: didExitRegion: %s", "LocationWatcher", region.getUniqueId()));
        // Removing the entry makes any ranging results still in flight for this region be
        // discarded.
        watcher.detectedBeacons.remove(region);

        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            LogBridge.log(String.format("%s: Remote exception occurred", "LocationWatcher"));
            e.printStackTrace();
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {

    }
}
