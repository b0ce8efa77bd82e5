/*
 * Checks the product screen for FreshMart's Honeycrisp Apples, opened from its card in the store.
 * The first test checks what it requests and shows, and the second adds the product to the cart
 * twice and follows the count into the Cart tab. The third shares it and checks the share intent.
 * Every test opens the shop anew, and the second test returns to it by finishing the product
 * screen.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import com.elvetro.nElvetro.app.cart.CartFragment;
import com.elvetro.nElvetro.app.promo.ShareSelectionActivity;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** A product's own screen, opened from its card in a store: what it shows, adding it to the cart and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailFragmentTest {
    /**
     * Shared by the tests; last(method, path) gives the newest matching request.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void productShowsItsPriceStoreAndDescription() {
        // Shop.product opens the store and taps the product's card, returning the product screen.
        ProductDetailActivity product = Shop.product(Shop.open(), "FreshMart Maple Falls Downtown", "Honeycrisp Apples, 3 lb bag");
        // The product is looked up by its own id together with the store id.
        assertEquals("fm-apple-1", server.last("GET", "/api/v5/instores").query.get("cpin"));
        assertEquals("fm-001", server.last("GET", "/api/v5/instores").query.get("csin"));
        // Price, old price and store line are separate text pieces, so the old price keeps a
        // trailing space and the store line a leading one.
        assertTrue(Shop.texts(product.findViewById(R.id.content_frame)).containsAll(Arrays.asList("Honeycrisp Apples, 3 lb bag",
                "$5.99", "$6.99 ", " at FreshMart Maple Falls Downtown, Main", "Crisp, sweet apples grown in the valley.", "Add to cart")));
    }

    @Test
    public void addingPutsItInTheStoresCartAndTheCartTabCountsIt() {
        StoreListActivity shop = Shop.open();
        ProductDetailActivity product = Shop.product(shop, "FreshMart Maple Falls Downtown", "Honeycrisp Apples, 3 lb bag");
        Shop.withText(product.findViewById(R.id.content_frame), "Add to cart").performClick();
        TestBackend.await(() -> Shop.texts(product.getWindow().getDecorView()).contains("Item added"));
        // The first add posts quantity 1 to the cart of store fm-001.
        assertEquals("{\"cpin\":\"fm-apple-1\",\"quantity\":1}", server.last("POST", "/api/v3/cart-pickups/fm-001/items").body);
        // the add button gives way to the quantity in the cart, and its + adds one more
        TextView quantity = product.findViewById(R.id.quantity_view);
        // After the add, the quantity view shows what is now in the cart.
        assertEquals("1", quantity.getText().toString());
        product.findViewById(R.id.button_add_item).performClick();
        TestBackend.await(() -> "2".equals(quantity.getText().toString()));
        // The plus button posts the new total, 2, not an increment of 1.
        assertEquals("{\"cpin\":\"fm-apple-1\",\"quantity\":2}", server.last("POST", "/api/v3/cart-pickups/fm-001/items").body);

        // Back in the shop, the Cart tab counts them, and opens the cart as the server holds it.
        product.finish();
        View screen = shop.getWindow().getDecorView();
        // The Cart tab's count is the text right after "Cart" on the screen.
        TestBackend.await(() -> "2".equals(Shop.texts(screen).get(Shop.texts(screen).indexOf("Cart") + 1)));
        Shop.tab(shop, "Cart");
        CartFragment cart = Shop.await(shop, CartFragment.class);
        // The total is 2 × $5.99 = $11.98.
        TestBackend.await(() -> Shop.texts(cart.getView()).containsAll(Arrays.asList("2 items", "Honeycrisp Apples, 3 lb bag", "$11.98")));
    }

    @Test
    public void sharingSendsALinkToTheProduct() {
        ProductDetailActivity product = Shop.product(Shop.open(), "FreshMart Maple Falls Downtown", "Honeycrisp Apples, 3 lb bag");
        // Triggers the share menu item as if it were selected.
        shadowOf(product).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(product).getNextStartedActivity();
        assertEquals(ShareSelectionActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("text/plain", share.getType());
        assertEquals("Found it on Elvetro!", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text holds the product name and a link carrying the retailer and the product id.
        assertEquals("I found Honeycrisp Apples, 3 lb bag on Elvetro. https://beta.shop.example/?retailer=freshmart&cpin=fm-apple-1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
