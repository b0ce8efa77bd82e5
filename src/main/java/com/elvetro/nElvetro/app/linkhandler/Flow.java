/*
 * A single routing step, run with the incoming intent and URI.
 */
package com.elvetro.nElvetro.app.linkhandler;

import android.content.Intent;
import android.net.Uri;

public interface Flow {
    public void run(Intent intent, Uri data);
}
