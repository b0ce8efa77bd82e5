package com.elvetro.nElvetro.app.account;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.linkhandler.LinkHandlerActivity;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Plays the app's user in tests: opens the store list as the launcher does after the walkthrough,
 * taps what shows a text, types, and reads what the screen shows. Started activities are handed to
 * the running store list the way Android does for its singleTask launch mode.
 */
public final class AppUser {
    public final ActivityController<StoreListActivity> controller;
    public final StoreListActivity activity;

    private AppUser(boolean walkthroughDone) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (walkthroughDone) {
            Elvetro.getApp().setFirstLaunch(false);
        }
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        // Frames are drawn as the test lets time pass, not back to back while one asks for the next.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(StoreListActivity.class).setup();
        activity = controller.get();
        settle();
    }

    public static StubServer server() {
        return TestBackend.server();
    }

    /** The latest request to this path (and method) that names the text, in its query or body; or null. */
    public static StubServer.Recorded sent(String method, String path, String text) {
        List<StubServer.Recorded> requests = server().requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            StubServer.Recorded r = requests.get(i);
            if (r.method.equals(method) && r.path.equals(path) && (r.query + r.body).contains(text)) {
                return r;
            }
        }
        return null;
    }

    /** The method and path of each request that reached the server after the first `from` ones. */
    public static List<String> sentSince(int from) {
        List<String> calls = new ArrayList<>();
        for (StubServer.Recorded r : server().requests().subList(from, server().requests().size())) {
            calls.add(r.method + " " + r.path);
        }
        return calls;
    }

    public static AppUser start() {
        return new AppUser(true);
    }

    public static AppUser startFirstTime() {
        return new AppUser(false);
    }

    /** An account on the server: Robin Ames, password secret123. */
    public static void account(String email) {
        server().addUser(email, "secret123", "Robin", "Ames");
    }

    /** A signed-in user: the account is made on the server and the app signs in to it. */
    public static AppUser signedIn(String email) {
        account(email);
        AppUser user = start();
        user.signInWith(email, "secret123");
        return user;
    }

    /** Signs in from the Account tab's sign-in sheet. */
    public void signInWith(String email, String password) {
        tapTab("Account");
        tap("Sign in");
        tap("Sign in with email");
        type(R.id.edit_email, email);
        type(R.id.edit_password, password);
        tap("Sign in");
        await(() -> Elvetro.getApp().currentUser().isSignedIn() && !(top() instanceof SignUpInFragment));
    }

    /** Lets time pass until the condition holds: replies arrive on other threads. */
    public void await(BooleanSupplier condition) {
        if (!waitFor(condition, this::settle)) {
            throw new AssertionError("timed out; the screen shows " + texts());
        }
    }

    /** Lets time pass on the main looper until the condition holds, for screens outside the store list. */
    public static void waitFor(BooleanSupplier condition) {
        if (!waitFor(condition, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)))) {
            throw new AssertionError("timed out waiting");
        }
    }

    private static boolean waitFor(BooleanSupplier condition, Runnable passTime) {
        long end = System.currentTimeMillis() + 15000;
        for (passTime.run(); !condition.getAsBoolean(); passTime.run()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /**
     * Lets half a second pass. The store list's own intents, started by the link flows, reach the
     * running store list as they would for its singleTask launch mode.
     */
    public void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            scroll(activity.getWindow().getDecorView());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && StoreListActivity.class.getName().equals(next.getComponent().getClassName())) {
                controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
                i = 0;
            }
        }
    }

    /** The screen on top in the store list's content frame. */
    public Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a tab of the bottom bar and waits for the tab's new screen. */
    public void tapTab(String title) {
        Fragment before = top();
        tap(find(activity.getWindow().getDecorView(), title));
        await(() -> top() != before && top() != null);
    }

    /** Taps the view (a button, a list row, a tab) that shows this text, in a dialog first. */
    public void tap(String text) {
        View view = find(root(), text);
        assertNotNull("nothing shows \"" + text + "\" on " + texts(), view);
        tap(view);
    }

    public void tap(int id) {
        tap(root().findViewById(id));
    }

    private void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        settle();
    }

    public void type(int id, String text) {
        EditText field = (EditText) root().findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** The views of the dialog on top, else of the screen on top. */
    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top() != null ? top().getView() : activity.getWindow().getDecorView();
    }

    /** Every text the user can see on the screen on top (or the dialog on top). */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        return texts;
    }

    public void assertShows(String... expected) {
        List<String> seen = texts();
        for (String text : expected) {
            if (!seen.contains(text)) {
                throw new AssertionError("\"" + text + "\" is not shown; the screen shows " + seen);
            }
        }
    }

    public boolean shows(String text) {
        return find(root(), text) != null;
    }

    /** Shown, and not on a pager's page beside the one on the screen. */
    private static boolean seen(View view) {
        ViewParent parent = view.getParent();
        return view.isShown() && !(parent instanceof ViewPager && view.getLeft() != ((ViewPager) parent).getScrollX());
    }

    /** What drawing a frame does to scrolling views: nothing draws here, so their scrolling is moved on by hand. */
    private static void scroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!seen(view)) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View find(View view, String text) {
        if (!seen(view)) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Ends the Facebook login that the app started as Facebook's own screen does: the login
     * result, with a token for this user, comes back to the activity.
     */
    public void finishFacebookLogin(String token) throws Exception {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-" + token,
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data);
        settle();
    }

    /** Opens a link as the browser or a notification does. */
    public void openLink(String link) {
        Robolectric.buildActivity(LinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        settle();
    }
}
