package io.renlatra.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import io.renlatra.tag.device.StandInTag;
import io.renlatra.tag.frags.TagFragment;
import io.renlatra.tag.model.TagDevice;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The tag page's own jobs: J8 demo tag, J9 rename, J11 moving between tags, J15 mute, J16 alerts, J17 tones, J18 map, J19 arriving and leaving. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * Built anew per test; owns the server and the Main and LeService controllers.
     */
    AppHarness h;
    Main m;
    /**
     * The newUser answer from signedIn; its userToken ties tags, notifications and advertisements
     * to this account.
     */
    JSONObject user;
    /**
     * Safe places added through places(); signedIn sends them to the server and writes them into
     * the preferences together.
     */
    JSONArray places = new JSONArray();

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        // The Play-services stand-in keeps its fences and listeners in statics, which outlive a test under Robolectric.
        Object provider = ReflectionHelpers.getStaticField(LocationServices.class, "PROVIDER");
        ((List<?>) ReflectionHelpers.getField(provider, "fences")).clear();
        ((List<?>) ReflectionHelpers.getField(provider, "listeners")).clear();
        // Reset along with the lists, so the next test's listener registration starts from
        // nothing.
        ReflectionHelpers.setField(provider, "listening", false);
    }

    @After
    public void tearDown() {
        // Stops the server and clears the AppUtils statics for the next test.
        h.stop();
    }

    @Test
    public void demoTagIsNamedAndTappingPlaceOrTimeSimulatesConnectAndDisconnect() throws Exception {
        signedIn();
        // With no tags, page 0 shows the try-a-demo button.
        h.until("the empty page's try button", () -> view(0, R.id.notagbtn).getVisibility() == View.VISIBLE);
        view(0, R.id.notagbtn).performClick();
        h.idle(300);
        assertEquals(h.text(R.string.notagtit) + "|" + h.text(R.string.notagmsg), h.dialogText());
        // positive2Btn takes the demo; the name dialog follows.
        h.tapDialog(R.id.positive2Btn);
        name("my demo");
        h.until("the demo tag's page", () -> "My Demo".equals(text(0, R.id.tagName)));
        TagDevice demo = AppUtils.account.tags.get(0);
        // The demo tag gets tagId 255.
        assertEquals(255, demo.tagId);
        // Each card line must have a height and lie wholly between the top of the window and the
        // top of the toolbar, that is, not be hidden under the bar.
        int[] bar = new int[2], line = new int[2];
        view(0, R.id.toolbar).getLocationInWindow(bar);
        for (int id : new int[] {R.id.sharedByLabel, R.id.tagLocation, R.id.tagTime, R.id.alertBtnCon}) {   // the card's lines show
            view(0, id).getLocationInWindow(line);
            assertTrue(view(0, id).getHeight() > 0 && line[1] >= 0 && line[1] + view(0, id).getHeight() <= bar[1]);
        }

        // On the demo tag, tapping the place line simulates a connect: status becomes 1 and the
        // subtitle starts with the connected text.
        view(0, R.id.tagLocation).performClick();
        h.until("connected", () -> text(0, R.id.subtitle).startsWith(h.text(R.string.connected)));
        assertEquals(1, demo.status);
        // Tapping the time line simulates the disconnect: status 0 and the subtitle reads
        // searching.
        view(0, R.id.tagTime).performClick();
        h.until("disconnected", () -> demo.status == 0 && text(0, R.id.subtitle).equals(h.text(R.string.searching)));
    }

    @Test
    public void renamingFromThePageAndFromSettingsShowsTheNameAndStoresIt() throws Exception {
        signedIn(tag("Keys", 7));
        view(0, R.id.tagName).performClick();
        name("my wallet");
        h.until("the page's new name", () -> "My Wallet".equals(text(0, R.id.tagName)));
        // The rename must also reach the server's copy, not only the page.
        h.until("the server's copy renamed", () -> "My Wallet".equals(serverTag(0).optString("name")));

        ((View) view(0, R.id.barSetting).getParent()).performClick();
        h.idle(1000);
        // The settings screen's name row opens the same name dialog.
        m.findViewById(R.id.tagNameCon).performClick();
        name("gym bag");
        h.until("the page's new name", () -> "Gym Bag".equals(text(0, R.id.tagName)));
        assertEquals("Gym Bag", AppUtils.account.tags.get(0).name);
        h.until("the server's copy renamed", () -> "Gym Bag".equals(serverTag(0).optString("name")));
    }

    @Test
    public void arrowsTheTagListAndANotificationOpenTheChosenTagsPage() throws Exception {
        signedIn(tag("Keys", 7), tag("Bag", 8));
        // Page 0 shows Bag, although Keys was listed first.
        assertEquals("Bag", text(0, R.id.tagName));
        view(0, R.id.nextBtn).performClick();
        h.idle(1000);
        assertEquals(1, m.pager.getCurrentItem());
        view(1, R.id.prevBtn).performClick();
        h.idle(1000);
        assertEquals(0, m.pager.getCurrentItem());

        view(0, R.id.topMenu).performClick();
        h.idle(1000);
        assertEquals(View.VISIBLE, view(0, R.id.menuCon).getVisibility());
        ListView list = (ListView) view(0, R.id.menuList);
        // Item 1 of the menu list is the second page; choosing it must also hide the menu.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        h.idle(1000);
        assertEquals(1, m.pager.getCurrentItem());
        assertEquals(View.GONE, view(0, R.id.menuCon).getVisibility());

        // Notification ids are -tagId - 5555 (Bag 8 gives -5563, Keys 7 gives -5562), and the tag
        // string is tagId, an underscore, then the user token.
        h.service.get().showNotification(h.text(R.string.app_name), "Bag: " + h.text(R.string.outofrange), -8 - 5555,
                "8_" + user.getString("userToken"), false);
        h.service.get().showNotification(h.text(R.string.app_name), "Keys: " + h.text(R.string.outofrange), -7 - 5555,
                "7_" + user.getString("userToken"), false);
        // Opens Bag's notification, not the last one posted, so the page it leads to is the one
        // showing Bag.
        shadowOf(h.app.getSystemService(NotificationManager.class)).getNotification(-8 - 5555).contentIntent.send();
        Intent opened = shadowOf(h.app).getNextStartedActivity();
        // as Android does: the running Main gets the intent only if it is single-top or single-task (or the intent asks for it)
        int launchMode = h.app.getPackageManager().getActivityInfo(new ComponentName(h.app, Main.class), 0).launchMode;
        assertTrue(launchMode != ActivityInfo.LAUNCH_MULTIPLE || (opened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // Delivers the intent to the running Main, as Android does for the launch mode checked
        // above.
        h.main.newIntent(opened);
        h.idle(1500);
        // Page 0 is Bag's page, so the pager moves back from page 1.
        assertEquals(0, m.pager.getCurrentItem());
    }

    @Test
    public void muteForHalfAnHourIndefinitelyAndUnmuteReachTheTagAndTheMuAlarmUnmutes() throws Exception {
        StandInTag device = connected(tag("Keys", 7));
        TagDevice keys = AppUtils.account.tags.get(0);
        // Row 0 of the mute choices is the half-hour mute.
        pickMute(0);
        // Checked on the latest 0x13 settings frame: byte 1 must be 0 and byte 10 within one of
        // 30, the half hour in minutes.
        h.until("the half-hour mute at the tag", () -> last(device, 0x13)[1] == 0 && Math.abs(last(device, 0x13)[10] - 30) <= 1);
        assertEquals(h.text(R.string.alertspaused), text(0, R.id.alertBtn));
        // The unmute alarm is the one whose intent has the extra type "mu".
        ShadowAlarmManager.ScheduledAlarm mu = muAlarm();
        // It must fall 30 minutes ahead, allowing 90 s for the time the test has run.
        assertEquals(30 * 60000, mu.triggerAtTime - SystemClock.elapsedRealtime(), 90000);
        mu.operation.send();
        h.idle(100);
        // Firing the alarm only asks for AMService; the host's part of starting it is played here.
        startService(AMService.class);
        h.until("the tag unmuted by the alarm", () -> keys.isMuted == 0 && last(device, 0x13)[1] == 1
                && h.text(R.string.alertsactive).equals(text(0, R.id.alertBtn)));

        // Row 4 is the indefinite mute: byte 10 is 0, there is no muteUntil and no unmute alarm.
        pickMute(4);
        h.until("the indefinite mute at the tag", () -> last(device, 0x13)[1] == 0 && last(device, 0x13)[10] == 0);
        assertEquals(null, keys.muteUntil);
        assertEquals(null, muAlarm());
        // Tapping the alert button while muted unmutes.
        view(0, R.id.alertBtnCon).performClick();
        h.until("unmuted at the tag", () -> last(device, 0x13)[1] == 1 && keys.isMuted == 0);
        assertEquals(h.text(R.string.alertsactive), text(0, R.id.alertBtn));
    }

    @Test
    public void aGlobalAndASafePlaceAlertChangeReachTheTag() throws Exception {
        // Home carries locId 77 and the tag has alert settings for place 77, so arriving at home
        // switches to those settings.
        StandInTag device = connected(tag("Keys", 7).put("locationSettings", new JSONArray().put(alerts(77))), home());
        ((View) view(0, R.id.barAlert).getParent()).performClick();
        h.idle(1000);
        pick(m.findViewById(R.id.alertsCon).findViewWithTag("-1_0"), 2); // phone alert only
        // The global change is checked on the frame as written: byte 1 becomes 0 and byte 3
        // becomes 1.
        h.until("the global change at the tag", () -> last(device, 0x13)[1] == 0 && last(device, 0x13)[3] == 1);

        // A fix at home's own coordinates, so inside its fence.
        crossFence(52.52, 13.405);
        // Home's settings have tagAlert 1, so byte 1 goes back to 1.
        h.until("home's settings at the tag", () -> last(device, 0x13)[1] == 1);
        pick(m.findViewById(R.id.alertsCon).findViewWithTag("0_1"), 2); // loud
        // The loud choice writes 3 into byte 2 and stores alertVolume 3 for the place.
        h.until("home's new volume at the tag", () -> last(device, 0x13)[2] == 3);
        assertEquals(3, AppUtils.account.tags.get(0).locationSettings.get(0).alertVolume);
    }

    @Test
    public void tonesPreviewOnTheTagAndThePhoneAndTheSavedToneReachesTheTag() throws Exception {
        StandInTag device = connected(tag("Keys", 7));
        ((View) view(0, R.id.barTones).getParent()).performClick();
        h.idle(1000);
        m.findViewById(R.id.tt1hold).performClick();
        ((ViewGroup) m.findViewById(R.id.selectionCon)).getChildAt(2).performClick(); // Find me
        // A preview is sent as its own 0x12 frame, apart from the 0x13 settings.
        h.until("the preview at the tag", () -> last(device, 0x12) != null);
        // The exact bytes of the Find me preview frame.
        assertArrayEquals(new byte[] {0x12, 3, 10, 2}, last(device, 0x12));
        m.findViewById(R.id.savetone).performClick();
        // Saving writes the tone into byte 4 of the next settings frame.
        h.until("the saved tone at the tag", () -> last(device, 0x13)[4] == 3);

        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the app creates, so the preview can be checked for playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Uri chime = Uri.parse("android.resource://io.renlatra.tag/raw/chime");
        // Gives the chime resource a 3000 ms duration, so the shadow player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.app, chime), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Switches the tones screen from the tag's tones to the phone's.
        m.findViewById(R.id.topPhone).performClick();
        h.idle(500);
        m.findViewById(R.id.tp1hold).performClick();
        ((ViewGroup) m.findViewById(R.id.selectionCon)).getChildAt(1).performClick(); // Chime
        h.until("the preview on the phone", () -> !players.isEmpty() && players.get(0).isPlaying());
        m.findViewById(R.id.savetone).performClick();
        // Saving stores "chime" and stops the preview.
        h.until("the phone tone saved and the preview stopped", () -> "chime".equals(AppUtils.account.tags.get(0).phoneAlertTone)
                && !players.get(0).isPlaying());
    }

    @Test
    public void arrivingAtASafePlaceByItsFenceOrItsWifiShowsItsNameAndLeavingDropsIt() throws Exception {
        WifiInfo homeNet = ShadowWifiInfo.newInstance();
        shadowOf(homeNet).setSSID("HomeNet");
        shadowOf(homeNet).setBSSID("02:00:00:00:00:77");
        // The place's Wi-Fi entry is the SSID followed by the BSSID, both read from the same
        // WifiInfo that is later reported as connected.
        connected(tag("Keys", 7).put("locationSettings", new JSONArray().put(alerts(77))),
                home().put("wifiNames", new JSONArray().put(homeNet.getSSID() + homeNet.getBSSID())));
        // Enters home's fence; the subtitle gets the place's name in brackets after the connected
        // text.
        crossFence(52.52, 13.405);
        h.until("the place's name on the page", () -> text(0, R.id.subtitle).equals(h.text(R.string.connected) + " (At Home)"));
        crossFence(52.53, 13.405); // a kilometre away
        // Leaving leaves only the connected text and a trailing space.
        h.until("the name gone", () -> text(0, R.id.subtitle).equals(h.text(R.string.connected) + " "));

        // back on the home network
        shadowOf(h.app.getSystemService(WifiManager.class)).setConnectionInfo(homeNet);
        // The Wi-Fi network must read as connected before the connectivity broadcast is sent.
        shadowOf(h.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        h.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        h.until("the place's name again", () -> text(0, R.id.subtitle).equals(h.text(R.string.connected) + " (At Home)"));
    }

    @Test
    public void safePlacesAreMarkedByTapAndAtTheCurrentPositionViewedDeletedAndTheMapTypeSwitches() throws Exception {
        // The tag comes with a last-known position.
        signedIn(tag("Keys", 7).put("llLat", 52.5).put("llLng", 13.4));
        ((View) view(0, R.id.barLoc).getParent()).performClick();
        h.idle(1000);
        MapView map = m.findViewById(R.id.map);
        // The mark button asks where: positiveBtn picks on the map, positive2Btn uses the current
        // position.
        m.findViewById(R.id.markLocBtn).performClick();
        h.idle(300);
        h.tapDialog(R.id.positiveBtn); // pick on the map
        // 150 px right of and below the map's centre.
        tap(map, 150, 150);
        name("home");
        // The place counts as kept once it is in the account and an UPDATE_USER_LOCATION broadcast
        // has gone out.
        h.until("the tapped place kept", () -> AppUtils.account.locations.size() == 1 && sent("UPDATE_USER_LOCATION"));
        assertEquals("Home", AppUtils.account.locations.get(0).locName.trim());

        // A fix first, so a current position exists when the second place is marked.
        fix(52.51, 13.41);
        m.findViewById(R.id.markLocBtn).performClick();
        h.idle(300);
        h.tapDialog(R.id.positive2Btn); // where I am now
        name("office");
        h.until("the current place kept", () -> AppUtils.account.locations.size() == 2);
        // The second place takes its latitude from that fix.
        assertEquals(52.51, AppUtils.account.locations.get(1).locLat, 1e-9);
        h.until("both on the server", () -> h.server.account("pat@example.org").optJSONArray("locations").length() == 2);

        // The same spot as before now hits home's marker, which opens the place's options.
        tap(map, 150, 150); // home's marker
        h.idle(300);
        assertEquals(h.text(R.string.safelocopts) + "|" + h.text(R.string.safelocoptsmsg), h.dialogText());
        // positive2Btn deletes the place; the remaining one is Office.
        h.tapDialog(R.id.positive2Btn); // delete
        h.until("home deleted", () -> AppUtils.account.locations.size() == 1 && sent("DELETE_LOCATION"));
        assertEquals("Office", AppUtils.account.locations.get(0).locName.trim());

        // The map switches to hybrid, and the button then offers the normal map.
        m.findViewById(R.id.mapTypeBtn).performClick();
        GoogleMap[] shown = new GoogleMap[1];
        // The map arrives through a callback, which runs during the idle that follows.
        map.getMapAsync(g -> shown[0] = g);
        h.idle(100);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, shown[0].getMapType());
        assertEquals(h.text(R.string.normalmap), ((TextView) m.findViewById(R.id.mapTypeBtn)).getText().toString());
    }

    // ---- steps ----

    /** A finger on the map this far from its centre. */
    private void tap(View map, float dx, float dy) {
        // Offsets are measured from the map's centre, in pixels.
        float x = map.getWidth() / 2f + dx, y = map.getHeight() / 2f + dy;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap rather than a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        h.idle(300);
    }

    /** signedIn with this tag (the stand-in) and places; the tag advertised until it is connected and its page says so. */
    private StandInTag connected(JSONObject tag, JSONObject... places) throws Exception {
        // The page is tied to this address through the tag's address field.
        StandInTag device = new StandInTag("AA:BB:CC:DD:EE:07");
        // Unplugged (0) in the sticky battery broadcast that LeService reads to time its scans.
        h.battery(0);
        h.idle(6000); // Robolectric's clock starts at 0.1 s after boot; LeService scans from 5.2 s on
        places(places);
        signedIn(tag.put("address", device.device.getAddress()));
        String token = user.getString("userToken");
        h.until("the tag connected", () -> device.isConnected() || device.advertiseOwned(token, tag.optInt("tagId")) < 0);
        // The first 0x13 settings frame marks LeService's settings write after connecting.
        h.until("the settings written and the page connected", () -> last(device, 0x13) != null
                && text(0, R.id.subtitle).startsWith(h.text(R.string.connected)));
        return device;
    }

    private JSONObject home() throws Exception {
        // locId 77 matches alerts(77); the coordinates are those crossFence uses for arriving.
        return new JSONObject().put("locName", "Home").put("locLat", 52.52).put("locLng", 13.405).put("locId", 77);
    }

    private JSONObject alerts(int locId) throws Exception {
        return new JSONObject().put("locId", locId).put("tagAlert", 1).put("phoneAlert", 1).put("alertDuration", 10).put("alertVolume", 0);
    }

    /** A GPS fix across a fence's edge; the host runs the fence's ReceiveTransitionsIntentService when Play services (its stand-in) starts it. */
    private void crossFence(double lat, double lng) throws Exception {
        // Counted beforehand, so only a geofence broadcast caused by this fix counts.
        long before = broadcasts("io.renlatra.tag.geofence");
        fix(lat, lng);
        startService(ReceiveTransitionsIntentService.class);
        h.until("the fence's news", () -> broadcasts("io.renlatra.tag.geofence") > before);
    }

    private void fix(double lat, double lng) {
        h.idle(1000); // the providers are asked for a fix a second at most
        // Current wall time and elapsed-realtime stamps keep the fix from looking stale.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(h.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        h.idle(200);
    }

    /** Plays the host: runs the last start of this service that the app asked for. */
    private void startService(Class<? extends android.app.Service> type) {
        // Drains every started-service intent and keeps the last one of this class; intents for
        // other services are consumed too.
        Intent started = null;
        for (Intent i = shadowOf(h.app).getNextStartedService(); i != null; i = shadowOf(h.app).getNextStartedService())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
                started = i;
        assertNotNull(type.getSimpleName() + " started", started);
        // Fails above if the app never asked for this service.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    private void pickMute(int row) throws Exception {
        view(0, R.id.alertBtnCon).performClick();
        h.until("the mute choices", () -> h.dialogText() != null);
        ((ViewGroup) dialogView(R.id.listCon)).getChildAt(row).performClick();
    }

    /** Taps a settings row and picks a row of the list dialog it opens. */
    private void pick(View settingsRow, int row) throws Exception {
        settingsRow.performClick();
        // The list dialog counts as open once its title and message show.
        h.until("the choices", () -> h.dialogText() != null);
        ((ViewGroup) dialogView(R.id.listCon)).getChildAt(row).performClick();
        h.idle(500);
    }

    private ShadowAlarmManager.ScheduledAlarm muAlarm() {
        // null when no unmute alarm is scheduled.
        return shadowOf(h.app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> "mu".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("type"))).findFirst().orElse(null);
    }

    /** The last frame of this type the tag received, or null. */
    private byte[] last(StandInTag device, int type) {
        // Frames are matched by their first byte, the type.
        List<byte[]> frames = device.written().stream().filter(b -> b[0] == type).collect(Collectors.toList());
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    private void places(JSONObject... p) {
        for (JSONObject o : p)
            places.put(o);
    }

    private JSONObject tag(String name, int tagId) throws Exception {
        return new JSONObject().put("name", name).put("tagId", tagId);
    }

    private JSONObject serverTag(int i) {
        // The second argument of optJSONObject is the tag's place in the server's list.
        return h.server.account("pat@example.org").optJSONArray("yokyList").optJSONObject(i);
    }

    /** A server account (numeric token) with these tags, saved on the phone as signed in; Main launched on it. */
    private void signedIn(JSONObject... tags) throws Exception {
        // Same account each time; the answer holds gidaUserId and userToken.
        user = post(new JSONObject().put("fun", "newUser").put("email", "pat@example.org").put("androidId", "seed"));
        JSONArray list = new JSONArray();
        // Each tag is stamped with the account's token before it is saved.
        for (JSONObject t : tags)
            list.put(t.put("userToken", user.getString("userToken")));
        // A copy of the newUser answer keeps the ids and token, changing only fun and adding tags
        // and places.
        post(new JSONObject(user.toString()).put("fun", "saveYokyData").put("yokyList", list).put("locations", places));
        // With this "user" entry in the preferences, Main starts signed in, with deviceNum 9, the
        // same tags and the same places as the server.
        h.app.getSharedPreferences("io.renlatra.tag.sferp", 0).edit().putString("user", new JSONObject(user.toString())
                .put("deviceNum", 9).put("yokyList", list).put("locations", places).toString()).commit();
        m = h.start();
        // RESUME_FROM_SERVICE is LeService's first answer to Main; tests start once it has gone
        // out.
        h.until("the service's first answer", () -> sent("RESUME_FROM_SERVICE"));
        h.idle(500);
    }

    /** Whether Main or LeService sent a broadcast with this action. */
    private boolean sent(String action) {
        // Matches the "action" extra, not the intent action; the list is copied before it is
        // streamed.
        return new ArrayList<>(shadowOf(h.app).getBroadcastIntents()).stream().anyMatch(i -> action.equals(i.getStringExtra("action")));
    }

    private long broadcasts(String intentAction) {
        // Counts by intent action, unlike sent.
        return new ArrayList<>(shadowOf(h.app).getBroadcastIntents()).stream().filter(i -> intentAction.equals(i.getAction())).count();
    }

    /** Types a name into the name dialog and saves it. */
    private void name(String name) throws InterruptedException {
        // The name dialog is the one whose input field is visible.
        h.until("the name dialog", () -> h.dialogText() != null && dialogView(R.id.info_input).getVisibility() == View.VISIBLE);
        ((EditText) dialogView(R.id.info_input)).setText(name);
        h.tapDialog(R.id.positiveBtn);
    }

    private TagFragment page(int index) {
        // Pages are found by their "index" argument, since the pager keeps fragments for other
        // pages; only added fragments with a view count.
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (f instanceof TagFragment && f.isAdded() && f.getView() != null && f.getArguments().getInt("index") == index)
                return (TagFragment) f;
        return null;
    }

    private View view(int page, int id) {
        // Fails if that page has no view yet.
        return page(page).getView().findViewById(id);
    }

    private String text(int page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    private View dialogView(int id) {
        return ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(id);
    }

    private JSONObject post(JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(h.server.url()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
