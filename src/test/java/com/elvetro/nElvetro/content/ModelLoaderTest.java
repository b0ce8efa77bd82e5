/*
 * Runs the store loaders directly, outside any screen, and checks both what they deliver and which
 * requests reach the stub server.
 */
package com.elvetro.nElvetro.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.Loader;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.Store;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The loaders the store list and map start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ModelLoaderTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    /**
     * Registers a listener before starting so the first delivery is caught, waits until it arrives
     * and returns that first result; any later delivery is ignored.
     */
    private static <T> T load(Loader<T> loader) {
        List<T> results = new ArrayList<>();
        loader.registerListener(0, (l, data) -> results.add(data));
        loader.startLoading();
        TestBackend.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void nearbyStoresLoadThroughTheCaches() {
        Store.NearbyLoader nearby = new Store.NearbyLoader(Elvetro.getApp(), "45.501000,-122.601000");
        List<Store> stores = load(nearby);
        assertEquals("fm-001", stores.get(0).getStoreId());
        assertEquals("retailers", server.last("GET", "/api/v4/stores").query.get("include"));
        // The first load asks for retailers along with the stores and keeps them in the loader's
        // retailer cache.
        assertTrue(nearby.mRetailerCache.has("freshmart"));

        // The store list's next load asks for no retailers, and a store it holds needs no request.
        stores = load(new Store.NearbyLoader(Elvetro.getApp(), "45.501000,-122.601000"));
        assertNull(server.last("GET", "/api/v4/stores").query.get("include"));
        int requests = server.requests().size();
        // The single-store loader returns the very object the nearby load produced, and the
        // unchanged request count shows it came from memory.
        assertSame(stores.get(0), load(new Store.Loader(Elvetro.getApp(), "fm-001")).get(0));
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void aFailedRequestGivesAnEmptyList() {
        // Coordinates the server cannot read make the request fail, and the loader then delivers
        // an empty list rather than null.
        assertEquals(0, load(new Store.NearbyLoader(Elvetro.getApp(), "north,pole")).size());
    }
}
