/*
 * Runs the tracking SDK inside Robolectric the way the app uses it, against the stub server's
 * tracking endpoints. Before each test the server is reset, the SDK's statics are cleared,
 * location permission is granted and the session is launched. Tests then register a tracking
 * identifier, start trips, feed simulated locations and push broadcasts, and wait. Results are
 * observed through session state events, USER-path bus events with their status and error code,
 * and the JSON bodies of notify requests recorded by the server. Robolectric only records service
 * starts, so await runs them by hand and every wait also drives the SDK's services.
 */
package com.elvetro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elvetro.TestBackend;
import com.elvetro.sdk.credentialprovider.TokenElvetroCredentialProvider;
import com.elvetro.sdk.event.Event;
import com.elvetro.sdk.event.Path;
import com.elvetro.sdk.event.Status;
import com.elvetro.sdk.event.Type;
import com.elvetro.sdk.model.CSUserInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import server.StubServer;

/** The SDK's jobs as the app calls them, against the replacement tracking server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CSUserSessionTest {
    private static StubServer server;

    private Application app;
    private CSUserSession session;
    /**
     * Written from SDK callbacks that may run off the test thread and read by the polling checks;
     * copy-on-write iteration never meets a concurrent change.
     */
    private final List<CSSessionStateEvent> events = new CopyOnWriteArrayList<>();
    private final List<Event> bus = new CopyOnWriteArrayList<>();
    /**
     * Holds one controller per service class name, so a repeated start reuses the created service
     * as Android would; all of them are destroyed after each test.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Set when the first location lock event arrives, to whether that listener ran on the main
     * looper.
     */
    private boolean lockOnMainThread;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Before
    public void initSdk() throws Exception {
        // Drops the requests and state of earlier tests, so checks on server.requests see only
        // this test's traffic.
        server.reset();
        // Each test is a new process: the SDK's process-wide watcher and reports start afresh.
        Field watcher = LocationWatcher.class.getDeclaredField("instance");
        watcher.setAccessible(true);
        // The field is not accessible, so reflection clears it, and the next session must create a
        // new watcher.
        watcher.set(null, null);
        LocationService.previousReport = null;
        LocationService.lastStoreFetchMillis = 0;
        app = RuntimeEnvironment.getApplication();
        // Granted before the session starts, so the SDK's location checks see them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch("usage-token");
        // Must come after launch; aRefusedUsageTokenEndsTheSession repeats the same pair after
        // launching with another token.
        LocationApi.init();
    }

    /** The app starts the SDK and listens to it, as Elvetro.onCreate does. */
    private void launch(String usageToken) {
        CSUserSession.init(app, new TokenElvetroCredentialProvider(usageToken));
        session = CSUserSession.getInstance();
        session.addEventListener(event -> {
            events.add(event);
            if (event == CSSessionStateEvent.GotFirstLocationLock) {
                lockOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // Bus events on the USER path feed has and failures.
        session.getEventBus().getObservable(Path.USER).subscribe(bus::add);
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services.values()) {
            // Destroys every service started during the test so none carry over into the next.
            service.destroy();
        }
    }

    @Test
    public void registersAndUnregistersTheUsersTrackingIdentifier() {
        session.setUserInfo(new CSUserInfo("Ann Lee", "ann@example.com", "5550100"));
        register();
        // The newest notify body with a subscription key: tid is the registered identifier, and
        // the subscription carries the phone number from the user info and renew as the string
        // true.
        JsonObject sent = notifyWith("subscription");
        assertEquals("cuin_7", sent.get("tid").getAsString());
        assertEquals("5550100", sent.getAsJsonObject("subscription").get("sms_number").getAsString());
        assertEquals("true", sent.getAsJsonObject("subscription").get("renew").getAsString());
        assertEquals(CSSessionState.Registered, CSUserSession.getImpl().getState());

        launch("usage-token"); // the next launch still knows the user, who signs out
        assertEquals("cuin_7", session.getTrackingIdentifier());
        // Unregistering sends the same tid with renew false and clears the identifier.
        session.unregisterTrackingIdentifier();
        await(() -> has(Type.UNREGISTER_TRACKING_ID, Status.SUCCESS));
        sent = notifyWith("subscription");
        assertEquals("cuin_7", sent.get("tid").getAsString());
        assertEquals("false", sent.getAsJsonObject("subscription").get("renew").getAsString());
        assertNull(session.getTrackingIdentifier());
    }

    @Test
    public void tripToASiteReportsLocationsToTheServer() {
        register();
        session.startTripToSiteWithIdentifier("fm-001", "EL-order-1");
        await(() -> has(Type.START_TRIP, Status.SUCCESS) && events.contains(CSSessionStateEvent.TripsListNotEmpty));
        assertTrue(session.isTracking());
        assertEquals(CSSessionState.Tracking, CSUserSession.getImpl().getState());

        // A location far from the site; the SDK reports it in a notify body with a locations key.
        Location fix = fix(45.53, -122.64);
        await(() -> notifyWith("locations") != null);
        JsonObject sent = notifyWith("locations");
        assertEquals(45.53, sent.getAsJsonArray("locations").get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-9);
        // The report also names the trip's destination site.
        assertEquals("fm-001", sent.getAsJsonArray("destinations").get(0).getAsJsonObject().get("site_csin").getAsString());
        assertEquals(fix.getLatitude(), session.getCurrentLocation().getLatitude(), 1e-9);
        await(() -> events.contains(CSSessionStateEvent.GotFirstLocationLock));
        assertTrue("listeners hear of the first fix on the main thread", lockOnMainThread);
        // far away: the server does not let the user tell the staff yet
        assertTrue(session.getSitesToNotifyMonitoringSessionUserOfArrival().isEmpty());
    }

    @Test
    public void arrivalNearTheSiteLetsTheUserNotifyTheStaff() {
        List<Event> arrivals = new ArrayList<>();
        List<Event> notified = new ArrayList<>();
        // as the pickup pass waits for them
        session.getEventBus().getObservable(Path.USER, Type.CAN_NOTIFY_MONITORING_USER_AT_SITE).subscribe(arrivals::add);
        session.getEventBus().getObservable(Path.USER, Type.NOTIFY_MONITORING_SESSION_USER).subscribe(notified::add);
        // Both subscriptions exist before registering, so no event is missed.
        register();
        startTrip("fm-001", "EL-order-1");
        // Starting the trip alone sends no arrival event.
        assertTrue(arrivals.isEmpty());

        // A location near the site; the SDK then publishes CAN_NOTIFY_MONITORING_USER_AT_SITE with
        // status TRUE and lists the site as one whose staff can be told.
        fix(45.505, -122.601);
        await(() -> !arrivals.isEmpty());
        assertEquals(Status.TRUE, arrivals.get(0).status);
        assertTrue(session.getSitesToNotifyMonitoringSessionUserOfArrival().contains("fm-001"));

        session.notifyMonitoringSessionUserOfArrivalAtSite(new CSSite("fm-001"));
        await(() -> !notified.isEmpty());
        assertEquals(Status.SUCCESS, notified.get(0).status);
        // The arrival notice goes out as a notify body with an i_am_here object naming the site.
        assertEquals("fm-001", notifyWith("i_am_here").getAsJsonObject("i_am_here").get("site_csin").getAsString());
    }

    @Test
    public void pushCommandsStopAndResumeTracking() {
        register();
        startTrip("fm-001", "EL-order-1");
        events.clear();

        // The test expects this command to stop tracking and empty the trips list, and command 2
        // below to bring the trip back.
        push("3");
        await(() -> !session.isTracking());
        assertTrue(events.contains(CSSessionStateEvent.TripsListEmpty));

        LocationService.lastStoreFetchMillis = 0; // the last fetch of the trips list is long past
        push("2");
        await(() -> session.isTracking() && events.contains(CSSessionStateEvent.TripsListNotEmpty));
    }

    @Test
    public void completingTheOrderEndsTheTrip() {
        server.addUser("bo@example.com", "secret", "Bo", "Ray");
        server.addUser("ann@example.com", "secret", "Ann", "Lee");
        // requestHandoff returns the order id that the trip is then started with.
        String order = server.requestHandoff("bo@example.com", "ann@example.com", "fm-001", "fm-apple-1");
        register();
        startTrip("fm-001", order);
        events.clear();

        server.setPickupStatus(order, "completed");
        // After the order is marked completed, a new location is sent, and the wait expects
        // tracking to stop and the session to go back to Registered.
        fix(45.53, -122.64);
        await(() -> !session.isTracking());
        assertTrue(events.contains(CSSessionStateEvent.TripsListEmpty));
        assertEquals(CSSessionState.Registered, CSUserSession.getImpl().getState());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void invalidTrackingIdentifiersAreRefusedWithoutAsking() {
        // Both refusals come back in the returned result without any request: an empty identifier
        // and one 37 characters long.
        assertEquals(OperationType.FAILURE_TRACKING_ID_NULL, session.registerTrackingIdentifier("").operationType);
        assertEquals(OperationType.FAILURE_TRACKING_ID_MAX_LENGTH_EXCEEDED,
                session.registerTrackingIdentifier("cuin_12345678901234567890123456789012").operationType);
        // Each refusal is also published as a REGISTER_TRACKING_ID failure with the same error
        // code.
        assertEquals(2, failures(Type.REGISTER_TRACKING_ID, CSErrorCode.TRACKING_IDENTIFIER_INVALID));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void tripsNeedASiteAnOrderARegisteredUserAndLocation() {
        // Before registering, three bad calls each give their own START_TRIP error: an empty site,
        // a missing order, then a valid pair with no registered user.
        session.startTripToSiteWithIdentifier("", "EL1");
        session.startTripToSiteWithIdentifier("fm-001", null);
        session.startTripToSiteWithIdentifier("fm-001", "EL1");
        assertEquals(1, failures(Type.START_TRIP, CSErrorCode.INVALID_SITE_INSTANCE));
        assertEquals(1, failures(Type.START_TRIP, CSErrorCode.NO_TRACK_TOKENS_FOR_SITE));
        assertEquals(1, failures(Type.START_TRIP, CSErrorCode.NOT_AUTHENTICATED));

        register();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // With location turned off, the returned result names disabled location services while the
        // bus reports LOCATION_NOT_AUTHORIZED.
        assertEquals(OperationType.FAILURE_LOCATIONS_SERVICES_DISABLED,
                session.startTripToSiteWithIdentifier("fm-001", "EL1").operationType);
        assertEquals(1, failures(Type.START_TRIP, CSErrorCode.LOCATION_NOT_AUTHORIZED));
    }

    @Test
    public void serverRefusalsReachTheAppAsErrorCodes() {
        server.addUser("bo@example.com", "secret", "Bo", "Ray");
        server.addUser("ann@example.com", "secret", "Ann", "Lee");
        String order = server.requestHandoff("bo@example.com", "ann@example.com", "fm-001", "fm-apple-1");
        server.setPickupStatus(order, "cancelled");
        register();

        // These refusals come from the server: an unknown site and an already cancelled order each
        // come back as their own error code.
        session.startTripToSiteWithIdentifier("no-such-site", "EL1");
        await(() -> failures(Type.START_TRIP, CSErrorCode.INVALID_SITE) == 1);
        session.startTripToSiteWithIdentifier("fm-001", order);
        await(() -> failures(Type.START_TRIP, CSErrorCode.TRACK_TOKEN_ALREADY_USED) == 1);
        assertFalse(session.isTracking());
        assertTrue(events.contains(CSSessionStateEvent.StartTripFailure));
    }

    @Test
    public void aRefusedUsageTokenEndsTheSession() {
        // Relaunches with an empty usage token, which the server refuses, then initialises
        // LocationApi again as initSdk does after launching.
        launch("");
        LocationApi.init();

        session.registerTrackingIdentifier("cuin_7");
        // Waits for at least one UNAUTHORIZED failure; the session must then have sent
        // ValidateFailure, be in InvalidAuth and hold no identifier.
        await(() -> failures(Type.REGISTER_TRACKING_ID, CSErrorCode.UNAUTHORIZED) >= 1);
        assertTrue(events.contains(CSSessionStateEvent.ValidateFailure));
        assertEquals(CSSessionState.InvalidAuth, CSUserSession.getImpl().getState());
        assertNull(session.getTrackingIdentifier());
    }

    @Test
    public void aRequestTheNetworkFailsEndsInThatFailure() throws Exception {
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new RequestLoggingInterceptor()); // as LocationApi sends
        int port;
        // Binding port 0 lets the system choose a free port; the socket closes at the end of the
        // block, so nothing listens there when the request is sent.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/plt/ad/2017-05-31/notify").build();
        // The ConnectException must pass out of the call, through the logging interceptor,
        // unchanged.
        assertThrows(ConnectException.class, () -> client.newCall(request).execute());
    }

    // ---------------------------------------------------------------- the user, the device and Android

    /** Registers the user and waits for the first fetch of the (still empty) trips list. */
    private void register() {
        // The same identifier that the notify checks expect as tid.
        session.registerTrackingIdentifier("cuin_7");
        await(() -> has(Type.REGISTER_TRACKING_ID, Status.SUCCESS) && events.contains(CSSessionStateEvent.TripsListEmpty));
    }

    private void startTrip(String site, String order) {
        session.startTripToSiteWithIdentifier(site, order);
        // A trip counts as started once the session is tracking and the trips list has been
        // reported non-empty.
        await(() -> session.isTracking() && events.contains(CSSessionStateEvent.TripsListNotEmpty));
    }

    /** The device gets a location fix. */
    private Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A 10-meter accuracy and the current time, as a fresh GPS reading.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return location;
    }

    /** A push message from the tracking server. */
    private void push(String command) {
        // Sent as an ordinary broadcast, unlike the hand delivery in GcmServiceTest; the command
        // rides in the cscmd extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("cscmd", command));
    }

    /** Waits, while Android starts the services that were asked for, as it would. */
    private void await(BooleanSupplier condition) {
        // Each poll first starts every queued service, then checks the condition.
        TestBackend.await(() -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
            }
            return condition.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                // Built and created once per class, on the first intent that names it.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        // Each start delivers the new intent through onStartCommand with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * True if any USER event recorded so far has this type and status.
     */
    private boolean has(Type type, Status status) {
        for (Event event : bus) {
            if (event.type == type && event.status == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the FAILURE events of this type whose data is this error code, compared by identity.
     */
    private int failures(Type type, CSErrorCode code) {
        int count = 0;
        for (Event event : bus) {
            count += event.type == type && event.status == Status.FAILURE && event.data == code ? 1 : 0;
        }
        return count;
    }

    /** The latest report to the tracking server that carries this key. */
    private JsonObject notifyWith(String key) {
        JsonObject found = null;
        for (StubServer.Recorded r : server.requests()) {
            // Only notify requests are parsed; a later matching body replaces an earlier one, so
            // the result is the newest, or null if none carries the key.
            if (r.path.equals("/plt/ad/2017-05-31/notify")) {
                JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
                found = body.has(key) ? body : found;
            }
        }
        return found;
    }
}
