/*
 * Checks the Map tab and a retailer's collection map by reading the markers the fragment added.
 * These are not views, so they are read by reflection on the fragment's map object and its marker
 * list. The first test asks for exploded stores around the device and opens a store through a
 * marker's info-window listener. It then goes back, opens another store, and checks that the Map
 * tab builds a new map fragment. The second test taps the first grid store's image, gets the
 * retailer's locations as a list, and opens its map, which marks only those two.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Store;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** The stores on the map, and a retailer's locations as a collection with its own map. */
@RunWith(RobolectricTestRunner.class)
public class StoreMapFragmentTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void mapTabMarksTheNearbyStoresAndABubbleOpensTheStore() {
        StoreListActivity shop = Shop.open();
        Shop.tab(shop, "Map");
        StoreMapFragment map = Shop.await(shop, StoreMapFragment.class);
        // markers is empty until the fragment has its map, so this wait covers map creation as
        // well as the stores reply.
        TestBackend.await(() -> markers(map).size() == 5);

        assertEquals("true", server.last("GET", "/api/v4/stores").query.get("explode"));
        assertEquals("45.500000,-122.600000", server.last("GET", "/api/v4/stores").query.get("loc"));
        // Compared as sets, since marker order is not asserted; unlike the grid's five, this set
        // holds the Riverton locations and lacks the two Galleria stores.
        assertEquals(new HashSet<>(Arrays.asList("FreshMart Maple Falls Downtown", "FreshMart Riverton",
                "Pizza Piazza Maple Falls", "Bookworm Riverton", "Maple Falls Galleria")), new HashSet<>(titles(map)));

        // The stand-in map draws no bubble to tap: its listener is called as the map would.
        GoogleMap.OnInfoWindowClickListener bubble = ReflectionHelpers.getField(map, "mInfoWindowListener");
        // titles is built in marker order, so a title's index picks the matching marker.
        bubble.onInfoWindowClick(markers(map).get(titles(map).indexOf("FreshMart Maple Falls Downtown")));
        StoreDetailFragment detail = Shop.await(shop, StoreDetailFragment.class);
        // Opening from the map also fetches the retailer's stores, which is where both FreshMart
        // ids in mStoreIds come from.
        assertTrue(server.requests().stream().anyMatch(r -> "freshmart".equals(r.query.get("retailer"))));
        assertEquals("fm-001", detail.mStoreId);
        assertEquals(Arrays.asList("fm-001", "fm-002"), detail.mStoreIds);

        // Back on the map, its new view marks the stores again.
        shop.onBackPressed();
        StoreMapFragment back = Shop.await(shop, StoreMapFragment.class);
        TestBackend.await(() -> markers(back).size() == 5);

        // From a store opened on the map, the Map tab leaves the old map and shows a new one.
        bubble.onInfoWindowClick(markers(back).get(titles(back).indexOf("FreshMart Riverton")));
        Shop.await(shop, StoreDetailFragment.class);
        Shop.tab(shop, "Map");
        // Requiring an instance other than back shows the tab built a new map fragment rather than
        // returning to the old one.
        TestBackend.await(() -> Shop.shown(shop) instanceof StoreMapFragment && Shop.shown(shop) != back);
        StoreMapFragment again = Shop.await(shop, StoreMapFragment.class);
        TestBackend.await(() -> markers(again).size() == 5);
    }

    @Test
    public void aRetailerWithMoreLocationsOpensThemAsACollectionWithItsMap() {
        StoreListActivity shop = Shop.open();
        ((GridView) shop.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.image_store_image).performClick();
        StoreCollectionFragment collection = Shop.await(shop, StoreCollectionFragment.class);
        ListView list = collection.getView().findViewById(R.id.list);
        // Three adapter items for the retailer's two stores, with the locations title among the
        // list's texts and fm-002 at index 2.
        TestBackend.await(() -> list.getAdapter().getCount() == 3);
        assertTrue(Shop.texts(list).contains("FreshMart Maple Falls Downtown locations"));
        assertEquals("fm-002", ((Store) list.getAdapter().getItem(2)).getStoreId());

        collection.getView().findViewById(R.id.button_map).performClick();
        StoreMapFragment map = Shop.await(shop, StoreMapFragment.class);
        TestBackend.await(() -> markers(map).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("FreshMart Maple Falls Downtown", "FreshMart Riverton")), new HashSet<>(titles(map)));
    }

    private static List<Marker> markers(StoreMapFragment map) {
        GoogleMap googleMap = ReflectionHelpers.getField(map, "mGoogleMap");
        // mGoogleMap is null until the map is ready; returning an empty list then lets callers
        // simply poll on its size.
        return googleMap == null ? new ArrayList<>() : ReflectionHelpers.getField(googleMap, "markers");
    }

    private static List<String> titles(StoreMapFragment map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(map)) {
            // The marker's title is read from its field, since Marker is handled here only through
            // reflection.
            titles.add(ReflectionHelpers.getField(marker, "title"));
        }
        return titles;
    }
}
