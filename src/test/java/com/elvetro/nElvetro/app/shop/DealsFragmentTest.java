/*
 * Checks the two deal screens of a store. The first test goes from FreshMart's store screen to its
 * weekly deals and then to one deal's products, and checks the requests for the deal bundle and
 * for the products. The second test opens both deal screens directly with arguments for a store
 * that is not loaded yet, and checks that the store colour passed in is not applied to the title
 * while it is loading.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** A retailer's weekly deals, and the products of one deal at the store. */
@RunWith(RobolectricTestRunner.class)
public class DealsFragmentTest {
    /**
     * Shared by the tests; last(method, path) gives the newest matching request.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void weeklyDealsListTheRetailersDealsAndADealItsProducts() {
        StoreListActivity shop = Shop.open();
        StoreDetailFragment store = Shop.openStore(shop, "FreshMart Maple Falls Downtown");
        TestBackend.await(() -> Shop.withText(store.getView(), "Weekly deals") != null);
        store.getView().findViewById(R.id.weekly_deals).performClick();
        DealsFragment deals = Shop.await(shop, DealsFragment.class);
        RecyclerView list = deals.getView().findViewById(R.id.list);
        // The deals list shows three rows.
        TestBackend.await(() -> list.getChildCount() == 3);
        // The deals bundle is fetched with fmt=deals.
        assertEquals("deals", server.last("GET", "/api/v1/bundles/freshmart-deals").query.get("fmt"));
        // The header names the week and the rewards requirement, for example "Week of May 4 -
        // FreshRewards required."
        assertTrue(Shop.texts(deals.getView()).stream().anyMatch(t -> t.matches("Week of \\w+ \\d+ - FreshRewards required\\.")));
        assertTrue(Shop.texts(list).containsAll(Arrays.asList("Fresh produce", "Snack time", "Breakfast table",
                "Milk, juice and bread")));

        // The third row is the "Breakfast table" deal, which the product screen repeats below.
        list.getChildAt(2).performClick();
        DealsProductsFragment products = Shop.await(shop, DealsProductsFragment.class);
        GridView grid = products.getView().findViewById(R.id.list);
        TestBackend.await(() -> Shop.texts(grid).contains("Whole Milk, 1 gal"));
        // The deal's product ids are sent as one comma-joined cpin list.
        assertEquals("fm-milk-1,fm-oj-1,fm-bread-2", server.last("GET", "/api/v5/instores").query.get("cpin"));
        assertTrue(Shop.texts(products.getView()).containsAll(Arrays.asList("Breakfast table", "Milk, juice and bread",
                "Whole Milk, 1 gal")));
    }

    @Test
    public void dealScreensOpenedBeforeTheirStoreLoadsShowTheirToolbarTitle() {
        StoreListActivity shop = Shop.open();
        int green = 0xFF2E7D32; // FreshMart's colour, as the store screen passes it on
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_STORE_ID", "fm-003"); // Cedar Bay: not loaded at Maple Falls
        args.putInt("com.elvetro.EXTRA_COLOR", green);
        args.putStringArrayList("com.elvetro.EXTRA_CPINS", new ArrayList<>(Arrays.asList("fm-milk-1")));
        // The same arguments open both screens, so the two titles are checked under the same
        // conditions.
        for (Class<?> screen : Arrays.asList(DealsFragment.class, DealsProductsFragment.class)) {
            Fragment fragment = Fragment.instantiate(shop, screen.getName(), args);
            // commitNow attaches the fragment and creates its view before the next line reads it.
            shop.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
            TextView title = (TextView) Shop.withText(fragment.getView(), "Loading");
            // The screen's name is the failure message, so a failure shows which screen used the
            // colour.
            assertNotEquals(screen.getSimpleName(), green, title.getCurrentTextColor());
        }
    }
}
