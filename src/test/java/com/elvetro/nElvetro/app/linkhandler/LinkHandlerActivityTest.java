/*
 * Opens custom-scheme deep links and pages of the site through the link handler, then waits for
 * the expected fragment to reach the top. Links that need an account show the sign-in sheet first
 * and continue after sign-in. Claim links either post the promotion and show the offer, or show a
 * toast naming the unknown code. Pickup links need an order created on the stub server by one
 * account and handed to a friend, with its status set before the app starts. The last test builds
 * the handler directly and checks that a search link starts nothing until first launch is over and
 * a location is set.
 */
package com.elvetro.nElvetro.app.linkhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.account.AccountInfoFragment;
import com.elvetro.nElvetro.app.account.AppUser;
import com.elvetro.nElvetro.app.account.SignUpInFragment;
import com.elvetro.nElvetro.app.card.CardListFragment;
import com.elvetro.nElvetro.app.pickup.NeedsReviewPickupFragment;
import com.elvetro.nElvetro.app.pickup.PickupRatingFragment;
import com.elvetro.nElvetro.app.shop.StoreDetailFragment;
import com.elvetro.nElvetro.app.shop.StoreListFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        // This link needs no account, so the signed-out app shows the Account tab with its sign-up
        // prompt.
        user.await(() -> user.top() instanceof AccountInfoFragment && user.shows("Sign up"));
    }

    @Test
    public void linksThatNeedAnAccountAskForSignInFirst() {
        AppUser.server().addUser("link-1@test.example", "secret123", "Jo", "Quinn");
        AppUser.server().addUser("link-friend@test.example", "secret123", "Max", "Quinn");
        // Both users and the handoff exist before the app starts, so the pickup id used in the
        // later link is already known to the server.
        String pickup = AppUser.server().requestHandoff("link-1@test.example", "link-friend@test.example", "fm-001", "fm-apple-1");
        AppUser user = AppUser.start();

        // The card page needs an account, so the signed-out app shows the sign-in sheet first;
        // after signing in, the link's target, the card list, comes up.
        user.openLink("http://www.shop.example/en/manage-cc");
        user.await(() -> user.top() instanceof SignUpInFragment);
        user.tap("Sign in with email");
        user.type(R.id.edit_email, "link-1@test.example");
        user.type(R.id.edit_password, "secret123");
        user.tap("Sign in");
        user.await(() -> user.top() instanceof CardListFragment);

        // The user is now signed in, so this link opens directly. The order's text starts with its
        // id followed by a comma.
        user.openLink("crbs://pickups/" + pickup);
        user.await(() -> user.texts().stream().anyMatch(text -> text.startsWith("Order " + pickup + ",")));
    }

    @Test
    public void aClaimLinkClaimsThePromotionOnceSignedIn() {
        AppUser user = AppUser.signedIn("link-2@test.example");
        user.openLink("crbs://claim/WELCOME10");
        user.await(() -> user.shows("$10 off your order"));
        assertTrue(user.shows("On orders of $30 or more at any store"));
        // Besides the offer on screen, the server must have received the claim POST for the code.
        assertNotNull(AppUser.server().last("POST", "/api/v1/account/claim-promotion/WELCOME10"));
    }

    @Test
    public void aClaimLinkWithAMistypedCodeSaysSoAndShowsNoOffer() {
        AppUser user = AppUser.signedIn("link-5@test.example");
        user.openLink("crbs://claim/WELCOME01");
        // The toast repeats the code as it was typed, and no dialog is shown for it.
        user.await(() -> "Promotion code WELCOME01 was not found".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** An account with an order, handed to a friend, that the store has moved to the status; the app is signed out. */
    private static AppUser orderedThen(String email, String[] pickup, String status, String... reasons) {
        // The pickup array is a one-slot out-parameter: slot 0 receives the handed-off order's id,
        // so the caller can build its link while the method returns the started user. The friend's
        // address is the user's e-mail prefixed with "friend-".
        AppUser.account(email);
        AppUser.account("friend-" + email);
        pickup[0] = AppUser.server().requestHandoff(email, "friend-" + email, "fm-001", "fm-apple-1");
        AppUser.server().setPickupStatus(pickup[0], status, reasons);
        return AppUser.start();
    }

    /** Signs in on the sheet that a link asked for. */
    private static void signInOnTheSheet(AppUser user, String email) {
        // The sheet is awaited before any tap, since it may not be shown yet when the link has
        // just been opened.
        user.await(() -> user.top() instanceof SignUpInFragment);
        user.tap("Sign in with email");
        user.type(R.id.edit_email, email);
        user.type(R.id.edit_password, "secret123");
        user.tap("Sign in");
    }

    @Test
    public void aRatePickupLinkRatesThatOrderOnceSignedIn() {
        String[] pickup = new String[1];
        AppUser user = orderedThen("link-3@test.example", pickup, "completed");
        user.openLink("crbs://rate-pickup/" + pickup[0]);
        signInOnTheSheet(user, "link-3@test.example");
        user.await(() -> user.top() instanceof PickupRatingFragment && user.shows("Tap a star to rate your pickup"));
        user.tap(R.id.rating_image_5);
        user.tap("Submit");
        user.await(() -> user.top() instanceof AccountInfoFragment && user.shows("link-3@test.example"));
        // The body is compared as an exact string, so key order matters and the comment is empty
        // because none was typed.
        assertEquals("{\"comment\":\"\",\"rating\":5}", AppUser.server().last("PUT", "/api/v1/pickups/" + pickup[0] + "/rating").body);
    }

    @Test
    public void aReviewPickupLinkOpensTheChangedOrderOnceSignedIn() {
        String[] pickup = new String[1];
        AppUser user = orderedThen("link-4@test.example", pickup, "needs-review", "price-change");
        // The web form of the review link; the order was set to needs-review with a price-change
        // reason, so the screen must show a new price and the server must have received a GET for
        // that pickup.
        user.openLink("http://www.shop.example/en/review-pickup/" + pickup[0]);
        signInOnTheSheet(user, "link-4@test.example");
        user.await(() -> user.top() instanceof NeedsReviewPickupFragment && user.shows("New Price: $6.58"));
        assertTrue(user.shows("Prices or quantities have changed. Review your order to continue."));
        assertNotNull(AppUser.server().last("GET", "/api/v1/pickups/" + pickup[0]));
    }

    @Test
    public void aRetailersLinkOpensThatRetailersStoreNearby() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-122.6);
        here.setTime(System.currentTimeMillis());
        // The location is fed to the location manager shadow before the app starts, so it is
        // already there when the app asks for one.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppUser user = AppUser.start();
        user.openLink("crbs://retailers/pizzapiazza");
        user.await(() -> user.top() instanceof StoreDetailFragment && user.shows("75 Oak Ave") && user.shows("Margherita Pizza, 14 in"));
        // The latest stores request must carry the store id the retailer link resolved to, as its
        // csin query parameter.
        assertEquals("pz-001", AppUser.server().last("GET", "/api/v4/stores").query.get("csin"));
    }

    /** A link to a bare page of the site names no command and opens the shop. */
    @Test
    public void aLinkToABarePageOpensTheShop() {
        AppUser user = AppUser.start();
        user.openLink("http://www.shop.example/en");
        user.await(() -> user.top() instanceof StoreListFragment && user.shows("Current location"));
    }

    /** A flow starts its screen only once the app's sticky state meets every constraint of the link. */
    @Test
    public void aSearchLinkWaitsForTheWalkthroughAndALocation() {
        // Built directly with a VIEW intent while first launch is still set, so the search flow
        // starts nothing yet.
        Robolectric.buildActivity(LinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("crbs://search"))).setup();
        assertNull(startedWithData());

        // Clearing first launch meets one constraint; with no location set, still nothing is
        // started.
        Elvetro.getApp().setFirstLaunch(false);
        assertNull(startedWithData());

        Location here = new Location("gps");
        here.setLatitude(45.5);
        here.setLongitude(-122.6);
        // Setting the location meets the last constraint, so the pending flow starts at once with
        // the original link as its data.
        Elvetro.getApp().setLocation(here);
        assertEquals("crbs://search", startedWithData().getDataString());
    }

    private static Intent startedWithData() {
        // Drains the recorded intents, skipping those without data, and returns the first one that
        // has data. It returns null once the queue is empty, and every intent it passes over is
        // consumed.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getData() != null) {
                return intent;
            }
        }
        return null;
    }
}
