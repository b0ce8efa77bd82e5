/*
 * Opens the target activity at once with the link's extras and data, without waiting on any event
 * or sign-in.
 */
package com.elvetro.nElvetro.app.linkhandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class EmptyFlow implements Flow {
    private LinkHandlerActivity activity;
    private final Class<? extends Activity> classToLaunch;

    public EmptyFlow(LinkHandlerActivity activity, Class<? extends Activity> classToLaunch) {
        this.activity = activity;
        this.classToLaunch = classToLaunch;
    }

    @Override
    public void run(Intent intent, Uri data) {
                    Log.d("BasicFlow", "all constraints met");
                    Intent targetIntent = new Intent(activity, classToLaunch);
                    // CLEAR_TOP with SINGLE_TOP removes activities above an existing instance of
                    // the target and hands the intent to that instance instead of creating a new
                    // one.
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (intent.getExtras() != null)
                        targetIntent.putExtras(intent.getExtras());
                    targetIntent.setData(data);
                    activity.startActivity(targetIntent);
    }
}
