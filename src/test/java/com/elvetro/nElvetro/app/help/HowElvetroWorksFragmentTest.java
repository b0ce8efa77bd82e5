/*
 * Starts the app as on a first launch and opens the "How it works" slides from the sign-up sheet
 * on the Account tab. The test pages to the last slide and taps "Got it". Because it is the first
 * launch, the location question follows; allowing it requests fine and coarse location together.
 * Granting both clears the first-launch flag and brings the slides back on top, and one back press
 * from there returns to the sign-up sheet.
 */
package com.elvetro.nElvetro.app.help;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.account.AppUser;
import com.elvetro.nElvetro.app.account.SignUpInFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** "How it works" from the sign-in sheet: three slides, then on a first launch the location question. */
@RunWith(RobolectricTestRunner.class)
public class HowElvetroWorksFragmentTest {

    @BeforeClass
    public static void backend() {
        AppUser.server();
    }

    @Test
    public void slidesThenAllowLocationOnTheFirstLaunch() {
        AppUser user = AppUser.startFirstTime();
        user.tapTab("Account");
        user.tap("Sign up");
        user.tap("How it works");
        assertTrue(user.top() instanceof HowElvetroWorksFragment);
        ViewPager pager = (ViewPager) user.root().findViewById(R.id.view_pager);
        // Page index 2 is the third of the three slides; settle lets the pager finish moving
        // before the button is looked up.
        pager.setCurrentItem(2);
        user.settle();

        user.tap("Got it");
        assertTrue(user.top() instanceof LocationAuthorizationFragment);
        assertTrue(user.shows("Find stores near you"));
        user.tap("Allow location");
        ShadowActivity.PermissionsRequest asked = shadowOf(user.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);
        // The callback is called by hand, with one granted result for each of the two requested
        // permissions, in the order they were requested.
        user.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        user.settle();

        assertFalse(Elvetro.getApp().isFirstLaunch());
        // Only the location fragment has been removed, so the slides are on top again and a single
        // back press reaches the sheet.
        assertTrue(user.top() instanceof HowElvetroWorksFragment);
        user.activity.onBackPressed();
        user.settle();
        assertTrue(user.top() instanceof SignUpInFragment);
    }
}
