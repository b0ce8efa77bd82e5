/*
 * Launches the main activity against the test server and checks its bottom bar, its badges and its
 * content frame. The first test seeds two handoffs and a cart, adds the cart through the app's
 * client before signing in, and sets the device location before launch. It then taps each tab and
 * waits for that tab's fragment. The second test shows that highlighting a tab does not switch the
 * content while selecting it does. The third recreates the activity and expects the Shop fragment
 * and its store list back.
 */
package com.elvetro.nElvetro.app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.Screens;
import com.elvetro.nElvetro.app.account.AccountInfoFragment;
import com.elvetro.nElvetro.app.cart.CartFragment;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.model.Cart;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import server.StubServer;

/** The main screen: the store list, the bottom bar's tabs, its badges and the pickup strip. */
@RunWith(RobolectricTestRunner.class)
public class StoreListActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void backend() {
        server = TestBackend.server();
    }

    @Test
    public void tabsShowTheirScreensWithTheCartCountAndTheOrderInProgress() {
        server.addUser("start-2@test.example", "secret-2", "Ada", "Start");
        server.addUser("start-3@test.example", "secret-3", "Bob", "Start");
        // This handoff is left open; it is the order the strip must report, even with the
        // cancelled one listed ahead of it.
        server.requestHandoff("start-2@test.example", "start-3@test.example", "fm-001", "fm-apple-1");
        // a later order, cancelled, comes first in the list
        server.setPickupStatus(server.requestHandoff("start-2@test.example", "start-3@test.example", "fm-001", "fm-milk-1"), "cancelled");
        // Robolectric keeps the app's static singletons from test to test: this one is to serve
        // this test's application, as it does in a new process.
        Elvetro.getApp().getScope().inject(CartsPickupsLoader.INSTANCE);
        Screens.settle();
        // A quantity of 2 is what the Cart tab's badge and the cart's "2 items" reflect later in
        // the test.
        addToCart("fm-001", "fm-banana-1", 2);
        Screens.signIn("start-2@test.example", "secret-2");
        Screens.deviceAt(45.5, -122.6);

        StoreListActivity activity = (StoreListActivity) Screens.launch(new Intent(RuntimeEnvironment.getApplication(), StoreListActivity.class));
        View screen = activity.getWindow().getDecorView();
        TestBackend.await(() -> Screens.texts(screen).contains("Order in progress"));
        assertTrue(content(activity) instanceof StoreListFragment);
        assertTrue(Screens.texts(screen).contains("Stores near you"));
        assertTrue(((android.widget.GridView) activity.findViewById(R.id.grid_view)).getCount() > 1);
        // The message argument prints every text on screen if the store is missing.
        assertTrue(Screens.texts(screen), Screens.texts(screen).contains("FreshMart Maple Falls Downtown"));
        // Checks the bar's titles and badges together, in tab order: Cart with 2 and Account with
        // 1.
        assertTrue(Screens.texts(screen).contains("Shop | Map | Cart | 2 | Account | 1 | "));

        Screens.tap(screen, "Map");
        TestBackend.await(() -> content(activity) instanceof StoreMapFragment);
        Screens.tap(screen, "Cart");
        // the tab's MultiCartFragment opens the only cart itself
        TestBackend.await(() -> content(activity) instanceof CartFragment && Screens.texts(screen).contains("2 items"));
        Screens.tap(screen, "Account");
        TestBackend.await(() -> content(activity) instanceof AccountInfoFragment);
        assertTrue(Screens.texts(screen).contains("start-2@test.example"));
        Screens.tap(screen, "Shop");
        TestBackend.await(() -> content(activity) instanceof StoreListFragment);
    }

    @Test
    public void aScreenHighlightingItsTabStaysWhileSelectingTheTabOpensItsScreen() {
        StoreListActivity activity = (StoreListActivity) Screens.launch(new Intent(RuntimeEnvironment.getApplication(), StoreListActivity.class));
        Fragment shown = content(activity);
        ArrayList<View> titles = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(titles, "Account", View.FIND_VIEWS_WITH_TEXT);

        // Index 3 is the Account tab, as the later AccountInfoFragment after setSelection(3)
        // shows.
        activity.selectBottomBarIcon(3); // as a screen of the Account tab does on resume
        long until = System.currentTimeMillis() + 500;
        // Nothing should change, so there is no event to await; a fixed half second gives a wrong
        // fragment switch time to show up.
        TestBackend.await(() -> System.currentTimeMillis() > until);
        // The same instance must still be shown: highlighting alone must not replace the content.
        assertSame(shown, content(activity));
        // The first view found with the text Account must carry the highlight color.
        assertEquals(ContextCompat.getColor(activity, R.color.cs_turquoise_blue), ((TextView) titles.get(0)).getCurrentTextColor());

        activity.setSelection(3); // as a link does
        TestBackend.await(() -> content(activity) instanceof AccountInfoFragment);
    }

    /** Turning the phone rebuilds the main screen with the shop still on it. */
    @Test
    public void turningThePhoneKeepsTheShop() {
        Screens.deviceAt(45.5, -122.6);
        ActivityController<StoreListActivity> controller = Robolectric.buildActivity(StoreListActivity.class).setup();
        TestBackend.await(() -> content(controller.get()) instanceof StoreListFragment);
        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does; the new one must again show the Shop fragment with its list.
        controller.recreate();
        TestBackend.await(() -> content(controller.get()) instanceof StoreListFragment
                && Screens.texts(controller.get().getWindow().getDecorView()).contains("Stores near you"));
    }

    private static Fragment content(StoreListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** What the user put in a cart before signing in, through the app's own client. */
    private static void addToCart(String storeId, String cpin, int quantity) {
        Cart.AddRequest item = new Cart.AddRequest();
        item.cpin = cpin;
        item.quantity = quantity;
        AtomicBoolean added = new AtomicBoolean();
        // The call replies asynchronously, so the flag lets the test wait for success; a failed
        // reply throws an AssertionError that wraps the Retrofit error.
        ElvetroApi.getClient().addToCart(storeId, item, new Callback<Cart>() {
            @Override
            public void success(Cart cart, Response response) {
                added.set(true);
            }

            @Override
            public void failure(RetrofitError error) {
                throw new AssertionError(error);
            }
        });
        TestBackend.await(added::get);
    }
}
