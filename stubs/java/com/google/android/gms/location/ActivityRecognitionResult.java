package com.google.android.gms.location;

import android.content.Intent;

/**
 * Stand-in for Google Play services' activity recognition result: reads the detected activity
 * type from the intent's int extra "activity_type".
 */
public class ActivityRecognitionResult {

    private static final String KEY_TYPE = "activity_type";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(KEY_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(KEY_TYPE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
