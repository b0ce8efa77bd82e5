/*
 * Follows the pickup detail screen through an order's life: in progress and then ready with its
 * pass, cancelled with a reason, completed with a receipt and reorder, and the store's links. Each
 * test places a two-item order at fm-001 through Customer, may set its status on the stub server,
 * and opens it from My orders by tapping its store-address row. The status steps are checked by
 * drawing the view to a bitmap in native graphics mode and sampling its pixels.
 */
package com.elvetro.nElvetro.app.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import static org.robolectric.Shadows.shadowOf;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.view.PickupStatusView;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickupDetailFragmentTest {

    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    @After
    public void leave() {
        Customer.leave();
    }

    /** How many of the status view's three steps are drawn filled. */
    private static int stepsReached(View root) {
        PickupStatusView steps = (PickupStatusView) root.findViewById(R.id.pickup_status_view);
        // The view must already be laid out: createBitmap throws on a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(steps.getWidth(), steps.getHeight(), Bitmap.Config.ARGB_8888);
        steps.draw(new Canvas(bitmap));
        int reached = 0;
        // One pixel is sampled per step, at 1/8, 4/8 and 7/8 of the width and a quarter of the
        // height; for a width of 800 that is x = 100, 400 and 700. Only an exact cs_primary pixel
        // counts as reached.
        for (int step : new int[]{1, 4, 7}) {
            int pixel = bitmap.getPixel(steps.getWidth() * step / 8, steps.getHeight() * 3 / 12);
            reached += pixel == steps.getResources().getColor(R.color.cs_primary) ? 1 : 0;
        }
        return reached;
    }

    @Test
    public void followsAnOrderUntilItIsReadyAndShowsItsPass() {
        Customer me = Customer.named("pickup-2@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        me.openMyOrders();
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));
        me.tap("Main St, Maple Falls, WA 98701");
        me.await(() -> me.shows("120 Main St"));
        assertTrue(me.shows("We'll let you know when your order is ready."));
        assertFalse(me.shows("Show pickup pass"));
        // A new order has only its first step filled.
        assertEquals(1, stepsReached(me.top().getView()));

        // The status changes only on the server; the pause, restart and Back make the app load the
        // order again through My orders.
        Customer.server().setPickupStatus(id, "ready");
        me.controller.pause().stop();
        me.controller.restart().resume();
        me.activity.onBackPressed();
        me.openMyOrders();
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));
        me.tap("Main St, Maple Falls, WA 98701");
        me.await(() -> me.shows("120 Main St"));
        assertTrue(me.shows("Your pickup is ready"));
        assertEquals(2, stepsReached(me.top().getView()));

        me.tap("Show pickup pass");
        ImageView qr = (ImageView) me.root().findViewById(R.id.imageview_QRCode);
        // The cast and the non-null bitmap check that a QR image was drawn for the pass.
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // The pass shows the pickup id and the name that Customer registered for the account.
        assertTrue(me.shows(id));
        assertTrue(me.shows("Robin Ames"));
    }

    @Test
    public void aCancelledOrderSaysWhy() {
        Customer me = Customer.named("pickup-3@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        // The server is given the reason text; the screen is expected to show it reworded as a
        // sentence.
        Customer.server().setPickupStatus(id, "cancelled", "Items unavailable");
        me.openMyOrders();
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));
        assertTrue(me.shows("Cancelled"));
        me.tap("Main St, Maple Falls, WA 98701");
        me.await(() -> me.shows("Cancelled order") && me.shows(id));
        // The cancellation date varies, so only the sentence's start and end are matched; on
        // failure the message lists every text shown.
        assertTrue(me.texts().toString(), me.texts().stream().anyMatch(text ->
                text.startsWith("This order was cancelled on ") && text.endsWith(" because the items were unavailable.")));
        assertTrue(me.shows("2 items unavailable"));
        assertFalse(me.shows("Order again"));
    }

    @Test
    public void aCompletedOrderShowsItsReceiptAndCanBeOrderedAgain() {
        Customer me = Customer.named("pickup-4@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        Customer.server().setPickupStatus(id, "completed");
        me.openMyOrders();
        me.await(() -> me.shows("Completed") && me.shows("Main St, Maple Falls, WA 98701"));
        me.tap("Main St, Maple Falls, WA 98701");
        // Waiting for the recorded receipts request as well as the screen makes sure the receipt
        // fields are filled before they are read.
        me.await(() -> me.shows("Order complete") && Customer.server().last("GET", "/api/v1/pickups/" + id + "/receipts") != null);
        assertTrue(me.shows("FreshMart Maple Falls Downtown\n120 Main St()"));
        assertTrue(me.shows("Robin Ames\n"));
        assertTrue(me.shows("$11.88 charged"));

        me.tap("View receipt");
        WebView page = (WebView) me.root().findViewById(R.id.web_view);
        // The web view must load this pickup's receipt from the stub server's base url.
        assertEquals(Customer.server().url() + "/receipts/" + id, shadowOf(page).getLastLoadedUrl());
        // Back closes the receipt, and settle() runs the main looper so the detail screen is back
        // before Order again is tapped.
        me.activity.onBackPressed();
        me.settle();

        me.tap("Order again");
        me.await(() -> me.shows("Cart") && me.shows("Honeycrisp Apples, 3 lb bag"));
        assertTrue(me.shows("Hass Avocados, 4 ct"));
        // The cart is filled through the clone request for this pickup.
        assertNotNull(Customer.server().last("POST", "/api/v1/pickups/" + id + "/clone"));
    }

    @Test
    public void readsTheStoresInstructionsDirectionsAndInfo() {
        Customer me = Customer.named("pickup-5@test.example");
        me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        me.openMyOrders();
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));
        me.tap("Main St, Maple Falls, WA 98701");
        me.await(() -> me.shows("120 Main St"));

        me.tap("Pickup instructions");
        // Step numbers and step texts are separate views, so they alternate in the list.
        assertEquals(Arrays.asList("Pickup instructions", "1. ", "Park in a pickup spot by the entrance.", "2. ", "Tap I'm here when you arrive.",
                "3. ", "Show your pickup pass at the desk.", "You can cancel an order until the store starts preparing it."), me.texts());
        me.activity.onBackPressed();
        me.settle();

        me.tap("Driving directions");
        // Before any fix the app has no location, so the directions tap shows a toast and does not
        // start maps.
        assertEquals("Your location is not available", ShadowToast.getTextOfLatestToast());
        // at() waits until the app reports the new latitude before the next tap.
        me.at(45.53, -122.64);
        me.tap("Driving directions");
        Intent maps = shadowOf(me.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // saddr is the fix just given and daddr is the store's coordinates, each labelled in
        // parentheses.
        assertEquals("http://maps.google.com/maps?saddr=45.53,-122.64(Your location)&daddr=45.501,-122.601(FreshMart Maple Falls Downtown)&mode=driving",
                maps.getDataString());

        me.tap("Store info");
        // The phone number appearing shows that the store's details have loaded.
        me.await(() -> me.shows("(503)-555-0101"));
        assertTrue(me.shows("FreshMart Maple Falls Downtown"));
        assertTrue(me.shows("Maple Falls, WA 98701"));
    }
}
