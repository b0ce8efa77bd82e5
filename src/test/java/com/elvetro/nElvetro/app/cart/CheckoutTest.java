/*
 * Robolectric tests of checkout from the Cart tab. Each test opens the app as a new shopper,
 * mostly saves a card through the Account tab, adds products and places orders. It then checks the
 * shown confirmation and the bodies of the requests the stub server recorded. Cases cover one
 * store's order, a mall's combined orders, a card that asks for a PIN, and a cart with no card and
 * too small a total.
 */
package com.elvetro.nElvetro.app.cart;

import static com.elvetro.nElvetro.app.cart.Shopper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.card.AddCardDetailsFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Placing orders from the Cart tab, and the confirmation that follows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CheckoutTest {

    @BeforeClass
    public static void backend() {
        TestBackend.server();
    }

    @Test
    public void placeAnOrderForOneStore() {
        StoreListActivity app = open("checkout-1@test.example");
        // saveCard goes through the Account tab and waits for the card's POST, so the cart can
        // show that card afterwards.
        saveCard(app, "4111111111111111", "1230", "123");
        add(app, "fm-001", "fm-apple-1");
        add(app, "fm-001", "fm-milk-1");
        tab(app, "Cart");
        // The cart shows the saved card's type and its last four digits.
        assertTrue(texts(app).containsAll(List.of("visa", "Ending in 1111")));
        // The store has two pickup spots: both show, and the one chosen is sent at checkout.
        assertTrue(texts(app).toString(), texts(app).containsAll(List.of("Customer service desk", "Curbside")));
        ((View) find(screen(app).getView(), "Curbside").getParent().getParent()).findViewById(R.id.radio).performClick();

        // Same two items as in the Cart tab's single-cart test: $10.28 plus $0.85 tax makes
        // $11.13.
        find(app.getWindow().getDecorView(), "Place order: $11.13").performClick();

        // The shopper switches to another app and back before the pickup has loaded: the main
        // thread runs one task at a time until the confirmation shows.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Unlike until, this loop runs one main-thread task per pass, so it stops as soon as the
        // confirmation fragment is in place; a zero next time is taken as nothing queued, and it
        // yields so reply threads can post; after 15 seconds it gives up without failing and the
        // until below reports it.
        long end = System.currentTimeMillis() + 15000;
        while (!(screen(app) instanceof OrderPlacedFragment) && System.currentTimeMillis() < end) {
            if (main.getNextScheduledTaskTime().isZero()) {
                Thread.yield();
            } else {
                main.runOneTask();
            }
        }
        // Pausing and resuming now, while the pickup may still be loading, checks that the
        // confirmation still fills in its estimated time.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app);
        until(() -> screen(app) instanceof OrderPlacedFragment && find(screen(app).getView(), "Estimated time: ") != null);
        assertTrue(texts(app).contains("Order placed"));
        // The checkout body names the curbside spot picked above.
        String checkout = lastBody("POST", "/api/v3/cart-pickups/fm-001/checkout");
        assertTrue(checkout.contains("\"pickup_location\":\"fm-001-curb\""));
        // The card the cart took from the wallet is the one paid with.
        JsonElement attached = JsonParser.parseString(lastBody("POST", "/api/v3/cart-pickups/fm-001/payment-sources")).getAsJsonObject().get("id");
        // The trailing comma makes the match end at the whole id, so a longer id with the same
        // start does not pass.
        assertTrue(checkout, checkout.contains("\"credit_cards_id\":" + attached + ","));
        click(app, "What happens next");
        // What happens next opens its own fragment class inside the confirmation.
        assertTrue(screen(app) instanceof OrderPlacedFragment.WhatNextFragment);
        tab(app, "Cart");
        assertTrue(texts(app).contains("Your cart is empty"));
    }

    @Test
    public void placeEveryOrderOfAMall() {
        StoreListActivity app = open("checkout-2@test.example");
        saveCard(app, "4111111111111111", "1230", "123");
        add(app, "th-001", "th-case-1");
        add(app, "bw-001", "bw-kids-2");
        tab(app, "Cart");
        // Two stores in one mall give the cart list rather than a single cart.
        assertTrue(screen(app) instanceof CartListFragment);
        // Worked total: $19.99 + $8.99 = $28.98, plus $2.38 tax, is $31.36, the figure on the
        // place-orders button.
        assertTrue(texts(app).toString(), texts(app).containsAll(List.of("TechHub Galleria", "$19.99", "Bookworm Galleria", "$8.99", "$2.38")));

        // The mall wraps gifts: a store's cart in it offers the wrap, and a tap wraps the item on the server.
        click(app, "TechHub Galleria");
        until(() -> screen(app) instanceof CartFragment && texts(app).contains("Gift wrap"));
        ((View) find(screen(app).getView(), "Gift wrap").getParent()).findViewById(R.id.checkbox).performClick();
        until(() -> sent("POST", "/api/v1/cart-pickups/th-001/gift-wrap").size() == 1);
        // The wrap request names the item in its cpins query parameter.
        assertEquals("th-case-1", sent("POST", "/api/v1/cart-pickups/th-001/gift-wrap").get(0).query.get("cpins"));
        app.onBackPressed();
        // Back on the list, until waits for the note saying gift wrap is included.
        until(() -> screen(app) instanceof CartListFragment && texts(app).contains("Gift wrap is included for some items."));

        click(app, "PLACE 2 ORDERS : $31.36");

        until(() -> screen(app) instanceof OrderPlacedFragment);
        assertTrue(texts(app).contains("Order placed"));
        // One tap sends one checkout per store.
        assertEquals(1, sent("POST", "/api/v3/cart-pickups/th-001/checkout").size());
        assertEquals(1, sent("POST", "/api/v3/cart-pickups/bw-001/checkout").size());
    }

    @Test
    public void payWithAnotherCardThatAsksForItsPin() {
        StoreListActivity app = open("checkout-3@test.example");
        saveCard(app, "4111111111111111", "1230", "123");
        // Empty expiry and CVV make fillCard skip those two fields.
        saveCard(app, "6035000000001236", "", "");
        add(app, "fm-001", "fm-nuts-1");
        add(app, "fm-001", "fm-cheese-2");
        tab(app, "Cart");

        click(app, "Payment method");
        assertTrue(screen(app) instanceof SelectCardFragment);
        // Picking the second card returns to the cart with that card shown.
        click(app, "freshmart-gift");
        until(() -> screen(app) instanceof CartFragment);
        assertTrue(texts(app).toString(), texts(app).containsAll(List.of("freshmart-gift", "Ending in 1236")));

        // Only the prefix is given: find falls back to the first text starting with it, so the
        // total is not checked here.
        click(app, "Place order: ");
        // Placing the order with this card raises a PIN dialog before any checkout.
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.edit_pin)).setText("4321");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        until(() -> screen(app) instanceof OrderPlacedFragment);
        String checkout = lastBody("POST", "/api/v3/cart-pickups/fm-001/checkout");
        // The typed PIN goes out in the checkout body.
        assertTrue(checkout, checkout.contains("\"credit_cards_pin\":\"4321\""));
    }

    @Test
    public void checkoutAsksForACardThenForTheRetailersMinimum() {
        StoreListActivity app = open("checkout-4@test.example");
        add(app, "fm-001", "fm-banana-1");
        tab(app, "Cart");

        // With no card saved, placing the order opens the add-card form instead.
        click(app, "Place order: $1.61");
        until(() -> screen(app) instanceof AddCardDetailsFragment);
        fillCard(app, "4111111111111111", "1230", "123", "Maple Falls", "98701");
        shadowOf(app).clickMenuItem(R.id.action_save);
        until(() -> sent("POST", "/api/v1/account/cards").size() == 1);
        tab(app, "Cart");
        click(app, "Place order: $1.61");

        // No until here: the toast is already set within the click's settle. $1.61 is below the
        // $10.00 minimum, so no checkout request goes out.
        assertEquals("FreshMart needs a minimum order of $10.00", toast());
        assertTrue(sent("POST", "/api/v3/cart-pickups/fm-001/checkout").isEmpty());
    }
}
