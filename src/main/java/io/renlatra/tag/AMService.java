/*
 * Handles the alarms that AMReceiver passes on. Daily "ai1" and "ai2" alarms post an activity
 * reminder built from today's pedometer stats, "ble" broadcasts a scan request, and "mu"
 * broadcasts an unmute for the given tag. Each intent is handled on the service's worker thread.
 * onHandleIntent ends every path by releasing the receiver's wake lock through finish, including
 * when no pedometer data is loaded or a step throws.
 */
package io.renlatra.tag;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import io.renlatra.tag.model.pedometer.DayStats;

import java.util.Date;

public class AMService extends IntentService {

    /**
     * Kept so finish can release the wake lock that belongs to the intent being handled.
     */
    Intent lastIntent;

    public AMService() {
        super("AMService");
    }

    /**
     * Posts a maximum-priority notification that cancels itself when tapped, plays the default
     * notification sound if one exists, and opens Main. A later call with the same id replaces it,
     * and any failure is printed and dropped.
     */
    public void showNotification(String title, String content, int id) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(title)
                    .setContentText(content);

            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notificationBuilder.setVisibility(2);

            // The big text style lets the long reminder expand instead of being cut to a single
            // line.
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(content);
            notificationBuilder.setStyle(bigTextStyle);

            notificationBuilder.setAutoCancel(true);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (defaultSoundUri != null) {
                notificationBuilder.setSound(defaultSoundUri);
            }

            Intent notifyIntent = new Intent(getBaseContext(), Main.class);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            notificationManager.notify(id, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        lastIntent = intent;
        try {
            String alarmType = intent.getExtras().getString("type");
            if(alarmType.equals("ai1") || alarmType.equals("ai2")) {
                if(AppUtils.pedometerData == null) {
                    // With no pedometer data loaded there is nothing to report, so the wake lock
                    // is released and no notification is shown.
                    finish();
                    return;
                }
                DayStats todayStats = AppUtils.pedometerData.dayFor(new Date());
                int hours = new Date().getHours();
                // Hours before 12 give the morning greeting and hours after 16 the evening one.
                // Hours 12 through 16 give the afternoon one, so 14 reads as afternoon.
                String greet = getResources().getString(hours < 12 ? R.string.goodmorning : (hours > 16 ? R.string.goodevening : (hours > 22 ? R.string.hello : R.string.goodafternoon)));
                String msg = greet;
                if(todayStats.goalReached == 1) {
                    msg += ", " + getResources().getString(R.string.achievedgoal) + " " + todayStats.target + " " +  getResources().getString(R.string.steps);
                } else {
                    // The streak shown is one more than the stored count, so a stored 3 reads as 4
                    // days. A streak of zero adds nothing to the message.
                    String streak = todayStats.streak > 0 ? ", " + getResources().getString(R.string.fitness_streak) + " " + (todayStats.streak + 1) + " " + getResources().getString(R.string.days) : "";
                    // Progress is walking plus running steps over the target. For example, 3000
                    // walking and 1200 running steps against a 6000 target prints 4200 and
                    // "70.0%".
                    msg += streak + ", " + getResources().getString(R.string.activity_target_msg) + " " + todayStats.target
                            + " " +  getResources().getString(R.string.steps)
                            + getResources().getString(R.string.activity_update_msg) + " "
                            + String.valueOf(todayStats.walkSteps + todayStats.runSteps) + " "
                            + getResources().getString(R.string.steps) + " ("
                            + String.format("%.1f", (float)(todayStats.walkSteps + todayStats.runSteps)*100.0f/todayStats.target)  + "%) " + getResources().getString(R.string.ofyourtarget);
                }

                // The fixed notification id means each new reminder replaces the previous one.
                showNotification(getResources().getString(R.string.activity_reminder), msg, -55562);
            } else if(alarmType.equals("ble")) {
                // The scan is not done here; it is requested by a broadcast to whatever receiver
                // handles this action.
                Intent i = new Intent("io.renlatra.tag.startscan");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendBroadcast(i);
            } else if(alarmType.equals("mu")) {
                Intent i = new Intent("io.renlatra.tag.unmute");
                i.putExtra("tagId", intent.getExtras().getInt("tagId"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendBroadcast(i);
            }
        } catch (Exception e) {
        }

        // Reached after every branch and after any caught exception, so each handled intent
        // releases its wake lock.
        finish();

    }

    /**
     * Releases the wake lock taken by startWakefulService. The IntentService stops itself once
     * every queued intent is handled.
     */
    private void finish() {
        AMReceiver.completeWakefulIntent(lastIntent);
    }
}
