/*
 * Opens the Shop tab at Maple Falls and checks the stores request and the grid's five stores in
 * order. It then checks the recent-stores strip, the help screen, product search, and the detail
 * screen of a recent store. Help and search are each pushed over the store list and popped off the
 * back stack, so every later step starts from the list again. The second test repeats the opening
 * under a German default locale and puts the saved default back in finally.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.support.v7.widget.SearchView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.help.HelpIntroFragment;
import com.elvetro.nElvetro.app.search.ProductSearchFragment;
import com.elvetro.nElvetro.model.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** The Shop tab: the stores near the user, their recent stores, help and search. */
@RunWith(RobolectricTestRunner.class)
public class StoreListFragmentTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void shopTabShowsNearbyStoresRecentStoresHelpAndSearch() {
        Shop.signIn("shop-1@test.example");
        server.addUser("shop-1b@test.example", "secret12", "Kim", "Friend");
        server.setPickupStatus(server.requestHandoff("shop-1@test.example", "shop-1b@test.example", "fm-001", "fm-milk-1"), "completed");
        StoreListActivity activity = Shop.open();

        // The device point that Shop.open sets goes out with six decimals and a dot, whatever the
        // locale.
        assertEquals("45.500000,-122.600000", server.last("GET", "/api/v4/stores").query.get("loc"));
        GridView grid = activity.findViewById(R.id.grid_view);
        List<String> names = new ArrayList<>();
        // Names come from the adapter rather than from the grid's children, so stores off screen
        // count too.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Store) grid.getAdapter().getItem(i)).getName());
        }
        assertEquals(Arrays.asList("FreshMart Maple Falls Downtown", "Pizza Piazza Maple Falls", "Bookworm Galleria",
                "Maple Falls Galleria", "TechHub Galleria"), names);
        // The completed pickup at FreshMart makes its nearby store a recent store.
        assertTrue(Shop.texts(activity.findViewById(R.id.content_frame)).containsAll(
                Arrays.asList("Current location", "My recent stores", "Main St", "Stores near you")));

        shadowOf(activity).clickMenuItem(R.id.action_help);
        Shop.await(activity, HelpIntroFragment.class);
        // The wait after popping confirms the list is back before the next menu item is used.
        activity.getSupportFragmentManager().popBackStack();
        Shop.await(activity, StoreListFragment.class);

        shadowOf(activity).clickMenuItem(R.id.action_search);
        ((SearchView) ShadowDialog.getLatestDialog().findViewById(R.id.search_bar)).setQuery("milk", true);
        ProductSearchFragment search = Shop.await(activity, ProductSearchFragment.class);
        assertEquals("milk", search.getArguments().getString("com.elvetro.EXTRA_QUERY"));

        activity.getSupportFragmentManager().popBackStack();
        Shop.await(activity, StoreListFragment.class);
        View recent = ((android.view.ViewGroup) activity.findViewById(R.id.container_horizontal_linear_list_view_recent_stores)).getChildAt(0);
        recent.performClick();
        StoreDetailFragment detail = Shop.await(activity, StoreDetailFragment.class);
        // The strip's first entry is the store of the completed pickup, so it opens fm-001.
        assertEquals("fm-001", detail.mStoreId);
    }

    /** A phone set to German writes decimals with commas; the location sent still reads as degrees. */
    @Test
    public void aPhoneInGermanFindsTheSameNearbyStores() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            StoreListActivity activity = Shop.open();
            assertEquals("45.500000,-122.600000", server.last("GET", "/api/v4/stores").query.get("loc"));
            // Five stores, as under the default locale in the test above.
            assertEquals(5, ((GridView) activity.findViewById(R.id.grid_view)).getAdapter().getCount());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
