/*
 * Plays a GCM push from end to end. A signed-in customer with a ready order gets a push, each
 * manifest receiver handles its own copy, and the services they request are run. Exactly one
 * notification must then appear, and its tap goes through LinkHandlerActivity to the running
 * StoreListActivity, which must show the order. Customer drives the app for the test: it places
 * orders, signs in, runs requested services and waits; leave() runs after each test.
 */
package com.elvetro.nElvetro.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.elvetro.TestBackend;
import com.elvetro.nElvetro.app.linkhandler.LinkHandlerActivity;
import com.elvetro.nElvetro.app.pickup.Customer;
import com.elvetro.nElvetro.app.pickup.PickupDetailFragment;
import com.elvetro.nElvetro.app.shop.StoreListActivity;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class GcmServiceTest {

    @BeforeClass
    public static void startServer() {
        TestBackend.server();
    }

    @After
    public void leave() {
        Customer.leave();
    }

    @Test
    public void aPushAboutAnOrderShowsANotificationThatOpensTheOrder() throws Exception {
        Customer me = Customer.named("pickup-17@test.example");
        // The order exists and is marked ready on the server before the customer signs in.
        String id = me.order("fm-001", "fm-apple-1", "fm-avocado-1");
        Customer.server().setPickupStatus(id, "ready");
        me.signIn();

        // GCM delivers the push to each receiver of the app's manifest that takes it, each with its
        // own copy (Robolectric's broadcast would share one Intent, which each receiver readdresses);
        // Android then starts the service that a receiver asks for.
        Application app = RuntimeEnvironment.getApplication();
        // The category is the app's package and the link rides in the crbs extra; the notification
        // text is expected to come from mp_message.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("mp_message", "Your order is ready").putExtra("crbs", "crbs://pickups/" + id);
        // The shadow's factory is not accessible, so it is fetched by reflection once and invoked
        // for each receiver, giving each one a fresh pending result as a real broadcast delivery
        // would.
        Method result = ShadowBroadcastPendingResult.class.getDeclaredMethod("create", int.class, String.class, Bundle.class, boolean.class);
        result.setAccessible(true);
        for (ResolveInfo manifest : app.getPackageManager().queryBroadcastReceivers(push, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(manifest.activityInfo.name).newInstance();
            receiver.setPendingResult((BroadcastReceiver.PendingResult) result.invoke(null, 0, null, null, false));
            receiver.onReceive(app, new Intent(push));
        }
        me.runServices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        me.await(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Elvetro", shadowOf(shown).getContentTitle());
        assertEquals("Your order is ready", shadowOf(shown).getContentText());

        // the tap opens the link handler, which hands the link on to the running main screen
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        // The shadow of the notification's pending intent gives the intent it wraps, which must
        // target the link handler.
        assertEquals(LinkHandlerActivity.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(LinkHandlerActivity.class, tapped).setup();
        me.settle();
        // Drains every activity start made so far; only starts aimed at StoreListActivity are
        // handed to the customer's running controller as a new intent, and the others are dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (StoreListActivity.class.getName().equals(started.getComponent().getClassName())) {
                me.controller.newIntent(started);
            }
        }
        // The test ends only once the pickup detail is on top and shows the ready status text.
        me.await(() -> me.top() instanceof PickupDetailFragment && me.shows("Your pickup is ready"));
    }
}
