/*
 * Checks what the application does on its first start against the stub server: the SDKs it sets
 * up, the sticky sign-in and first-launch events, and the requests it sends. Requests are judged
 * only from a count taken before the app exists, through first, which scans the stub's recorded
 * list from that point on.
 */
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
        // Counted before getApplication: with LazyApplication on, that call creates the app, so
        // every start-up request lands after this index.
        int before = server.requests().size();
        Elvetro app = (Elvetro) RuntimeEnvironment.getApplication();

        assertNotNull(CSUserSession.getInstance());
        assertTrue(FacebookSdk.isInitialized());
        assertNotNull(Branch.getInstance());
        // The registration id is set once a reply arrives on another thread, so the test waits for
        // it.
        TestBackend.await(() -> app.currentUser().getGcmRegId() != null);
        // The empty list means nothing at all was logged under the Analytics tag during start.
        assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag("Analytics"));
        AtomicReference<Map<Type, Event>> sticky = new AtomicReference<>();
        // The value is read straight after subscribing, so the sticky map has to be delivered
        // during subscribe.
        app.getEventBus().getStickyObservable().subscribe(sticky::set);
        assertEquals(Status.False, sticky.get().get(Type.UserSignedIn).status);
        assertEquals(Status.True, sticky.get().get(Type.FirstLauch).status);
        TestBackend.await(() -> first(before, "/api/v3/cart-pickups") != null && first(before, "/api/v2/pickups") != null);
        // Not awaited: this request is expected to be in already with the earlier ones, and its
        // body carries the note about cleared app data.
        assertTrue(first(before, "/plt/ad/").body.contains("app data is cleared"));

        // The intro screen's loads ask for the retailers and the payment validation table.
        Screens.launch(new Intent(app, AppIntroActivity.class));
        TestBackend.await(() -> first(before, "/api/v1/retailers") != null && first(before, "/api/v1/payments/validation-table") != null);
    }

    /** The first request since the given count of requests whose path starts so, or null. */
    private static StubServer.Recorded first(int from, String pathPrefix) {
        List<StubServer.Recorded> requests = server.requests();
        // Only requests after the count are scanned, oldest first, so the earliest match wins.
        for (StubServer.Recorded request : requests.subList(from, requests.size())) {
            if (request.path.startsWith(pathPrefix)) {
                return request;
            }
        }
        return null;
    }
}
