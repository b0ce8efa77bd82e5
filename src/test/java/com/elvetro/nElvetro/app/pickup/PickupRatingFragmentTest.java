/*
 * Tests the rating screen for a completed pickup. A shared helper places an order, marks it
 * completed, and walks from the orders list through the detail screen to the rating screen. Tests
 * then tap star images, type feedback and submit, and check the PUT body the server records or
 * what happens when the user leaves before it is sent.
 */
package com.elvetro.nElvetro.app.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PickupRatingFragmentTest {

    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    @After
    public void leave() {
        Customer.leave();
    }

    /**
     * The order id is returned through the one-element array because the method already returns
     * the Customer; callers read id[0] after the call.
     */
    private static Customer rating(String email, String[] id) {
        Customer me = Customer.named(email);
        id[0] = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        Customer.server().setPickupStatus(id[0], "completed");
        me.openMyOrders();
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));
        me.tap("Main St, Maple Falls, WA 98701");
        me.await(() -> me.shows("Rate your pickup"));
        me.tap("Rate your pickup");
        me.await(() -> me.top() instanceof PickupRatingFragment);
        return me;
    }

    @Test
    public void ratesACompletedOrder() {
        String[] id = new String[1];
        Customer me = rating("pickup-8@test.example", id);
        // The fourth star sets the label in the second screen text to "Very good".
        me.tap(me.root().findViewById(R.id.rating_image_4));
        assertEquals("Very good", me.texts().get(1));
        ((EditText) me.root().findViewById(R.id.edit_feedback)).setText("  Quick and friendly ");
        // Spaces around the typed feedback are trimmed in the sent comment, as the expected body
        // shows.
        me.tap("Submit");

        // A successful submit returns to the orders list.
        me.await(() -> me.top() instanceof PickupListFragment);
        assertEquals("{\"comment\":\"Quick and friendly\",\"rating\":4}",
                Customer.server().last("PUT", "/api/v1/pickups/" + id[0] + "/rating").body);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void submittingWithoutStarsSendsNothing() {
        String[] id = new String[1];
        Customer me = rating("pickup-9@test.example", id);
        // This Submit comes before any star is chosen; the check below proves it sent no rating
        // request.
        me.tap("Submit");
        me.tap(me.root().findViewById(R.id.rating_image_1));
        assertEquals("Poor", me.texts().get(1));
        me.tap("Submit");
        me.await(() -> me.top() instanceof PickupListFragment);
        // Only one rating request reaches the server, with an empty comment and rating 1.
        assertEquals(Arrays.asList("{\"comment\":\"\",\"rating\":1}"), Customer.server().requests().stream()
                .filter(r -> r.path.equals("/api/v1/pickups/" + id[0] + "/rating")).map(r -> r.body).collect(Collectors.toList()));
    }

    @Test
    public void leavingBeforeTheRatingIsSentIsSafe() throws InterruptedException {
        String[] id = new String[1];
        Customer me = rating("pickup-42@test.example", id);
        me.tap(me.root().findViewById(R.id.rating_image_5));
        // Submit is pressed for five stars and the screen is left while the PUT is in flight.
        me.pressThenLeave(Customer.find(me.root(), "Submit"), "PUT", "/api/v1/pickups/" + id[0] + "/rating");
        // After leaving, the detail screen the rating was opened from is on top.
        assertTrue(me.top() instanceof PickupDetailFragment);
    }
}
