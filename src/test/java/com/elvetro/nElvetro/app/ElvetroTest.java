package com.elvetro.nElvetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.app.help.AppIntroActivity;
import com.elvetro.nElvetro.event.Event;
import com.elvetro.nElvetro.event.Status;
import com.elvetro.nElvetro.event.Type;
import com.elvetro.sdk.CSUserSession;
import com.facebook.FacebookSdk;

import io.branch.referral.Branch;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import server.StubServer;

/** The application's start: what it sets up and what it asks the server for. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ElvetroTest {
    private static StubServer server;

    @BeforeClass
    public static void backend() {
        server = TestBackend.server();
    }

    @Test
    public void firstStartSetsUpTheSdksFetchesCartsAndPickupsAndTheFirstScreenTheCatalogue() {
        // Android grants the manifest's INTERNET when the app is installed; Segment's client needs it.
        ShadowInstrumentation.getInstrumentation().getUiAutomation().grantRuntimePermission("com.elvetro.nElvetro", Manifest.permission.INTERNET);
        int before = server.requests().size();
        Elvetro app = (Elvetro) RuntimeEnvironment.getApplication();

        assertNotNull(CSUserSession.getInstance());
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(Branch.getInstance());
        TestBackend.await(() -> app.currentUser().getGcmRegId() != null);
        assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag("Analytics"));
        AtomicReference<Map<Type, Event>> sticky = new AtomicReference<>();
        app.getEventBus().getStickyObservable().subscribe(sticky::set);
        assertEquals(Status.False, sticky.get().get(Type.UserSignedIn).status);
        assertEquals(Status.True, sticky.get().get(Type.FirstLauch).status);
        TestBackend.await(() -> asked(before, "/plt/ad/") && asked(before, "/api/v3/cart-pickups") && asked(before, "/api/v2/pickups"));
        assertTrue(server.requests().get(before).body.contains("app data is cleared"));

        Screens.launch(new Intent(app, AppIntroActivity.class));
        TestBackend.await(() -> asked(before, "/api/v1/retailers") && asked(before, "/api/v1/payments/validation-table"));
    }

    @Test
    public void startWithASavedUserRestoresItsSessionAndFetchesItsAccount() {
        server.addUser("start-1@test.example", "secret-1", "Ada", "Start");
        Elvetro app = (Elvetro) RuntimeEnvironment.getApplication();
        Screens.signIn("start-1@test.example", "secret-1");
        String session = app.getSession();
        TestBackend.await(() -> asked(0, "/api/v2/account"));

        int before = server.requests().size();
        app.onCreate();
        assertTrue(app.currentUser().isSignedIn());
        assertEquals("start-1@test.example", app.currentUser().getEmail());
        TestBackend.await(() -> asked(before, "/api/v2/account"));
        assertEquals(session, server.last("GET", "/api/v2/account").headers.get("cs-api-session"));
    }

    private static boolean asked(int from, String pathPrefix) {
        List<StubServer.Recorded> requests = server.requests();
        for (StubServer.Recorded request : requests.subList(from, requests.size())) {
            if (request.path.startsWith(pathPrefix)) {
                return true;
            }
        }
        return false;
    }
}
