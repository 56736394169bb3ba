/*
 * Robolectric tests that drive the whole app from the outside. Each test usually stores a
 * signed-in account in the app's preferences, starts Main, lets a StandInTag connect, then clicks
 * views and dialog buttons. It then waits with until(...) for the results at the tag, in
 * preferences, notifications, alarms, jobs and started activities. The private helpers below read
 * those results back: lastSettings for the newest 0x13 frame, alarm and reminderAt for AMReceiver
 * alarms, tutorialPage and dialogView for views on show. Helpers that read views need the Main
 * that connected() or start() puts in m.
 */
package io.renlatra.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import io.renlatra.tag.device.StandInTag;
import io.renlatra.tag.frags.views.AlertsFragment;
import io.renlatra.tag.frags.views.MapFragment;
import io.renlatra.tag.frags.views.PedoTargetView;
import io.renlatra.tag.model.PedoDbHelper;
import io.renlatra.tag.model.pedometer.DayStats;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** J20 pedometer, J21 tag settings, J23 tutorial, J32 system prompts, J33 background, J34 firmware notice. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
    /**
     * A new AppHarness is built for each test; the helpers reach the app context, its preferences
     * and its dialogs through it.
     */
    AppHarness h;
    /**
     * The Main activity under test. It stays null until connected() or a test assigns the result
     * of start(), so view helpers must run after that.
     */
    Main m;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        h.battery(0);
        // the app's tones play
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failed assertion or timed-out wait too, so the harness is
        // stopped either way.
        h.stop();
    }

    @Test
    public void pedometerModeCountsTheBandsStepsAndSendsItsSettings() throws Exception {
        StandInTag band = connected();
        panel(R.id.barMode);
        m.findViewById(R.id.topPedo).performClick();
        h.until("mode 2 written to the band", () -> lastSettings(band)[13] == 2);
        h.until("the first-visit prompt", () -> h.dialogText() != null);
        // Dialogs are compared as "title|message", the form dialogText returns.
        assertEquals(h.text(R.string.pedosettings) + "|" + h.text(R.string.pedoinitmsg), h.dialogText());
        // The first-visit prompt must be closed so that later waits on dialogText != null only see
        // dialogs that appear afterwards.
        h.tapDialog(R.id.negativeBtn);

        // a day packet (all steps, run steps, walk and run metres, run and all seconds) reopens the panel with the day
        Object before = m.getSupportFragmentManager().findFragmentByTag("set");
        // Wrapped in until so the send is retried until it reports success. The day id is today's
        // epoch day, followed by 4500 steps, 300 run steps, 2800 and 400 metres, and 600 and 3000
        // seconds.
        h.until("the day packet sent", () -> band.sendPedometerDay((int) LocalDate.now().toEpochDay(), 4500, 300, 2800, 400, 600, 3000));
        // The "set" fragment must be a different object from the one captured before the packet,
        // which shows the page was rebuilt. The ring's walk plus run steps must then add up to the
        // packet's 4500.
        h.until("the steps on the reopened pedometer page", () -> {
            PedoTargetView ring = m.findViewById(R.id.mainPTL);
            return m.getSupportFragmentManager().findFragmentByTag("set") != before && ring != null
                    && ring.stats != null && ring.stats.walkSteps + ring.stats.runSteps == 4500;
        });
        View intensity = m.findViewById(R.id.pil);
        // Run share of the day: 600 s / 3000 s = 0.2, shown as 20 percent.
        assertEquals(20f, (float) ReflectionHelpers.<Float>getField(intensity, "percent"), 0);          // 600 s of 3000 s run
        // 3000 s / 60 gives the 50 minutes on screen.
        assertEquals(3000, (int) ReflectionHelpers.<Integer>getField(intensity, "totalSeconds"));  // shown as 50 minutes
        List<Float> bars = ReflectionHelpers.getField(m.findViewById(R.id.ptl), "barValues");
        // Walk time is 3000 − 600 = 2400 s, which is 40 minutes; run time is 600 s, which is 10
        // minutes. Only the first two bars, today's, are checked.
        assertEquals(Arrays.asList(40f, 10f), bars.subList(0, 2));  // the day's walk and run minutes, first

        m.findViewById(R.id.pedSettingBtn).performClick();
        // Gives the settings page time to open before its rows are clicked.
        h.idle(600);
        m.findViewById(R.id.psAutoTargetCon).performClick();
        m.findViewById(R.id.psTargetCon).performClick();
        // enter waits for the input dialog, types the value and confirms. The 8000 is read back
        // from psTarget below.
        enter("8000");
        m.findViewById(R.id.psTime1Con).performClick();
        // The picker's 7:15 comes back in the row as "07:15 AM" and later as the reminder alarm's
        // hour and minute.
        pickTime(7, 15);
        m.findViewById(R.id.psHeightCon).performClick();
        enter("300");
        // A height of 300 is refused with the height error dialog, and the stored pedometer height
        // stays unchanged.
        assertEquals(h.text(R.string.height_err_tit) + "|" + h.text(R.string.height_err_msg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        assertTrue(AppUtils.pedometerData.height != 300);
        m.findViewById(R.id.psHeightCon).performClick();
        enter("180");
        m.findViewById(R.id.psWeightCon).performClick();
        enter("70");
        assertEquals("8000", text(R.id.psTarget));
        assertEquals("07:15 AM", text(R.id.psTime1));
        m.findViewById(R.id.closepedo).performClick();
        // Closing the panel is followed by a wait for two results: the saved "pedometer" JSON
        // holding height 180, and alarm id 1 due at 07:15 in the local calendar.
        h.until("the service saved the settings and set the morning reminder", () ->
                prefs().getString("pedometer", "").contains("\"height\":180")
                        && reminderAt(1) != null && reminderAt(1).get(Calendar.HOUR_OF_DAY) == 7 && reminderAt(1).get(Calendar.MINUTE) == 15);

        // the reminder alarm goes off: AMReceiver hands it to AMService, which shows the day's progress
        shadowOf(h.app).clearStartedServices();
        // Sending the alarm's PendingIntent directly takes the place of waiting for 07:15.
        // Clearing started services first means the next started service is the one this alarm
        // produced.
        alarm(1).operation.send();
        h.idle(100);
        Intent reminder = shadowOf(h.app).getNextStartedService();
        assertEquals("ai1", reminder.getStringExtra("type"));
        // The recorded intent is handed to a Robolectric-built AMService, so the reminder is
        // handled with the same extras AMReceiver produced.
        Robolectric.buildService(AMService.class, reminder).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification text must hold both the 8000 target set above and the 4500 steps from
        // today's packet.
        h.until("the reminder notification", () -> shadowOf(nm).getNotification(-55562) != null);
        String msg = shadowOf(shadowOf(nm).getNotification(-55562)).getContentText().toString();
        assertTrue(msg, msg.contains("8000") && msg.contains("4500"));

        // on a phone set to Persian, the band sends a day from three days back: all run, 10 walk metres in no walk time
        Locale locale = Locale.getDefault();
        // The locale is restored in finally, so a failed wait cannot leave Persian as the default
        // for later tests.
        Locale.setDefault(new Locale("fa"));
        try {
            // Three days back is today's epoch day minus 3.
            int day = (int) LocalDate.now().minusDays(3).toEpochDay();
            // All 1200 steps are run steps, with 10 walk metres, 900 run metres and 600 of 600
            // seconds run. Walk time is therefore 600 − 600 = 0 while walk metres are 10.
            h.until("the older day packet sent", () -> band.sendPedometerDay(day, 1200, 1200, 10, 900, 600, 600));
            // The database row, found by day id with its 1200 run steps, shows that the packet was
            // stored rather than only shown.
            h.until("the older day stored", () -> PedoDbHelper.getInstance(h.app).loadRecords().stream()
                    .anyMatch(d -> d.dayId == day && d.runSteps == 1200));
        } finally {
            Locale.setDefault(locale);
        }
        // An older day arriving after today's must still leave dayList in strictly rising dayId
        // order. With zero or one day, the loop checks nothing.
        List<DayStats> days = AppUtils.pedometerData.dayList;
        for (int i = 1; i < days.size(); i++)
            assertTrue("days in order", days.get(i - 1).dayId < days.get(i).dayId);
    }

    @Test
    public void tagSettingsReachTheServiceAndTheTag() throws Exception {
        // The account has one saved place, locId 3, whose wifiNames lists "HomeNet00:11".
        JSONObject acc = account().put("locations", new JSONArray().put(new JSONObject().put("locName", "Home")
                .put("locLat", 51.5).put("locLng", -0.1).put("locId", 3).put("wifiNames", new JSONArray().put("HomeNet00:11"))));
        // The preference keyed by the Wi-Fi name maps it to locId "3". Clearing Wi-Fi must remove
        // both this key and the account's list.
        prefs().edit().putString("HomeNet00:11", "3").commit();
        StandInTag tag = connected(acc);
        panel(R.id.barSetting);
        m.findViewById(R.id.useProxBeepCon).performClick();
        // Byte 12 of the settings frame carries the proximity beep; 0 means off.
        h.until("proximity beep off written to the tag", () -> lastSettings(tag)[12] == 0);
        // These three toggles are checked together later, in the saved "user" JSON: reconnectAlert
        // 1, forceSound −1, enableCGPS 1.
        m.findViewById(R.id.reconnectAlertCon).performClick();
        m.findViewById(R.id.forceSoundCon).performClick();
        m.findViewById(R.id.crowdgpscon).performClick();
        h.until("the crowd GPS dialog", () -> h.dialogText() != null);
        assertEquals(h.text(R.string.crowdgps) + "|" + h.text(R.string.crowdgpsmsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        assertEquals(h.text(R.string.enabled), text(R.id.crowdgps));
        m.findViewById(R.id.topOthers).performClick();
        // Lets the "others" page open before clearwifi is clicked.
        h.idle(600);
        m.findViewById(R.id.clearwifi).performClick();
        h.until("the cleared dialog", () -> h.dialogText() != null);
        assertEquals(h.text(R.string.clearedwifi) + "|" + h.text(R.string.clearedwifimsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        // One wait covers both the saved toggle values and the Wi-Fi place being forgotten, in the
        // JSON and in the separate preference key.
        h.until("the service saved the settings and forgot the Wi-Fi place", () -> {
            String saved = prefs().getString("user", "");
            return saved.contains("\"reconnectAlert\":1") && saved.contains("\"forceSound\":-1")
                    && saved.contains("\"enableCGPS\":1") && saved.contains("\"wifiNames\":[]") && !prefs().contains("HomeNet00:11");
        });

        m.findViewById(R.id.factoryreset).performClick();
        h.until("the reset confirmation", () -> h.dialogText() != null);
        assertEquals(h.text(R.string.confirmreset) + "|" + h.text(R.string.confirmresetmsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        // The reset command is matched byte for byte as 0x0a, 1, 0, 0, 0 among everything written
        // to the tag.
        h.until("the reset frame at the tag", () -> tag.written().stream().anyMatch(f -> Arrays.equals(f, new byte[] {0x0a, 1, 0, 0, 0})));

        // Each pair is a view id and an index into the URL array below. getNextStartedActivity
        // consumes the started activities in click order, so each click is matched to its own
        // ACTION_VIEW intent.
        for (int[] link : new int[][] {{R.id.privacy, 0}, {R.id.terms, 1}, {R.id.ratebutton, 2}, {R.id.batterylevel, 3}}) {
            m.findViewById(link[0]).performClick();
            Intent opened = shadowOf(m).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(new String[] {"https://findit.example/#privacy", "https://findit.example/#terms",
                    "market://details?id=io.renlatra.tag", "https://findit.example/#support_tag_battery"}[link[1]], opened.getDataString());
        }

        // Once the tag is out of range and its status is 0, the same reset click must show the
        // not-connected dialog instead of the confirmation.
        tag.leaveRange();
        h.until("the tag disconnected", () -> AppUtils.account.tags.get(0).status == 0);
        m.findViewById(R.id.factoryreset).performClick();
        h.until("the not-connected dialog", () -> h.dialogText() != null);
        assertEquals(h.text(R.string.notconnected) + "|" + h.text(R.string.notconnectedmsg2), h.dialogText());
    }

    @Test
    public void firstNamingShowsTheTutorialWhoseTogglesReachTheTag() throws Exception {
        StandInTag tag = connected();
        // Naming the tag for the first time starts the tutorial and stores "showedTutorial" as
        // "yes".
        m.findViewById(R.id.tagName).performClick();
        enter("my band");
        h.until("the tutorial's first page", () -> tutorialPage(1) != null);
        assertEquals("yes", prefs().getString("showedTutorial", null));
        // The page title is the first child of the page's first child.
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) tutorialPage(1)).getChildAt(0)).getChildAt(0);
        // The text is read from the title's layout, so the spans actually applied to it are
        // checked.
        Spanned shown = (Spanned) title.getLayout().getText();
        assertEquals(h.text(R.string.settit1).toUpperCase(), shown.toString());
        // Any ScaleXSpan may start only on a non-letter, so no letter of the upper-cased title is
        // drawn narrower.
        for (ScaleXSpan narrow : shown.getSpans(0, shown.length(), ScaleXSpan.class))   // every letter at full width
            assertTrue(!Character.isLetter(shown.charAt(shown.getSpanStart(narrow))));
        // Pages 1 to 7 each go forward with their Next button. Pages 4, 5 and 7 first press their
        // toggle and wait for it at the tag: byte 12 beep, bytes 1 and 3 alerts, byte 13 mode.
        for (int page = 1; page < 8; page++) {
            if (page == 4) {
                tutorialPage(4).findViewWithTag("btn4").performClick();
                h.until("proximity beep off written to the tag", () -> lastSettings(tag)[12] == 0);
            } else if (page == 5) {
                tutorialPage(5).findViewWithTag("btn5").performClick();
                h.until("alerts off written to the tag", () -> lastSettings(tag)[1] == 0 && lastSettings(tag)[3] == 0);
            } else if (page == 7) {
                tutorialPage(7).findViewWithTag("btn7").performClick();
                h.until("pedometer mode written to the tag", () -> lastSettings(tag)[13] == 2);
            }
            // The Next button is the last touchable whose class is exactly Button, so subclasses
            // are skipped. If there is none, next stays null and the click below throws.
            Button next = null;
            for (View v : tutorialPage(page).getTouchables())
                if (v.getClass() == Button.class)
                    next = (Button) v;
            next.performClick();
            h.idle(500);
            assertNotNull("page " + (page + 1), tutorialPage(page + 1));
        }
        // The last page's button ends the tutorial: the hold view is gone and the map fragment is
        // in place.
        tutorialPage(8).findViewWithTag("btn8").performClick();
        h.idle(1000);
        assertEquals(View.GONE, m.findViewById(R.id.tutorialHold).getVisibility());
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("set") instanceof MapFragment);
    }

    @Test
    public void systemPromptsAskForLocationPermissionLocationAndBluetooth() throws Exception {
        // Location is denied before Main starts, so the permission prompt comes up on launch.
        shadowOf(h.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs().edit().putString("user", account().toString()).putString("showedTutorial", "yes").commit();  // resume closes its dialogs
        // 5.2 s of clock must pass before start, the wait startScan keeps after boot.
        h.idle(5200);
        m = h.start();
        h.until("the location permission prompt", () -> h.dialogText() != null);
        assertEquals(h.text(R.string.locationservices) + "|" + h.text(R.string.locationservicesmsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        // The positive button must request code 101 with fine location first. The test then grants
        // the permissions and delivers the result itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(m).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(h.app).grantPermissions(asked.requestedPermissions);
        m.onRequestPermissionsResult(101, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The grant is recorded as "yes" in preferences.
        assertEquals("yes", prefs().getString("gotLocationPermission", null));

        // Switching off the shadow's location and both providers is what turns Main's
        // locationEnabled flag from true to false.
        h.until("location on, as the service sees it", () -> m.locationEnabled);
        LocationManager lm = (LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        h.until("location off, as the service sees it", () -> !m.locationEnabled);
        // With location off, opening the location panel prompts, and the positive button opens the
        // system location settings.
        panel(R.id.barLoc);
        h.until("the location-off prompt", () -> h.dialogText() != null);
        assertEquals(h.text(R.string.noloctitle) + "|" + h.text(R.string.nolocmsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());

        // The adapter state is set off and the STATE_OFF broadcast is sent too; the wait checks
        // that Main's bleEnabled follows.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        h.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        h.until("Bluetooth off, as Main hears it", () -> !m.bleEnabled);
        // Main opened anew asks its daily checks on resume: Bluetooth off first, then location off
        h.main.pause().stop().destroy();
        // A fresh Main replaces m. Its resume shows the Bluetooth prompt first, and only after a
        // pause and resume the location prompt.
        m = h.start();
        h.until("the daily Bluetooth prompt", () -> (h.text(R.string.nobletitle) + "|" + h.text(R.string.noblemsg)).equals(h.dialogText()));
        h.tapDialog(R.id.negativeBtn);
        h.main.pause().resume();
        h.until("the daily location-off prompt", () -> (h.text(R.string.noloctitle) + "|" + h.text(R.string.nolocmsg)).equals(h.dialogText()));
        h.tapDialog(R.id.negativeBtn);

        // The subtitle click prompts for Bluetooth, and the positive button ends with the adapter
        // enabled again.
        m.findViewById(R.id.subtitlecon).performClick();
        h.until("the Bluetooth prompt", () -> h.dialogText() != null);
        assertEquals(h.text(R.string.nobletitle) + "|" + h.text(R.string.noblemsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        h.until("Bluetooth turned on by the service", adapter::isEnabled);

        // on the makers it names, each scan without a tag's advert restarts Bluetooth; the fifth restart is told
        ShadowBuild.setManufacturer("OnePlus");
        // Each STATE_ON broadcast is followed by the adapter going off, a restart, with no dialog
        // for restarts 1 to 4. STATE_OFF then lets it come back on.
        for (int restart = 1; restart <= 5; restart++) {
            h.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            h.until("Bluetooth restart " + restart, () -> !adapter.isEnabled());
            assertTrue(h.dialogText() == null || restart == 5);
            h.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            h.until("Bluetooth turned back on by the service", adapter::isEnabled);
        }
        // After the fifth restart the Bluetooth error prompt must be on show.
        h.until("the Bluetooth error prompt", () -> (h.text(R.string.bleerror) + "|" + h.text(R.string.bleerrormsg)).equals(h.dialogText()));
    }

    /** J32 still: the safe-place suggestion needs five separations, so it has its own test. */
    @Test
    public void theFifthSeparationAlertOfADaySuggestsASafePlace() throws Exception {
        // Each pass waits for a new audio focus request object, a new alarm, compared with the one
        // captured before the tag left range.
        StandInTag tag = connected();
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        for (int alert = 1; alert <= 5; alert++) {
            // From the second alert on, the tag must reconnect first, or it could not leave range
            // again.
            if (alert > 1)
                reconnect(tag);
            Object before = shadowOf(audio).getLastAudioFocusRequest();
            tag.leaveRange();
            h.until("the tag out of range", () -> AppUtils.account.tags.get(0).status == 0);
            // A real sleep and then 6 s of clock both pass before the alarm wait.
            Thread.sleep(300);
            h.idle(6000);
            h.until("the separation alarm " + alert, () -> shadowOf(audio).getLastAudioFocusRequest() != before);
        }
        // After five alarms the suggestion dialog comes up, and its positive button opens the
        // alerts fragment.
        h.until("the safe-place suggestion", () -> h.dialogText() != null);
        assertEquals(h.text(R.string.toomanytit) + "|" + h.text(R.string.toomanymsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("set") instanceof AlertsFragment);
    }

    @Test
    public void inTheBackgroundBootAndJobsStartTheServiceAndItsScans() throws Exception {
        // Only the saved account is stored; no Main is started, so everything below comes from
        // broadcasts, jobs and alarms.
        prefs().edit().putString("user", account().toString()).commit();
        h.idle(5200);
        // Boot completion must start LeService. The recorded intent is then built into a running
        // service and kept in the harness.
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        h.idle(100);
        Intent started = shadowOf(h.app).getNextStartedService();
        assertEquals(LeService.class.getName(), started.getComponent().getClassName());
        h.service = Robolectric.buildService(LeService.class, started).create().startCommand(0, 1);
        // The job service's start with a null job must also start LeService.
        Robolectric.buildService(LeJobService.class).create().get().onStartJob(null);
        assertEquals(LeService.class.getName(), shadowOf(h.app).getNextStartedService().getComponent().getClassName());

        // the service's own scan ends and it leaves the next one to the LeScanService job
        JobScheduler jobs = (JobScheduler) h.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The service's first scan stops after about 5.5 s. Job −1123, handled by LeScanService,
        // is then left pending with no scan active.
        h.until("the first scan", () -> scans() > 0);
        h.idle(5500);
        h.until("the scan job scheduled", () -> scans() == 0 && shadowOf(jobs).getPendingJob(-1123) != null);
        assertEquals(LeScanService.class.getName(), shadowOf(jobs).getPendingJob(-1123).getService().getClassName());
        // Running that job's start must begin a new scan.
        Robolectric.buildService(LeScanService.class).create().get().onStartJob(null);
        h.until("a scan started by the job", () -> scans() > 0);

        // the "ble" alarm goes the same way through AMReceiver and AMService
        h.idle(5500);
        h.until("the scan over", () -> scans() == 0);
        // Alarm id 0 is scheduled 1 s ahead and then fired directly. Its started service must
        // carry type "ble" and, in AMService, start a scan.
        new AMReceiver().scheduleAlarm(h.app, 0, SystemClock.elapsedRealtime() + 1000);
        shadowOf(h.app).clearStartedServices();
        alarm(0).operation.send();
        h.idle(100);
        Intent alarmed = shadowOf(h.app).getNextStartedService();
        assertEquals("ble", alarmed.getStringExtra("type"));
        Robolectric.buildService(AMService.class, alarmed).create().startCommand(0, 1);
        h.until("a scan started by the alarm", () -> scans() > 0);
    }

    /** J34: nothing in the app starts an update; the Nordic service, created as Android does, has its notification open Main. */
    @Test
    public void firmwareUpdateNoticeOpensMain() {
        // The firmware-update notification opens Main.
        assertEquals(Main.class, Robolectric.buildService(DfuService.class).create().get().getNotificationTarget());
    }

    // ---- steps ----

    /** A saved account (gidaUserId 1, userToken 5) with one tag, 7, at the stand-in's address. */
    private JSONObject account() throws Exception {
        JSONObject tag = new JSONObject().put("name", "Band").put("tagId", 7).put("userToken", "5")
                .put("address", "AA:BB:CC:DD:EE:07");
        return new JSONObject().put("name", "Ann").put("email", "a@x.io").put("gidaUserId", "1")
                .put("userToken", "5").put("deviceNum", 9).put("yokyList", new JSONArray().put(tag));
    }

    private StandInTag connected() throws Exception {
        // Uses the default account with its one tag.
        return connected(account());
    }

    /**
     * Signs in with this saved account, then lets the stand-in, advertising as a plain tag (mode 0), connect. The
     * clock first passes the 5.2 s that startScan waits after boot, which a phone's clock has long passed.
     */
    private StandInTag connected(JSONObject acc) throws Exception {
        // The account must be saved before start so Main opens signed in.
        prefs().edit().putString("user", acc.toString()).commit();
        StandInTag band = new StandInTag("AA:BB:CC:DD:EE:07");
        band.mode = 0;
        // 5.2 s of clock passes before Main starts, so the service may scan at once.
        h.idle(5200);
        m = h.start();
        // advertiseOwned is retried until it reports above zero, which is read as the service
        // scanning.
        h.until("the service scanning", () -> band.advertiseOwned("5", 7) > 0);
        // Connected counts only once the tag has a settings frame, first byte 0x13. The extra 2 s
        // lets the rest of the connection finish.
        h.until("the tag connected", () -> band.isConnected() && lastSettings(band)[0] == 0x13);
        h.idle(2000);
        return band;
    }

    private SharedPreferences prefs() {
        // The same preferences file holds "user", "pedometer", "showedTutorial" and the Wi-Fi
        // keys.
        return h.app.getSharedPreferences("io.renlatra.tag.sferp", 0);
    }

    /** The tag comes back in range and the service connects it again. */
    private void reconnect(StandInTag tag) throws InterruptedException {
        // Counting frames first means the 0x13 check must come from a frame written on this
        // connection, not the last one, and status must be back to 1.
        int frames = tag.written().size();
        h.until("the service scanning", () -> tag.advertiseOwned("5", 7) > 0);
        h.until("the tag connected again", () -> tag.isConnected() && tag.written().size() > frames
                && lastSettings(tag)[0] == 0x13 && AppUtils.account.tags.get(0).status == 1);
    }

    /** Bluetooth LE scans running now. */
    private int scans() {
        // The count comes from the shadow LE scanner's active scans.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /** The tutorial page (1..8) on show, or null. */
    private View tutorialPage(int page) {
        View hold = m.findViewById(R.id.tutorialHold);
        // Returns null whenever the tutorial hold is not visible. Pages are found by the tags
        // "sv1" to "sv8".
        return hold.getVisibility() == View.VISIBLE ? hold.findViewWithTag("sv" + page) : null;
    }

    /** Types into the input dialog Main shows and taps its positive button. */
    private void enter(String value) throws InterruptedException {
        // Waits for a dialog whose input field is visible, not just any dialog.
        h.until("the input dialog", () -> h.dialogText() != null && dialogView(R.id.info_input).getVisibility() == View.VISIBLE);
        ((EditText) dialogView(R.id.info_input)).setText(value);
        h.tapDialog(R.id.positiveBtn);
    }

    /** Sets the time picker stand-in's time and taps OK. */
    private void pickTime(int hour, int minute) {
        h.idle(500);
        // The time picker lives in the platform fragment manager, unlike the support "dialog"
        // fragment that dialogView reads.
        AlertDialog d = (AlertDialog) ((DialogFragment) m.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        TimePicker picker = find(d.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle(500);
    }

    /**
     * Depth-first search in child order, the root included. It returns the first match, or null
     * once every branch is empty.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The AMReceiver alarm with this id (0 scan, 1 and 2 the pedometer reminders), or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        AlarmManager am = (AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (("yokyalarm://" + id).equals(String.valueOf(shadowOf(a.operation).getSavedIntent().getData())))
                return a;
        return null;
    }

    /** When the daily reminder with this alarm id goes off next, or null. */
    private Calendar reminderAt(int id) {
        // alarm is looked up twice. The calendar is in the default time zone at the alarm's
        // trigger time.
        if (alarm(id) == null)
            return null;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarm(id).getTriggerAtMs());
        return c;
    }

    private View dialogView(int id) {
        // Input and message dialogs are the support DialogFragment tagged "dialog".
        return ((android.support.v4.app.DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(id);
    }

    private String text(int viewId) {
        return ((TextView) m.findViewById(viewId)).getText().toString();
    }

    /** Taps a bottom-bar icon's parent, which opens its panel. */
    private void panel(int barIcon) {
        ((View) m.findViewById(barIcon).getParent()).performClick();
        // Gives the panel time to open before it is used.
        h.idle(1000);
    }

    /** The last settings frame (0x13) the tag got. */
    private byte[] lastSettings(StandInTag tag) {
        // With no settings frame yet, this returns 15 zero bytes, so checks like [13] == 2 read
        // false instead of throwing. Later frames replace earlier ones.
        byte[] last = new byte[15];
        for (byte[] frame : tag.written())
            if (frame[0] == 0x13)
                last = frame;
        return last;
    }
}
