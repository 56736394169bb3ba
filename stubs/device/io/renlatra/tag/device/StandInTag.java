/*
 * Stand-in for the tag hardware (the Bluetooth LE tag), for tests under Robolectric's Bluetooth
 * shadows. It only plays the tag's side on air: it advertises, accepts the GATT connection, answers
 * writes, notifies, reports its RSSI and leaves range. Every decision stays in LeService.
 */
package io.renlatra.tag.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.renlatra.tag.AppUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Advert, the raw scan record (advertising data, then scan response), 47 bytes:
 * 0..2 flags (02 01 06); 3..20 the 128-bit service AppUtils.tagServiceUuid (11 07 + 16 bytes,
 * little-endian); 21..26 the name "Yoky" (05 09 ...); then the scan response 27..46, one
 * manufacturer-specific field (13 FF, company 0xFFFF, three zero bytes) whose last 13 bytes, 34..46,
 * are the tag payload LeService reads: 34 mode, 35..42 the owner's userToken as a little-endian
 * long (0 for a new tag), 43 tagId (0 for a new tag), 44 unused, 45 infoByte, 46 extraByte.
 *
 * Notifications go out on AppUtils.tagNotifyUuid once its 0x2902 descriptor is enabled; the first
 * byte is the type: 0 button (find the phone), 12 and 13 stop, 7 reconnected (sent on each link as
 * soon as notifications are on), 3 pedometer day, 11 battery.
 */
public class StandInTag {
    public static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Advert byte 34. LeService handles day packets only from a tag in mode 2. */
    public int mode = 2;
    /** Advert bytes 45 and 46, which LeService keeps on the tag. */
    public int infoByte = 1, extraByte = 1;

    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int rssi = -60;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile BluetoothGattCharacteristic notifier;
    private volatile boolean notifying;
    private volatile boolean dropAck;

    /** address like "AA:BB:CC:DD:EE:01". Adverts reach scans only while the adapter is on. */
    public StandInTag(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Yoky");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * An unpaired tag: no owner token, tagId 0. LeService adds it in mode 2 while auto-add is on;
     * in mode 0 it only notes the address. Returns the number of running scans that got it.
     */
    public int advertiseNew() {
        return advertise(0L, 0);
    }

    /** A tag paired to the account with this userToken (a number) under tagId. */
    public int advertiseOwned(String userToken, int tagId) {
        return advertise(Long.parseLong(userToken), tagId);
    }

    /**
     * Hands one advert to every running platform scan whose filters it passes, as the controller
     * does: onBatchScanResults when the scan has a report delay, else onScanResult.
     */
    public int advertise(long userToken, int tagId) {
        byte[] raw = new byte[47];
        ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(new byte[] {2, 1, 6, 17, 7});
        bb.putLong(AppUtils.tagServiceUuid.getLeastSignificantBits()).putLong(AppUtils.tagServiceUuid.getMostSignificantBits());
        bb.put(new byte[] {5, 9, 'Y', 'o', 'k', 'y', 19, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0});
        bb.put((byte) mode).putLong(userToken).put((byte) tagId).put((byte) 0).put((byte) infoByte).put((byte) extraByte);

        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, raw));
        ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());

        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return 0;
        }
        int count = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            if (scan.scanCallback() == null || !passes) {
                continue;
            }
            if (scan.scanSettings() != null && scan.scanSettings().getReportDelayMillis() > 0) {
                scan.scanCallback().onBatchScanResults(Collections.singletonList(result));
            } else {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            count++;
        }
        return count;
    }

    /**
     * Called by ShadowBluetoothDevice when the app calls connectGatt: offers the service, then
     * reports CONNECTED on the main looper, after connectGatt has returned, as the stack would.
     */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(AppUtils.tagServiceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writer = new BluetoothGattCharacteristic(AppUtils.tagWriteUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(AppUtils.tagNotifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writer);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(writer);
        shadow.allowCharacteristicNotification(notify);
        shadow.setRssi(rssi);

        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        gatt = newGatt;
        notifier = notify;
        notifying = false;
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The button: the tag asks the app to find the phone (type 0). */
    public boolean pressButton() {
        return send(0);
    }

    /**
     * Battery report (type 11): a raw 10-bit reading, big-endian. LeService turns it into
     * 3600 mV * raw * 1.005 / 1024, e.g. 800 gives 2826.6 mV and 57 %, 850 or more gives 100 %.
     */
    public boolean sendBattery(int raw) {
        return send(11, raw >> 8, raw & 0xFF);
    }

    /**
     * Pedometer day packet (type 3), big-endian, as DayStats.newDay reads it: day since the epoch, all steps (totalSteps,
     * run steps included), run steps (nrun), all distance in metres (distanceWalk + distanceRun), run distance in
     * metres, run duration in seconds (nrundur) (shorts) and all active duration in seconds (totalDuration, int).
     */
    public boolean sendPedometerDay(int epochDay, int totalSteps, int nrun, int distanceWalk, int distanceRun, int nrundur,
            int totalDuration) {
        ByteBuffer bb = ByteBuffer.allocate(17).put((byte) 3).putShort((short) epochDay).putShort((short) totalSteps)
                .putShort((short) nrun).putShort((short) (distanceWalk + distanceRun)).putShort((short) distanceRun)
                .putShort((short) nrundur).putInt(totalDuration);
        return notify(bb.array());
    }

    /** Any notification, one int per byte. False when not connected or notifications are off. */
    public boolean send(int... frame) {
        byte[] value = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            value[i] = (byte) frame[i];
        }
        return notify(value);
    }

    private boolean notify(byte[] value) {
        BluetoothGatt current = gatt;
        if (current == null || !notifying || shadowOf(current).isClosed()) {
            return false;
        }
        notifier.setValue(value);
        app.onCharacteristicChanged(current, notifier, value);
        return true;
    }

    /** The RSSI the tag is heard at, in adverts and on readRemoteRssi. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        BluetoothGatt current = gatt;
        if (current != null) {
            shadowOf(current).setRssi(rssi);
        }
    }

    /** Link loss: the app gets DISCONNECTED with status 8 (connection timeout); the link stops answering. */
    public void leaveRange() {
        BluetoothGatt current = gatt;
        gatt = null;
        notifying = false;
        if (current != null) {
            // the dropped link answers nothing more
            shadowOf(current).setGattCallback(new BluetoothGattCallback() {});
            app.onConnectionStateChange(current, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public boolean isConnected() {
        BluetoothGatt current = gatt;
        return current != null && !shadowOf(current).isClosed();
    }

    /** The next frame written reaches the tag (written() has it) but its completion is lost on air: the app never hears of it. */
    public void dropNextWriteAck() {
        dropAck = true;
    }

    /** Every frame the app wrote to AppUtils.tagWriteUuid, oldest first. */
    public List<byte[]> written() {
        return written;
    }

    /** The tag's end of the link: notes what arrives, then passes every event on to the app's callback. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                notifying = false;
                shadowOf(g).setGattCallback(new BluetoothGattCallback() {});
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(AppUtils.tagWriteUuid)) {
                written.add(c.getValue().clone());
                if (dropAck) {
                    dropAck = false;
                    return;
                }
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CONFIG_DESCRIPTOR) && g == gatt) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
            send(7);   // the tag tells each link it has made, once notifications are on
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
