package com.elvetro.nElvetro.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in from the Account tab's sign-in sheet, with e-mail and password or with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {

    @BeforeClass
    public static void backend() {
        AppUser.server();
    }

    @Test
    public void signInWithEmailAfterAWrongPassword() {
        AppUser.server().addUser("signin-1@test.example", "secret123", "Kim", "Lee");
        AppUser user = AppUser.start();
        user.tapTab("Account");
        user.tap("Sign in");
        user.tap("Sign in with email");

        user.type(R.id.edit_email, "signin-1@test.example");
        user.type(R.id.edit_password, "wrong-one");
        user.tap("Sign in");
        user.await(() -> user.root().findViewById(R.id.button_sign_in).isEnabled());
        assertTrue(user.top() instanceof SignUpInFragment);
        assertFalse(Elvetro.getApp().currentUser().isSignedIn());

        user.type(R.id.edit_password, "secret123");
        user.tap("Sign in");
        user.await(() -> user.shows("Kim Lee"));
        assertTrue(AppUser.sent("POST", "/api/v1/login", "signin-1@test.example").body.contains("\"password\":\"secret123\""));
    }

    @Test
    public void facebookLoginWithoutAnAccountGoesOnToSignUpWithoutAPassword() throws Exception {
        AppUser user = AppUser.start();
        user.tapTab("Account");
        user.tap("Sign in");
        user.tap("Sign in with Facebook");
        user.finishFacebookLogin("fb-token-1");

        user.await(() -> user.shows("Create account"));
        assertTrue(AppUser.sent("POST", "/api/v1/login/facebook", "fb-token-1") != null);
        assertEquals(View.GONE, user.root().findViewById(R.id.edit_password_sign_up).getVisibility());

        user.type(R.id.edit_email_sign_up, "signin-fb@test.example");
        user.type(R.id.edit_phone_number_sign_up, "5035550100");
        user.tap("Create account");
        user.await(() -> user.top() instanceof AccountInfoFragment && user.shows("signin-fb@test.example"));
        String account = AppUser.sent("POST", "/api/v1/account", "signin-fb@test.example").body;
        assertTrue(account, account.contains("\"access_token\":\"fb-token-1\"") && account.contains("\"provider\":\"facebook\""));
    }
}
