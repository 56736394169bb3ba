package io.renlatra.tag;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.util.Base64;
import com.google.android.gms.common.api.h;

import io.renlatra.tag.model.ScannedTag;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.GattCommand;
import io.renlatra.tag.model.pedometer.DayStats;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import org.json.JSONObject;

/**
 * Background service that handles the BLE connections of the tags.
 */
public class LeService extends Service implements
        com.google.android.gms.common.api.c.b,
        com.google.android.gms.common.api.c.c_2,
        h<com.google.android.gms.common.api.Status>,
        com.google.android.gms.location.h {
    ArrayList<GattCommand> connectedGatts;
    int locationState;
    Location currentLocation;
    Location previousLocation;
    Location lastSavedLocation;
    Date currentLocationDate;
    Date previousLocationDate;
    public String currentLocName;
    String previousLocName;
    String lastSavedLocName;
    Handler handler;
    private ArrayList<String> allowedAddresses;
    BluetoothAdapter bluetoothAdapter;
    AMReceiver firstAlarmReceiver;
    AMReceiver secondAlarmReceiver;
    AMReceiver thirdAlarmReceiver;
    Date lastLocationUpdate;
    JSONObject pendingJson;
    String currentJson;
    Date lastSyncDate;
    SimpleDateFormat dateFormat;
    /**
     * When true, tag events become notifications. When false, they are broadcast and RSSI is
     * tracked.
     */
    private Boolean alarmsEnabled = true;
    private Boolean bleInitialized = false;
    private Boolean autoAddEnabled = false;
    private Boolean adapterDisabled = false;

    public boolean alarmsScheduled = false;
    public boolean connected = false;
    public boolean connecting = false;
    boolean displayOn = false;
    int connectingTagId = -1;
    int pendingTagId = -1;
    long lastLocationMillis = 0L;
    long lastScanMillis = 0L;
    int scanCount = 0;
    int selectedTagId = -1;
    boolean geofenceUpdating = false;

    public class LocalBinder extends Binder {
    }

    private ScanCallback scanCallback =
            new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {

                }

                @Override
                public void onScanResult(int callbackType, ScanResult scan) {

                }

                @Override
                public void onBatchScanResults(List<ScanResult> scans) {
                    for (int w = 0; w < scans.size(); ++w) {
                        try {
                            ScanResult scan = scans.get(w);

                            // Without an account, or for a result with no device, the rest of the
                            // batch is skipped, not just this entry.
                            if (AppUtils.account == null || scan.getDevice() == null) {
                                break;
                            }

                            // The tag check applies only while auto-add is off and only to
                            // addresses in allowedAddresses. Other addresses go straight to
                            // payload parsing.
                            if (!autoAddEnabled && allowedAddresses.contains(scan.getDevice().getAddress())) {
                                boolean foundTag = false;

                                for (int i = 0; i < AppUtils.account.tags.size(); ++i) {
                                    // A tag with no stored address matches any scanned device.
                                    if (AppUtils.account.tags.get(i).address == null || AppUtils.account.tags.get(i).address.equals(scan.getDevice().getAddress())) {
                                        foundTag = true;
                                        break;
                                    }
                                }

                                if (!foundTag) {
                                    break;
                                }
                            }

                            byte realDevice[] = scan.getScanRecord().getBytes();
                            String name = scan.getDevice().getName();

                            // Only unnamed devices or devices named "Yoky" are parsed. The length
                            // check keeps indexes 34 to 46 in range.
                            if ((name == null || name.equals("Yoky"))
                                    && realDevice.length >= 47) {
                                // Bytes 34..46 of the advertisement carry the tag payload
                                byte advert[] = new byte[13];

                                for (int i = 34; i < 47; ++i) {
                                    advert[i - 34] = realDevice[i];
                                }

                                handleScanResult(advert, new ScannedTag(scan), scan.getRssi());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };

    boolean alarmPending = false;
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            final BluetoothGattCharacteristic finalCharacteristic = characteristic;

            // Each notification is handled on its own new thread, so the handling order of
            // consecutive notifications is not guaranteed.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        byte val[];

                        if (finalCharacteristic.getUuid().equals(AppUtils.thirdBleUuid)) {
                            TagDevice tag = findTagByGatt(gatt);

                            if (tag == null) {
                                return;
                            }

                            // The first byte selects the message type. Type 3 reads bytes 1
                            // through 16 and type 11 reads bytes 1 and 2.
                            val = finalCharacteristic.getValue();

                            if (val[0] == 0) {
                                // Type 0 and type 12 share the per-tag 2-second window in
                                // lastAlertAt. Any type 0 or type 12 message arriving within 2 s
                                // of the last accepted one is dropped.
                                if (tag.lastAlertAt == null || new Date().getTime() - tag.lastAlertAt.getTime() >= 2000) {
                                    tag.lastAlertAt = new Date();

                                    if (alarmsEnabled) {
                                        try {
                                            NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            // The notification id must be derived the same way
                                            // wherever it is shown or cancelled. An own tag
                                            // (sharedBy null) maps to -tagId - 5555 and a shared
                                            // tag maps to tagId - 5555; for example, tagId 12
                                            // gives -5567 or -5543.
                                            notificationManager.cancel((tag.sharedBy == null ? -1 : 1) * tag.tagId - 5555);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        showNotification(getResources().getString(R.string.app_name),
                                                tag.name + getResources().getString(R.string.tagsearching),
                                                (tag.sharedBy == null ? -1 : 1) * tag.tagId - 5555, tag.tagId
                                                        + "_" + tag.userToken,
                                                false);
                                    } else if (new Date().getTime() - tag.connectedAt.getTime() > 2000) {
                                        broadcastAction("TAG_SEARCHING", tag.tagId, tag.userToken, null);
                                    }

                                    playAlarm(tag.alertTone, 30, tag);
                                }
                            } else if (val[0] == 12) {
                                if (tag.lastAlertAt == null || new Date().getTime() - tag.lastAlertAt.getTime() >= 2000) {
                                    stopAlarm();

                                    tag.lastAlertAt = new Date();

                                    if (alarmsEnabled) {
                                        try {
                                            NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            notificationManager.cancel((tag.sharedBy == null ? -1 : 1) * tag.tagId - 5555);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        broadcastAction("STOP_TAG_SEARCH", tag.tagId, tag.userToken, null);
                                    }
                                }
                            } else if (val[0] == 13) {
                                stopAlarm();

                                if (alarmsEnabled) {
                                    try {
                                        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancel((tag.sharedBy == null ? -1 : 1) * tag.tagId - 5555);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    stopAlarm();
                                } else {
                                    broadcastAction("STOP_SEARCH", tag.tagId, tag.userToken, null);
                                }
                            } else if (val[0] == 7) {
                                try {
                                    NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.cancel((tag.sharedBy == null ? - 1 : 1) * tag.tagId - 5555);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // A reconnect notice needs all of the following: a disconnect more
                                // than a minute ago or none recorded, changeCount still 0, alarms
                                // on, and either reconnectAlert set or sessionCount equal to 1.
                                if ((tag.disconnectedAt == null || new Date().getTime() - tag.disconnectedAt.getTime() > 60 * 1000) && tag.changeCount == 0 && alarmsEnabled && (tag.reconnectAlert == 1 || tag.sessionCount == 1)) {
                                    showNotification(getResources().getString(R.string.app_name),
                                            tag.name + ": " + getResources().getString(R.string.tagreconnected),
                                            (tag.sharedBy == null ? - 1 : 1) * tag.tagId - 5555, tag.tagId
                                                    + "_" + tag.userToken,
                                            tag.confirmedPhoneAlert == 1);

                                    tag.sessionCount = 0;
                                }

                                // After any type 7 message, changeCount is 1, which blocks further
                                // reconnect notices until something sets it back to 0.
                                tag.changeCount = 1;
                            } else if (val[0] == 3) {
                                // Day packets are processed only for tags in mode 2. Other tags
                                // return here without a sync reply.
                                if (tag.mode != 2) {
                                    return;
                                }

                                String valB64 = Base64.encodeToString(val, 0);

                                // The same packet was already handled
                                if (currentJson != null && currentJson.equals(valB64)) {
                                    sendGattSync(gatt);
                                    return;
                                }

                                // currentJson is a single field shared by all tags, so only the
                                // last day packet from any tag is remembered.
                                currentJson = Base64.encodeToString(val, 0);

                                ByteBuffer bb = ByteBuffer.wrap(val);

                                // Day number since the epoch, shifted to local time
                                short f = bb.getShort(1);
                                // The day number is converted to epoch milliseconds, then the
                                // current zone offset is subtracted. For example, day 19000 gives
                                // 19000 × 86,400,000 = 1,641,600,000,000 ms; at UTC+2 the
                                // 7,200,000 ms offset is subtracted, which moves the date to local
                                // midnight of that day. The offset is taken for the current
                                // moment, not for that day.
                                long millis = (long)((long)f * 24 * 60 * 60 * 1000  - (long)TimeZone.getDefault().getOffset((new Date()).getTime()));

                                Date date = new Date(millis);
                                // The layout is big-endian: shorts at offsets 3, 5, 7, 9 and 11,
                                // and an int at 13. A value shorter than 17 bytes throws here, the
                                // outer catch takes it, and no sync is sent.
                                short walkSteps = bb.getShort(3);
                                short runSteps = bb.getShort(5);
                                short activeMins = bb.getShort(7);
                                short activeQMins = bb.getShort(9);
                                short dailyGoal = bb.getShort(11);
                                int activityCalories = bb.getInt(13);

                                // Quick minutes are passed apart from the other active minutes, so
                                // activeMins must include activeQMins.
                                DayStats stats = DayStats.newDay(walkSteps, runSteps, activityCalories, dailyGoal, date, activeMins - activeQMins, activeQMins);

                                // A day with zero steps is not stored but is still acknowledged
                                // with sendGattSync below.
                                if (stats.walkSteps + stats.runSteps > 0) {
                                    DayStats day = AppUtils.activityProvider.getDay(date);

                                    // The goal flag is read before accumulating, so the goal
                                    // notification fires only on the transition from not reached
                                    // to reached.
                                    boolean goalReachedBefore = day.goalReached == 1;

                                    day.accumulate(stats);

                                    AppUtils.activityProvider.save(getApplication(), false);

                                    notifyActivityUpdated();

                                    if (!goalReachedBefore && day.goalReached == 1) {
                                        showNotification(getResources().getString(R.string.app_name),
                                                getResources().getString(R.string.activitytarget),
                                                -55559, "Pedometer", true);
                                    }

                                    // With alarms on, the step change only marks the account for
                                    // sync. With alarms off, it is broadcast as JSON, or as an
                                    // empty string when toJson returns null.
                                    if (!alarmsEnabled) {
                                        JSONObject stepObject = AppUtils.activityProvider.toJson();
                                        broadcastAction("PEDO_DATA_CHANGED", tag.tagId, tag.userToken, stepObject != null ? stepObject.toString() : "");

                                    } else {
                                        AppUtils.account.syncFlag = 1;
                                    }
                                }

                                sendGattSync(gatt);
                            } else if (val[0] == 11) {
                                // The two bytes after the type byte are a big-endian raw reading,
                                // scaled by 1.005 and then mapped onto 3600 mV across 1024 steps.
                                // For example, raw 800 becomes 804, and 3600 × 804 / 1024 =
                                // 2826.5625 mV.
                                float rawResult = (float)ByteBuffer.wrap(subArray(val, 1, 2)).getShort() * 1.005F;
                                float voltage = 3600.0f * (rawResult / 1024);

                                // Voltage thresholds and the matching battery percentages
                                int basePercents[] = new int[] { 2200, 2500, 2800, 3000 };
                                float batPercents[] = new float[] { 0, 10, 50, 100 };
                                // At or below 2200 mV the level stays at 1, so the stored battery
                                // is never 0.
                                float percent = 1;

                                if (voltage <= basePercents[0]) {
                                    percent = 1;
                                } else if (voltage >= basePercents[3]) {
                                    percent = batPercents[3] + 0;
                                } else {
                                    // The percentage is interpolated linearly inside the matching
                                    // band. For example, 2826.5625 mV lies between 2800 and 3000,
                                    // so the result is 50 + (26.5625 / 200) × 50 ≈ 56.64.
                                    for (int i = 1; i < basePercents.length; ++i) {
                                        if (voltage < basePercents[i]) {
                                            float percentRange = (voltage - basePercents[i - 1]) / (basePercents[i] - basePercents[i - 1]);
                                            percent = batPercents[i - 1] + percentRange * (batPercents[i] - batPercents[i - 1]);
                                            break;
                                        }
                                    }
                                }

                                // The result is rounded up and capped at 100, so 56.64 is stored
                                // as 57.
                                percent = Math.min((float)Math.ceil(percent), 100);

                                tag.battery = (int)percent;
                                tag.batteryLevel = voltage;

                                AppUtils.account.update(getApplicationContext());
                                broadcastAction("UPDATE_UI", tag.tagId, tag.userToken, tag.toJson().toString());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            try {
                TagDevice tag = findTagByGatt(gatt);

                // On a tag with batteryWarning set, any completed write is followed by a
                // disconnect.
                if (tag != null && tag.batteryWarning != 0) {
                    gatt.disconnect();
                }

                completePendingWrite(gatt.getDevice().getAddress(), characteristic.getUuid().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Every state change clears connecting and restarts scanning, even when no account is
            // loaded.
            connecting = false;

            startScan();

            if (AppUtils.account == null) {
                return;
            }

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final TagDevice tag = findTagByGatt(gatt);

                        // A connection that matches no known tag is closed straight away.
                        if (tag == null) {
                            try {
                                gatt.disconnect();
                                gatt.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                gatt.close();
                            }

                            return;
                        }

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                // Service discovery is posted to handler instead of running on
                                // this worker thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            gatt.discoverServices();
                                        } catch (Exception ex) {

                                        }
                                    }
                                });

                                // pendingTagId is cleared once the tag it names has connected.
                                if (tag.tagId == pendingTagId){
                                    pendingTagId = -1;
                                }

                                removeTag(tag);

                                tag.status = 1;
                                tag.connectedAt = new Date();
                                tag.lastLocationDate = dateFormat.format(new Date());

                                // Geofencing is started only on the first successful connection
                                // since the service began, and only if there are active tags.
                                if (!bleInitialized && AppUtils.account.activeTags.size() > 0) {
                                    geofenceUpdating = false;
                                    startGeofencingIfReady();
                                }

                                bleInitialized = true;
                                tag.connected = false;
                            } else {
                                tag.status = 0;
                                tag.disconnectedAt = new Date();

                                // onGattClosed runs before close, and the tag's gatt reference is
                                // cleared afterwards so it is not used again.
                                onGattClosed(gatt);
                                gatt.close();
                                tag.gatt = null;
                            }
                        } else {
                            // Any failure status except 8 sets tag.connected. Every failure,
                            // including 8, still closes the connection.
                            if (status != 8) {
                                tag.connected = true;
                            }

                            connecting = false;
                            tag.status = 0;
                            tag.disconnectedAt = new Date();

                            onGattClosed(gatt);
                            gatt.close();
                            tag.gatt = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // Pending data is sent only after notifications are enabled. A failed descriptor write
            // ends the connection instead.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            } else {
                sendPendingData(gatt);
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The next RSSI read is scheduled 300 to 400 ms later. The chain continues
                    // only while both alarms and auto-add are off.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (gatt != null && !alarmsEnabled && !autoAddEnabled) {
                                            gatt.readRemoteRssi();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }, 300 + Math.round(100 * Math.random()));

                    try {
                        TagDevice tag = findTagByGatt(gatt);

                        if (tag == null) {
                            return;
                        }

                        // With alarms on, readings are not tracked and only the tag counters are
                        // reset.
                        if (alarmsEnabled) {
                            resetTagCounters(tag);
                        } else {
                            // Keeps the last three readings and averages them
                            tag.colorChannels.set(2, tag.colorChannels.get(1) == 0 ? rssi + 5 : tag.colorChannels.get(1));
                            tag.colorChannels.set(1, tag.colorChannels.get(0) == 0 ? rssi + 5 : tag.colorChannels.get(0));
                            tag.colorChannels.set(0, rssi + 5);

                            int averageRssi = tag.colorChannels.get(0) + tag.colorChannels.get(1);
                            // Integer division truncates toward zero. For example, -65, -66 and
                            // -66 sum to -197, which gives -65.
                            averageRssi = (averageRssi + tag.colorChannels.get(2)) / 3;
                            tag.rawRssi = averageRssi;

                            // The average is rounded to a multiple of 5. For example, -67 × 0.2 =
                            // -13.4, which rounds to -13 and gives -65.
                            tag.rssi = (int)(Math.round(1.0f * tag.rawRssi * 0.2) * 5);

                            // A change is reported only on the first reading, or when the average
                            // has moved at least 5 from the last reported value in alarmState.
                            boolean alarmChanged = !(Math.abs(tag.alarmState - tag.rawRssi) < 5 && tag.alarmState != 0 && tag.lastSearchAt != null);

                            tag.lastSearchAt = new Date();

                            // A strong signal (above -75) counts as a change and so suppresses the
                            // reconnect notice.
                            if (tag.rawRssi > -75) {
                                tag.changeCount = 1;
                            }

                            if (alarmChanged) {
                                tag.alarmState = tag.rawRssi;
                            }

                            if (alarmChanged) {
                                JSONObject selectedTagJson = new JSONObject();
                                selectedTagJson.put("rssi", tag.rssi);
                                selectedTagJson.put("rawRssi", tag.rawRssi);
                                selectedTagJson.put("lastRssiUpdate", dateFormat.format(new Date()));

                                broadcastAction("RSSI_CHANGE", tag.tagId, tag.userToken, selectedTagJson.toString());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (AppUtils.account != null) {
                try {
                    BluetoothGattService firstService = gatt.getService(AppUtils.firstBleUuid);
                    BluetoothGattCharacteristic characteristic = firstService.getCharacteristic(AppUtils.thirdBleUuid);

                    gatt.setCharacteristicNotification(characteristic, true);

                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    gatt.writeDescriptor(descriptor);
                } catch (Exception ex) {
                    // If setup fails, the Bluetooth adapter is turned off and adapterDisabled
                    // records that.
                    if (gatt != null) {
                        try {
                            if (bluetoothAdapter != null) {
                                bluetoothAdapter.disable();

                                adapterDisabled = true;
                            }
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }

                        gatt.disconnect();
                        gatt.close();
                    }
                }

                startScan();
            }
        }
    };

    private Runnable rssiPoller = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (alarmsEnabled || AppUtils.account == null) {
                            return;
                        }

                        for (int i = 0; i < AppUtils.account.tags.size(); ++i) {
                            TagDevice tag = AppUtils.account.tags.get(i);

                            // Tags that are disconnected, have no gatt, or were read within the
                            // last second are skipped.
                            if (tag.status == 0 || tag.gatt == null || tag.lastSearchAt != null && new Date().getTime() - tag.lastSearchAt.getTime() <= 1000) {
                                continue;
                            }

                            tag.gatt.readRemoteRssi();
                        }

                        // The poller reschedules itself only at this point. If alarms are on, no
                        // account is loaded, or an exception occurs, it stops until posted again.
                        handler.postDelayed(rssiPoller, 1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    };

    public Runnable rssiFallbackTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Only the first tag in the list is considered, and only if its tagId is 255 and
                // its status is not 0.
                if (AppUtils.account.tags.size() >= 1) {
                    TagDevice tag = AppUtils.account.tags.get(0);

                    if (tag.tagId == 255 && tag.status != 0) {
                        // The fallback lowers rssi by 5 every 2 s until it falls below -95. For
                        // example, starting at -60, the eighth run reaches -100 and adds the tag,
                        // about 14 s after the first run.
                        tag.rssi -= 5;
                        tag.rawRssi = tag.rssi;
                        tag.lastSearchAt = new Date();

                        if (tag.rssi < -95) {
                            addNewTag(tag);
                        } else {
                            JSONObject selectedTagJson = new JSONObject();
                            selectedTagJson.put("rssi", tag.rssi);
                            selectedTagJson.put("rawRssi", tag.rawRssi);
                            selectedTagJson.put("lastRssiUpdate", dateFormat.format(tag.lastSearchAt));

                            broadcastAction("RSSI_CHANGE", tag.tagId, tag.userToken, selectedTagJson.toString());

                            handler.postDelayed(rssiFallbackTask, 2000);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    boolean connectionBusy = false;
    String pendingWriteAddress = "";
    String pendingWriteUuid = "";

    Runnable writeRetryTask = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A write is completed here only if the head of the queue still matches
                        // the recorded address and UUID.
                        if (connectedGatts.size() >= 1) {
                            GattCommand command = connectedGatts.get(0);

                            // Completes the write if it is still the first one in the queue
                            if (command != null && command.gatt.getDevice() != null
                                    && command.gatt.getDevice().getAddress().equals(pendingWriteAddress)
                                    && command.characteristicUuid.toString().equals(pendingWriteUuid)) {
                                completePendingWrite(pendingWriteAddress, pendingWriteUuid);
                                // The pending markers are cleared after completion, so a later run
                                // does not complete the same write a second time.
                                pendingWriteAddress = "";
                                pendingWriteUuid = "";
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    };

    public ActionReceiver bleStateReceiver = new ActionReceiver();
}
