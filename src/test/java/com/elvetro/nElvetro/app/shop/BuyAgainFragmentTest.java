package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;

import java.util.Arrays;

import org.joda.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** What the user bought at a store before, to buy again. */
@RunWith(RobolectricTestRunner.class)
public class BuyAgainFragmentTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = TestBackend.server();
    }

    @Test
    public void buyAgainShowsWhatTheUserBoughtAtTheStore() {
        Shop.signIn("shop-buy-1@test.example");
        server.addUser("shop-buy-1b@test.example", "secret12", "Kim", "Friend");
        server.setPickupStatus(server.requestHandoff("shop-buy-1@test.example", "shop-buy-1b@test.example", "fm-001", "fm-milk-1"), "completed");
        StoreListActivity shop = Shop.open();
        StoreDetailFragment store = Shop.openStore(shop, "FreshMart Maple Falls Downtown");
        TestBackend.await(() -> Shop.withText(store.getView(), "Buy again") != null);
        store.getView().findViewById(R.id.buy_again).performClick();
        BuyAgainFragment buyAgain = Shop.await(shop, BuyAgainFragment.class);
        GridView grid = buyAgain.getView().findViewById(R.id.list);
        TestBackend.await(() -> Shop.texts(grid).contains("Whole Milk, 1 gal"));
        assertEquals("fm-001", server.last("GET", "/api/v4/stores").query.get("csin"));
        assertTrue(Shop.texts(grid).containsAll(Arrays.asList("Whole Milk, 1 gal", "$4.29",
                "Last bought " + new LocalDate().toString("M/d/yy"))));
    }
}
