/*
 * Each test opens the e-mail sign-up form with signUpForm and submits it with fill, then checks
 * the screen, the field errors and the recorded requests. A good form passes an e-mail check and
 * an account request and ends on the account info screen. An e-mail that already has an account
 * stops at the check, and bad fields keep the sheet open. The phone is kept with a leading 1:
 * 5035550100 is shown as 1 (503)-555-0100 and sent as 15035550100.
 */
package com.elvetro.nElvetro.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elvetro.nElvetro.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Creating an account from the sign-up tab of the sign-in sheet. */
@RunWith(RobolectricTestRunner.class)
public class SignUpFragmentTest {

    @BeforeClass
    public static void backend() {
        // Runs AppUser.server() once before any test; its result is dropped.
        AppUser.server();
    }

    /**
     * Starts a fresh app on each call and ends on the form with the sign-up fields.
     */
    private static AppUser signUpForm() {
        AppUser user = AppUser.start();
        user.tapTab("Account");
        user.tap("Sign up");
        user.tap("Sign up with email");
        return user;
    }

    /**
     * Types all three fields and then taps Create account, so a single call both fills and
     * submits; calling it again on the same screen resubmits.
     */
    private static void fill(AppUser user, String email, String phone, String password) {
        user.type(R.id.edit_email_sign_up, email);
        user.type(R.id.edit_phone_number_sign_up, phone);
        user.type(R.id.edit_password_sign_up, password);
        user.tap("Create account");
    }

    @Test
    public void createAnAccountWithEmailPhoneAndPassword() {
        AppUser user = signUpForm();
        fill(user, "signup-1@test.example", "5035550100", "secret123");

        user.await(() -> user.top() instanceof AccountInfoFragment && user.shows("signup-1@test.example"));
        user.assertShows("1 (503)-555-0100");
        // The e-mail is checked with the server before the account request is made.
        assertTrue(AppUser.sent("POST", "/api/v1/check-email", "signup-1@test.example") != null);
        assertTrue(AppUser.sent("POST", "/api/v1/account", "signup-1@test.example").body.contains("\"phone\":\"15035550100\""));
    }

    @Test
    public void anEmailThatHasAnAccountShowsSignupFailed() {
        AppUser.server().addUser("signup-2@test.example", "secret123", "Sam", "Roe");
        AppUser user = signUpForm();
        fill(user, "signup-2@test.example", "5035550100", "secret123");

        user.await(() -> user.shows("This email already has an account"));
        // The check refuses the address, so no account request carries it.
        assertNull(AppUser.sent("POST", "/api/v1/account", "signup-2@test.example"));
    }

    /** Every bad field shows its error at once, and nothing is created. */
    @Test
    public void fieldChecksStopTheSignUp() {
        AppUser user = signUpForm();
        fill(user, "signup-3@test", "50355501", "secret");

        // The email and phone are checked as focus leaves them, the password once the server replies.
        user.await(() -> AppUser.sent("POST", "/api/v1/check-email", "signup-3@test") != null && error(user, R.id.edit_password_sign_up) != null);
        // All three errors are shown together; one bad field does not hide the others.
        assertEquals("Invalid email address", error(user, R.id.edit_email_sign_up));
        assertEquals("Invalid phone number", error(user, R.id.edit_phone_number_sign_up));
        assertEquals("Password must have at least 7 characters", error(user, R.id.edit_password_sign_up));
        // The sheet is still on top, so no account was created.
        assertTrue(user.top() instanceof SignUpInFragment);

        // The second pass corrects the e-mail and the password; the phone is still refused, even
        // written with dashes.
        fill(user, "signup-3@test.example", "415-555-0123", "secret12");
        // settle instead of await, because the phone error is expected to stay.
        user.settle();
        assertEquals("Invalid phone number", error(user, R.id.edit_phone_number_sign_up));
        assertNull(error(user, R.id.edit_email_sign_up));
        assertNull(error(user, R.id.edit_password_sign_up));
        assertNull(AppUser.sent("POST", "/api/v1/account", "signup-3@test"));
    }

    /**
     * Returns the field's error as a String so it compares equal to a literal, and keeps null for
     * assertNull.
     */
    private static String error(AppUser user, int id) {
        CharSequence error = ((EditText) user.root().findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
