package com.elvetro.sdk;

import java.util.List;

/**
 * DeviceConfig class that represents meta data about the device, the app and network conditions.
 */
class DeviceConfig {
    /**
     * Plain field holder with no constructor or accessors. Code in this package fills the fields
     * directly, and unset ones keep Java defaults: null, 0 or false.
     */
    String deviceName;
    String platform;
    String osVersion;
    String osName;
    String deviceModel;
    String deviceId;

    String sdkVersion;
    String appVersion;
    String appBuildVersion;

    String cellCarrier;
    float batteryLevel;
    float signalStrength;
    String bluetoothState;
    int locationStatus;
    List<String> availableNetworks;

    boolean push;
    boolean backgroundRefresh;
    boolean beacons;
}
