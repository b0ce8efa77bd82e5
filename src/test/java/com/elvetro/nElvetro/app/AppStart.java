/*
 * Walks the launcher's path screen by screen with the Screens helpers: each screen is launched by
 * hand from the intent the previous one started, read through
 * shadowOf(...).getNextStartedActivity(). show numbers its pictures through mScreens, so the files
 * come out in the order the screens were visited. All waiting goes through TestBackend.await,
 * which idles the main looper between checks, so replies handled on the server's threads reach the
 * screens.
 */
package com.elvetro.nElvetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.model.Store;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start, not a test (surefire's run doesn't match its name): the app's first launch
 * from its manifest's launcher, against the server that elvetro.api.url names (start.sh runs
 * stubs/server on port 8090). It prints what each screen shows and writes its picture to
 * target/start-N-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private int mScreens;

    @BeforeClass
    public static void backend() {
        // Starts the stub only when elvetro.api.url is unset; this runs before the app is built,
        // so ElvetroApi's endpoint reads the stub's address when its client is made.
        TestBackend.server();
    }

    @Test
    public void firstLaunch() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity, which Screens.launch creates
        // by its class name.
        Activity intro = Screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(intro, "intro");
        Screens.tap(intro.findViewById(R.id.slide1), "Got it");

        // Tapping "Got it" only records the started intent, so the next screen has to be launched
        // from it here.
        Activity location = Screens.launch(shadowOf(intro).getNextStartedActivity());
        show(location, "location");
        // The user allows the location, and the device knows where it is: near the catalogue's stores.
        Screens.tap(location.getWindow().getDecorView(), "Allow location");
        // The permission request the tap made; its code and names are handed back below, as
        // Android would do.
        ShadowActivity.PermissionsRequest asked = shadowOf(location).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-122.6);
        here.setTime(System.currentTimeMillis());
        // The fix is in place before the result is delivered, so a location is already known when
        // the screen reacts to the grant.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        location.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Activity main = Screens.launch(shadowOf(location).getNextStartedActivity());
        GridView stores = (GridView) main.findViewById(R.id.grid_view);
        // The stores arrive from the server on other threads; await idles the main looper until
        // the grid's adapter has items.
        TestBackend.await(() -> stores.getCount() > 0);
        show(main, "stores");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < stores.getCount(); i++) {
            // The grid's items are Store objects; their names are joined with " | ", as
            // Screens.texts joins texts.
            names.append(((Store) stores.getItemAtPosition(i)).getName()).append(" | ");
        }
        System.out.println("   the grid's stores, each shown by its retailer's logo: " + names);
        // Tabs are found by their visible titles on the whole window; the same activity is drawn
        // again after each tap, under the tab's lower-case name.
        for (String tab : new String[]{"Map", "Cart", "Account"}) {
            Screens.tap(main.getWindow().getDecorView(), tab);
            show(main, tab.toLowerCase());
        }
    }

    /** Gives the screen a moment to get its data, then prints its texts and writes its picture. */
    private void show(Activity activity, String name) throws IOException {
        long until = System.currentTimeMillis() + 1500;
        // A condition on time alone: await keeps idling the looper for the full 1.5 seconds, so
        // late replies can still change the screen.
        TestBackend.await(() -> System.currentTimeMillis() > until);
        View screen = activity.getWindow().getDecorView();
        // The counter goes up before it is used, so the first picture is target/start-1-intro.png.
        String file = "target/start-" + ++mScreens + "-" + name + ".png";
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")\n   " + Screens.texts(screen));
        // Drawn at the decor view's laid-out size, set by the @Config qualifiers: 360 by 640 dp at
        // xhdpi's scale of 2.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
