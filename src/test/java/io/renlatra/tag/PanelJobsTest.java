package io.renlatra.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import io.renlatra.tag.device.StandInTag;
import io.renlatra.tag.frags.views.PedoTargetView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20 pedometer, J21 tag settings, J23 tutorial, J32 system prompts, J33 background, J34 firmware notice. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
    AppHarness h;
    Main m;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        // the phone's battery state, which Android always keeps as a sticky broadcast
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void pedometerModeCountsTheBandsStepsAndSendsItsSettings() throws Exception {
        StandInTag band = connected(0);
        panel(R.id.barMode);
        m.findViewById(R.id.topPedo).performClick();
        h.until("mode 2 written to the band", () -> lastSettings(band)[13] == 2);

        int today = (int) LocalDate.now().toEpochDay();
        band.sendPedometerDay(today, 4200, 300, 40, 10, 6000, 180);
        h.until("the steps on the pedometer page", () -> {
            PedoTargetView ring = m.findViewById(R.id.mainPTL);
            return ring != null && ring.stats != null && ring.stats.walkSteps + ring.stats.runSteps == 4500;
        });
    }

    // ---- steps ----

    /** Signs in with a saved account holding one tag, then lets the stand-in (in this advert mode) connect. */
    private StandInTag connected(int mode) throws Exception {
        JSONObject tag = new JSONObject().put("name", "Band").put("tagId", 7).put("userToken", "5")
                .put("address", "AA:BB:CC:DD:EE:07");
        JSONObject acc = new JSONObject().put("name", "Ann").put("email", "a@x.io").put("gidaUserId", "1")
                .put("userToken", "5").put("deviceNum", 9).put("yokyList", new JSONArray().put(tag));
        h.app.getSharedPreferences("io.renlatra.tag.sferp", 0).edit().putString("user", acc.toString()).commit();
        StandInTag band = new StandInTag("AA:BB:CC:DD:EE:07");
        band.mode = mode;
        m = h.start();
        h.idle(6000);
        for (int i = 0; i < 20; i++) { System.out.println("DBG t=" + android.os.SystemClock.elapsedRealtime() + " adv=" + band.advertiseOwned("5", 7) + " conn=" + band.isConnected() + " w=" + band.written().size() + " tags=" + AppUtils.account.tags.size() + " st=" + AppUtils.account.tags.get(0).status + " cj=" + org.robolectric.util.ReflectionHelpers.getField(h.service.get(), "currentJson") + " connecting=" + org.robolectric.util.ReflectionHelpers.getField(h.service.get(), "connecting")+ " scanning=" + org.robolectric.util.ReflectionHelpers.getField(h.service.get(), "scanning") + " addr=" + AppUtils.account.tags.get(0).address+ " auto=" + org.robolectric.util.ReflectionHelpers.getField(h.service.get(), "autoAddEnabled")); h.idle(500); Thread.sleep(100); }
        h.until("the tag connected", () -> (band.isConnected() || band.advertiseOwned("5", 7) < 0)
                && !band.written().isEmpty() && AppUtils.account.tags.get(0).status == 1);
        return band;
    }

    /** Taps a bottom-bar icon's parent, which opens its panel. */
    private void panel(int barIcon) {
        ((View) m.findViewById(barIcon).getParent()).performClick();
        h.idle(1000);
    }

    /** The last settings frame (0x13) the tag got. */
    private byte[] lastSettings(StandInTag tag) {
        byte[] last = new byte[15];
        for (byte[] frame : tag.written())
            if (frame[0] == 0x13)
                last = frame;
        return last;
    }
}
