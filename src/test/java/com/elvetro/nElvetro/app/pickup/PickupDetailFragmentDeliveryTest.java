/*
 * Checks the detail screen of a delivery order: its totals and address, the courier tracking that
 * appears after the server moves the delivery on, and Back pressed while a completed order's
 * receipts are still on their way. Orders are placed with Customer.deliveryOrder, which quotes and
 * books delivery to 9 Elm St before checkout. open() then reaches the detail screen from My
 * orders.
 */
package com.elvetro.nElvetro.app.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PickupDetailFragmentDeliveryTest {

    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    @After
    public void leave() {
        Customer.leave();
    }

    private static void open(Customer me) {
        me.openMyOrders();
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));
        me.tap("Main St, Maple Falls, WA 98701");
        // To: 9 Elm St appears only once the delivery address has loaded, so this marks the screen
        // as ready.
        me.await(() -> me.top() instanceof PickupDetailFragmentDelivery && me.shows("To: 9 Elm St"));
    }

    @Test
    public void tracksADeliveryToTheDoor() {
        Customer me = Customer.named("pickup-15@test.example");
        String id = me.deliveryOrder("fm-001", "fm-apple-1", "fm-avocado-1");
        open(me);
        assertTrue(me.shows("In progress"));
        assertTrue(me.shows("120 Main St"));
        // Four texts come before Total here: $10.98 + $0.91 + $6.19 = $18.58.
        assertEquals(Arrays.asList("Subtotal (2 items)", "$10.98", "$0.91", "$6.19", "Total", "$18.58"), me.around("Total", 4, 1));

        // the courier has the order and reports where they are; the user comes back to the app
        Customer.server().advanceDelivery(id, 45.505, -122.605, "in-progress");
        // Stopping and restarting the activity stands for the user coming back to the app; Back
        // then leaves the detail screen, so open() loads it again with the courier's new state.
        me.controller.pause().stop();
        me.controller.restart().resume();
        me.activity.onBackPressed();
        open(me);
        assertTrue(me.shows("On the way"));
        assertTrue(me.shows("Dana"));
        assertTrue(me.shows("Honda Fit"));
        MapView map = (MapView) me.root().findViewById(R.id.mapview);
        // The target is read only once the map's camera has been placed with a zoom above 0.
        me.await(() -> map.getMap().getCameraPosition().zoom > 0);
        LatLng middle = map.getMap().getCameraPosition().target;
        // The expected centre is the midpoint of the store (45.501, -122.601, as in the directions
        // link of PickupDetailFragmentTest) and the drop-off (45.51, -122.61): (45.501 + 45.51) /
        // 2 = 45.5055, within 1e-3.
        assertEquals(45.5055, middle.latitude, 1e-3);
        assertEquals(-122.6055, middle.longitude, 1e-3);

        me.tap("To: 9 Elm St");
        // The address details show the phone 15035550199 and the instructions that deliveryOrder
        // sent, formatted for display.
        assertEquals(Arrays.asList("9 Elm St", "Maple Falls, WA, 98701", "1 (503)-555-0199", "Ring twice"), me.texts());
    }

    @Test
    public void leavingADeliveredOrderBeforeItsReceiptsArriveIsSafe() {
        Customer me = Customer.named("pickup-19@test.example");
        String id = me.deliveryOrder("fm-001", "fm-apple-1", "fm-avocado-1");
        // The delivery is marked completed before the list loads, so the detail screen shows Order
        // complete and asks for receipts.
        Customer.server().advanceDelivery(id, 45.51, -122.61, "completed");
        me.openMyOrders();
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));

        // The order is shown and asks for its receipts in one task of the main looper; Back
        // comes right after that task, so the reply is handled after the screen was left.
        me.press(Customer.find(me.root(), "Main St, Maple Falls, WA 98701"));
        // press() runs no looper. This loop runs main-looper tasks one at a time and stops right
        // after the one that shows Order complete, before later tasks such as the receipts reply.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!(me.top() instanceof PickupDetailFragmentDelivery && me.shows("Order complete"))) {
            assertTrue(me.texts().toString(), System.currentTimeMillis() < end);
            // An idle looper has nothing queued yet, so yielding lets the other threads post their
            // replies.
            if (main.isIdle()) {
                Thread.yield();
            } else {
                main.runOneTask();
            }
        }
        // Back goes in before the receipts reply is handled; the test passes if handling that
        // reply afterwards leaves the order list on top.
        me.activity.onBackPressed();
        me.await(() -> Customer.server().last("GET", "/api/v1/pickups/" + id + "/receipts") != null);
        me.letRepliesCome(500);
        assertTrue(me.top() instanceof PickupListFragment);
    }
}
