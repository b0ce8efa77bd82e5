package com.elvetro.nElvetro.app.linkhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.account.AccountInfoFragment;
import com.elvetro.nElvetro.app.account.AppUser;
import com.elvetro.nElvetro.app.account.SignUpInFragment;
import com.elvetro.nElvetro.app.card.CardListFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Links from e-mails, notifications and other apps, opened through LinkHandlerActivity. */
@RunWith(RobolectricTestRunner.class)
public class LinkHandlerActivityTest {

    @BeforeClass
    public static void backend() {
        AppUser.server();
    }

    @Test
    public void aRegisterLinkOpensTheAccountTab() {
        AppUser user = AppUser.start();
        user.openLink("crbs://register");
        assertTrue(user.top() instanceof AccountInfoFragment);
        assertTrue(user.shows("Sign up"));
    }

    @Test
    public void linksThatNeedAnAccountAskForSignInFirst() {
        AppUser.server().addUser("link-1@test.example", "secret123", "Jo", "Quinn");
        AppUser.server().addUser("link-friend@test.example", "secret123", "Max", "Quinn");
        String pickup = AppUser.server().requestHandoff("link-1@test.example", "link-friend@test.example", "fm-001", "fm-apple-1");
        AppUser user = AppUser.start();

        user.openLink("http://www.shop.example/en/manage-cc");
        assertTrue(user.top() instanceof SignUpInFragment);
        user.tap("Sign in with email");
        user.type(R.id.edit_email, "link-1@test.example");
        user.type(R.id.edit_password, "secret123");
        user.tap("Sign in");
        user.await(() -> user.top() instanceof CardListFragment);

        user.openLink("crbs://pickups/" + pickup);
        user.await(() -> user.texts().stream().anyMatch(text -> text.startsWith("Order " + pickup + ",")));
    }

    @Test
    public void aClaimLinkClaimsThePromotionOnceSignedIn() {
        AppUser user = AppUser.signedIn("link-2@test.example");
        user.openLink("crbs://claim/WELCOME10");
        user.await(() -> user.shows("$10 off your order"));
        assertTrue(user.shows("On orders of $30 or more at any store"));
        assertNotNull(AppUser.server().last("POST", "/api/v1/account/claim-promotion/WELCOME10"));
    }

    /** A flow starts its screen only once the app's sticky state meets every constraint of the link. */
    @Test
    public void aSearchLinkWaitsForTheWalkthroughAndALocation() {
        Robolectric.buildActivity(LinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("crbs://search"))).setup();
        assertNull(startedWithData());

        Elvetro.getApp().setFirstLaunch(false);
        assertNull(startedWithData());

        Location here = new Location("gps");
        here.setLatitude(45.5);
        here.setLongitude(-122.6);
        Elvetro.getApp().setLocation(here);
        assertEquals("crbs://search", startedWithData().getDataString());
    }

    private static Intent startedWithData() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getData() != null) {
                return intent;
            }
        }
        return null;
    }
}
