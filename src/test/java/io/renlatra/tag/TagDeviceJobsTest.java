package io.renlatra.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.renlatra.tag.device.StandInTag;
import io.renlatra.tag.frags.TagFragment;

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

/** J7 add a new tag, J10 a connected tag's page, J12 ring the tag, J13 the tag rings the phone, J14 out of range. */
@RunWith(RobolectricTestRunner.class)
public class TagDeviceJobsTest {
    static final String EMAIL = "ann@example.org";
    AppHarness h;
    Main m;
    StandInTag tag;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        h.battery(0);
        tag = new StandInTag("AA:BB:CC:DD:EE:01");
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
        h.until("the tag connected", () -> dbg(tag.advertiseNew()) && tag.isConnected() && !tag.written().isEmpty());
        byte[] first = tag.written().get(0);
        assertEquals(21, first[0]); // the pairing frame of a tag not in mode 1
        h.until("the name dialog", () -> h.dialogText() != null && sent("GET_NAME"));
        assertTrue(sent("RESET_PAGER") && sent("CONNECTING_TAG"));
        ((EditText) dialogView(R.id.info_input)).setText("wallet");
        h.tapDialog(R.id.positiveBtn);
        assertTrue(sent("SAVE_TAG_NAME"));
        h.until("the stored account has the tag", () -> serverTags().contains("Wallet"));
        assertEquals("Wallet", text(R.id.tagName));
    }

    boolean dbg(int n) {
        System.out.println("DBG adv=" + n + " conn=" + tag.isConnected() + " written=" + tag.written().size() + " t=" + android.os.SystemClock.elapsedRealtime()
            + " acts=" + shadowOf(h.app).getBroadcastIntents().stream().map(i -> i.getStringExtra("action")).collect(Collectors.toList()));
        return true;
    }

    // ---- steps ----

    /** An account with one tag on the server, signed in on this phone before; Main launched and the scan clock past 5.2 s. */
    private void signedIn(String tagName, String address) throws Exception {
        JSONObject acc = post(new JSONObject().put("fun", "newUser").put("email", EMAIL).put("androidId", "seed"));
        post(new JSONObject().put("fun", "saveYokyData").put("gidaUserId", acc.get("gidaUserId"))
                .put("userToken", acc.get("userToken")).put("yokyList", new JSONArray().put(new JSONObject()
                        .put("name", tagName).put("tagId", 7).put("userToken", acc.get("userToken")).put("address", address))));
        JSONObject login = post(new JSONObject().put("fun", "checkUser").put("email", EMAIL)
                .put("pw", h.server.outbox(EMAIL).get(0)).put("androidId", AppUtils.androidId));
        h.app.getSharedPreferences("io.renlatra.tag.sferp", 0).edit().putString("user", login.toString()).commit();
        m = h.start();
        h.idle(6000);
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

    private String text(int id) {
        return ((TextView) m.findViewById(id)).getText().toString();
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
