/*
 * Builds the out-of-area activity, fills its e-mail and ZIP fields and clicks notify. Once the
 * activity finishes, the stub server must hold a POST to the location-check path for that e-mail,
 * with the ZIP sent as home_zip in the body.
 */
package com.elvetro.nElvetro.app.help;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.account.AppUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The out-of-area screen sends the e-mail and home ZIP code to the location check. */
@RunWith(RobolectricTestRunner.class)
public class LocationLockedActivityTest {

    @BeforeClass
    public static void backend() {
        AppUser.server();
    }

    @Test
    public void notifyMeSendsTheLocationCheck() {
        LocationLockedActivity activity = Robolectric.buildActivity(LocationLockedActivity.class).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.edit_text_email);
        email.requestFocus();
        // Focus is set on both the view and the activity shadow's current focus, so code that asks
        // the activity for the focused view finds the e-mail field.
        shadowOf(activity).setCurrentFocus(email);
        email.setText("locked-1@test.example");
        ((EditText) activity.findViewById(R.id.edit_zip)).setText("98702");
        activity.findViewById(R.id.button_notify_me).performClick();

        // The recorded requests are searched only after the activity has finished, which gives the
        // send time to happen.
        AppUser.waitFor(activity::isFinishing);
        StubServer.Recorded check = AppUser.sent("POST", "/api/v1/check-location", "locked-1@test.example");
        assertTrue(check.body, check.body.contains("\"home_zip\":\"98702\""));
    }
}
