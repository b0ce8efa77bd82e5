/*
 * Each test starts the app through AppUser and reaches the forgot-password screen with
 * forgotPassword. It then reads what the screen shows, the latest toast and the requests the
 * backend recorded. The first test takes the reset token straight from the backend, so the link it
 * opens carries the same token that the reset API call must use. The second test covers an empty
 * field, which sends nothing, and an address with no account, which the server refuses.
 */
package com.elvetro.nElvetro.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvetro.nElvetro.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A forgotten password: the reset e-mail asked for on the sign-in tab, then the new password set from its link. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /**
     * Runs AppUser.server() once before any test; its result is dropped.
     */
    @BeforeClass
    public static void backend() {
        AppUser.server();
    }

    private static AppUser forgotPassword() {
        AppUser user = AppUser.start();
        user.tapTab("Account");
        user.tap("Sign in");
        user.tap("Sign in with email");
        user.tap("Forgot password?");
        // Fails here if the taps did not reach the forgot-password screen, so a later failure
        // points at the reset step itself.
        assertTrue(user.top() instanceof ForgotPasswordFragment);
        return user;
    }

    @Test
    public void forgottenPasswordThenNewPasswordFromTheEmailedLink() {
        AppUser.server().addUser("reset-1@test.example", "secret123", "Ada", "Moss");
        AppUser user = forgotPassword();
        user.type(R.id.edit_text_email, "reset-1@test.example");
        user.tap("Send reset link");
        user.await(() -> user.shows("We sent you an email with a link to reset your password."));

        String token = AppUser.server().resetToken("reset-1@test.example");
        // The link ends in the token, and the same token must reappear in the reset API path
        // checked at the end.
        user.openLink("http://www.shop.example/en/reset-password/" + token);
        assertTrue(user.top() instanceof ResetPasswordFragment);
        user.type(R.id.edit_password, "brandnew1");
        user.type(R.id.edit_password_2, "brandnew2");
        // While the two passwords differ, the reset button is dimmed to half opacity; a delta of 0
        // requires exactly 0.5.
        assertEquals(0.5f, user.root().findViewById(R.id.button_reset_password).getAlpha(), 0);

        // Making the second field match the first is what lets the reset tap below go through.
        user.type(R.id.edit_password_2, "brandnew1");
        user.tap(R.id.button_reset_password);
        user.await(() -> user.shows("Ada Moss"));
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        // The new password reaches the reset call and then the login that follows, which is why
        // the user ends up shown as Ada Moss.
        assertNotNull(AppUser.sent("POST", "/api/v1/reset-password/" + token, "brandnew1"));
        assertNotNull(AppUser.sent("POST", "/api/v1/login", "\"password\":\"brandnew1\""));
    }

    @Test
    public void anUnknownOrEmptyEmailGetsNoResetLink() {
        AppUser user = forgotPassword();
        // Counting the recorded requests first lets the check below look only at requests made
        // after the empty-field tap.
        int before = AppUser.server().requests().size();
        user.tap("Send reset link");
        // settle is used instead of await because nothing is expected to appear.
        user.settle();
        assertFalse(AppUser.sentSince(before).contains("POST /api/v1/reset-password"));

        user.type(R.id.edit_text_email, "reset-nobody@test.example");
        user.tap("Send reset link");
        user.await(() -> "We couldn't find an account with that email".equals(ShadowToast.getTextOfLatestToast()));
    }
}
