/*
 * Drives the location picker of the main screen against the shared test server. Each pick starts
 * SelectLocationActivity from the location button and waits for the picker to finish, then checks
 * which store heads the Shop grid and what the button reads. The first test chains a typed search,
 * the current-location row and a recent-place row, so the later steps rely on the search having
 * put Riverton among the recent places. The second test signs in, saves the recent place as an
 * address, swipes it off the saved list, and checks the DELETE and the later GET by their order in
 * the server's request log.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Store;

import java.time.Duration;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Choosing where to shop: a searched place, a recent place, and the device's own location. */
@RunWith(RobolectricTestRunner.class)
public class SelectLocationActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void searchedPlaceThenCurrentLocationThenRecentPlace() {
        StoreListActivity shop = Shop.open();

        search(shop, "Riverton");
        assertEquals("Riverton", server.last("GET", "/maps/api/geocode/json").query.get("address"));
        awaitFirstStore(shop, "FreshMart Riverton");
        // The stores query uses the searched place's point rather than the device's 45.5,-122.6
        // set by Shop.open, so the geocoded place has replaced the device location.
        assertEquals("45.420000,-122.720000", server.last("GET", "/api/v4/stores").query.get("loc"));
        assertEquals("Riverton", ((TextView) shop.findViewById(R.id.button_location)).getText().toString());

        shop.findViewById(R.id.button_location).performClick();
        SelectLocationActivity picker = Shop.started(shop, SelectLocationActivity.class);
        // Riverton appears here only because the search above made it a recent place.
        assertTrue(Shop.texts(picker.findViewById(R.id.content_frame)).containsAll(
                Arrays.asList("Current location", "Metro areas", "Recent places", "Riverton")));
        // The current-location row goes back to the device's point, so the Maple Falls store heads
        // the grid again and the button reads Current location.
        picker.findViewById(R.id.text_location).performClick();
        TestBackend.await(picker::isFinishing);
        awaitFirstStore(shop, "FreshMart Maple Falls Downtown");
        assertEquals("Current location", ((TextView) shop.findViewById(R.id.button_location)).getText().toString());

        shop.findViewById(R.id.button_location).performClick();
        picker = Shop.started(shop, SelectLocationActivity.class);
        // Picking the recent row must bring back the Riverton stores without a new typed search.
        Shop.withText(picker.findViewById(R.id.content_frame), "Riverton").performClick();
        TestBackend.await(picker::isFinishing);
        awaitFirstStore(shop, "FreshMart Riverton");
    }

    @Test
    public void aSavedPlaceSwipedAwayIsDeletedAndTheSavedPlacesFetchedAgain() {
        StoreListActivity shop = Shop.open();
        Shop.signIn("places-1@test.example");
        search(shop, "Riverton");

        // The recent place is saved from its row, and shows among the saved places.
        shop.findViewById(R.id.button_location).performClick();
        SelectLocationActivity places = Shop.started(shop, SelectLocationActivity.class);
        // The add button is not inside the text view but on its row, which is why the next line
        // goes through the parent.
        View recent = Shop.withText(places.findViewById(R.id.list), "Riverton");
        ((View) recent.getParent()).findViewById(R.id.button_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_save).performClick();
        RecyclerView saved = places.findViewById(R.id.list_saved_places);
        // The adapter may still be null until the saved places arrive, so both checks are needed
        // before the single entry can be swiped.
        TestBackend.await(() -> saved.getAdapter() != null && saved.getAdapter().getItemCount() == 1);

        // Swiped away and let go: the server deletes it, the user is told, and the list is asked for again.
        saved.measure(0, 0);
        // The RecyclerView needs a measure and layout pass before findViewHolderForAdapterPosition
        // can return a holder for row 0.
        saved.layout(0, 0, 1000, 1000);
        // The ItemTouchHelper is the list's first item decoration; its callback is read by field
        // name so the swipe can be fired directly instead of simulating a drag.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(saved.getItemDecorationAt(0), "mCallback");
        swipe.onSwiped(saved.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Advancing the main looper lets work posted with a delay after the swipe run before the
        // toast is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestBackend.await(() -> places.getString(R.string.success_delete).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.last("DELETE", "/api/v1/account/addresses/") != null);
        // Comparing positions in the request log proves the saved places were fetched after the
        // delete, not merely at some earlier point.
        TestBackend.await(() -> server.requests().indexOf(server.last("GET", "/api/v1/account/addresses"))
                > server.requests().indexOf(server.last("DELETE", "/api/v1/account/addresses/")));
    }

    /** Searches a place from the location button; the picker closes on it. */
    private static void search(StoreListActivity shop, String place) {
        shop.findViewById(R.id.button_location).performClick();
        SelectLocationActivity picker = Shop.started(shop, SelectLocationActivity.class);
        EditText field = picker.findViewById(R.id.edit_location);
        field.setText(place);
        // The keyboard's search action submits the typed place; waiting for the picker to finish
        // means the caller then reads a Shop screen that has the new place.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestBackend.await(picker::isFinishing);
    }

    private static void awaitFirstStore(StoreListActivity shop, String name) {
        GridView grid = shop.findViewById(R.id.grid_view);
        // The count check keeps item 0 from being read while the adapter is empty during a reload.
        TestBackend.await(() -> grid.getAdapter().getCount() > 0 && name.equals(((Store) grid.getAdapter().getItem(0)).getName()));
    }
}
