/*
 * Checks the Account tab for a signed-out and a signed-in user through AppUser, comparing the
 * visible texts and the fragment in the content frame after each tap.
 */
package com.elvetro.nElvetro.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elvetro.nElvetro.app.card.CardListFragment;
import com.elvetro.nElvetro.app.card.LoyaltyCardListFragment;
import com.elvetro.nElvetro.app.debug.DebugActivity;
import com.elvetro.nElvetro.app.pickup.PickupListFragment;
import com.elvetro.nElvetro.app.promo.ShareFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The Account tab: the header, the rows and where each row leads. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoFragmentTest {

    @BeforeClass
    public static void backend() {
        AppUser.server();
    }

    @Test
    public void signedOutUserSeesSignInButtonsAndRowsAskForSignIn() {
        AppUser user = AppUser.start();
        user.tapTab("Account");

        user.assertShows("My account", "Sign in", "Sign up", "Account info",
                "My orders", "Payments", "Loyalty", "Share", "Debug");
        // Signed out, a row that needs an account opens SignUpInFragment instead of its own
        // screen.
        user.tap("Payments");
        assertTrue(user.top() instanceof SignUpInFragment);

        // Back leaves the sign-up screen, so the rows show again.
        user.activity.onBackPressed();
        // Debug opens an activity, not a fragment, so it is read from the app's started intents
        // rather than from top().
        user.tap("Debug");
        assertEquals(DebugActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserSeesTheHeaderAndEachRowOpensItsScreen() {
        AppUser user = AppUser.signedIn("account-1@test.example");
        user.tapTab("Account");

        user.assertShows("Robin Ames", "account-1@test.example");
        assertFalse(user.shows("Sign up"));
        // Each row's text paired with the fragment class it must put on top.
        Object[][] rows = {{"Account info", AccountEditFragment.class}, {"My orders", PickupListFragment.class},
                {"Payments", CardListFragment.class}, {"Loyalty", LoyaltyCardListFragment.class},
                {"Share", ShareFragment.class}};
        for (Object[] row : rows) {
            user.tap((String) row[0]);
            assertEquals(row[1], user.top().getClass());
            // Back to the Account tab, so the next row can be found.
            user.tapTab("Account");
        }
    }
}
