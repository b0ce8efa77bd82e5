package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' detected activity: its type.
 */
public class DetectedActivity {

    private final int type;

    DetectedActivity(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
