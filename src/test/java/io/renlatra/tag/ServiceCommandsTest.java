package io.renlatra.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import io.renlatra.tag.device.StandInTag;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.AlertSettings;
import io.renlatra.tag.model2.UserLocation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.util.ReflectionHelpers;

/** Main's commands reaching the LeService members that do their work (issue 8), and the GATT write queue (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommandsTest {
    static final String EMAIL = "ev@example.org", ADDRESS = "AA:BB:CC:DD:EE:01";
    AppHarness h;
    Main m;
    StandInTag device;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        h.battery(0);
        device = new StandInTag(ADDRESS);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void aWriteWhoseAckIsLostIsGivenUpAfterFourSecondsAndTheQueueGoesOn() throws Exception {
        connect();
        int before = device.written().size();
        device.dropNextWriteAck();
        m.sendPlaySoundOnTag(tag(), 3, 10, 2);
        h.until("the ring frame at the tag", () -> device.written().size() == before + 1);
        tag().tagAlertTone = 4;
        m.sendTones(tag());
        h.idle(3000);
        assertEquals(before + 1, device.written().size()); // the queue waits for the lost ack
        h.until("the next frame written", () -> device.written().size() == before + 2);
        assertArrayEquals(new byte[] {0x12, 3, 10, 2}, device.written().get(before));
        assertEquals(0x13, device.written().get(before + 1)[0]);
        assertEquals(4, device.written().get(before + 1)[4]);
        h.idle(5000);
        assertEquals(before + 2, device.written().size()); // neither frame is sent twice
    }

    @Test
    public void tagNameForceSoundAndCrowdGpsFromSettingsAreStoredOnTheServer() throws Exception {
        signedIn();
        settings();
        m.findViewById(R.id.tagNameCon).performClick();
        h.until("the name dialog", () -> h.dialogText() != null);
        ((EditText) dialogView(R.id.info_input)).setText("car keys");
        h.tapDialog(R.id.positiveBtn);
        settings();
        m.findViewById(R.id.forceSoundCon).performClick();
        m.findViewById(R.id.crowdgpscon).performClick();
        h.idle(500);
        h.tapDialog(R.id.positiveBtn);
        h.until("the stored account changed", () -> h.server.account(EMAIL).optInt("forceSound") == -1
                && h.server.account(EMAIL).optInt("enableCGPS") == 1
                && "Car Keys".equals(h.server.account(EMAIL).optJSONArray("yokyList").optJSONObject(0).optString("name")));
    }

    @Test
    public void alertsTonesAndModeAreWrittenToTheTag() throws Exception {
        connect();
        TagDevice t = tag();
        t.tagAlert = 0;
        t.alertVolume = 2;
        m.sendAlerts(t);
        h.until("the alert settings at the tag", () -> last(0x13)[1] == 0 && last(0x13)[2] == 2 && last(0x13)[3] == 1);
        t.tagAlertTone = 6;
        m.sendTones(t);
        h.until("the tone at the tag", () -> last(0x13)[4] == 6);
        t.mode = 0;
        m.sendTagMode(t);
        h.until("the mode at the tag", () -> last(0x13)[13] == 0);
        assertEquals(0, t.confirmedTagAlert);
    }

    @Test
    public void aSafePlaceGetsItsFenceAndDeletingItDropsThePlaceAndTheFence() throws Exception {
        signedIn();
        // what the map panel does with a marked place before it sends it
        UserLocation home = new UserLocation("Home ", 52.37, 4.89, 4321);
        AppUtils.account.locations.add(home);
        tag().locationSettings.add(new AlertSettings(tag(), home.locId));
        m.sendUserLocation(home);
        h.until("the fence registered", () -> fences().contains("4321"));
        h.until("its id stored", () -> prefs().getString("geofenceIds", "").contains("4321"));
        h.until("the server's copy with it", () -> h.server.account(EMAIL).has("locations"));

        m.sendDeleteLocation(home, tag());
        h.until("the fence removed", () -> !fences().contains("4321"));
        assertTrue(AppUtils.account.locations.isEmpty());
        assertTrue(tag().locationSettings.isEmpty());
        h.until("the server's copy without it", () -> !h.server.account(EMAIL).has("locations"));
    }

    @Test
    public void muteForHalfAnHourIsWrittenToTheTagAndTheUnmuteAlarmLiftsIt() throws Exception {
        connect();
        m.findViewById(R.id.alertBtnCon).performClick();
        h.until("the mute choices", () -> h.dialogText() != null);
        ((ViewGroup) dialogView(R.id.listCon)).getChildAt(0).performClick();
        h.until("the mute at the tag", () -> last(0x13)[1] == 0 && (last(0x13)[10] == 30 || last(0x13)[10] == 29));
        assertEquals(1, tag().isMuted);

        // half an hour on, the host fires the tag's "mu" alarm and runs the service it starts (AMService)
        ShadowAlarmManager.ScheduledAlarm mu = shadowOf(h.app.getSystemService(AlarmManager.class)).getScheduledAlarms()
                .stream().filter(a -> "yokyalarm://1007".equals(String.valueOf(shadowOf(a.operation).getSavedIntent().getData())))
                .findFirst().orElseThrow();
        assertEquals(30 * 60000, mu.triggerAtTime - SystemClock.elapsedRealtime(), 90000);
        mu.operation.send();
        h.idle(100);
        Intent started = shadowOf(h.app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(AMService.class.getName()))
            started = shadowOf(h.app).getNextStartedService();
        Robolectric.buildService(AMService.class, started).create().startCommand(0, 1);
        h.until("the unmute at the tag", () -> last(0x13)[1] == 1 && last(0x13)[10] == 0);
        assertEquals(0, tag().isMuted);
        assertNull(tag().muteUntil);
        h.until("the saved account unmuted", () -> !prefs().getString("user", "").contains("muteUntil"));
    }

    // ---- steps ----

    /** An account on the server whose tag 7 is the stand-in, signed in on this phone before; Main launched. */
    private void signedIn() throws Exception {
        JSONObject acc = post(new JSONObject().put("fun", "newUser").put("email", EMAIL).put("androidId", "seed"));
        post(new JSONObject().put("fun", "saveYokyData").put("gidaUserId", acc.get("gidaUserId"))
                .put("userToken", acc.get("userToken")).put("yokyList", new JSONArray().put(new JSONObject()
                        .put("name", "Keys").put("tagId", 7).put("userToken", acc.get("userToken")).put("address", ADDRESS))));
        JSONObject login = post(new JSONObject().put("fun", "checkUser").put("email", EMAIL)
                .put("pw", h.server.outbox(EMAIL).get(0)).put("androidId", AppUtils.androidId));
        prefs().edit().putString("user", login.toString()).commit();
        h.idle(6000); // the phone has been up a while: LeService scans only from 5.2 s after boot
        m = h.start();
        // Main asks the service every second until it answers, and the answer closes any panel
        h.until("the service's answer", () -> sent("RESUME_FROM_SERVICE"));
        h.idle(1000);
    }

    /** signedIn, then the tag heard and connected, and its settings written. */
    private void connect() throws Exception {
        signedIn();
        for (int i = 0; i < 24 && !device.isConnected(); i++) {
            device.advertiseOwned(AppUtils.account.userToken, 7);
            for (int j = 0; j < 10 && !device.isConnected(); j++) {
                h.idle(250);
                Thread.sleep(30);
            }
        }
        assertTrue("the tag connected", device.isConnected());
        h.until("the settings frame written", () -> last(0x13) != null && last(0x03) != null);
    }

    /** Opens the settings panel from the page's bottom bar. */
    private void settings() {
        ((View) m.findViewById(R.id.barSetting).getParent()).performClick();
        h.idle(1000);
    }

    /** Whether Main or LeService sent a broadcast with this action. */
    private boolean sent(String action) {
        List<Intent> all = shadowOf(h.app).getBroadcastIntents();
        synchronized (all) {
            return all.stream().anyMatch(i -> action.equals(i.getStringExtra("action")));
        }
    }

    /** The last frame of this type the tag received, or null. */
    private byte[] last(int type) {
        List<byte[]> frames = device.written().stream().filter(b -> b[0] == type).collect(Collectors.toList());
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    private TagDevice tag() {
        return AppUtils.account.tags.get(0);
    }

    /** Request ids of the fences the Play-services stand-in keeps. */
    private List<String> fences() {
        List<Geofence> kept = ReflectionHelpers.getField(LocationServices.GeofencingApi, "fences");
        synchronized (LocationServices.GeofencingApi) {
            return kept.stream().map(Geofence::getRequestId).collect(Collectors.toList());
        }
    }

    private android.content.SharedPreferences prefs() {
        return h.app.getSharedPreferences("io.renlatra.tag.sferp", 0);
    }

    private View dialogView(int id) {
        return ((android.support.v4.app.DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(id);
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
