package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AltBeacon's region bootstrap: monitors the regions for the notifier until it is
 * disabled. There is no Bluetooth scanner here, so no region is ever entered.
 */
public class RegionBootstrap {

    private final BootstrapNotifier notifier;
    private final List<Region> regions;

    public RegionBootstrap(BootstrapNotifier notifier, List<Region> regions) {
        this.notifier = notifier;
        this.regions = new ArrayList<>(regions);
    }

    public void disable() {
        regions.clear();
    }
}
