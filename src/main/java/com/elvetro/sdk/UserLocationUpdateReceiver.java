/*
 * Forwards each broadcast, with its extras, to UserLocationUpdateService through
 * startWakefulService. If the monitoring session allows it, the receiver then sets a one-shot
 * alarm 15 seconds ahead that targets this same receiver. Updates therefore repeat every 15
 * seconds until canSetRepeatingAlarm returns false.
 */
package com.elvetro.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class UserLocationUpdateReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent forwarded = new Intent(context, UserLocationUpdateService.class);
        forwarded.putExtras(intent);
        startWakefulService(context, forwarded);
        if (CSMonitoringSessionImpl.getImpl().canSetRepeatingAlarm()) {
            scheduleAlarm(context, 15, 150);
        }
    }

    private void scheduleAlarm(Context context, int sec, int notifyId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent callBroadcast = new Intent(context, UserLocationUpdateReceiver.class);
        // Request code 150 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new alarm
        // replaces the pending one instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, notifyId, callBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, sec);
        alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), alarmIntent);
    }
}
