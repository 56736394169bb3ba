package io.renlatra.tag;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import io.renlatra.tag.server.BackendServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app here as its users run it: the backend replacement on this machine, AppUtils.serverUrl pointed at it,
 * Main launched, and the host's one part played: the LeService that Main asks Android to start is created and started.
 */
public class AppHarness {
    public final BackendServer server;
    public ActivityController<Main> main;
    public ServiceController<LeService> service;
    public final Application app = RuntimeEnvironment.getApplication();

    public AppHarness() throws Exception {
        server = new BackendServer(0).start();
        AppUtils.serverUrl = server.url();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Launches Main and starts the service it asks for (once). */
    public Main start() {
        main = Robolectric.buildActivity(Main.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        if (service == null && started != null)
            service = Robolectric.buildService(LeService.class, started).create().startCommand(0, 1);
        idle(300);
        return main.get();
    }

    /** Lets the main looper run for ms of app time. */
    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and real time, for the app's threads and HTTP) until cond holds. */
    public void until(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            idle(50);
            Thread.sleep(20);
        }
    }

    /** Title and message of the dialog Main shows, or null. */
    public String dialogText() {
        Fragment f = main.get().getSupportFragmentManager().findFragmentByTag("dialog");
        if (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() == null
                || !((DialogFragment) f).getDialog().isShowing())
            return null;
        Dialog d = ((DialogFragment) f).getDialog();
        return ((TextView) d.findViewById(R.id.info_title)).getText() + "|" + ((TextView) d.findViewById(R.id.info_msg)).getText();
    }

    /** Taps a button (positiveBtn, positive2Btn, negativeBtn) of the dialog Main shows. */
    public void tapDialog(int buttonId) {
        ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(buttonId).performClick();
        idle(500);
    }

    public String text(int stringId) {
        return app.getString(stringId);
    }

    /** The sticky battery broadcast Android always holds (LeService reads it to time its scans); plugged: BatteryManager.EXTRA_PLUGGED. */
    public void battery(int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Ends the app (Main and its LeService) as if its process ended, keeping the server, so start() runs it afresh. */
    public void endApp() {
        main.pause().stop().destroy();
        service.destroy();
        // An ended process runs nothing more: the callbacks Main and LeService left on the main looper go too.
        ((android.os.Handler) org.robolectric.util.ReflectionHelpers.getField(main.get(), "handler")).removeCallbacksAndMessages(null);
        ((android.os.Handler) org.robolectric.util.ReflectionHelpers.getField(service.get(), "handler")).removeCallbacksAndMessages(null);
        main = null;
        service = null;
        AppUtils.account = null;
        AppUtils.pedometerData = null;
        AppUtils.deviceNum = null;
        AppUtils.gcmId = null;
        AppUtils.onPositive = AppUtils.onNegative = AppUtils.onItemPicked = AppUtils.onPositive2 = null;
    }

    public void stop() {
        try {
            if (main != null)
                main.pause().stop().destroy();
            if (service != null)
                service.destroy();
        } catch (RuntimeException e) {
            // the app's own teardown errors don't concern the next test
        }
        server.stop();
        AppUtils.account = null;
        AppUtils.pedometerData = null;
        AppUtils.pedoDb = null;
        AppUtils.onPositive = AppUtils.onNegative = AppUtils.onItemPicked = AppUtils.onPositive2 = null;
    }
}
