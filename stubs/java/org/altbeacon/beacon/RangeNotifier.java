package org.altbeacon.beacon;

import java.util.Collection;

/**
 * Stand-in for AltBeacon's ranging callback.
 */
public interface RangeNotifier {

    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
