package com.elvetro.nElvetro.app.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elvetro.nElvetro.app.BaseActivity;

/**
 * Shown after the first-launch walkthrough on Android 6.0 and later: hosts
 * LocationAuthorizationFragment, which asks for location and then opens the store list.
 */
public class LocationAuthorizationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, LocationAuthorizationFragment.class.getName());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
