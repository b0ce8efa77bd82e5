/*
 * Opens a store's info screen through the action_info menu item once the store screen has loaded,
 * then checks the address and hours lines it shows. The first test also follows Pickup
 * instructions to its list and waits for three steps. The second opens the app at 44.945,-123.035
 * to reach a store with a day off in the week. It reads the three hours lines by view id to check
 * which hours land on which line.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** A store's info: address, phone, hours, delivery, and its pickup instructions. */
@RunWith(RobolectricTestRunner.class)
public class StoreInfoFragmentTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void storeInfoShowsAddressHoursDeliveryAndPickupInstructions() {
        StoreListActivity shop = Shop.open();
        StoreDetailFragment store = Shop.openStore(shop, "FreshMart Maple Falls Downtown");
        // The Departments row appears only once the store's data has arrived, so the menu item is
        // used on a loaded store.
        TestBackend.await(() -> Shop.withText(store.getView(), "Departments") != null);
        shadowOf(shop).clickMenuItem(R.id.action_info);
        StoreInfoFragment info = Shop.await(shop, StoreInfoFragment.class);
        assertTrue(Shop.texts(info.getView()).containsAll(Arrays.asList("120 Main St", "Maple Falls, WA 98701",
                "7:00 AM - 10:00 PM")));

        Shop.withText(info.getView(), "Pickup instructions").performClick();
        StorePickupInstructionsFragment steps = Shop.await(shop, StorePickupInstructionsFragment.class);
        RecyclerView list = steps.getView().findViewById(R.id.recycler_list);
        // getChildCount counts laid-out rows, so the wait ends once all three steps are bound.
        TestBackend.await(() -> list.getChildCount() == 3);
        assertTrue(Shop.texts(list).containsAll(Arrays.asList("Park in a pickup spot by the entrance.",
                "Tap I'm here when you arrive.", "Show your pickup pass at the desk.")));
    }

    @Test
    public void eachHoursLineKeepsItsDaysWhenTheStoreClosesMidweek() {
        // openStore taps only among the grid's laid-out children, so the store must be near this
        // point; if the name is missing, nothing is tapped and the wait for StoreDetailFragment
        // fails.
        StoreListActivity shop = Shop.open(44.945, -123.035);
        StoreDetailFragment store = Shop.openStore(shop, "TechHub Cedar Bay Plaza");
        TestBackend.await(() -> Shop.withText(store.getView(), "Departments") != null);
        shadowOf(shop).clickMenuItem(R.id.action_info);
        View info = Shop.await(shop, StoreInfoFragment.class).getView();
        // Closed on Wednesdays: the weekday line, then Saturday's and Sunday's.
        assertEquals("10:00 AM - 8:00 PM", ((TextView) info.findViewById(R.id.text_hour_line_one)).getText().toString());
        assertEquals("10:00 AM - 6:00 PM", ((TextView) info.findViewById(R.id.text_hour_line_two)).getText().toString());
        assertEquals("12:00 PM - 5:00 PM", ((TextView) info.findViewById(R.id.text_hour_line_three)).getText().toString());
    }
}
