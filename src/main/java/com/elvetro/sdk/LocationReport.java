package com.elvetro.sdk;

import com.elvetro.sdk.support.Timestamps;

import java.util.List;

public class LocationReport {

    public static class Location {
        public double lat;
        public double lng;
        public float course;
        public float speed;
        /**
         * Not set by the constructor, remains -1.
         */
        public float vAccuracy = -1;
        public float hAccuracy;
        public String timestamp;

        public Location(final android.location.Location loc) {
            lat = loc.getLatitude();
            lng = loc.getLongitude();
            // Bearing, speed and horizontal accuracy fall back to -1 when the fix lacks them.
            course = (loc.hasBearing() ? loc.getBearing() : -1);
            speed = (loc.hasSpeed() ? loc.getSpeed() : -1);
            hAccuracy = (loc.hasAccuracy() ? loc.getAccuracy() : -1);
            timestamp = Timestamps.format(loc.getTime());
        }
    }

    public static class BeaconWrapper {
        /**
         * Stamped with the current time when the wrapper is constructed.
         */
        String timestamp = Timestamps.now();
        List<BeaconIds> ids;

        public BeaconWrapper(List<BeaconIds> ids) {
            this.ids = ids;
        }
    }

    public static class BeaconIds {
        String state;
        /**
         * Three slots, each null until the caller fills it.
         */
        Object [] id = new Object[3];
        public BeaconIds(String state) {
            this.state = state;
        }
    }

    public static class IAmHere {
        public String siteCsin;

        public IAmHere(String siteCsin) {
            this.siteCsin = siteCsin;
        }
    }
}
