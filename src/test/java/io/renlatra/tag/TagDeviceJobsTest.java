package io.renlatra.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.renlatra.tag.device.StandInTag;
import io.renlatra.tag.frags.TagFragment;
import io.renlatra.tag.model.TagDevice;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J7 add a new tag, J10 a connected tag's page, J12 ring the tag, J13 the tag rings the phone, J14 out of range. */
@RunWith(RobolectricTestRunner.class)
public class TagDeviceJobsTest {
    static final String EMAIL = "ann@example.org";
    AppHarness h;
    Main m;
    StandInTag tag;
    String token;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        h.battery(0);
        ShadowMediaPlayer.setMediaInfoProvider(tone -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // Android plays the app's tones
        tag = new StandInTag("AA:BB:CC:DD:EE:01");
        // The Play services stand-in's fused provider is one static object: a fresh one for this test's phone
        Object fused = com.google.android.gms.location.LocationServices.FusedLocationApi;
        ReflectionHelpers.setField(fused, "listening", false);
        ((List<?>) ReflectionHelpers.getField(fused, "listeners")).clear();
        ((List<?>) ReflectionHelpers.getField(fused, "fences")).clear();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void addingANewTagConnectsWritesItsSettingsAndNamesIt() throws Exception {
        signedIn("Keys", "AA:BB:CC:DD:EE:07");
        m.findViewById(R.id.topAdd).performClick();
        h.idle(500);
        assertTrue(sent("START_SCAN_FOR_TAG"));
        h.until("the new tag linked", () -> (tag.isConnected() || tag.advertiseNew() < 0) && !tag.written().isEmpty());
        byte[] pairing = tag.written().get(0);
        assertEquals(21, pairing[0]);                     // the pairing frame of a tag not in mode 1:
        assertEquals(Long.parseLong(token), java.nio.ByteBuffer.wrap(pairing, 9, 8) // owner token, then the new id
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong());
        assertEquals(8, pairing[17]);
        h.until("the name dialog", () -> sent("GET_NAME") && h.dialogText() != null);
        assertTrue(sent("RESET_PAGER") && sent("CONNECTING_TAG"));
        assertTrue(tag.written().stream().anyMatch(f -> f[0] == 0x13));   // its alert settings
        assertEquals(h.text(R.string.nametitle) + "|" + h.text(R.string.namemsg), h.dialogText());
        ((EditText) dialogView(R.id.info_input)).setText("wallet");
        h.tapDialog(R.id.positiveBtn);
        assertTrue(sent("SAVE_TAG_NAME"));
        h.until("the stored account has the tag", () -> serverTags().contains("Wallet"));
        assertEquals("Wallet", text(page(8), R.id.tagName));
    }

    @Test
    public void withoutTagsTheEmptyPageScansAndAddsTheFirstOne() throws Exception {
        signedIn(null, null);
        assertTrue(sent("START_SCAN_FOR_TAG"));
        h.until("the first tag named", () -> (tag.isConnected() || tag.advertiseNew() < 0) && h.dialogText() != null);
        ((EditText) dialogView(R.id.info_input)).setText("bag");
        h.tapDialog(R.id.positiveBtn);
        h.until("the stored account has the tag", () -> serverTags().contains("Bag"));
        assertEquals("Bag", text(page(1), R.id.tagName));
    }

    @Test
    public void aConnectedTagsPageShowsTheLinkAndItsDistance() throws Exception {
        tag.setRssi(-55);
        connected(new JSONObject().put("name", "Gift").put("tagId", 6));   // listed first, not seen by this phone yet: no address
        h.until("the distance", () -> h.text(R.string.nexttoyou).equals(text(page(7), R.id.tagLocation)));
        h.until("the link shown", () -> text(page(7), R.id.subtitle).startsWith(h.text(R.string.connected)));
        tag.setRssi(-85);
        h.until("the distance to follow", () -> h.text(R.string.feet1).equals(text(page(7), R.id.tagLocation)));
    }

    @Test
    public void tappingTheTagRingsItAndASecondTapStopsIt() throws Exception {
        connected();
        int before = tag.written().size();
        page(7).getView().findViewById(R.id.tagFrame).performClick();
        h.until("the ring frame", () -> tag.written().stream().skip(before).anyMatch(f -> f[0] == 0x12));
        assertTrue(sent("PLAY_SOUND_ON_TAG") && page(7).isFlashSearching);
        Thread.sleep(600);                                // taps closer than 500 ms (wall clock) count once
        int ringing = tag.written().size();
        page(7).getView().findViewById(R.id.tagFrame).performClick();
        h.until("the stop frame", () -> tag.written().stream().skip(ringing).anyMatch(f -> java.util.Arrays.equals(f, new byte[] {0x0c})));
        assertTrue(sent("STOP_SOUND_ON_TAG") && !page(7).isFlashSearching);
    }

    @Test
    public void theTagsButtonRingsThePhoneUntilTapped() throws Exception {
        connected();
        Thread.sleep(2100);                               // the service ignores the button in the link's first 2 s (wall clock)
        h.until("the button sent once notifications are on", tag::pressButton);
        h.until("the search screen", () -> page(7).isAddSearching && page(7).animMode == 4);
        assertTrue(sent("TAG_SEARCHING") && alarmPlaying());
        page(7).getView().findViewById(R.id.tagFrame).performClick();
        h.until("the alarm to stop", () -> !page(7).isAddSearching && !alarmPlaying());
    }

    @Test
    public void aTagLeavingRangeAlertsAndKeepsItsLastPlace() throws Exception {
        connected();
        ((View) page(7).getView().findViewById(R.id.barSetting).getParent()).performClick();
        h.idle(1000);
        m.findViewById(R.id.reconnectAlertCon).performClick();      // the reconnect alert on
        h.main.pause().stop();                            // the phone goes back in the pocket
        tag.leaveRange();
        h.until("the alert", () -> alarmPlaying() && notice(R.string.outofrange) != null);
        assertEquals("Keys: " + h.text(R.string.outofrange), notice(R.string.outofrange));
        assertEquals(DataSource.toDataSource(h.app, Uri.parse("android.resource://io.renlatra.tag/raw/" + page(7).tag.phoneAlertTone)),
                shadowOf(h.service.get().alarmPlayer).getDataSource());
        h.main.start().resume();                          // the user looks
        h.until("the last place", () -> gpsAt(48.2082, 16.3738) && page(7).tag.lastLatitude == 48.2082
                && h.text(R.string.searching).equals(text(page(7), R.id.subtitle)));

        // back in the pocket, it comes back, leaves and comes back again: a notice each time it is back, a second alert
        h.main.pause().stop();
        backInRange();
        h.until("the reconnect notice", () -> ("Keys: " + h.text(R.string.tagreconnected)).equals(notice(R.string.tagreconnected)));
        tag.leaveRange();
        h.until("the second alert", () -> alarmPlaying() && notice(R.string.outofrange) != null);
        backInRange();
        h.until("the second reconnect notice", () -> notice(R.string.tagreconnected) != null);

        // linked by the service alone after a boot, with Main not started, it alerts when it leaves
        h.endApp();
        tag = new StandInTag(tag.device.getAddress());   // the phone restarted: the tag's link is gone
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        h.idle(100);
        h.service = Robolectric.buildService(LeService.class, shadowOf(h.app).getNextStartedService()).create().startCommand(0, 1);
        backInRange();
        tag.leaveRange();
        h.until("the alert with Main not started", () -> alarmPlaying() && notice(R.string.outofrange) != null);
    }

    // ---- steps ----

    /** An account with tag 7 after the tags first (or none) on the server, signed in on this phone before; Main launched and its service answering. */
    private void signedIn(String tagName, String address, JSONObject... first) throws Exception {
        JSONObject acc = post(new JSONObject().put("fun", "newUser").put("email", EMAIL).put("androidId", "seed"));
        JSONArray list = new JSONArray();
        for (JSONObject t : first)
            list.put(t.put("userToken", acc.get("userToken")));
        if (tagName != null) post(new JSONObject().put("fun", "saveYokyData").put("gidaUserId", acc.get("gidaUserId"))
                .put("userToken", acc.get("userToken")).put("yokyList", list.put(new JSONObject()
                        .put("name", tagName).put("tagId", 7).put("userToken", acc.get("userToken")).put("address", address))));
        token = acc.getString("userToken");
        JSONObject login = post(new JSONObject().put("fun", "checkUser").put("email", EMAIL)
                .put("pw", h.server.outbox(EMAIL).get(0)).put("androidId", AppUtils.androidId));
        h.app.getSharedPreferences("io.renlatra.tag.sferp", 0).edit().putString("user", login.toString()).commit();
        h.idle(6000);                                     // the phone has been on a while (LeService scans from 5.2 s after boot)
        m = h.start();
        h.until("the service's answer", () -> sent("RESUME_FROM_SERVICE"));
    }

    /** Signed in with the stand-in as the account's tag 7, which it advertises until the page shows it linked. */
    private void connected(JSONObject... first) throws Exception {
        signedIn("Keys", tag.device.getAddress(), first);
        h.until("the tag linked", () -> (tag.isConnected() || tag.advertiseOwned(token, 7) < 0) && page(7).tag.status == 1);
    }

    /** The page of the tag with this id. */
    private TagFragment page(int tagId) {
        return m.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TagFragment)
                .map(f -> (TagFragment) f).filter(f -> f.tag != null && f.tag.tagId == tagId).findFirst().orElse(null);
    }

    private boolean alarmPlaying() {
        android.media.MediaPlayer p = h.service.get().alarmPlayer;
        return p != null && p.isPlaying();
    }

    /** The text of the tag's notification that says this, or null. */
    private String notice(int says) {
        return shadowOf((android.app.NotificationManager) h.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().map(n -> n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT))
                .filter(t -> t != null && t.toString().contains(h.text(says))).map(Object::toString).findFirst().orElse(null);
    }

    /**
     * The tag is back in range more than a minute after it left (the service reads the wall clock) and links again: the
     * service's scan hears it (with the app in the background, scans are the LeScanService job's) and its settings are written.
     */
    private void backInRange() throws InterruptedException {
        if (AppUtils.account != null)
            AppUtils.account.tags.get(0).disconnectedAt = new java.util.Date(System.currentTimeMillis() - 61000);
        int frames = tag.written().size();
        long[] advertised = {-10000};
        h.until("the tag linked again", () -> {
            if (shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty())
                Robolectric.buildService(LeScanService.class).create().get().onStartJob(null);
            // one advert at a time: a scan reports it with its next batch (every 2 s), then the service links
            if (!tag.isConnected() && SystemClock.uptimeMillis() - advertised[0] > 5000 && tag.advertiseOwned(token, 7) > 0)
                advertised[0] = SystemClock.uptimeMillis();
            return tag.isConnected() && tag.written().stream().skip(frames).anyMatch(f -> f[0] == 0x13);
        });
    }

    /** The phone's GPS reports where it is (once a second while asked, as in until's loop). */
    private boolean gpsAt(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(12);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) h.app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        return true;
    }

    /** Whether Main or LeService sent a broadcast with this action. */
    private boolean sent(String action) {
        return shadowOf(h.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getStringExtra("action")));
    }

    private List<String> serverTags() {
        JSONArray tags = h.server.account(EMAIL).optJSONArray("yokyList");
        return java.util.stream.IntStream.range(0, tags.length()).mapToObj(i -> tags.optJSONObject(i).optString("name"))
                .collect(Collectors.toList());
    }

    private View dialogView(int id) {
        return ((android.support.v4.app.DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(id);
    }

    private String text(TagFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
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
