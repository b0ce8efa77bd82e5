/*
 * Checks the pickup pass for a ready order once the customer reaches the store. After the order is
 * set to ready and the list is open, the test moves the device location and runs services until
 * the Alert prompt shows. It then taps Alert and checks both the new text and the "i_am_here"
 * request that reaches the server.
 */
package com.elvetro.nElvetro.app.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvetro.TestBackend;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PickupPassDialogFragmentTest {

    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    @After
    public void leave() {
        Customer.leave();
    }

    @Test
    public void atTheStoreThePassLetsTheUserSayImHere() {
        Customer me = Customer.named("pickup-18@test.example");
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        // Only a ready order leads to the pass flow here; the order is then left on the list
        // screen.
        Customer.server().setPickupStatus(id, "ready");
        me.openMyOrders();
        me.await(() -> me.shows("Main St, Maple Falls, WA 98701"));

        // the SDK follows the trip to the store and finds the user has arrived
        me.at(45.5012, -122.6012);
        // runServices is called on each poll, so the location work keeps going while the test
        // waits.
        me.await(() -> me.runServices() && me.shows("Alert"));
        // The pass shows, in order, the customer's name, the order id, the prompt and the Alert
        // button.
        assertEquals(Arrays.asList("Robin Ames", id, "Tap Alert to let the store know you're here.", "Alert"), me.texts());

        me.tap("Alert");
        me.await(() -> me.runServices() && me.shows("The store knows you're here and will bring your order out."));
        assertFalse(me.shows("Alert"));
        // Takes the first recorded request whose body carries an "i_am_here" key.
        String told = Customer.server().requests().stream().filter(r -> r.body.contains("\"i_am_here\"")).findFirst().get().body;
        // The message names the order's store fm-001 under site_csin.
        assertEquals("fm-001", JsonParser.parseString(told).getAsJsonObject().getAsJsonObject("i_am_here").get("site_csin").getAsString());
    }
}
