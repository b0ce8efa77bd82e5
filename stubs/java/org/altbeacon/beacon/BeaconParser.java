package org.altbeacon.beacon;

/**
 * Stand-in for AltBeacon's beacon parser: holds the layout of the beacon advertisements to look
 * for.
 */
public class BeaconParser {

    private String beaconLayout;

    public BeaconParser setBeaconLayout(String beaconLayout) {
        this.beaconLayout = beaconLayout;
        return this;
    }
}
