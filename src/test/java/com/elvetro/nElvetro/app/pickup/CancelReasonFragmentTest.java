package com.elvetro.nElvetro.app.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class CancelReasonFragmentTest {

    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    @After
    public void leave() {
        // JUnit runs this after every test, including failing ones.
        Customer.leave();
    }

    private static View tick(Customer me, String reason) {
        // The label's parent is its row, and the select view is looked up in that row. A null
        // background yields null; otherwise the label view is returned, so callers use assertNull
        // and assertNotNull.
        return ((View) Customer.find(me.root(), reason).getParent()).findViewById(R.id.select_view).getBackground() == null ? null
                : Customer.find(me.root(), reason);
    }

    /** From My orders to the cancel screen of the order at Main St. */
    private static void openCancel(Customer me) {
        // Each tap is preceded by a wait for its target text, and the last wait also requires the
        // cancel fragment to be on top.
        me.openMyOrders();
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));
        me.tap("Main St, Maple Falls, WA 98701");
        me.await(() -> me.shows("Cancel order"));
        me.tap("Cancel order");
        me.await(() -> me.top() instanceof CancelReasonFragment && me.shows("Other reason"));
    }

    @Test
    public void cancelsAnOrderWithTheChosenReason() {
        Customer me = Customer.named("pickup-7@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        openCancel(me);
        assertNotNull(tick(me, "I changed my mind"));
        me.tap("I ordered the wrong items");
        assertNull(tick(me, "I changed my mind"));
        assertNotNull(tick(me, "I ordered the wrong items"));
        me.tap("Submit");

        me.await(() -> me.top() instanceof PickupDetailFragment && me.shows("Cancelled order") && me.shows(id));
        StubServer.Recorded sent = Customer.server().last("POST", "/api/v1/pickups/" + id + "/cancel");
        // The body is compared as an exact string: the order id, then a one-element reason list
        // holding the tapped label.
        assertEquals("{\"display_id\":\"" + id + "\",\"status_reasons\":[\"I ordered the wrong items\"]}", sent.body);
        assertTrue(me.texts().toString(), me.texts().stream().anyMatch(text ->
                text.startsWith("You cancelled this order on ") && text.endsWith(".")));
        assertTrue(me.shows("Order again"));
    }

    @Test
    public void leavingBeforeTheCancellationIsConfirmedIsSafe() throws InterruptedException {
        Customer me = Customer.named("pickup-41@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        openCancel(me);

        // The submit button is passed along with the request it should trigger; once the helper
        // has pressed it and left, the order detail must be on top.
        me.pressThenLeave(Customer.find(me.root(), "Submit"), "POST", "/api/v1/pickups/" + id + "/cancel");
        assertTrue(me.top() instanceof PickupDetailFragment);
    }
}
