/*
 * Holds a request id, transition flags and a circle; only the id can be read back.
 */
package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' geofence: a circle around a point, named by a request id.
 */
public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final int transitionTypes;
    private final double latitude;
    private final double longitude;
    private final float radius;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        transitionTypes = builder.transitionTypes;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {

        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * Geofences are kept until they are removed, so expiry and timing change nothing here.
         */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            return this;
        }

        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        /**
         * Unlike Play services, which throws IllegalArgumentException when the id, transitions,
         * region or expiration is unset, this build checks nothing.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
