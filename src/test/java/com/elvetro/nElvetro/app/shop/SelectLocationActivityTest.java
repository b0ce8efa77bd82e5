package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Store;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        shop.findViewById(R.id.button_location).performClick();
        SelectLocationActivity picker = Shop.started(shop, SelectLocationActivity.class);
        EditText field = picker.findViewById(R.id.edit_location);
        field.setText("Riverton");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestBackend.await(picker::isFinishing);
        assertEquals("Riverton", server.last("GET", "/maps/api/geocode/json").query.get("address"));
        awaitFirstStore(shop, "FreshMart Riverton");
        assertEquals("45.420000,-122.720000", server.last("GET", "/api/v4/stores").query.get("loc"));
        assertEquals("Riverton", ((TextView) shop.findViewById(R.id.button_location)).getText().toString());

        shop.findViewById(R.id.button_location).performClick();
        picker = Shop.started(shop, SelectLocationActivity.class);
        assertTrue(Shop.texts(picker.findViewById(R.id.content_frame)).containsAll(
                Arrays.asList("Current location", "Metro areas", "Recent places", "Riverton")));
        picker.findViewById(R.id.text_location).performClick();
        TestBackend.await(picker::isFinishing);
        awaitFirstStore(shop, "FreshMart Maple Falls Downtown");
        assertEquals("Current location", ((TextView) shop.findViewById(R.id.button_location)).getText().toString());

        shop.findViewById(R.id.button_location).performClick();
        picker = Shop.started(shop, SelectLocationActivity.class);
        Shop.withText(picker.findViewById(R.id.content_frame), "Riverton").performClick();
        TestBackend.await(picker::isFinishing);
        awaitFirstStore(shop, "FreshMart Riverton");
    }

    private static void awaitFirstStore(StoreListActivity shop, String name) {
        GridView grid = shop.findViewById(R.id.grid_view);
        TestBackend.await(() -> grid.getAdapter().getCount() > 0 && name.equals(((Store) grid.getAdapter().getItem(0)).getName()));
    }
}
