/*
 * Signs a stub-server account in through AppUser, opens Account info from the Account tab, and
 * checks the sign-out confirmation and the editing of the profile. Each test uses its own email,
 * so its accounts and recorded requests don't mix with other tests'; AppUser.sent finds the PUT by
 * that email.
 */
package com.elvetro.nElvetro.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.TemporaryModelCache;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The account's details, signing out, and editing the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountEditFragmentTest {

    @BeforeClass
    public static void backend() {
        AppUser.server();
    }

    /**
     * Signs in with secret123, the password AppUser.account gives every account, and leaves the
     * Account tab showing.
     */
    private static AppUser signedIn(String email) {
        AppUser user = AppUser.start();
        user.signInWith(email, "secret123");
        user.tapTab("Account");
        return user;
    }

    private static void accountInfo(AppUser user) {
        user.tap("Account info");
        // The message names the fragment on top and the visible texts, to show where the tap led
        // instead.
        assertTrue(user.top() + " " + user.texts(), user.top() instanceof AccountEditFragment);
    }

    @Test
    public void detailsThenSignOutAfterAskingAboutPendingPickups() {
        AppUser.account("edit-1@test.example");
        AppUser.account("edit-friend@test.example");
        // Sets up a handoff between the two accounts on the stub server, which the app later
        // counts as a pending pickup.
        AppUser.server().requestHandoff("edit-1@test.example", "edit-friend@test.example", "fm-001", "fm-apple-1");
        AppUser user = signedIn("edit-1@test.example");
        // Opening My orders loads the pickups into TemporaryModelCache; the test waits for the
        // cache to hold them before it signs out.
        user.tap("My orders");
        user.await(() -> TemporaryModelCache.INSTANCE.hasPendingPickups());
        user.tapTab("Account");
        accountInfo(user);
        user.assertShows("Robin", "Ames", "edit-1@test.example");

        user.tap("Sign out");
        assertTrue(user.shows("You have orders in progress. Sign out anyway?"));
        // This second "Sign out" is the dialog's button: AppUser.root looks in a showing dialog
        // first.
        user.tap("Sign out");
        user.await(() -> !Elvetro.getApp().currentUser().isSignedIn() && user.shows("Sign up"));
        assertNotNull(AppUser.server().last("POST", "/api/v1/logout"));
    }

    @Test
    public void editTheProfile() {
        AppUser.account("edit-2@test.example");
        AppUser user = signedIn("edit-2@test.example");
        accountInfo(user);
        ((Toolbar) user.root().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // The toolbar's edit action puts EditAccountInfoFragment on top; settle lets that change
        // run.
        user.settle();
        assertTrue(user.top() instanceof EditAccountInfoFragment);

        // An empty last name fails validation, so the save below shows an error and sends nothing.
        user.type(R.id.edit_last_name, "");
        user.type(R.id.edit_text_phone_number, "5035550199");
        save(user);
        assertEquals("This field is required", ((EditText) user.root().findViewById(R.id.edit_last_name)).getError().toString());
        assertNull(AppUser.sent("PUT", "/api/v1/account", "edit-2@test.example"));

        user.type(R.id.edit_first_name, "Robyn");
        user.type(R.id.edit_last_name, "Ames-Cole");
        save(user);
        user.await(() -> user.top() instanceof AccountEditFragment);
        // The typed 5035550199 is shown with a leading 1, as 1 (503)-555-0199, and sent as
        // 15035550199.
        user.assertShows("Robyn", "Ames-Cole", "1 (503)-555-0199");
        String sent = AppUser.sent("PUT", "/api/v1/account", "edit-2@test.example").body;
        assertTrue(sent, sent.contains("\"first_name\":\"Robyn\"") && sent.contains("\"phone\":\"15035550199\""));
        // The body must not name a password at all.
        assertFalse(sent.contains("password"));
    }

    /**
     * Runs the toolbar's save action, then lets replies and fragment changes land.
     */
    private static void save(AppUser user) {
        ((Toolbar) user.root().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        user.settle();
    }
}
