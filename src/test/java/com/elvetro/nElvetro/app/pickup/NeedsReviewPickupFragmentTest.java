/*
 * Drives the review screen that a pickup reaches when the stub server marks it needs-review, with
 * one test per reason. Each test makes a new Customer, places a two-item order at store fm-001
 * through the server API, flags it and opens it from My orders with review(). proceed() taps
 * Proceed and returns the update request the server recorded, so the test can check its body.
 * Assertions read only the texts on screen and the requests the server recorded.
 */
package com.elvetro.nElvetro.app.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.cart.SelectCardFragment;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class NeedsReviewPickupFragmentTest {

    /**
     * Reaches the shared backend once before any test, so the first Customer.named call finds its
     * server in place.
     */
    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    /**
     * JUnit runs this after every test, even a failing one, so the next test's Customer does not
     * start with this one's screen or services still running.
     */
    @After
    public void leave() {
        Customer.leave();
    }

    /** The store changed the order: the user opens it from My orders. */
    private static Customer review(Customer me, String id, String... reasons) {
        // Only the server's copy is flagged here. The reasons pick which warnings the screen
        // shows; for example, "payment" leads to the card-declined message.
        Customer.server().setPickupStatus(id, "needs-review", reasons);
        me.openMyOrders();
        // The list row is found by its store address, so this wait ends once the list has loaded
        // the order.
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));
        me.tap("Main St, Maple Falls, WA 98701");
        // Card ending in 1111 comes from the card that Customer saves with its first order, so
        // seeing it shows that the payment details have loaded and not just the fragment.
        me.await(() -> me.top() instanceof NeedsReviewPickupFragment && me.shows("Card ending in 1111"));
        return me;
    }

    /** Proceed takes the user back to the orders, where this one is in progress again. */
    private static StubServer.Recorded proceed(Customer me, String id) {
        me.tap("Proceed");
        // Waiting for In Progress before reading the recorded request means the update has been
        // sent and answered; last() gives only the most recent matching request.
        me.await(() -> me.top() instanceof PickupListFragment && me.shows("In Progress"));
        return Customer.server().last("POST", "/api/v1/pickups/" + id + "/update");
    }

    @Test
    public void acceptsANewPrice() {
        Customer me = Customer.named("pickup-10@test.example");
        // One apple and one avocado; the prices and totals below rest on these two lines.
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        review(me, id, "price-change");
        assertTrue(me.shows("Prices or quantities have changed. Review your order to continue."));
        assertTrue(me.shows("1 item with a new price"));
        assertTrue(me.shows("New Price: $6.58"));
        // around("Total", 3, 1) takes three texts before Total and one after it: $11.57 + $0.95 =
        // $12.52.
        assertEquals(Arrays.asList("Subtotal (2 items)", "$11.57", "$0.95", "Total", "$12.52"), me.around("Total", 3, 1));

        // The update sends the card saved at login and a loyalty card id of 0, as this Customer
        // never adds a loyalty card.
        assertEquals("{\"credit_cards_id\":" + me.cardId + ",\"loyalty_cards_id\":0}", proceed(me, id).body);
        assertTrue(me.shows("$12.52"));
    }

    @Test
    public void dropsAMissingItem() {
        Customer me = Customer.named("pickup-11@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        review(me, id, "missing-quantity");
        assertTrue(me.shows("Items no longer available"));
        assertTrue(me.shows("Quantity unavailable for this item"));
        assertTrue(me.shows("New Quantity: 0"));

        // Removing the avocado leaves only the apples, and the warning gives way to the up-to-date
        // message.
        me.tap("Remove");
        assertFalse(me.shows("Hass Avocados, 4 ct"));
        assertTrue(me.shows("Honeycrisp Apples, 3 lb bag"));
        assertTrue(me.shows("Your order is up to date"));
        proceed(me, id);
        assertTrue(me.shows("1 item"));
    }

    @Test
    public void choosesASubstitute() {
        Customer me = Customer.named("pickup-12@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        review(me, id, "substitutions");
        me.tap("Replace");
        // Bananas is the last option, so waiting for it means the whole list of choices is on
        // screen before texts() reads it.
        me.await(() -> me.top() instanceof SubstitutionFragment && me.shows("Bananas, bunch"));
        // Each option reads quantity, name and price. At quantity 1 only one price shows per
        // option; compare the quantity-2 case below.
        assertEquals(Arrays.asList("Choose a replacement", "1", "Hass Avocados, 4 ct", "$4.99", "1", "Baby Spinach, 10 oz", "$3.49",
                "1", "Bananas, bunch", "$1.49"), me.texts());

        me.tap("Baby Spinach, 10 oz");
        me.await(() -> me.top() instanceof NeedsReviewPickupFragment);
        // Choosing a substitute sends a preview of the changed line, not an update; Proceed later
        // sends this same body.
        String substitute = "{\"display_id\":\"" + id + "\",\"line_items\":[{\"quantity\":1,\"csin\":\"fm-001\",\"cpin\":\"fm-spinach-1\",\"source\":\"subs\"}]}";
        assertEquals(substitute, Customer.server().last("POST", "/api/v1/pickups/" + id + "/preview").body);
        assertTrue(me.shows("Your order is up to date"));
        assertTrue(me.shows("Baby Spinach, 10 oz"));
        assertFalse(me.shows("Honeycrisp Apples, 3 lb bag"));
        StubServer.Recorded sent = proceed(me, id);
        // The update after a substitution also carries src=subs in its query.
        assertEquals("subs", sent.query.get("src"));
        assertEquals(substitute, sent.body);
    }

    @Test
    public void changesTheCardAfterAPaymentProblem() {
        Customer me = Customer.named("pickup-13@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        // A second card, saved before the review so the card picker lists it; Proceed must send
        // its id.
        int other = me.card("5555555555554444");
        review(me, id, "payment");
        assertTrue(me.shows("Payment issue"));
        assertTrue(me.shows("Your visa card was declined. Choose another card to continue."));

        me.tap("Change card");
        // The picker row joins the last four digits with the expiry 12/2040 that Customer.card
        // sets.
        me.await(() -> me.top() instanceof SelectCardFragment && me.shows("Ending in 4444,Exp. 12/2040"));
        me.tap("Ending in 4444,Exp. 12/2040");
        me.await(() -> me.top() instanceof NeedsReviewPickupFragment && me.shows("Card ending in 4444"));
        assertTrue(me.shows("Your order is up to date"));
        assertEquals("{\"credit_cards_id\":" + other + ",\"loyalty_cards_id\":0}", proceed(me, id).body);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aSubstituteIsPricedForTheMissingQuantityAndJoinsTheTotals() {
        Customer me = Customer.named("pickup-14@test.example");
        // Customer.fill appends ":1" and splits on colons: "fm-apple-1:2:1" gives item[1] = 2,
        // while a bare "fm-avocado-1:1" gives 1.
        String id = me.order("fm-001", "fm-apple-1:2", "fm-avocado-1");
        review(me, id, "substitutions");
        me.tap("Replace");
        me.await(() -> me.top() instanceof SubstitutionFragment && me.shows("Bananas, bunch"));
        // At quantity 2 each option shows its line price and then its unit price: spinach 2 ×
        // $3.49 = $6.98, bananas 2 × $1.49 = $2.98.
        assertEquals(Arrays.asList("Choose a replacement", "2", "Hass Avocados, 4 ct", "$9.98", "$4.99", "2", "Baby Spinach, 10 oz", "$6.98",
                "$3.49", "2", "Bananas, bunch", "$2.98", "$1.49"), me.texts());

        me.tap("Baby Spinach, 10 oz");
        me.await(() -> me.top() instanceof NeedsReviewPickupFragment && me.shows("Baby Spinach, 10 oz"));
        // The substitute joins the totals: $11.97 + $0.41 = $12.38.
        assertEquals(Arrays.asList("Subtotal (3 items)", "$11.97", "$0.41", "Total", "$12.38"), me.around("Total", 3, 1));
    }

    @Test
    public void turningThePhoneKeepsTheWarning() {
        Customer me = Customer.named("pickup-45@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        review(me, id, "missing-quantity");
        // recreate() builds a new activity, so the screen is looked up through controller.get();
        // me.activity and top() still refer to the old one.
        me.controller.recreate();
        View[] screen = new View[1];
        // The one-element array lets the lambda hand out the view it found to the assertions
        // below.
        me.await(() -> (screen[0] = me.controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()) != null
                && Customer.find(screen[0], "Card ending in 1111") != null);
        assertNotNull(Customer.find(screen[0], "Items no longer available"));
        assertNotNull(Customer.find(screen[0], "Quantity unavailable for this item"));
    }
}
