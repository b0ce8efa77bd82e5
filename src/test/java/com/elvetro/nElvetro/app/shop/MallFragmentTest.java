/*
 * Checks the mall screen for Maple Falls Galleria. It has a header with the store count, a product
 * row for each store in the mall, and a store chooser that opens a store. The product rows are
 * fetched per store from the stub server. After a store is opened and both screens are popped, the
 * mall must show the same number of rows as before.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Store;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** A mall: its header, a row of products for each store in it, and the grid of its stores. */
@RunWith(RobolectricTestRunner.class)
public class MallFragmentTest {
    /**
     * Shared by the test; its request log shows which store each product row asked for.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void mallShowsItsStoresProductsAndOpensAStoreFromItsGrid() {
        StoreListActivity shop = Shop.open();
        GridView grid = shop.findViewById(R.id.grid_view);
        // Only laid-out grid children are scanned, so the mall must be visible without scrolling.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((Store) grid.getAdapter().getItem(i)).getName().equals("Maple Falls Galleria")) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        MallFragment mall = Shop.await(shop, MallFragment.class);
        RecyclerView rows = mall.getView().findViewById(R.id.list);
        TestBackend.await(() -> Shop.texts(rows).contains("2 Stores"));
        // TechHub's products were requested by some request.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/api/v5/instores") && "th-001".equals(r.query.get("csin"))));
        // The newest GET is for bw-001, the second store.
        assertEquals("bw-001", server.last("GET", "/api/v5/instores").query.get("csin"));
        assertTrue(Shop.texts(mall.getView()).containsAll(Arrays.asList("500 Galleria Way", "See all",
                "Quiet Wireless Headphones", "$199.00")));
        // Scrolling lays out the later row that holds the second store's product.
        rows.scrollToPosition(2);
        TestBackend.await(() -> Shop.texts(rows).contains("The Lighthouse Keeper"));
        // The row count once all rows are loaded, kept to compare after coming back.
        int rowCount = rows.getAdapter().getItemCount();

        rows.scrollToPosition(0);
        TestBackend.await(() -> Shop.withText(rows, "2 Stores") != null);
        // The store-count header opens the chooser with one logo card for each store.
        Shop.withText(rows, "2 Stores").performClick();
        ChooseStoreFragment stores = Shop.await(shop, ChooseStoreFragment.class);
        RecyclerView logos = stores.getView().findViewById(R.id.list);
        TestBackend.await(() -> logos.getAdapter() != null && logos.getChildCount() == 2);
        // The second card opens bw-001.
        logos.getChildAt(1).findViewById(R.id.card_view_store).performClick();
        StoreDetailFragment detail = Shop.await(shop, StoreDetailFragment.class);
        assertEquals("bw-001", detail.mStoreId);
        // The store screen shows the mall's name and the store's product.
        TestBackend.await(() -> Shop.texts(detail.getView()).containsAll(Arrays.asList("Maple Falls Galleria", "The Lighthouse Keeper")));

        // Back at the mall, each store has its one row again.
        shop.getSupportFragmentManager().popBackStack();
        // Two pops: one leaves the store screen and one leaves the chooser, which brings back the
        // mall.
        shop.getSupportFragmentManager().popBackStack();
        RecyclerView rowsAgain = Shop.await(shop, MallFragment.class).getView().findViewById(R.id.list);
        TestBackend.await(() -> rowsAgain.getAdapter() != null && Shop.texts(rowsAgain).contains("2 Stores"));
        // The same count as before leaving means no store's row was added twice.
        assertEquals(rowCount, rowsAgain.getAdapter().getItemCount());
    }
}
