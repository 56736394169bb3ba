package io.renlatra.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import io.renlatra.tag.device.StandInTag;
import io.renlatra.tag.model.TagDevice;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Main's commands reaching LeService's members, and the GATT write queue, with the tag stand-in connected. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommandsTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    AppHarness h;
    Main m;
    StandInTag device;
    JSONObject acc;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void explore() throws Exception {
        connect();
        for (byte[] b : device.written()) System.out.println("W " + java.util.Arrays.toString(b));
    }

    // ---- steps ----

    /** An account on the server whose tag 7 is the stand-in, saved on the phone; Main started; the tag heard and connected. */
    private void connect() throws Exception {
        acc = post(new JSONObject().put("fun", "newUser").put("email", "ev@example.org").put("androidId", "seed"));
        JSONObject tag = new JSONObject().put("name", "Keys").put("tagId", 7).put("userToken", acc.getString("userToken"))
                .put("address", ADDRESS);
        acc.put("deviceNum", 1).put("yokyList", new JSONArray().put(tag));
        h.app.getSharedPreferences("io.renlatra.tag.sferp", 0).edit().putString("user", acc.toString()).commit();
        // the system's sticky battery state, which LeService reads to space its scans
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        device = new StandInTag(ADDRESS);
        m = h.start();
        h.idle(6000);
        h.until("the tag connected", () -> {
            if (!device.isConnected()) {
                device.advertiseOwned(acc.optString("userToken"), 7);
                h.idle(2500);
            }
            return device.isConnected();
        });
        for (int i = 0; i < 40; i++) { h.idle(500); Thread.sleep(100);
            LeService sv = h.service.get();
            System.out.println("D t=" + android.os.SystemClock.elapsedRealtime() + " connected=" + device.isConnected() + " status=" + tag().status + " gatt=" + tag().gatt + " q=" + sv.connectedGatts + " busy=" + sv.connectionBusy + " w=" + device.written().size() + " tags=" + AppUtils.account.tags.size());
        }
        h.until("the settings frame written", () -> frames(0x13) > 0);
    }

    private long frames(int type) {
        return device.written().stream().filter(b -> b[0] == (byte) type).count();
    }

    private TagDevice tag() {
        return AppUtils.account.tags.get(0);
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
