/*
 * Schedules and cancels AlarmManager alarms and, when one fires, passes its type on to AMService
 * under a wake lock. scheduleAlarm and cancelAlarm build the same broadcast intent for a given id,
 * so a cancel matches the earlier schedule. onReceive copies the "type" extra, plus "tagId" for
 * "mu", into the service intent. Ids 1 and 2 repeat daily on wall-clock time, and any other id
 * fires once on elapsed-realtime time.
 */
package io.renlatra.tag;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AMReceiver extends WakefulBroadcastReceiver {

    /**
     * Fetched on first use by either method and reused afterwards.
     */
    AlarmManager alarmManager;
    Context context;

    public AMReceiver() {
    }

    public void scheduleAlarm(Context context, int id, long launchTime)
    {
        this.context = context;
        if(alarmManager == null) {
            this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        Intent intent = new Intent(context, AMReceiver.class);
        // Id 0 maps to "ble", 1 to "ai1", 2 to "ai2" and any other id to "mu". Ids above 1000 also
        // carry the tag number, so id 1007 gives type "mu" with tagId 7.
        intent.putExtra("type", (id == 0 ? "ble" : (id == 1 ? "ai1" : (id == 2 ? "ai2" : "mu"))));
        if(id > 1000)
            intent.putExtra("tagId", id-1000);
        // Both the data URI and the request code hold the id, so each id gets its own
        // PendingIntent rather than replacing another id's alarm.
        intent.setData(Uri.parse("yokyalarm://" + id));
        PendingIntent pIntent = PendingIntent.getBroadcast(context, id, intent, 0);

        // Launch at specific time
        if (id == 1 || id == 2) {
            // Here launchTime is read as wall-clock milliseconds, and the alarm repeats every day
            // from then on.
            this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, launchTime, AlarmManager.INTERVAL_DAY, pIntent);
        } else {
            // For the other ids launchTime is measured since boot. The setter is chosen by API
            // level, and on M and later the alarm fires exactly even while the device is idle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, launchTime, pIntent);
                } else {
                    this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, launchTime, pIntent);
                }
            } else {
                this.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, launchTime, pIntent);
            }
        }

    }

    public void cancelAlarm(Context context, int id)
    {
        this.context = context;
        try {
            if (this.alarmManager == null) {
                this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            }

            Intent intent = new Intent(context, AMReceiver.class);
            intent.putExtra("type", (id == 0 ? "ble" : (id == 1 ? "ai1" : (id == 2 ? "ai2" : "mu"))));
            if(id > 1000)
                intent.putExtra("tagId", id-1000);
            intent.setData(Uri.parse("yokyalarm://" + id));
            // Rebuilding the intent with the same id, data and extras gives a PendingIntent that
            // matches the scheduled one, which cancel needs.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            this.alarmManager.cancel(pIntent);

        } catch (Exception e) {

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("type")) {

            Intent serviceIntent = new Intent(context, AMService.class);
            String alarmType = intent.getExtras().getString("type");
            serviceIntent.putExtra("type", alarmType);
            if (alarmType != null && alarmType.equals("mu")) {
                serviceIntent.putExtra("tagId", intent.getExtras().getInt("tagId"));
            }

            // The wake lock taken here is held until AMService calls completeWakefulIntent with
            // this intent.
            startWakefulService(context, serviceIntent);

            setResultCode(Activity.RESULT_OK);
        }
    }
}
