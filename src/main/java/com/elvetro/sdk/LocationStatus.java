package com.elvetro.sdk;

/**
 * Whether the device gives the app locations, as sent in DeviceConfig's location_status.
 */
enum LocationStatus {
    LOCATION_DISABLED(0),
    LOCATION_ENABLED(1);

    final int status;

    LocationStatus(int status) {
        this.status = status;
    }
}
