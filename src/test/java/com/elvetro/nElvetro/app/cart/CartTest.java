/*
 * Robolectric tests of the Cart tab. Each test opens the app as a fresh shopper through Shopper's
 * helpers and adds products by store and product id. It then taps through the tab and checks the
 * shown texts and the requests the stub server recorded. Screens are told apart by the fragment in
 * the content frame: the list of carts, one store's cart, or the changes a store made. Every wait
 * goes through until or settle, since server replies only show once the main looper runs.
 */
package com.elvetro.nElvetro.app.cart;

import static com.elvetro.nElvetro.app.cart.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.shop.ProductDetailActivity;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The carts a shopper fills, seen from the Cart tab. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
public class CartTest {

    /**
     * Runs once before the class's tests; every helper later reaches the same stub server through
     * TestBackend.server().
     */
    @BeforeClass
    public static void backend() {
        TestBackend.server();
    }

    @Test
    public void cartTabListsEveryOpenCartAndOpensOne() {
        StoreListActivity app = open("cart-1@test.example");
        // Four products from three stores: the two from one store share a cart, which is why the
        // tab reads 3 carts.
        add(app, "fm-001", "fm-apple-1");
        add(app, "fm-001", "fm-banana-1");
        add(app, "bw-002", "bw-novel-1");
        add(app, "pp-001", "pp-dogtoy-1");

        tab(app, "Cart");

        // texts gathers only shown, non-empty TextViews; passing the whole list as the message
        // prints the screen when an assertion fails.
        List<String> shown = texts(app);
        assertTrue(shown.toString(), shown.contains("3 carts"));
        assertTrue(shown.toString(), shown.contains("120 Main St"));
        assertTrue(shown.toString(), shown.contains("$7.48"));
        assertTrue(shown.toString(), shown.contains("18 Mill St"));
        assertTrue(shown.toString(), shown.contains("$16.99"));

        // Each row opens its own store's cart, whatever order the carts came in.
        String[][] rows = {{"18 Mill St", "The Lighthouse Keeper"}, {"120 Main St", "Bananas, bunch"}, {"3 Kennel Ln", "Rope Tug Toy"}};
        // The carts are rows of a RecyclerView, which has no performItemClick, so tapRow sends a
        // down and an up touch at each row's center.
        for (String[] row : rows) {
            tapRow((RecyclerView) app.findViewById(R.id.list), row[0]);
            assertTrue(screen(app) instanceof CartFragment);
            shown = texts(app);
            assertTrue(shown.toString(), shown.contains(row[1]));
            app.onBackPressed();
            // Back returns to the cart list; settle lets it redraw before the next row is looked
            // up.
            settle();
        }
    }

    @Test
    public void oneCartShowsItsLinesTaxDiscountAndTotal() {
        StoreListActivity app = open("cart-2@test.example");
        add(app, "fm-001", "fm-apple-1");
        add(app, "fm-001", "fm-milk-1");

        tab(app, "Cart");

        assertTrue(screen(app) instanceof CartFragment);
        List<String> shown = texts(app);
        // Worked totals: $5.99 + $4.29 = $10.28, tax $0.85, and $10.28 + $0.85 = $11.13, which the
        // order button repeats.
        assertTrue(shown.toString(), shown.containsAll(List.of("Honeycrisp Apples, 3 lb bag", "$5.99", "Whole Milk, 1 gal", "$4.29",
                "$10.28", "$0.85", "$11.13", "Place order: $11.13")));

        click(app, "Add promo code");
        android.app.Dialog promo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A code is matched as it is typed: the server applies nothing and says why.
        ((android.widget.EditText) promo.findViewById(R.id.edit_promo_code)).setText("fresh15");
        promo.findViewById(R.id.text_save).performClick();
        // until keeps running the main looper, so the server's reply can post its toast.
        until(() -> toast() != null);
        assertEquals("Promotion code fresh15 was not found", toast());
        ((android.widget.EditText) promo.findViewById(R.id.edit_promo_code)).setText("FRESH15");
        promo.findViewById(R.id.text_save).performClick();
        // sent counts from the moment the app opened, so the refused attempt and this one make
        // two.
        until(() -> sent("POST", "/api/v3/cart-pickups/fm-001/promo").size() == 2);

        shown = texts(app);
        // Worked discount: $10.28 − $1.54 = $8.74, tax drops to $0.72, and $8.74 + $0.72 = $9.46.
        assertTrue(shown.toString(), shown.containsAll(List.of("-$1.54", "$0.72", "$9.46", "Place order: $9.46")));
    }

    @Test
    public void quantityScreenChangesAndRemovesAProduct() {
        StoreListActivity app = open("cart-3@test.example");
        add(app, "fm-001", "fm-apple-1");
        add(app, "fm-001", "fm-milk-1");
        tab(app, "Cart");

        // quantity taps the row's quantity button and builds the started UpdateQuantityActivity
        // from the recorded intent, as Robolectric does not launch it.
        ActivityController<UpdateQuantityActivity> screen = quantity(app, "Honeycrisp");
        screen.get().findViewById(R.id.button_add_quantity).performClick();
        screen.get().findViewById(R.id.button_add_quantity).performClick();
        assertTrue(texts(screen.get()).contains("3"));
        back(screen);
        // back destroys the quantity screen; the cart then shows 3 × $5.99 = $17.97 once the
        // update reaches it.
        until(() -> texts(app).contains("$17.97"));
        assertEquals("{\"cpin\":\"fm-apple-1\",\"quantity\":3}", lastBody("POST", "/api/v3/cart-pickups/fm-001/items"));

        // Every path starts with a slash, so this counts each DELETE sent so far, whatever its
        // path.
        int before = sent("DELETE", "/").size();
        screen = quantity(app, "Whole Milk");
        click(screen.get(), "Remove");
        // The controller, not the app, owns this activity, so it is torn down by hand after
        // Remove.
        screen.pause().stop().destroy();
        until(() -> !texts(app).contains("Whole Milk, 1 gal"));
        // Exactly one DELETE was sent, and it targets the milk line, leaving the three apples.
        assertEquals(before + 1, sent("DELETE", "/").size());
        assertEquals(1, sent("DELETE", "/api/v3/cart-pickups/fm-001/items/fm-milk-1").size());
        assertTrue(texts(app).toString(), texts(app).contains("3 items"));
    }

    @Test
    public void tappingACartRowOpensTheProduct() {
        StoreListActivity app = open("cart-4@test.example");
        add(app, "bw-002", "bw-kids-1");
        tab(app, "Cart");

        // The single cart's lines are a ListView, so clickRow uses performItemClick with the row's
        // adapter position.
        clickRow((ListView) screen(app).getView().findViewById(R.id.list), "Milo the Brave Mouse");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bw-kids-1", started.getStringExtra("com.elvetro.EXTRA_PRODUCT_ID"));
        assertEquals("bw-002", started.getStringExtra("com.elvetro.EXTRA_STORE_ID"));
    }

    @Test
    public void acceptingTheStoresChangesKeepsWhatItCanGive() {
        StoreListActivity app = open("cart-5@test.example");
        add(app, "fm-002", "fm-bread-2");
        tab(app, "Cart");
        ActivityController<UpdateQuantityActivity> screen = quantity(app, "Whole Wheat");
        // Two taps raise the bread to 3, confirmed by the 3 items text.
        screen.get().findViewById(R.id.button_add_quantity).performClick();
        screen.get().findViewById(R.id.button_add_quantity).performClick();
        back(screen);
        until(() -> texts(app).contains("3 items"));
        // A second account asks the server for a handoff of that bread; the assertions below
        // expect the cart to then show a smaller quantity.
        TestBackend.server().addUser("cart-5b@test.example", PASSWORD, "Lee", "Other");
        TestBackend.server().requestHandoff("cart-5b@test.example", "cart-5@test.example", "fm-002", "fm-bread-2");

        // Leaving the tab and returning shows the Cart tab anew, and it now opens on the changes
        // screen.
        tab(app, "Shop");
        tab(app, "Cart");

        assertTrue(screen(app) instanceof CartChangesFragment);
        List<String> shown = texts(app);
        assertTrue(shown.toString(), shown.containsAll(List.of("1 item has a smaller quantity available", "Whole Wheat Sandwich Bread")));
        // Accepting sends one keep request and returns to the cart, now at 2 of the 3 loaves.
        shadowOf(app).clickMenuItem(R.id.action_ok);
        until(() -> screen(app) instanceof CartFragment);
        assertEquals(1, sent("POST", "/api/v3/cart-pickups/fm-002/keep").size());
        assertTrue(texts(app).toString(), texts(app).contains("2 items"));
    }
}
