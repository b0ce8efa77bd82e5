/*
 * Tests the stand-alone claim screen for a signed-in account. One test types an unknown code, then
 * a known one, clicks the claim button each time and waits for the matching toast. It then checks
 * the title and subtitle the accepted code fills in, and the POST the server recorded.
 */
package com.elvetro.nElvetro.app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.account.AppUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The stand-alone screen that claims a promotion code for the signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class ClaimPromotionActivityTest {

    @BeforeClass
    public static void backend() {
        // Starts the shared stub backend once for the class.
        AppUser.server();
    }

    @Test
    public void claimACodeAndSeeWhatItGives() {
        AppUser.signedIn("promo-1@test.example");
        // setup runs the activity through its create, start and resume steps, so its views are
        // ready to find.
        ClaimPromotionActivity activity = Robolectric.buildActivity(ClaimPromotionActivity.class).setup().get();
        EditText code = (EditText) activity.findViewById(R.id.edit_promo_code);

        code.setText("NOSUCHCODE");
        activity.findViewById(R.id.button_promo).performClick();
        // An unknown code is reported with the code in the toast text.
        AppUser.waitFor(() -> "Promotion code NOSUCHCODE was not found".equals(ShadowToast.getTextOfLatestToast()));

        code.setText("FRESH15");
        activity.findViewById(R.id.button_promo).performClick();
        AppUser.waitFor(() -> "Promo code accepted".equals(ShadowToast.getTextOfLatestToast()));
        // The title and subtitle show what the accepted code gives.
        assertEquals("15% off at FreshMart", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Applies to your next FreshMart order", ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());
        // The code goes in the URL path of the claim request, not in its body.
        assertNotNull(AppUser.server().last("POST", "/api/v1/account/claim-promotion/FRESH15"));
    }
}
