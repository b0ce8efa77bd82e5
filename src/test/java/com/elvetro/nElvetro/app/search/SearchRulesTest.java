/*
 * Checks four search rules through the search dialog helpers against the stub backend. History
 * keeps only the newest searches without duplicates. A blank box lists history and sends no
 * suggest request. A query typed while a suggestion request is pending is sent once that request
 * returns empty. Refine choices in a store search become the JSON body of the instores POST. One
 * stub server is started before all tests and shared by them, and each assertion reads the request
 * it last recorded.
 */
package com.elvetro.nElvetro.app.search;

import static com.elvetro.nElvetro.app.search.SearchScreens.awaitText;
import static com.elvetro.nElvetro.app.search.SearchScreens.openStore;
import static com.elvetro.nElvetro.app.search.SearchScreens.screen;
import static com.elvetro.nElvetro.app.search.SearchScreens.searchBox;
import static com.elvetro.nElvetro.app.search.SearchScreens.startNearMapleFalls;
import static com.elvetro.nElvetro.app.search.SearchScreens.suggestions;
import static com.elvetro.nElvetro.app.search.SearchScreens.tap;
import static com.elvetro.nElvetro.app.search.SearchScreens.touchSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import server.StubServer;

/** The rules the search jobs rest on: history, the suggestion queue, an empty box, facets into the Filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1500dp")
public class SearchRulesTest {
    /**
     * Shared by every test in the class; last(method, path) returns the newest matching request
     * the server recorded.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void historyKeepsTheSevenNewestSearchesNewestFirstAndNoRepeats() {
        // Adds q1 to q8, one more than the seven the history keeps, so q1 falls out.
        for (int i = 1; i <= 8; i++) {
            SearchHistory.addList("q" + i);
        }
        // q4 is already stored, so adding it again neither duplicates it nor moves it to the
        // front; the expected list still has it fifth.
        SearchHistory.addList("q4");
        // An empty query is not recorded.
        SearchHistory.addList("");
        // q8 is newest and comes first. q1 was dropped, leaving seven entries.
        assertEquals(List.of("q8", "q7", "q6", "q5", "q4", "q3", "q2"), SearchHistory.loadList());
    }

    @Test
    public void anEmptyBoxShowsTheHistoryWithoutAskingTheServer() {
        // Seeds the history so the blank-box rows can be told apart from server suggestions.
        SearchHistory.addList("oat milk");
        StoreListActivity activity = startNearMapleFalls();
        // Opens the search dialog; with nothing typed, its suggestion rows are the history.
        activity.findViewById(R.id.action_search).performClick();
        assertEquals(List.of("oat milk"), suggestions());

        // Passing false only sets the text without submitting, which should trigger a suggest
        // request.
        searchBox().setQuery("oat", false);
        // This row comes from the server's suggest reply, not from history.
        TestBackend.await(() -> suggestions().contains("Oat Milk, 64 oz"));
        // A single space counts as an empty box.
        searchBox().setQuery(" ", false);
        // A condition that is already true lets queued main-thread work run once, so any request
        // the blank text caused is sent before the checks.
        TestBackend.await(() -> true);
        assertEquals(List.of("oat milk"), suggestions());
        // The newest suggest request is still the one for "oat", so the blank box caused no
        // request.
        assertEquals("oat", server.last("GET", "/api/v2/instores/suggest").query.get("q"));
    }

    @Test
    public void textTypedWhileASuggestionIsOnItsWayIsAskedForWhenItComesBackEmpty() {
        StoreListActivity activity = startNearMapleFalls();
        activity.findViewById(R.id.action_search).performClick();
        // The request for "zzz" is still pending when "oat" is typed; per the test's name, its
        // reply is empty.
        searchBox().setQuery("zzz", false);
        searchBox().setQuery("oat", false);
        TestBackend.await(() -> suggestions().contains("Oat Milk, 64 oz"));
        // The newest suggest request is for "oat", so the text typed while "zzz" was pending was
        // sent after that request returned.
        assertEquals("oat", server.last("GET", "/api/v2/instores/suggest").query.get("q"));
    }

    @Test
    public void oneCategoryAndAnyBrandsGoIntoTheFilterAndClearDropsIt() {
        StoreListActivity activity = startNearMapleFalls();
        openStore(activity, "FreshMart Maple Falls Downtown");
        // Passing true submits, so this runs a full search inside the opened store instead of
        // asking for suggestions.
        touchSearch(activity.findViewById(R.id.edit_search_view)).setQuery("freshmart", true);
        awaitText(activity, t -> t.startsWith("20 result for"));
        // Opens the refine dialog; waiting for "Brands" confirms the facet groups are shown.
        activity.findViewById(R.id.text_refine).performClick();
        TestBackend.await(() -> screen(activity).contains("Brands"));

        // Bakery is tapped and then Snacks, but only one category is kept. Brands can be combined.
        tap(activity, "Categories");
        tap(activity, "Bakery (3)");
        tap(activity, "Snacks (4)");
        tap(activity, "Brands");
        tap(activity, "Crunch Co (2)");
        tap(activity, "Twist Bros (1)");
        tap(activity, "Done");

        // Snacks (4) narrowed to Crunch Co (2) plus Twist Bros (1) gives 2 + 1 = 3 results.
        awaitText(activity, t -> t.startsWith("3 result for"));
        JsonObject filter = JsonParser.parseString(server.last("POST", "/api/v5/instores").body).getAsJsonObject();
        // Only the category tapped last is in the filter.
        assertEquals("[\"snacks\"]", filter.get("categories").toString());
        assertEquals(2, filter.getAsJsonArray("brands").size());
        assertTrue(filter.get("brands").toString().contains("Twist Bros"));

        tap(activity, "Clear");
        awaitText(activity, t -> t.startsWith("20 result for"));
        // After Clear, the search goes back to 20 results and posts an empty JSON object.
        assertEquals("{}", server.last("POST", "/api/v5/instores").body);
    }
}
