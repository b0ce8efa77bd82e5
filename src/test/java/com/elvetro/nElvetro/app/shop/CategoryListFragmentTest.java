/*
 * Walks one store department from the nearby grid through paging, refining and subdepartments. It
 * checks the requests the stub server records at each step. The test opens TechHub Galleria and
 * then its Audio department. It scrolls to the end of the product grid to load the next page,
 * which comes back empty. It applies a brand facet, clears it, narrows to Speakers, and checks
 * that coming back from the store info screen does not repeat products. The pages helper counts
 * the recorded instores requests for one department path.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.search.RefineDialogFragment;
import com.elvetro.nElvetro.model.Store;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import server.StubServer;

/** A department of a store: its products page by page, its subdepartments and the refine filter. */
@RunWith(RobolectricTestRunner.class)
public class CategoryListFragmentTest {
    /**
     * Shared by the test and the pages helper, which reads its full request log.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void departmentPagesNarrowsToASubdepartmentAndRefines() {
        StoreListActivity shop = Shop.open();
        GridView grid = shop.findViewById(R.id.grid_view);
        // Only laid-out children are scanned, so TechHub Galleria must be among the stores visible
        // without scrolling.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((Store) grid.getAdapter().getItem(i)).getName().equals("TechHub Galleria")) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        StoreDetailFragment detail = Shop.await(shop, StoreDetailFragment.class);
        RecyclerView rows = detail.mStoreCollection;
        // The store screen has four rows; scrolling to the third one lays out the Audio row so it
        // can be tapped.
        TestBackend.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4);
        rows.scrollToPosition(2);
        TestBackend.await(() -> Shop.withText(rows, "Audio") != null);
        ((View) Shop.withText(rows, "Audio").getParent()).performClick();
        CategoryListFragment category = Shop.await(shop, CategoryListFragment.class);
        GridView products = category.getView().findViewById(R.id.list);
        TestBackend.await(() -> products.getAdapter().getCount() > 0);
        // The department's products are asked for with its path as a query parameter.
        assertEquals("audio", server.last("POST", "/api/v5/instores").query.get("path"));
        assertTrue(Shop.texts(category.getView()).containsAll(Arrays.asList("TechHub Galleria at Galleria",
                "Headphones", "Speakers", "Refine", "Quiet Wireless Headphones", "$199.00")));

        // At the end of the grid the next page is asked for; it comes back empty, and no more are.
        products.setSelection(products.getAdapter().getCount() - 1);
        // The second page request starts at offset 30, after the first page.
        TestBackend.await(() -> "30".equals(server.last("POST", "/api/v5/instores").query.get("from")));
        products.setSelection(0);
        // Scrolling away and back to the end again must not ask for another page once one has come
        // back empty.
        products.setSelection(products.getAdapter().getCount() - 1);
        TestBackend.await(() -> true);
        // Exactly two requests for "audio": the first page and the empty second page.
        assertEquals(2, pages("audio"));

        products.setSelection(0);
        TestBackend.await(() -> Shop.withText(category.getView(), "Refine") != null);
        Shop.withText(category.getView(), "Refine").performClick();
        RefineDialogFragment refine = Shop.await(shop, RefineDialogFragment.class);
        ExpandableListView facets = refine.getView().findViewById(R.id.expandable_list_filter);
        // The third facet group is expanded so its rows, including Boomly (2), are laid out.
        facets.expandGroup(2);
        TestBackend.await(() -> Shop.withText(facets, "Boomly (2)") != null);
        Shop.withText(facets, "Boomly (2)").performClick();
        Shop.withText(refine.getView(), "Done").performClick();
        // Done shows a new department screen for the refined results.
        CategoryListFragment refinedCategory = Shop.await(shop, CategoryListFragment.class);
        // The chosen brand travels in the POST body, not in the query.
        assertTrue(server.last("POST", "/api/v5/instores").body.contains("Boomly"));
        View refined = refinedCategory.getView();
        TestBackend.await(() -> Shop.texts(refined).contains("Home Smart Speaker"));
        assertTrue(Shop.texts(refined).containsAll(Arrays.asList("Pocket Bluetooth Speaker", "Clear")));
        // The headphones are not from Boomly, so they drop out.
        assertFalse(Shop.texts(refined).contains("Quiet Wireless Headphones"));

        // Clear removes the filter, bringing back the headphones and the subdepartment list.
        refined.findViewById(R.id.clear_btn).performClick();
        TestBackend.await(() -> Shop.texts(refined).containsAll(Arrays.asList("Quiet Wireless Headphones", "Speakers")));
        Shop.withText(refined, "Speakers").performClick();
        TestBackend.await(() -> Shop.texts(refined).contains("Home Smart Speaker"));
        // A subdepartment narrows the path by appending its own segment.
        assertEquals("audio/speakers", server.last("POST", "/api/v5/instores").query.get("path"));
        assertFalse(Shop.texts(refined).contains("Quiet Wireless Headphones"));

        // Back from the store's info, each product is shown once.
        int shown = ((GridView) refined.findViewById(R.id.list)).getAdapter().getCount();
        // Opens the store's info screen from the department's menu.
        refinedCategory.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        Shop.await(shop, StoreInfoFragment.class);
        shop.getSupportFragmentManager().popBackStack();
        View again = Shop.await(shop, CategoryListFragment.class).getView();
        TestBackend.await(() -> Shop.texts(again).contains("Home Smart Speaker"));
        // The grid holds as many items as before leaving, so coming back did not add the loaded
        // products twice.
        assertEquals(shown, ((GridView) again.findViewById(R.id.list)).getAdapter().getCount());
    }

    /**
     * Counts recorded instores requests whose path query matches, whatever their method or offset,
     * which is one request per page asked for.
     */
    private static long pages(String path) {
        return server.requests().stream().filter(r -> r.path.equals("/api/v5/instores") && path.equals(r.query.get("path"))).count();
    }
}
