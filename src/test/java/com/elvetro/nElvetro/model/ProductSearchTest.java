/*
 * Runs the product search loader for one store with a Filter and reads the JSON body it posts to
 * the stub server. It searches first with an empty filter, then with one brand taken from the
 * first result's facets, after a Parcel round trip.
 */
package com.elvetro.nElvetro.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.support.v4.content.Loader;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.app.Elvetro;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** A store search narrowed by the refine dialog's filter, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ProductSearchTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    private static ProductData search(Filter filter) {
        // Only the filter and the store id fm-001 are set; every other argument is null or zero.
        Loader<ProductData> loader = new Product.SearchLoader(Elvetro.getApp(), null, null, filter, "fm-001", null, null, 0);
        List<ProductData> results = new ArrayList<>();
        loader.registerListener(0, (l, data) -> results.add(data));
        loader.startLoading();
        TestBackend.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void theRefineDialogsFilterIsSentAsTheSearchBody() {
        ProductData all = search(new Filter());
        assertEquals("{}", server.last("POST", "/api/v5/instores").body);
        Facet.FacetObject brand = null;
        // Keeps the first brand of the last facet that lists brands, so at least one facet must
        // list brands for brand to be set.
        for (Facet facet : all.facets) {
            brand = facet.getBrands() != null ? facet.getBrands().get(0) : brand;
        }

        // The dialog hands the filter to the search screen in a bundle.
        Parcel parcel = Parcel.obtain();
        new Filter(Set.of(brand.getValue()), Set.of(), Set.of()).writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        ProductData narrowed = search(Filter.CREATOR.createFromParcel(parcel));
        JsonObject body = JsonParser.parseString(server.last("POST", "/api/v5/instores").body).getAsJsonObject();
        assertEquals(brand.getValue(), body.getAsJsonArray("brands").get(0).getAsString());
        // A filtered search sends its unused sets as empty arrays, unlike the empty filter's bare
        // {}.
        assertEquals(0, body.getAsJsonArray("categories").size());
        assertEquals(brand.getCount(), narrowed.meta.getTotal());
        // The narrowed result's total and its list size must both match the count the facet gave
        // for that brand.
        assertEquals(brand.getCount(), narrowed.getInStores().size());
    }
}
