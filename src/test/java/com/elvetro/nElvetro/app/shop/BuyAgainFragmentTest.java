/*
 * Checks the buy-again screen for a signed-out user. It first offers sign-in, and after email
 * sign-in it lists what that user bought at the store. The stub server is seeded with two users
 * and a completed pickup of fm-milk-1 at store fm-001, which gives the first user a past purchase
 * there.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.account.SignUpInFragment;

import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** What the user bought at a store before, to buy again: asked to sign in first, then shown. */
@RunWith(RobolectricTestRunner.class)
public class BuyAgainFragmentTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void buyAgainAsksToSignInThenShowsWhatTheUserBoughtAtTheStore() {
        server.addUser("shop-buy-1@test.example", "secret12", "Sam", "Shopper");
        server.addUser("shop-buy-1b@test.example", "secret12", "Kim", "Friend");
        // Marks a pickup of fm-milk-1 at fm-001 between the two seeded users as completed; that
        // pickup is the purchase the list should show.
        server.setPickupStatus(server.requestHandoff("shop-buy-1@test.example", "shop-buy-1b@test.example", "fm-001", "fm-milk-1"), "completed");
        StoreListActivity shop = Shop.open();
        StoreDetailFragment store = Shop.openStore(shop, "FreshMart Maple Falls Downtown");
        TestBackend.await(() -> Shop.withText(store.getView(), "Buy again") != null);
        store.getView().findViewById(R.id.buy_again).performClick();
        BuyAgainFragment buyAgain = Shop.await(shop, BuyAgainFragment.class);
        GridView grid = buyAgain.getView().findViewById(R.id.list);
        // No one is signed in yet, so the grid shows the sign-in prompt instead of products.
        TestBackend.await(() -> buyAgain.getView().findViewById(R.id.sign_in_layout).isShown());

        // The sign-in button is found under the grid's own view.
        grid.findViewById(R.id.button_sign_in).performClick();
        // The sign-in screen must have its view before its sheet can be searched for controls.
        TestBackend.await(() -> shop.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SignUpInFragment && f.getView() != null));
        View sheet = shop.findViewById(R.id.view_pager);
        TestBackend.await(() -> Shop.withText(sheet, "Sign in with email") != null);
        // The email and password fields are filled only after the email option is chosen.
        Shop.withText(sheet, "Sign in with email").performClick();
        ((EditText) sheet.findViewById(R.id.edit_email)).setText("shop-buy-1@test.example");
        ((EditText) sheet.findViewById(R.id.edit_password)).setText("secret12");
        sheet.findViewById(R.id.button_sign_in).performClick();
        TestBackend.await(() -> Shop.texts(grid).contains("Whole Milk, 1 gal"));
        // The list is fetched with the store's id as csin.
        assertEquals("fm-001", server.last("GET", "/api/v4/stores").query.get("csin"));
        // The date shown is today's, in month/day/two-digit-year form, because the pickup was
        // completed during this test.
        assertTrue(Shop.texts(grid).containsAll(Arrays.asList("Whole Milk, 1 gal", "$4.29",
                "Last bought " + new LocalDate().toString("M/d/yy"))));
    }
}
