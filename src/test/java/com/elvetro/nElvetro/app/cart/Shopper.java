package com.elvetro.nElvetro.app.cart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.Screens;
import com.elvetro.nElvetro.app.shop.ProductDetailActivity;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.content.CartsPickupsLoader;
import com.elvetro.nElvetro.model.CardList;
import com.elvetro.nElvetro.model.TemporaryModelCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a signed-in shopper does: tabs, taps, typing; and reads what the screen shows. */
public final class Shopper {
    public static final String PASSWORD = "secret123";
    private static int sOpened;

    private Shopper() {
    }

    /**
     * Starts the main screen in Maple Falls, where it lists the stores near by, and signs in as a
     * new account with this e-mail.
     */
    public static StoreListActivity open(String email) {
        sOpened = TestBackend.server().requests().size();
        TestBackend.server().addUser(email, PASSWORD, "Pat", "Shopper");
        Screens.deviceAt(45.5, -122.6);
        // Robolectric keeps static state from earlier tests, as one process would: the loader
        // outlives the application it was injected from, the cache holds the last stores, and the
        // order confirmation the last pickup.
        Elvetro.getApp().getScope().inject(CartsPickupsLoader.INSTANCE);
        TemporaryModelCache.INSTANCE.clearCache();
        TemporaryModelCache.INSTANCE.setStores(null);
        ReflectionHelpers.setStaticField(OrderPlacedFragment.class, "mPickup", null);
        StoreListActivity activity = Robolectric.buildActivity(StoreListActivity.class).setup().get();
        until(() -> ((GridView) activity.findViewById(R.id.grid_view)).getCount() > 0);
        CardList.mTemporaryAddress = null;
        Screens.signIn(email, PASSWORD);
        until(() -> !Elvetro.getApp().isFetchingAccount() && !sent("GET", "/api/v2/account").isEmpty());
        return activity;
    }

    /** Opens the product's page from the store and taps its add button. */
    public static void add(Activity from, String storeId, String cpin) {
        Intent intent = new Intent(from, ProductDetailActivity.class)
                .putExtra("com.elvetro.EXTRA_STORE_ID", storeId)
                .putExtra("com.elvetro.EXTRA_PRODUCT_ID", cpin);
        Activity page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        until(() -> page.findViewById(R.id.button_add) != null && page.findViewById(R.id.button_add).isShown());
        int before = sent("POST", "/api/v3/cart-pickups/" + storeId + "/items").size();
        page.findViewById(R.id.button_add).performClick();
        until(() -> sent("POST", "/api/v3/cart-pickups/" + storeId + "/items").size() > before);
        page.finish();
        settle();
    }

    /** The requests with this method and path prefix that reached the server since the app was opened, oldest first. */
    public static List<StubServer.Recorded> sent(String method, String path) {
        List<StubServer.Recorded> all = TestBackend.server().requests();
        List<StubServer.Recorded> out = new ArrayList<>();
        for (StubServer.Recorded r : all.subList(sOpened, all.size())) {
            if (r.method.equals(method) && r.path.startsWith(path)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The body of the latest such request since the app was opened. */
    public static String lastBody(String method, String path) {
        List<StubServer.Recorded> found = sent(method, path);
        return found.isEmpty() ? null : found.get(found.size() - 1).body;
    }

    /** Taps a tab of the bottom bar by its title. */
    public static void tab(StoreListActivity activity, String title) {
        View label = find(activity.getWindow().getDecorView(), title);
        ((View) label.getParent().getParent()).performClick();
        settle();
    }

    /** Runs the main looper, with its clock, until the condition holds: replies come on other threads. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
        settle();
    }

    /** Lets pending replies and redraws finish. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment shown in the main content frame. */
    public static Fragment screen(StoreListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Every text shown on the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The texts shown inside one view. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The shown view whose text is exactly this, else the first one that starts with it. */
    public static TextView find(View root, String text) {
        TextView exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    private static TextView find(View root, String text, boolean exact) {
        if (root.isShown() && root instanceof TextView) {
            String shown = ((TextView) root).getText().toString();
            if (exact ? shown.equals(text) : shown.startsWith(text)) {
                return (TextView) root;
            }
        }
        if (root.isShown() && root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with this text: the view itself, its list row, or the clickable view around it. */
    public static void click(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /**
     * Saves a payment card from the Account tab's Payments screen, billed to a Maple Falls address;
     * an empty expiry leaves a field the card type disables.
     */
    public static void saveCard(StoreListActivity activity, String number, String expiry, String cvv) {
        saveCard(activity, number, expiry, cvv, "");
    }

    /** The same, with this apt or suite typed, where it is not empty. */
    public static void saveCard(StoreListActivity activity, String number, String expiry, String cvv, String aptOrSuite) {
        tab(activity, "Account");
        click(activity, "Payments");
        click(activity, "Add");
        fillCard(activity, number, expiry, cvv, "Maple Falls", "98701");
        if (!aptOrSuite.isEmpty()) {
            type(activity, R.id.edit_apt, aptOrSuite);
        }
        int before = sent("POST", "/api/v1/account/cards").size();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        until(() -> sent("POST", "/api/v1/account/cards").size() > before);
    }

    /** Fills the add-card form. */
    public static void fillCard(Activity activity, String number, String expiry, String cvv, String city, String zip) {
        type(activity, R.id.edit_card_number, number);
        if (!expiry.isEmpty()) {
            type(activity, R.id.edit_expiration, expiry);
            type(activity, R.id.edit_ccv, cvv);
        }
        type(activity, R.id.edit_first_name, "Pat");
        type(activity, R.id.edit_last_name, "Shopper");
        type(activity, R.id.edit_street, "120 Main St");
        type(activity, R.id.edit_city, city);
        type(activity, R.id.edit_zip, zip);
        ((Spinner) activity.findViewById(R.id.edit_state)).setSelection(
                Arrays.asList(activity.getResources().getStringArray(R.array.state_abbr)).indexOf("WA"));
    }

    /** Taps the view with this id on the shown screen. */
    public static void tapId(StoreListActivity activity, int id) {
        screen(activity).getView().findViewById(id).performClick();
        settle();
    }

    /** Types into the shown field with this id, as the keyboard does. */
    public static void type(Activity activity, int id, String text) {
        TextView field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
        settle();
    }

    /** Taps the row of a list that shows this text. */
    public static void clickRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** Taps a RecyclerView row as a finger does: down and up over it. */
    public static void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                settle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** Taps the quantity button of the cart row that shows this product: the quantity screen opens. */
    public static ActivityController<UpdateQuantityActivity> quantity(StoreListActivity activity, String product) {
        ListView list = (ListView) screen(activity).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), product) != null) {
                list.getChildAt(i).findViewById(R.id.btn_cart_item_qty).performClick();
            }
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateQuantityActivity.class, started).setup();
    }

    /** Leaves a screen of its own with Back. */
    public static void back(ActivityController<?> controller) {
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        settle();
    }

    /** The latest toast's text, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
