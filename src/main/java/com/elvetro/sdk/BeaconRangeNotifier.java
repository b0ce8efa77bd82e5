/*
 * Collects the beacons AltBeacon ranges into LocationWatcher's detectedBeacons map, adding each
 * reported beacon to the set kept for its region.
 */
package com.elvetro.sdk;

import java.util.Collection;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * RangeNotifier implementation used for every beacon detected
 */
class BeaconRangeNotifier implements RangeNotifier {

    final LocationWatcher watcher;

    BeaconRangeNotifier(LocationWatcher watcher) {
        this.watcher = watcher;
    }


    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        Set<Beacon> regionBeacons = watcher.detectedBeacons.get(region);
        // Results for a region with no set (one not yet entered, or already exited) are dropped.
        if (regionBeacons != null) {
            regionBeacons.addAll(collection);
        }
    }
}
