package com.elvetro.nElvetro.app.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Screens;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.TemporaryModelCache;
import com.elvetro.nElvetro.model.User;
import com.elvetro.nElvetro.network.ElvetroApi;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import server.StubServer;

/** The app as a user in Maple Falls opens it: what the shop tests start from and look at. */
final class Shop {

    private Shop() {
    }

    /** The main screen at Maple Falls, once the Shop tab shows its stores. */
    static StoreListActivity open() {
        return open(45.5, -122.6);
    }

    /** The main screen at the given place, once the Shop tab shows its stores. */
    static StoreListActivity open(double lat, double lng) {
        TemporaryModelCache.INSTANCE.clearCache();
        TemporaryModelCache.INSTANCE.clearTemporaryStoreCache();
        Screens.deviceAt(lat, lng);
        StoreListActivity activity = Robolectric.buildActivity(StoreListActivity.class).setup().get();
        TestBackend.await(() -> activity.findViewById(R.id.grid_view) != null
                && ((ViewGroup) activity.findViewById(R.id.grid_view)).getChildCount() > 0);
        return activity;
    }

    /** Taps the store of this name in the Shop tab's grid and waits for its screen. */
    static StoreDetailFragment openStore(StoreListActivity activity, String name) {
        GridView grid = activity.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((Store) grid.getAdapter().getItem(i)).getName().equals(name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return await(activity, StoreDetailFragment.class);
    }

    /** A new account with this e-mail, signed in through the app. */
    static User signIn(String email) {
        StubServer server = TestBackend.server();
        server.addUser(email, "secret12", "Sam", "Shopper");
        // The app's first calls, made before it has a session, each open one, and their replies
        // can leave the token of one with the other: the sign-in goes once they are in, with the
        // session alone.
        for (int seen = -1; seen != server.requests().size(); ) {
            seen = server.requests().size();
            long until = System.currentTimeMillis() + 300;
            TestBackend.await(() -> System.currentTimeMillis() > until);
        }
        ElvetroApi.xCsrfToken = "";
        User user = Elvetro.getApp().currentUser();
        user.setEmail(email);
        user.setPassword("secret12");
        user.signIn();
        TestBackend.await(() -> Elvetro.getApp().currentUser().isSignedIn());
        return Elvetro.getApp().currentUser();
    }

    /** Taps a tab of the bottom bar by its title. */
    static void tab(StoreListActivity activity, String title) {
        ((View) withText(activity.getWindow().getDecorView(), title).getParent().getParent()).performClick();
    }

    /** The activity that the given one started last, as the system starts it. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the content frame shows a fragment of this class. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T await(FragmentActivity activity, Class<T> type) {
        TestBackend.await(() -> type.isInstance(shown(activity)) && shown(activity).getView() != null);
        return (T) shown(activity);
    }

    /** The texts of the shown text views under the root, in layout order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** The shown view under the root whose text is this one. */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The product screen that a tap on the product's card among a store's popular products opens. */
    static ProductDetailActivity product(StoreListActivity shop, String store, String name) {
        android.support.v7.widget.RecyclerView rows = openStore(shop, store).mStoreCollection;
        TestBackend.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 2);
        for (int row = 0; withText(rows, name) == null; row++) {
            if (row == rows.getAdapter().getItemCount()) {
                throw new AssertionError("no " + name + " in " + store);
            }
            rows.scrollToPosition(row);
            TestBackend.await(() -> true);
        }
        View card = withText(rows, name);
        while (card.getId() != R.id.itemCard) {
            card = (View) card.getParent();
        }
        card.performClick();
        ProductDetailActivity product = started(shop, ProductDetailActivity.class);
        TestBackend.await(() -> withText(product.findViewById(R.id.content_frame), name) != null);
        return product;
    }
}
