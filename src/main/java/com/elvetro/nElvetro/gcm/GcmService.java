/*
 * Handles cloud messaging intents that GcmReceiver hands over, running as a background
 * IntentService. Registration intents store or clear the device's messaging id through Analytics.
 * Receive intents are recorded as an analytics event and turned into a system notification.
 * Messages with an mp_message extra get a notification that opens LinkHandlerActivity with a crbs
 * URI. Other messages that carry a message extra get a plain notification. The wakeful intent is
 * released in a finally block, even when handling throws.
 */
package com.elvetro.nElvetro.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elvetro.nElvetro.R;
import com.elvetro.nElvetro.analytics.Analytics;
import com.elvetro.nElvetro.app.Elvetro;
import com.elvetro.nElvetro.app.linkhandler.LinkHandlerActivity;
import com.elvetro.nElvetro.model.CartManager;

import javax.inject.Inject;

public class GcmService extends IntentService
{

    /**
     * Filled by the scope injection in onCreate, which runs before onHandleIntent.
     */
    @Inject Analytics mAnalytics;
    @Inject CartManager mCartManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because both handlers use mAnalytics.
        Elvetro.getApp().getScope().inject(this);
    }

    public GcmService()
    {
        // The name is given to the service's worker thread.
        super("GcmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
                handleRegistration(intent);
            else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
                handleMessage(intent);
        } finally {
            // Releases the wake lock the receiver took when starting this service, so it is not
            // held after handling ends.
            GcmReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleRegistration(Intent intent)
    {
        String registration = intent.getStringExtra("registration_id");
        // An error wins even when a registration id is also present.
        if(intent.getStringExtra("error") != null)
        {
            // Registration failed
            Log.e("GcmService", "Error : " + intent.getStringExtra("error"));
        }
        else if(registration != null)
        {
            mAnalytics.setGcmId(registration);
        }
        else if (intent.getStringExtra("unregistered") != null)
        {
            // The unregistered extra only needs to be non-null; its value is ignored.
            mAnalytics.clearGcmId();
        }
        else
        {
            // Reached when the intent has no error, no id and no unregistered flag; the stored id is kept.
            Log.w("GcmService", "Registration intent without id, error or unregistered flag");
        }
    }

    private void handleMessage(Intent intent)
    {
        mAnalytics.segmentEvent("Remote Notification Received");
        Log.d("GcmService", "Elvetro App: Gcm message received:");

        // Without mp_message the plain branch below runs, which posts only when a message extra
        // exists.
        String message = intent.getStringExtra("mp_message");
        if (message == null) {
            Log.d("GcmService", String.format("Mixpanel message is null"));

            Bundle extras = intent.getExtras();
            if (extras.containsKey("message")) {
                String notificationMsg = extras.getString("message", null);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this)
                                .setContentTitle("Elvetro notification")
                                .setSmallIcon(R.drawable.cap_notification_icon)
                                .setContentText(notificationMsg);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Fixed id 1 makes each plain notification replace the previous one; the other
                // branch uses id 0, so the two kinds don't replace each other.
                notificationManager.notify(1, builder.build());
            }
        }
        else {
            PackageManager pm = getPackageManager();
            Intent appIntent = new Intent(this, LinkHandlerActivity.class);
            appIntent.putExtras(new Bundle());

            if (intent.hasExtra("crbs")) {
                appIntent.setData(Uri.parse(intent.getStringExtra("crbs")));
            } else {
                appIntent.setData(Uri.parse("crbs://open"));
            }

            // Stays empty if the package lookup fails, so the notification still posts with a
            // blank title.
            CharSequence contentTitle = "";
            try {
                ApplicationInfo info = pm
                        .getApplicationInfo(getPackageName(), 0);
                contentTitle = pm.getApplicationLabel(info);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("GcmService", "app info", e);
            }

            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead
            // of keeping old ones; FLAG_IMMUTABLE keeps the intent from being changed by whoever
            // fires it.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.notification_large_icon);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.cap_notification_icon)
                    .setTicker(message)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(contentTitle)
                    .setLargeIcon(bm)
                    .setContentText(message)
                    .setContentIntent(contentIntent);

            Notification n;
            // build() exists only from API 16, so older devices use getNotification().
            if (Build.VERSION.SDK_INT < 16) n = builder.getNotification();
            else n = builder.build();
            // Auto-cancel removes the notification once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            // Fixed id 0, so a newer link message replaces the one shown.
            nm.notify(0, n);
        }
    }
}
