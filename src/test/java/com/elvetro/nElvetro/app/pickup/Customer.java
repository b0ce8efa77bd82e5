package com.elvetro.nElvetro.app.pickup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/**
 * The app's user with orders: their orders are placed on the server as the app places them (own
 * session, a saved card, cart items, checkout); the main screen is started and signed in, then
 * driven by taps and read by the texts it shows.
 */
public final class Customer {
    static final String PASSWORD = "secret123";
    public final String email;
    public final ActivityController<StoreListActivity> controller;
    public final StoreListActivity activity;
    private String session;
    int cardId;
    private static Customer current;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private Customer(String email) {
        this.email = email;
        server().addUser(email, PASSWORD, "Robin", "Ames");
        TemporaryModelCache.INSTANCE.clearCache();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Elvetro.getApp().setFirstLaunch(false);
        // Each test is a new process: no activity of an earlier test is in the foreground, and the
        // SDK's process-wide location watcher and reports start afresh.
        renew("com.elvetro.nElvetro.app.Elvetro", "sActiveActivities", 0);
        renew("com.elvetro.sdk.LocationWatcher", "instance", null);
        renew("com.elvetro.sdk.LocationService", "previousReport", null);
        renew("com.elvetro.sdk.LocationService", "lastStoreFetchMillis", 0L);
        controller = Robolectric.buildActivity(StoreListActivity.class).setup();
        activity = controller.get();
        // Robolectric keeps static state between tests: this loader outlives the app it came from.
        Elvetro.getApp().getScope().inject(CartsPickupsLoader.INSTANCE);
        current = this;
    }

    private static void renew(String owner, String name, Object value) {
        try {
            Field field = Class.forName(owner).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The user leaves the app, as at the end of each test: its screen and services stop. */
    public static void leave() {
        if (current != null) {
            current.controller.pause().stop().destroy();
            current.services.values().forEach(ServiceController::destroy);
            current = null;
        }
    }

    public static StubServer server() {
        return TestBackend.server();
    }

    /** A new account, with the main screen started; it orders (on the server) and then signs in. */
    public static Customer named(String email) {
        return new Customer(email);
    }

    public void signIn() {
        User user = Elvetro.getApp().currentUser();
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.signIn();
        await(() -> user.isSignedIn() && !Elvetro.getApp().isFetchingAccount());
    }

    // ---------------------------------------------------------------- the server, as the app calls it

    /** Checks a cart of the products (one each, or "cpin:quantity") out at the store for pickup; returns the pickup's id. */
    public String order(String storeId, String... cpins) {
        fill(storeId, cpins);
        return checkout(storeId);
    }

    /** The same, delivered to an address near the store. */
    String deliveryOrder(String storeId, String... cpins) {
        fill(storeId, cpins);
        JsonObject address = call("POST", "/api/v3/cart-pickups/" + storeId + "/quote",
                "{\"to\":{\"address\":{\"line_1\":\"9 Elm St\",\"city\":\"Maple Falls\",\"state\":\"WA\",\"zipcode\":\"98701\",\"lat\":45.51,\"lng\":-122.61}}}");
        call("POST", "/api/v3/cart-pickups/" + storeId + "/delivery", "{\"quote_id\":\"" + address.get("id").getAsString()
                + "\",\"dropoff_phone\":\"15035550199\",\"dropoff_instructions\":\"Ring twice\"}");
        return checkout(storeId);
    }

    private void fill(String storeId, String... cpins) {
        if (session == null) {
            call("POST", "/api/v1/login", "{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}");
            cardId = card("4111111111111111");
        }
        for (String cpin : cpins) {
            String[] item = (cpin + ":1").split(":");
            call("POST", "/api/v3/cart-pickups/" + storeId + "/items", "{\"cpin\":\"" + item[0] + "\",\"quantity\":" + item[1] + "}");
        }
    }

    /** Saves a card, tokenised as the app's card form does; returns its id. */
    int card(String number) {
        String token = call("POST", "/api/v1/tokens/single-use", "{}").get("token").getAsString();
        String json = "{\"SingleUseAuthCode\":\"" + token + "\",\"TokenScheme\":\"GUID\",\"Data\":\"{\\\"no\\\":\\\"" + number + "\\\"}\"}";
        JsonObject vault = call("GET", "/InPageServices.svc/REST/TokenizeFromInPage?callback=cb&json=" + encode(json), null);
        return call("POST", "/api/v1/account/cards?signature=" + vault.get("Signature").getAsString() + "&refnum="
                + vault.get("ReferenceNumber").getAsString(), "{\"token\":\"" + vault.get("Token").getAsString()
                + "\",\"first_name\":\"Robin\",\"last_name\":\"Ames\",\"exp_month\":12,\"exp_year\":2040}").get("id").getAsInt();
    }

    private String checkout(String storeId) {
        return call("POST", "/api/v3/cart-pickups/" + storeId + "/checkout", "{\"credit_cards_id\":" + cardId + "}").get("id").getAsString();
    }

    private JsonObject call(String method, String path, String body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(server().url() + path).openConnection();
            http.setRequestMethod(method);
            if (session != null) {
                http.setRequestProperty("Cs-Api-Session", session);
            }
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (http.getResponseCode() != 200) {
                throw new AssertionError(method + " " + path + ": " + http.getResponseCode());
            }
            session = http.getHeaderField("Cs-Api-Session") != null ? http.getHeaderField("Cs-Api-Session") : session;
            String text = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(text.startsWith("cb(") ? text.substring(3, text.length() - 1) : text).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- the device and the screen

    /** Android starts the services that were asked for: each once, then hands it each new start. */
    @SuppressWarnings("unchecked")
    public boolean runServices() {
        for (Intent asked; (asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            ComponentName name = asked.getComponent();
            if (name != null && name.getPackageName().equals(activity.getPackageName())) {
                ServiceController<? extends Service> service = services.get(name.getClassName());
                if (service == null) {
                    try {
                        service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), asked).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name.getClassName(), service);
                }
                service.withIntent(asked).startCommand(0, 1);
            }
        }
        return true;
    }

    /** The device gets a location fix, as its GPS would give it. */
    void at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        await(() -> Elvetro.getApp().getLocation() != null && Elvetro.getApp().getLocation().getLatitude() == lat);
    }

    /** The Account tab, then "My orders"; signed in first, once the orders are placed. */
    public void openMyOrders() {
        if (!Elvetro.getApp().currentUser().isSignedIn()) {
            signIn();
        }
        tap(find(activity.getWindow().getDecorView(), "Account"));
        await(() -> shows("My orders"));
        tap("My orders");
        await(() -> top() instanceof PickupListFragment);
    }

    /** Lets time pass until the condition holds: replies arrive on other threads. */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the screen shows " + texts());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    public void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps what shows this text: a button, a link, a list row. */
    public void tap(String text) {
        View view = find(root(), text);
        assertNotNull("nothing shows \"" + text + "\" on " + texts(), view);
        tap(view);
    }

    void tap(View view) {
        press(view);
        settle();
    }

    /**
     * Presses the view, then goes Back as soon as the server has the request: its reply waits on
     * the main looper until the screen is left, and is handled in the half second after.
     */
    void pressThenLeave(View view, String method, String path) throws InterruptedException {
        press(view);
        awaitUnhandled(() -> server().last(method, path) != null);
        activity.onBackPressed();
        letRepliesCome(500);
    }

    /** Waits for the condition without running the main looper: replies that arrive wait there. */
    static void awaitUnhandled(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets this much time pass with the main looper running, so replies on their way are handled. */
    void letRepliesCome(long millis) {
        long until = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > until);
    }

    /** The same tap, with nothing run after it: what it starts waits on the main looper. */
    void press(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                break;
            }
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
        }
    }

    /** The dialog on top, else the screen on top. */
    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top() != null && top().getView() != null ? top().getView() : activity.getWindow().getDecorView();
    }

    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        return texts;
    }

    /** The texts shown from `before` ahead of this one to `after` behind it, as a footer's rows. */
    List<String> around(String text, int before, int after) {
        List<String> texts = texts();
        return texts.subList(texts.indexOf(text) - before, texts.indexOf(text) + after + 1);
    }

    public boolean shows(String text) {
        return find(root(), text) != null;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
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

    static View find(View view, String text) {
        if (!view.isShown()) {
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
}
