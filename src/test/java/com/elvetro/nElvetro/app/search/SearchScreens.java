package com.elvetro.nElvetro.app.search;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Screens;
import com.elvetro.nElvetro.app.shop.StoreListActivity;
import com.elvetro.nElvetro.model.Store;
import com.elvetro.nElvetro.model.TemporaryModelCache;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** What the search tests do as a user: start near Maple Falls, open a store, type, read the screen. */
final class SearchScreens {

    /** Starts the main screen with the device at Maple Falls and waits for the nearby stores. */
    static StoreListActivity startNearMapleFalls() {
        // A new process starts with an empty cache; the sandbox keeps statics from test to test.
        TemporaryModelCache.INSTANCE.clearTemporaryStoreCache();
        Screens.deviceAt(45.505, -122.6);
        StoreListActivity activity = Robolectric.buildActivity(StoreListActivity.class).setup().get();
        TestBackend.await(() -> activity.findViewById(R.id.grid_view) != null
                && ((AdapterView<?>) activity.findViewById(R.id.grid_view)).getCount() > 0);
        return activity;
    }

    /** Taps the nearby store or mall with this name. */
    static void openStore(Activity activity, String name) {
        AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getCount(); i++) {
            if (name.equals(((Store) grid.getItemAtPosition(i)).getName())) {
                grid.performItemClick(null, i, i);
            }
        }
        TestBackend.await(() -> activity.findViewById(R.id.edit_search_view) != null);
    }

    /** Touches a search field and returns the search box of the dialog it opens. */
    static SearchView touchSearch(View field) {
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        return searchBox();
    }

    /** The search box of the search dialog shown last. */
    static SearchView searchBox() {
        return (SearchView) ShadowDialog.getLatestDialog().findViewById(R.id.search_bar);
    }

    /** The rows of the search dialog's suggestion list. */
    static List<String> suggestions() {
        ViewGroup list = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.list_search);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return texts(list);
    }

    /** Taps the shown text as Screens.tap does: a button, a check box, a refine group. */
    static void tap(Activity activity, String text) {
        Screens.tap(activity.getWindow().getDecorView(), text);
    }

    /** Whether a view of this type shows under the root. */
    static boolean shows(View root, Class<? extends View> type) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (type.isInstance(root)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every shown text under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    static List<String> screen(Activity activity) {
        return texts(activity.findViewById(R.id.content_frame));
    }

    /** Runs the main looper until a text on the screen matches. */
    static void awaitText(Activity activity, Predicate<String> shown) {
        try {
            TestBackend.await(() -> screen(activity).stream().anyMatch(shown));
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + screen(activity), e);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
