package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.Region;

/**
 * Stand-in for AltBeacon's region monitoring callback.
 */
public interface BootstrapNotifier {

    Context getApplicationContext();

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
