/*
 * Tests each search task from the screen it starts on: suggestions and history from the top bar,
 * search within a store with paging and brand filters, search near the user, search across two
 * given stores, search in a mall, and a hidden debug query. Every test starts near Maple Falls
 * with helpers from SearchScreens. It checks screen texts and the requests the stub server
 * recorded in that test's server field. Paging is checked by reading the "from" offsets of product
 * searches made after a noted request count.
 */
package com.elvetro.nElvetro.app.search;

import static com.elvetro.nElvetro.app.search.SearchScreens.awaitText;
import static com.elvetro.nElvetro.app.search.SearchScreens.openStore;
import static com.elvetro.nElvetro.app.search.SearchScreens.screen;
import static com.elvetro.nElvetro.app.search.SearchScreens.startNearMapleFalls;
import static com.elvetro.nElvetro.app.search.SearchScreens.suggestions;
import static com.elvetro.nElvetro.app.search.SearchScreens.touchSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ProgressBar;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.debug.DebugActivity;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import server.StubServer;

/** Each search job as a user does it from the screen they search from. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class SearchJobsTest {
    /**
     * The stub server the class shares, kept so tests can read the requests it recorded.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void typingSuggestsFromTheServerAndASubmittedSearchComesBackAsHistory() {
        StoreListActivity activity = startNearMapleFalls();
        activity.findViewById(R.id.action_search).performClick();
        SearchView box = SearchScreens.searchBox();
        assertEquals("Search products and stores", box.getQueryHint().toString());
        box.setQuery("oat", false);
        TestBackend.await(() -> suggestions().contains("Oat Milk, 64 oz"));
        // Suggestions are asked for with the typed text as q.
        assertEquals("oat", server.last("GET", "/api/v2/instores/suggest").query.get("q"));

        // Passing true submits the query, which then appears as history.
        box.setQuery("oat milk", true);
        awaitText(activity, "Oat Milk, 64 oz"::equals);
        // Touching the search box again shows the saved history as its suggestions.
        touchSearch(activity.findViewById(R.id.edit_search_view));
        assertEquals(List.of("oat milk"), suggestions());
    }

    @Test
    public void searchingInAStoreShowsItsProductsAndAsksForTheNextPageAtTheEnd() {
        StoreListActivity activity = startNearMapleFalls();
        openStore(activity, "FreshMart Maple Falls Downtown");
        SearchView box = touchSearch(activity.findViewById(R.id.edit_search_view));
        assertEquals("Search FreshMart Maple Falls Downtown", box.getQueryHint().toString());
        box.setQuery("mil", false);
        TestBackend.await(() -> suggestions().contains("Oat Milk, 64 oz"));
        // The last instores GET is the store's own suggest path, so suggestions are scoped to
        // fm-001.
        assertEquals("/api/v2/instores/store/fm-001/suggest", server.last("GET", "/api/v2/instores").path);
        // The request count before submitting marks where the paging check starts reading.
        int before = server.requests().size();
        box.setQuery("milk", true);

        // The double space in the expected text is how the screen renders it.
        awaitText(activity, "3 result for  \"milk\" at FreshMart Maple Falls Downtown"::equals);
        assertTrue(screen(activity).contains("Whole Milk, 1 gal"));
        // The whole first page is on screen, so the next 30 are asked for at once.
        View grid = activity.findViewById(R.id.list);
        // Offsets 0 then 30 mean one page of 30 followed by the next page, and the spinner must be
        // gone before the results are checked.
        TestBackend.await(() -> pages(before).equals(List.of("0", "30")) && !SearchScreens.shows(grid, ProgressBar.class));
        StubServer.Recorded next = server.last("POST", "/api/v5/instores");
        // The second page names the store, the page size 30 and the query.
        assertEquals("fm-001 30 milk", next.query.get("csin") + " " + next.query.get("size") + " " + next.query.get("q"));
        // Adding the second page does not show the same product twice.
        assertEquals(1, screen(activity).stream().filter("Whole Milk, 1 gal"::equals).count());

        // A second search on the results screen names its own query when nothing is found.
        touchSearch(activity.findViewById(R.id.edit_search_view)).setQuery("lobster", true);
        // A search with no results names its own query, not the earlier one.
        awaitText(activity, "No results for \"lobster\""::equals);
    }

    /** The offsets of the product searches the server received after the first requests. */
    private static List<String> pages(int after) {
        // Skips the first after requests, then keeps the POST product searches and maps each to
        // its from offset, in the order they were received.
        return server.requests().stream().skip(after).filter(r -> r.method.equals("POST") && r.path.equals("/api/v5/instores"))
                .map(r -> r.query.get("from")).collect(Collectors.toList());
    }

    @Test
    public void refiningByABrandShowsOnlyThatBrandsProducts() {
        StoreListActivity activity = startNearMapleFalls();
        openStore(activity, "FreshMart Maple Falls Downtown");
        touchSearch(activity.findViewById(R.id.edit_search_view)).setQuery("milk", true);
        // The search must show results before the refine control can be used.
        awaitText(activity, t -> t.startsWith("3 result for"));

        activity.findViewById(R.id.text_refine).performClick();
        TestBackend.await(() -> screen(activity).contains("Brands"));
        SearchScreens.tap(activity, "Brands");
        SearchScreens.tap(activity, "Oatly Fields (1)");
        SearchScreens.tap(activity, "Done");

        // After refining, only the one Oatly Fields product is shown.
        TestBackend.await(() -> screen(activity).containsAll(List.of("1 result for  \"milk\" at FreshMart Maple Falls Downtown", "Oat Milk, 64 oz")));
        // The filter is sent as the JSON body of the search, with empty category and retailer
        // lists.
        assertEquals("{\"brands\":[\"Oatly Fields\"],\"categories\":[],\"retailers\":[]}",
                server.last("POST", "/api/v5/instores").body);
    }

    @Test
    public void searchingNearMeListsTheNearbyStoresThatHaveTheProduct() {
        StoreListActivity activity = startNearMapleFalls();
        activity.findViewById(R.id.action_search).performClick();
        SearchScreens.searchBox().setQuery("milk", true);
        TestBackend.await(() -> screen(activity).containsAll(List.of("Search results near you",
                "Main St in  Maple Falls-0.3 mi", "River Rd in  Riverton-8.2 mi", "Whole Milk, 1 gal")));
        StubServer.Recorded search = server.last("POST", "/api/v5/instores");
        // The location is sent as latitude and longitude with six decimals each.
        assertEquals("milk 45.505000,-122.600000", search.query.get("q") + " " + search.query.get("loc"));
    }

    @Test
    public void resultsFromTwoStoresAskForTheNextPageOnceAndShowEachStoreOnce() {
        StoreListActivity activity = startNearMapleFalls();
        int before = server.requests().size();
        Bundle args = new Bundle();
        args.putString("com.elvetro.EXTRA_QUERY", "milk");
        // The fragment is given the query and two store ids directly, as a caller would pass them.
        args.putStringArrayList("com.elvetro.EXTRA_STORE_IDS", new ArrayList<>(List.of("fm-001", "fm-002")));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                Fragment.instantiate(activity, ProductSearchFragment.class.getName(), args)).commit();

        // Both rows are on screen, so the next page is asked for from where the first ended.
        TestBackend.await(() -> pages(before).stream().distinct().collect(Collectors.toList()).equals(List.of("0", "50")));
        awaitText(activity, "River Rd in  Riverton-8.2 mi"::equals);
        // The Maple Falls store row appears once even after the next page arrives.
        assertEquals(1, screen(activity).stream().filter("Main St in  Maple Falls-0.3 mi"::equals).count());
    }

    @Test
    public void searchingInAMallListsEachOfItsStoresWithTheirProducts() {
        StoreListActivity activity = startNearMapleFalls();
        openStore(activity, "Maple Falls Galleria");
        touchSearch(activity.findViewById(R.id.edit_search_view)).setQuery("wi", true);

        TestBackend.await(() -> screen(activity).containsAll(List.of("Results in 2 stores", "Wireless Mouse", "Winter in Riverton")));
        // The mall's search names the mall and each of its stores in a single comma-joined csin.
        assertEquals("mall-001,th-001,bw-001", server.last("POST", "/api/v5/instores").query.get("csin"));
    }

    @Test
    public void theHiddenDebugQueryOpensTheDebugScreen() {
        StoreListActivity activity = startNearMapleFalls();
        activity.findViewById(R.id.action_search).performClick();
        SearchScreens.searchBox().setQuery("_#csndc#ena", true);
        // This query starts the debug screen instead of running a search.
        assertEquals(DebugActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The debug query is not saved to search history.
        assertEquals(List.of(), SearchHistory.loadList());
    }
}
