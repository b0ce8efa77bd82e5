/*
 * Drives the current user's account calls against the stub server and checks them through the
 * app's event bus. Each test records the events whose path is exactly user, as "Type Status"
 * strings, and waits on those strings. signedInSticky reads the UserSignedIn entry of the bus's
 * sticky map. The setup first lets start-up network work finish, so that work cannot overwrite the
 * state a test builds.
 */
package com.elvetro.nElvetro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.app.CsFragment;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.nElvetro.network.ElvetroApi;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** The account actions that the sign-up, sign-in and account screens call, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {
    private static StubServer server;
    /**
     * Filled by the bus subscription made in listen; tests clear it before each step whose events
     * they wait on.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Before
    public void listen() {
        // The start-up's push registration saves the user (dropping any password) when it ends.
        TestBackend.await(() -> user().getGcmRegId() != null);
        // The start's carts and pickups requests each open a session of their own: the user signs
        // in once their replies are in, so a late one can't replace the signed-in session.
        TestBackend.await(() -> !ReflectionHelpers.<Boolean>getField(CartsPickupsLoader.INSTANCE, "fetchInFlight"));
        // A further half second of wall-clock time lets the carts and pickups replies land after
        // the in-flight flag clears.
        long replied = System.currentTimeMillis() + 500;
        TestBackend.await(() -> System.currentTimeMillis() > replied);
        // The filter matches the whole path, so only events posted on the path user are recorded.
        Elvetro.getApp().getEventBus().filter("user").subscribe(e -> events.add(e.type + " " + e.status));
    }

    private static User user() {
        return Elvetro.getApp().currentUser();
    }

    private static Status signedInSticky() {
        // Blocks until the sticky observable emits its first map, then reads the status of the
        // UserSignedIn event in it.
        return Elvetro.getApp().getEventBus().getStickyObservable().toBlocking().first().get(Type.UserSignedIn).status;
    }

    private void signIn(String email, String password) {
        events.clear();
        user().setEmail(email);
        user().setPassword(password);
        user().signIn();
        // A failure also ends the wait, so callers check isSignedIn themselves.
        TestBackend.await(() -> events.contains("SignIn Success") || events.contains("SignIn Failure"));
    }

    @Test
    public void signUpSignOutAndSignInAgain() {
        User user = user();
        user.setFirstName("Ann");
        user.setLastName("Lee");
        user.setEmail("core-1@test.example");
        user.setPassword("secret1");
        user.signUp();
        // Sign-up also brings a sign-in and an account fetch; waiting for the fetch means all
        // three have finished.
        TestBackend.await(() -> events.contains("Fetch Success"));
        assertTrue(user().isSignedIn());
        assertEquals("Ann Lee", user().getName());
        assertTrue(events.containsAll(List.of("SignUp Success", "SignIn Success")));
        assertTrue(server.last("POST", "/api/v1/account").body.contains("\"email\":\"core-1@test.example\""));
        assertEquals(Status.True, signedInSticky());

        events.clear();
        // isSignedIn turns false at once, before the logout request's event arrives.
        user().signOut();
        assertFalse(user().isSignedIn());
        TestBackend.await(() -> events.contains("SignOut Success"));
        assertEquals(Status.False, signedInSticky());
        assertEquals("/api/v1/logout", server.last("POST", "/api/v1/logout").path);

        signIn("core-1@test.example", "wrong-1");
        // A wrong password publishes exactly these two events, in this order.
        assertEquals(List.of("SignIn InProgress", "SignIn Failure"), events);
        assertFalse(user().isSignedIn());

        signIn("core-1@test.example", "secret1");
        assertTrue(user().isSignedIn());
        assertEquals("core-1@test.example", user().getEmail());
        assertEquals(Status.True, signedInSticky());
    }

    @Test
    public void theSessionTheUserAndTheAccountComeBackOnTheNextStart() {
        server.addUser("core-2@test.example", "secret2", "Bo", "Ng");
        signIn("core-2@test.example", "secret2");
        TestBackend.await(() -> events.contains("Fetch Success"));
        // The session header from the login must be the one the account fetch then sends.
        String session = server.last("POST", "/api/v1/login").headers.get("cs-api-session");
        assertEquals(session, server.last("GET", "/api/v2/account").headers.get("cs-api-session"));
        LoyaltyCard.CreateCard card = new LoyaltyCard.CreateCard();
        card.loyaltyProgramsId = 1;
        card.loyaltyCode = "4400123456";
        card.retailer = "freshmart";
        events.clear();
        cardList().createLoyaltyCard(card);
        TestBackend.await(() -> events.contains("Fetch Success"));
        // Creating the loyalty card must leave the session unchanged.
        assertEquals(session, Elvetro.getApp().getSession());

        // A new process: nothing in memory, the saved preferences stay.
        ElvetroApi.xCsApiSession = "";
        ElvetroApi.xCsrfToken = "";
        Elvetro.getApp().onCreate();
        CardList cards = cardList();
        TestBackend.await(() -> cards.getLoyaltyCards() != null && !cards.getLoyaltyCards().isEmpty());
        assertTrue(user().isSignedIn());
        assertEquals("Bo Ng", user().getName());
        assertEquals(Status.True, signedInSticky());
        assertEquals("4400123456", cards.getLoyaltyCards().get(0).getLoyaltyCode());
        // The restored session is the same one the login created.
        assertEquals(session, ElvetroApi.xCsApiSession);
    }

    @Test
    public void aRefusedSessionSignsTheUserOut() {
        server.addUser("core-3@test.example", "secret3", "Cy", "Ho");
        signIn("core-3@test.example", "secret3");
        TestBackend.await(() -> events.contains("Fetch Success"));
        // After the server is reset, the app's session is no longer accepted: the fetch fails and
        // the user is signed out.
        server.reset();
        events.clear();
        user().fetchAccount();
        TestBackend.await(() -> events.contains("SignOut Success"));
        assertFalse(user().isSignedIn());
        assertTrue(events.contains("Fetch Failure"));
        assertEquals(Status.False, signedInSticky());
    }

    @Test
    public void aFacebookLoginWithNoAccountGoesOnToSignUp() {
        // A current Facebook token for which the stub server has no account.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-core-4", "fb0000000000", "4", null, null, null, null, null, null));
        user().signInFacebook();
        TestBackend.await(() -> events.contains("FacebookSignup InProgress"));
        assertEquals("fb-core-4", user().getAccessToken());
        // The Facebook token stays on the user while sign-up waits for an email.
        assertFalse(user().isSignedIn());

        events.clear();
        user().setEmail("core-4@test.example");
        user().signUp();
        TestBackend.await(() -> events.contains("SignIn Success"));
        assertTrue(user().isSignedIn());
        assertTrue(user().isFacebook());
        // The regex keeps only the access-token value from the login body, which must be the token
        // set above.
        assertEquals("fb-core-4", server.last("POST", "/api/v1/login/facebook").body.replaceAll(".*\"access-token\":\"([^\"]*)\".*", "$1"));
    }

    @Test
    public void aForgottenPasswordIsResetOnlyForAKnownEmail() {
        // No user has been added for this email, so the request fails.
        user().forgetPassword("core-nobody@test.example");
        TestBackend.await(() -> events.contains("ForgotPassword Failure"));

        server.addUser("core-5@test.example", "secret5", "Di", "Wu");
        user().forgetPassword("core-5@test.example");
        TestBackend.await(() -> events.contains("ForgotPassword Success"));
        // signIn is then called with no email or password set here, so it relies on the values the
        // forgotten-password and reset calls left on the user.
        user().resetPassword(server.resetToken("core-5@test.example"), "renewed5");
        TestBackend.await(() -> events.contains("ResetPassword Success"));
        user().signIn();
        TestBackend.await(() -> events.contains("SignIn Success"));
        assertEquals("Di Wu", user().getName());
    }

    /** The card list as the screens get it: injected into a fragment. */
    private static CardList cardList() {
        var screen = new CsFragment() {
            CardList cards() {
                return mCardList;
            }

            @Override
            protected String getScreenName() {
                return "";
            }
        };
        Elvetro.getApp().getScope().inject(screen);
        return screen.cards();
    }
}
