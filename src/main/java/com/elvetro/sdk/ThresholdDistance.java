package com.elvetro.sdk;

/**
 * Distance bands around the closest tracked site, in metres, each with the fixed location update
 * interval, in milliseconds, used inside it.
 */
enum ThresholdDistance {
    M400(400f, 5000),
    M800(800f, 15000),
    M1200(1200f, 30000);

    final float distance;
    final long interval;

    ThresholdDistance(float distance, long interval) {
        this.distance = distance;
        this.interval = interval;
    }
}
