/*
 * Drives the app from the store list to the Account tab and scrolls its list to the last row so
 * the Debug row appears. It taps that row and checks that the recorded intent targets
 * DebugActivity, then launches the intent by hand. On the switches screen, each tap on a switch
 * label must turn the matching flag on the application object from false to true. Both flags are
 * read before their tap, so the test relies on each starting false in this run.
 */
package com.elvetro.nElvetro.app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.Screens;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug switches: opened from the Account tab, read by the app. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    /**
     * Runs once for the whole class, so the backend is up before any activity is launched.
     */
    @BeforeClass
    public static void backend() {
        TestBackend.server();
    }

    @Test
    public void debugRowOpensTheSwitchesThatTheAppReads() {
        Activity main = Screens.launch(new Intent(Elvetro.getApp(), StoreListActivity.class));
        Screens.tap(main.getWindow().getDecorView(), "Account");
        // The tab's content appears after the tap, so the test polls for the list view instead of
        // reading it at once.
        TestBackend.await(() -> main.findViewById(R.id.list_view) != null);
        ListView rows = (ListView) main.findViewById(R.id.list_view);
        rows.setSelection(rows.getCount() - 1); // scrolled to the last row
        // A ListView only creates views for rows near its position, so the Debug text can show up
        // only after the selection moves to the end; the wait polls the window's texts until it
        // does.
        TestBackend.await(() -> Screens.texts(main.getWindow().getDecorView()).contains("Debug"));
        Screens.tap(main.getWindow().getDecorView(), "Debug");
        // Under Robolectric the tap only records the intent; it is read back from the shadow here
        // and launched explicitly below.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), next.getComponent().getClassName());

        View debug = Screens.launch(next).getWindow().getDecorView();
        assertFalse(Elvetro.getApp().isTestCheckout());
        Screens.tap(debug, "Test checkout");
        assertTrue(Elvetro.getApp().isTestCheckout());
        assertFalse(Elvetro.getApp().showExperimentalStores());
        Screens.tap(debug, "Experimental retailers");
        assertTrue(Elvetro.getApp().showExperimentalStores());
    }
}
