/*
 * Drives a product screen's variant pickers through Robolectric against the shared stub backend.
 * Each test opens a phone's detail screen from the shop and taps an option row, which brings up a
 * VariantFragment list of that option's values. It then clicks a value and waits for the screen to
 * reload as the matching variant. The open helper climbs from an option's label to its VariantView
 * row, so the tap lands on the row and not on the label's text view.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** Choosing among a product's variants on its screen: the option rows and the list of each option's values. */
@RunWith(RobolectricTestRunner.class)
public class VariantFragmentTest {
    /**
     * Kept from the class setup so the tests can read back the requests the screen sent.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void choosingAnotherStorageShowsThatPhoneAndAddsIt() {
        ProductDetailActivity product = Shop.product(Shop.open(), "TechHub Galleria", "Nova 12 Smartphone, 128 GB");
        View screen = product.findViewById(R.id.content_frame);
        assertTrue(Shop.texts(screen).containsAll(Arrays.asList("Options", "Color", "Black", "Storage", "128 GB")));

        ListView storage = open(product, "Storage");
        assertEquals(Arrays.asList("128 GB", "256 GB"), Shop.texts(storage));
        // Position 1 of the two-row list is 256 GB, so the screen should then show that variant's
        // title and price.
        storage.performItemClick(storage.getChildAt(1), 1, 1);
        TestBackend.await(() -> Shop.texts(screen).contains("Nova 12 Smartphone, 256 GB"));
        assertTrue(Shop.texts(screen).containsAll(Arrays.asList("$799.00", "Black", "256 GB")));

        Shop.withText(screen, "Add to cart").performClick();
        TestBackend.await(() -> server.last("POST", "/api/v3/cart-pickups/th-001/items") != null);
        // The cart request names the chosen variant by its cpin, not the product first opened,
        // with a quantity of one.
        assertEquals("{\"cpin\":\"th-phone-3\",\"quantity\":1}", server.last("POST", "/api/v3/cart-pickups/th-001/items").body);
    }

    @Test
    public void aColorWithoutTheChosenStorageAsksForTheStorageNextAndNoColorOutOfStockIsOffered() {
        ProductDetailActivity product = Shop.product(Shop.open(), "TechHub Galleria", "Nova 12 Smartphone, 128 GB");
        View screen = product.findViewById(R.id.content_frame);
        ListView colors = open(product, "Color");
        assertEquals(Arrays.asList("Black", "Blue"), Shop.texts(colors));
        colors.performItemClick(colors.getChildAt(1), 1, 1);

        // Waiting on a VariantFragment alone would pass at once on the color list still shown;
        // comparing views waits for the next picker to replace it.
        TestBackend.await(() -> Shop.shown(product) instanceof VariantFragment && Shop.shown(product).getView() != colors);
        ListView storage = (ListView) Shop.shown(product).getView();
        // The label argument tells which option the new picker lists; after Blue is chosen, the
        // storage comes next.
        assertEquals("Storage", Shop.shown(product).getArguments().getString("label"));
        assertEquals(Arrays.asList("128 GB", "256 GB"), Shop.texts(storage));
        storage.performItemClick(storage.getChildAt(1), 1, 1);
        TestBackend.await(() -> Shop.texts(product.findViewById(R.id.content_frame)).contains("Nova 12 Smartphone Blue, 256 GB"));
        assertTrue(Shop.texts(product.findViewById(R.id.content_frame)).containsAll(Arrays.asList("$819.00", "Blue", "256 GB")));
    }

    /** Taps the option's row on the product screen: the list of its values that follows. */
    private static ListView open(ProductDetailActivity product, String option) {
        View row = Shop.withText(product.findViewById(R.id.content_frame), option);
        while (!(row instanceof VariantView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        VariantFragment values = Shop.await(product, VariantFragment.class);
        return (ListView) values.getView();
    }
}
