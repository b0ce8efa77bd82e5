/*
 * Drives the handoff screen as the receiving customer, through a stub backend started once for the
 * class and a Customer helper that signs in, taps, reads screen texts and waits. One test has
 * another user hand two orders to this customer, opens each from the orders list, accepts the
 * first and declines the second, and checks that the matching server endpoints were called. The
 * other test opens the handoff screen directly with a store id the server does not list, and
 * checks that the answer buttons and the total still appear.
 */
package com.elvetro.nElvetro.app.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each test runs on a fixed 400 by 2000 dp screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PickupHandoffFragmentTest {

    /**
     * Runs once before any test, so every test in the class talks to the same stub backend.
     */
    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    /**
     * Runs after each test so the next test starts through Customer again.
     */
    @After
    public void leave() {
        Customer.leave();
    }

    @Test
    public void acceptsOneOrderHandedToMeAndDeclinesAnother() {
        // The giver account must exist before requestHandoff names it as the sender.
        Customer.server().addUser("pickup-16b@test.example", Customer.PASSWORD, "Sam", "Giver");
        Customer me = Customer.named("pickup-16@test.example");
        // Each handoff lists a store id followed by its item ids; the two stores show up in the
        // list under different addresses.
        Customer.server().requestHandoff("pickup-16b@test.example", me.email, "pp-001", "pp-dogtoy-1");
        Customer.server().requestHandoff("pickup-16b@test.example", me.email, "fm-001", "fm-apple-1", "fm-avocado-1");
        me.openMyOrders();
        // Both rows must have loaded before the Pending Handoff heading is checked.
        me.await(() -> me.shows("Kennel Ln, Riverton, WA 98702") && me.shows("Main St, Maple Falls, WA 98701"));
        assertTrue(me.shows("Pending Handoff"));

        me.tap("Kennel Ln, Riverton, WA 98702");
        me.await(() -> me.top() instanceof PickupHandoffFragment && me.shows("Accept"));
        assertTrue(me.shows("Sam Giver asked you to pick up this order."));
        assertTrue(me.shows("Pickup: PETPAL on Riverton"));
        // The expected list holds the four texts above "Estimated total" and the one below it,
        // matching the arguments 4 and 1.
        assertEquals(Arrays.asList("Item (1)", "$8.99", "$0.72", "-$0.00", "Estimated total", "$9.70"), me.around("Estimated total", 4, 1));
        me.tap("Accept");
        // The handoff id is made by the server, so the path is matched with a digit pattern rather
        // than a fixed id.
        me.await(() -> Customer.server().requests().stream().anyMatch(r -> r.path.matches("/api/v1/handoffs/\\d+/accept")));
        // Back must return to the list before the second row can be tapped.
        me.activity.onBackPressed();
        me.await(() -> me.top() instanceof PickupListFragment);

        me.tap("Main St, Maple Falls, WA 98701");
        me.await(() -> me.top() instanceof PickupHandoffFragment && me.shows("Decline"));
        me.tap("Decline");
        me.await(() -> Customer.server().requests().stream().anyMatch(r -> r.path.matches("/api/v1/handoffs/\\d+/reject")));
    }

    @Test
    public void aHandoffWhoseStoreIsNotFoundCanStillBeAnswered() {
        Customer.server().addUser("pickup-44b@test.example", Customer.PASSWORD, "Sam", "Giver");
        Customer me = Customer.named("pickup-44@test.example");
        // The id that requestHandoff returns is the key the handoff screen is opened with.
        String id = Customer.server().requestHandoff("pickup-44b@test.example", me.email, "pp-001", "pp-dogtoy-1");
        me.signIn();
        // As the orders list opens it, here with the id of a store the server does not list.
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_PICKUP_ID", id);
        args.putString("com.elvetro.EXTRA_STORE_ID", "pp-999");
        // This bypasses the list and puts the screen straight into the activity's content frame,
        // just as the list would.
        me.activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                Fragment.instantiate(me.activity, PickupHandoffFragment.class.getName(), args)).commit();
        me.await(() -> me.top() instanceof PickupHandoffFragment && me.shows("Accept"));
        assertTrue(me.shows("Sam Giver asked you to pick up this order."));
        assertTrue(me.shows("Decline"));
        assertTrue(me.shows("Estimated total"));
    }
}
