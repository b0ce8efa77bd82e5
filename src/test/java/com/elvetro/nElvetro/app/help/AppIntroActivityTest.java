/*
 * Sends the package's launcher intent through a first launch and then a second launch in the same
 * run. On the first launch the intro pager holds three slides, and "Got it" finishes the intro and
 * starts the location screen. That screen's "Allow location" button requests fine location, and
 * granting it starts the store list. The grant also clears the first-launch flag, both on the
 * application object and in the "prefs" shared preferences. The second launch finishes at once and
 * forwards to the store list, so it depends on the state the first launch left behind.
 */
package com.elvetro.nElvetro.app.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.Screens;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launcher: the walkthrough on the first launch, straight to the store list later. */
@RunWith(RobolectricTestRunner.class)
public class AppIntroActivityTest {

    @BeforeClass
    public static void backend() {
        TestBackend.server();
    }

    @Test
    public void firstLaunchShowsSlidesAsksForLocationThenStoreListAndLaterLaunchGoesStraightThere() {
        Application app = RuntimeEnvironment.getApplication();
        // Taking the intent from the package manager exercises whichever activity the manifest
        // marks as launcher, without naming it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity intro = Screens.launch(launcher);
        assertEquals(3, ((ViewPager) intro.findViewById(R.id.view_pager)).getAdapter().getCount());
        Screens.tap(intro.findViewById(R.id.slide1), "Got it");
        assertTrue(intro.isFinishing());

        // Robolectric records the started intent but does not start it, so the flow continues by
        // launching that intent here.
        Activity location = Screens.launch(shadowOf(intro).getNextStartedActivity());
        assertTrue(Screens.texts(location.getWindow().getDecorView()).contains("Find stores near you"));
        Screens.tap(location.getWindow().getDecorView(), "Allow location");
        ShadowActivity.PermissionsRequest asked = shadowOf(location).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The grant is applied to the application shadow first, so later permission checks see it.
        // The result callback is then called by hand with the recorded request code, standing in
        // for the platform's reply.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        location.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(StoreListActivity.class.getName(), shadowOf(location).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Elvetro.getApp().isFirstLaunch());
        // The key is read with a default of true, so a missing key fails the assertion just as a
        // stored true would.
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("first_launch", true));

        // The same launcher intent again, now with first launch already cleared.
        Activity later = Screens.launch(launcher);
        assertTrue(later.isFinishing());
        assertEquals(StoreListActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
