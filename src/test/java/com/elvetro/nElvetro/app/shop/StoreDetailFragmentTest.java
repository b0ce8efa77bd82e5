/*
 * Opens a store from the Shop tab's recent-stores strip and checks its detail screen, then uses
 * both of its bottom sheets. The store sheet replaces the shown fragment with another
 * StoreDetailFragment for fm-002. The departments sheet opens a CategoryListFragment that carries
 * the chosen path and the store id. A completed pickup for the signed-in user at fm-001 is set up
 * first, because the test needs both a recent store and a Buy Again row. Each sheet's list is
 * found in the latest dialog that is showing.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** A store's own screen: its header, categories, buy-again row, popular products and the two sheets. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailFragmentTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void storeShowsItsRowsAndItsSheetsChangeStoreAndCategory() {
        Shop.signIn("shop-3@test.example");
        server.addUser("shop-3b@test.example", "secret12", "Kim", "Friend");
        // A completed handoff to a second account gives the signed-in user a past order at fm-001
        // with the milk item that the Buy Again row then shows.
        server.setPickupStatus(server.requestHandoff("shop-3@test.example", "shop-3b@test.example", "fm-001", "fm-milk-1"), "completed");
        StoreListActivity shop = Shop.open();
        ((ViewGroup) shop.findViewById(R.id.container_horizontal_linear_list_view_recent_stores)).getChildAt(0).performClick();
        StoreDetailFragment detail = Shop.await(shop, StoreDetailFragment.class);
        RecyclerView rows = detail.getView().findViewById(R.id.list);
        TestBackend.await(() -> Shop.texts(rows).contains("Buy Again"));
        // Tapping the recent store asks for the stores of that exact store id.
        assertEquals("fm-001", server.last("GET", "/api/v4/stores").query.get("csin"));
        assertTrue(Shop.texts(detail.getView()).containsAll(Arrays.asList("120 Main St", "Delivery available",
                "Departments", "Weekly deals", "Buy again", "Buy Again", "Whole Milk, 1 gal", "$4.29")));
        // The popular products follow, one row for each of the store's departments.
        assertEquals(7, rows.getAdapter().getItemCount());
        // Shop.texts sees only rows that are laid out, so the list is scrolled before a department
        // row further down can be found.
        rows.scrollToPosition(3);
        TestBackend.await(() -> Shop.texts(rows).contains("Dairy"));

        detail.getView().findViewById(R.id.container_linear_layout_store_name_list).performClick();
        ListView stores = awaitSheetList();
        TestBackend.await(() -> stores.getCount() == 2);
        assertTrue(Shop.texts(stores).containsAll(Arrays.asList("120 Main St", "44 River Rd")));
        stores.performItemClick(stores.getChildAt(1), 1, 1);
        // Waiting for a different fragment instance with a view shows that picking a store
        // replaced the screen rather than reusing the old one.
        TestBackend.await(() -> Shop.shown(shop) != detail && Shop.shown(shop).getView() != null);
        StoreDetailFragment other = (StoreDetailFragment) Shop.shown(shop);
        assertEquals("fm-002", other.mStoreId);

        RecyclerView otherRows = other.getView().findViewById(R.id.list);
        TestBackend.await(() -> Shop.withText(otherRows, "Departments") != null);
        otherRows.findViewById(R.id.departmets_btn).performClick();
        ListView departments = awaitSheetList();
        assertEquals(Arrays.asList("Produce", "Dairy", "Bakery", "Snacks", "Beverages"), Shop.texts(departments));
        Shop.withText(departments, "Dairy");
        // Position 1 is Dairy, going by the order asserted above.
        departments.performItemClick(departments.getChildAt(1), 1, 1);
        CategoryListFragment category = Shop.await(shop, CategoryListFragment.class);
        // The category gets the lower-case path of the department and the id of the store switched
        // to, not the first store's fm-001.
        assertEquals("dairy", category.getArguments().getString("com.elvetro.EXTRA_PATH"));
        assertEquals("fm-002", category.getArguments().getString("com.elvetro.EXTRA_STORE_ID"));
    }

    /** The list of the bottom sheet shown last. */
    private static ListView awaitSheetList() {
        // Requiring isShowing and the list view passes over a dialog that is still being built, or
        // an earlier one that has been dismissed.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }
}
