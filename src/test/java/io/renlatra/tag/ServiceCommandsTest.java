package io.renlatra.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import io.renlatra.tag.device.StandInTag;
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
import org.robolectric.RobolectricTestRunner;

/** The GATT write queue (issue 6): a write whose ack is lost does not stall the queue. */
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

    private android.content.SharedPreferences prefs() {
        return h.app.getSharedPreferences("io.renlatra.tag.sferp", 0);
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
