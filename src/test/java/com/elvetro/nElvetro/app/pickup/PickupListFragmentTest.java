/*
 * Tests the orders list as a signed-in customer against a shared stub backend: sorting orders
 * under their status, choosing which screen each status opens, and handling a linked order id.
 * Orders are created and given a status on the server before the list is opened. The tests then
 * wait on screen texts, on the top fragment, or on requests the server has recorded. Two helpers
 * open the list with a link id the way the Account screen does, and count the pickups requests the
 * server has received. The last two tests compare those counts before and after a wait to show
 * that polling stops and that leaving early logs no error.
 */
package com.elvetro.nElvetro.app.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Log;
import android.support.v4.app.Fragment;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.content.CartsPickupsLoader;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test runs on a fixed 400 by 2000 dp screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PickupListFragmentTest {

    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    @After
    public void leave() {
        Customer.leave();
    }

    @Test
    public void listsMyOrdersUnderTheirStatusAndOpensOne() {
        Customer me = Customer.named("pickup-1@test.example");
        // order returns the new order's id; that id is later matched against the detail screen's
        // "Order ... placed on" text.
        String groceries = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        String books = me.order("bw-002", "bw-novel-1");
        // Marking the books order completed moves it under the Completed heading, while the
        // groceries order stays In Progress.
        Customer.server().setPickupStatus(books, "completed");

        me.openMyOrders();
        // $18.34 belongs to the last row, so waiting for it means both sections have been drawn.
        me.await(() -> me.shows("$18.34"));
        // The ready time and the day depend on when the test runs: their form is checked.
        List<String> shown = me.texts();
        // Index 4 is the groceries row's ready time and index 9 is the completed row's day; the
        // failing text is passed as the assertion message.
        assertTrue(shown.get(4), shown.get(4).matches("Est\\. \\d{1,2}:\\d{2} [AP]M \\w+"));
        assertTrue(shown.get(9), shown.get(9).matches("[A-Z][a-z]{2} \\d{1,2}"));
        // The time-dependent texts are replaced with fixed words so the whole list can be compared
        // in a single equals.
        shown.set(4, "Est.");
        shown.set(9, "day");
        assertEquals(Arrays.asList("My orders", "In Progress", "Main St, Maple Falls, WA 98701", "2 items", "Est.", "$11.88",
                "Completed", "Mill St, Riverton, WA 98702", "1 item", "day", "$18.34"), shown);
        assertNotNull(Customer.server().last("GET", "/api/v1/pickups"));

        me.tap("Main St, Maple Falls, WA 98701");
        // Tapping an In Progress order opens the detail screen, which is identified by a text that
        // starts with its own id.
        me.await(() -> me.top() instanceof PickupDetailFragment && me.texts().stream().anyMatch(text -> text.startsWith("Order " + groceries + ", placed on")));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void eachStatusOpensItsOwnScreen() {
        // The giver account must exist before requestHandoff names it as the sender.
        Customer.server().addUser("pickup-6b@test.example", Customer.PASSWORD, "Sam", "Giver");
        Customer me = Customer.named("pickup-6@test.example");
        // Each order is given a status (and, for some, a reason) so that every row leads to a
        // different kind of screen.
        Customer.server().setPickupStatus(me.order("fm-003", "fm-apple-1", "fm-avocado-1"), "needs-review", "price-change");
        Customer.server().setPickupStatus(me.order("fm-002", "fm-bread-1", "fm-croissant-1"), "ready");
        // This delivery order keeps whatever status the server first gives it.
        me.deliveryOrder("fm-001", "fm-apple-1", "fm-avocado-1");
        Customer.server().setPickupStatus(me.deliveryOrder("pz-001", "pz-margherita-1"), "cancelled", "I changed my mind");
        Customer.server().requestHandoff("pickup-6b@test.example", me.email, "pp-001", "pp-dogtoy-1");

        me.openMyOrders();
        // The Oak Ave row is waited for before any row is tapped.
        me.await(() -> me.shows("Oak Ave, Maple Falls, WA 98701"));
        opens(me, "Harbor Ave, Cedar Bay, WA 98703", NeedsReviewPickupFragment.class);
        opens(me, "Kennel Ln, Riverton, WA 98702", PickupHandoffFragment.class);
        opens(me, "River Rd, Riverton, WA 98702", PickupDetailFragment.class);
        opens(me, "Main St, Maple Falls, WA 98701", PickupDetailFragmentDelivery.class);
        // The last two rows are different orders that both open the plain detail screen.
        opens(me, "Oak Ave, Maple Falls, WA 98701", PickupDetailFragment.class);
    }

    @Test
    public void aLinkToAnOrderTheServerDoesNotListStopsAsking() {
        Customer me = Customer.named("pickup-43@test.example");
        me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        me.signIn();
        // "EL0" is an order id that is not among this customer's orders on the server.
        openLink(me, "EL0");
        me.await(() -> me.top() instanceof PickupListFragment && me.shows("Main St, Maple Falls, WA 98701")
                && ((PickupListFragment) me.top()).mPickupId == null);
        // If the pickups request count stays the same over a second of replies, the list has
        // stopped asking for that order.
        long asked = pickupsAsked();
        me.letRepliesCome(1000);
        assertEquals(asked, pickupsAsked());
        assertTrue(me.top() instanceof PickupListFragment);
    }

    @Test
    public void leavingBeforeTheStoreOfALinkedOrderArrivesIsSafe() throws InterruptedException {
        Customer me = Customer.named("pickup-46@test.example");
        Customer.server().setPickupStatus(me.order("fm-003", "fm-apple-1", "fm-avocado-1"), "completed");
        me.signIn();
        // The loader's own fetch after sign-in must finish first; otherwise its request would be
        // counted as one made for the link.
        me.await(() -> !(boolean) ReflectionHelpers.getField(CartsPickupsLoader.INSTANCE, "fetchInFlight"));
        long asked = pickupsAsked();
        openLink(me, "EL0");
        // Its orders are answered; their store's reply is held until the user has left the orders.
        Customer.awaitUnhandled(() -> pickupsAsked() > asked);
        synchronized (Customer.server()) {
            // Holding the server's lock, the test waits until the list has stored its store ids,
            // then swaps in an empty fragment with commitNow, so the list is gone before the lock
            // is released.
            me.await(() -> ReflectionHelpers.getField(me.top(), "mStoreIds") != null);
            me.activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new Fragment()).commitNow();
        }
        me.letRepliesCome(500);
        // The last stores request asked for fm-003, the store of the linked order, so that request
        // reached the server.
        assertEquals("fm-003", Customer.server().last("GET", "/api/v3/stores").query.get("csin"));
        // The store arrived: no error is reported for it.
        assertTrue(ShadowLog.getLogsForTag("PickupsFragment").stream().noneMatch(log -> log.type == Log.ERROR));
    }

    /**
     * Counts every request whose path is exactly /api/v1/pickups, whatever its method.
     */
    private static long pickupsAsked() {
        return Customer.server().requests().stream().filter(r -> r.path.equals("/api/v1/pickups")).count();
    }

    /** As the Account screen hands on the id of a link to an order. */
    private static void openLink(Customer me, String id) {
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_PICKUP_ID_FROM_HANDLER", id);
        me.activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                Fragment.instantiate(me.activity, PickupListFragment.class.getName(), args)).commitNow();
    }

    /**
     * Taps a row, checks that the top screen is exactly the given class (a subclass does not
     * match), then goes back and waits for the list and the same row.
     */
    private static void opens(Customer me, String row, Class<? extends Fragment> screen) {
        me.tap(row);
        me.await(() -> me.top() != null && me.top().getClass() == screen);
        me.activity.onBackPressed();
        me.await(() -> me.top() instanceof PickupListFragment && me.shows(row));
    }
}
