/*
 * Runs as a background service that scans for tags over Bluetooth LE, links to them and turns
 * their notification frames into alarms, notifications or broadcasts to Main. A scan batch goes
 * through handleScanResult, which matches or adds the tag in the shared AppUtils.account, stores a
 * handshake frame in pendingFrames and connects. gattCallback then enables notifications, and
 * sendPendingData and handleGattData push writes through commandQueue one at a time. A lost link
 * passes through onGattClosed and pendingTags to processPendingTags. The alarmsEnabled flag picks
 * UI broadcasts or notifications, and location, geofence and Wi-Fi state choose each tag's alert
 * settings.
 */
package io.renlatra.tag;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Base64;
import android.view.Display;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import io.renlatra.tag.model.PedoDbHelper;
import io.renlatra.tag.model.ScannedTag;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model.UserAccount;
import io.renlatra.tag.model.location.LocationRecord;
import io.renlatra.tag.model.pedometer.DayStats;
import io.renlatra.tag.model.pedometer.PedometerData;
import io.renlatra.tag.model2.AlertSettings;
import io.renlatra.tag.model2.GattCommand;
import io.renlatra.tag.model2.SharedTag;
import io.renlatra.tag.model2.UserLocation;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service that handles the BLE connections of the tags.
 */
public class LeService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, LocationListener {
    /**
     * 0 until the first providers-changed broadcast arrives while Bluetooth is on.
     * locationReceiver then keeps 1 for location enabled and 2 for disabled, and acts only when
     * the new value differs, so repeated broadcasts with no real change do nothing.
     */
    int locationState;
    /**
     * Most accurate fix seen during the current fetch. fetchLocation sets it to null before each
     * fetch, and onLocationChanged replaces it only with a fix whose accuracy radius is smaller.
     * The accuracy gates and the zone search all run on this kept fix rather than on the newest
     * one.
     */
    Location currentLocation;
    Location previousLocation;
    Location lastSavedLocation;
    Date currentLocationDate;
    Date previousLocationDate;
    public String currentLocName;
    String previousLocName;
    String lastSavedLocName;
    /**
     * Created in initialize on the calling thread's looper. Delayed tasks, scan restarts and every
     * GATT read and write call are posted here. handler.removeCallbacks only cancels the same
     * Runnable objects that were posted, which is why the retry, timeout and stop tasks are kept
     * in fields.
     */
    Handler handler;
    BluetoothAdapter bluetoothAdapter;
    AMReceiver firstAlarmReceiver;
    AMReceiver secondAlarmReceiver;
    AMReceiver thirdAlarmReceiver;
    Date lastLocationUpdate;
    JSONObject pendingJson;
    String lastDayPacket;
    Date lastSyncDate;
    /**
     * yyyy-MM-dd HH:mm:ss in English, created on initialize's worker thread. The service formats
     * the dates it stores on tags and in prefs with it, and parses muteUntil and lastMessageTime
     * with it, so values saved earlier must keep this pattern.
     */
    SimpleDateFormat dateFormat;
    /**
     * True while Main is not attached. broadcastAction then sends nothing, so many branches test
     * this flag to choose between a UI broadcast and a notification. stopTracking sets it and
     * resumeFromService clears it. The RSSI read loop and rssiPoller run only while it is false.
     */
    private Boolean alarmsEnabled = true;
    /**
     * True when some tag has status 1. onConnectionStateChange sets it and refreshTagStates
     * rebuilds it from the tag list. It decides whether geofencing starts on a link, whether the
     * Wi-Fi and location receivers act, and whether scheduleNextScan may restart Bluetooth.
     */
    private Boolean anyTagConnected = false;
    /**
     * Set by setScanEnabled. While true the scan callback skips its allowedAddresses filter,
     * handleScanResult may add an unknown tag as a new owned one, the RSSI loop stops reading, and
     * scheduleNextScan takes the short 4000 ms wait.
     */
    private Boolean autoAddEnabled = false;
    /**
     * Set when this service turns the adapter off, after a services-discovery failure or a
     * Bluetooth restart in scheduleNextScan. The STATE_OFF branch of bluetoothStateReceiver turns
     * the adapter back on and clears it.
     */
    private Boolean adapterDisabled = false;

    /**
     * scheduleAlarms does its work only while this is false and sets it when done; resetAlarms
     * clears it to force a new pass.
     */
    public boolean alarmsScheduled = false;
    /**
     * Set when the fifth alarm of a day fires while no location is saved; processPendingTags also
     * stores showSafeLocationFlag in prefs at that point.
     */
    public boolean safeLocationSuggested = false;
    /**
     * True from connectGatt until the next onConnectionStateChange. startScan does nothing while
     * it is set, so a scan is not started during a connection attempt.
     */
    public boolean connecting = false;
    /**
     * Whether any display was on, as read in initialize and updated by screenReceiver. scheduleJob
     * uses the short 120 s latency only while it is true.
     */
    boolean displayOn = false;
    /**
     * tagId of the tag whose separation alarm last played. A later connect of a tag with this id
     * stops the alarm in clearPendingForTag and handleScanResult.
     */
    int alarmTagId = -1;
    /**
     * Below Lollipop scheduleNextScan stores its wait here, and startScan adds it to the 3000 ms
     * spacing check.
     */
    long lastScanWaitMillis = 0L;
    long lastScanMillis = 0L;
    int scanCount = 0;
    int selectedTagId = -1;
    /**
     * True from startGeofencingIfReady until a geofence call fails. While set,
     * startGeofencingIfReady does nothing, so callers that want a new registration clear it first.
     */
    boolean geofenceUpdating = false;

    //Local Binder
    public class LocalBinder extends Binder {
    }

    /**
     * Only batched results arrive here, because startScan sets a 2000 ms report delay; the
     * single-result and failure callbacks do nothing.
     */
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

                            // A missing account or device ends the loop for the rest of the batch,
                            // not just for this one result.
                            if (AppUtils.account == null || scan.getDevice() == null) {
                                break;
                            }

                            // allowedAddresses lists addresses the scanner passes over: foreign
                            // tags, unknown-mode adverts and tags being released. While auto-add
                            // is off, such an address is handled again only if some account tag
                            // has this address or still has no address at all.
                            if (!autoAddEnabled && allowedAddresses.contains(scan.getDevice().getAddress())) {
                                boolean foundTag = false;

                                for (int i = 0; i < AppUtils.account.tags.size(); ++i) {
                                    if (AppUtils.account.tags.get(i).address == null || AppUtils.account.tags.get(i).address.equals(scan.getDevice().getAddress())) {
                                        foundTag = true;
                                        break;
                                    }
                                }

                                if (!foundTag) {
                                    continue;
                                }
                            }

                            // The try sits inside the loop, so any exception from one result is
                            // caught and logged and the loop goes on with the next result.
                            byte recordBytes[] = scan.getScanRecord().getBytes();
                            String name = scan.getDevice().getName();

                            // Only devices with no name or the tag name checked here, and a record
                            // of at least 47 bytes, go on; the length test keeps the copy below
                            // inside the record.
                            if ((name == null || name.equals("Yoky"))
                                    && recordBytes.length >= 47) {
                                // Bytes 34..46 of the advertisement carry the tag payload
                                byte advert[] = new byte[13];

                                // Copies 13 bytes: record byte 34 becomes advert byte 0, the mode,
                                // and record byte 46 becomes advert byte 12.
                                for (int i = 34; i < 47; ++i) {
                                    advert[i - 34] = recordBytes[i];
                                }

                                // handleScanResult starts its own thread, so this loop does not
                                // wait for matching or connecting.
                                handleScanResult(advert, new ScannedTag(scan), scan.getRssi());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            };

    boolean tagAdded = false;
    /**
     * One callback object serves every connectGatt call, so each callback finds its tag again
     * through findTagByGatt, which matches the device address against the account's tags.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            final BluetoothGattCharacteristic finalCharacteristic = characteristic;

            // The work moves off the Bluetooth callback thread, so saving the account or starting
            // the alarm does not hold up later callbacks.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        byte val[];

                        if (finalCharacteristic.getUuid().equals(AppUtils.tagNotifyUuid)) {
                            TagDevice tag = findTagByGatt(gatt);

                            if (tag == null) {
                                return;
                            }

                            val = finalCharacteristic.getValue();

                            if (val[0] == 0) {
                                // A repeat within 2000 ms of lastAlertAt is ignored, so a burst of
                                // frames rings once. In the background a notification replaces any
                                // earlier one for this tag; in the foreground the UI gets
                                // TAG_SEARCHING only when the link is older than 2 s. The ring
                                // lasts 30 s.
                                if (tag.lastAlertAt == null || new Date().getTime() - tag.lastAlertAt.getTime() >= 2000) {
                                    tag.lastAlertAt = new Date();

                                    if (alarmsEnabled) {
                                        try {
                                            NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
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

                                    playAlarm(tag.phoneSearchTone, 30, tag);
                                }
                            } else if (val[0] == 12) {
                                // Stops the phone alarm and clears the tag's notification or tells
                                // the UI, under the same 2000 ms guard as type 0, which shares
                                // lastAlertAt with it.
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
                                // Type 13 stops the alarm with no time guard; the background also
                                // cancels the tag's notification, the foreground gets STOP_SEARCH.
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

                                // A reconnect notice needs no disconnect in the last 60 s (or none
                                // recorded), changeCount 0, background mode, and reconnectAlert 1
                                // or sessionCount 1. Example: with reconnectAlert 1, a tag that
                                // left 90 s ago shows the notice and one that left 30 s ago does
                                // not.
                                if ((tag.disconnectedAt == null || new Date().getTime() - tag.disconnectedAt.getTime() > 60 * 1000) && tag.changeCount == 0 && alarmsEnabled && (tag.reconnectAlert == 1 || tag.sessionCount == 1)) {
                                    showNotification(getResources().getString(R.string.app_name),
                                            tag.name + ": " + getResources().getString(R.string.tagreconnected),
                                            (tag.sharedBy == null ? - 1 : 1) * tag.tagId - 5555, tag.tagId
                                                    + "_" + tag.userToken,
                                            tag.confirmedPhoneAlert == 1);

                                    tag.sessionCount = 0;
                                }

                                // After any type 7 message, changeCount is 1, which arms the
                                // separation alert and blocks further reconnect notices until the
                                // tag leaves (processPendingTags sets it back to 0).
                                tag.changeCount = 1;
                            } else if (val[0] == 3) {
                                // Day packets are taken only from tags in mode 2; other tags get
                                // no sync reply.
                                if (tag.mode != 2) {
                                    return;
                                }

                                // The Base64 text serves only as a key for spotting a repeated
                                // packet.
                                String valB64 = Base64.encodeToString(val, Base64.DEFAULT);

                                synchronized (LeService.this) {
                                    // The same packet was already handled
                                    if (lastDayPacket != null && lastDayPacket.equals(valB64)) {
                                        // A repeated packet still gets the 0x16 sync write, the
                                        // same reply a new packet gets.
                                        sendGattSync(gatt);
                                        return;
                                    }

                                    // lastDayPacket is a single field shared by all tags, so only the
                                    // last day packet from any tag is remembered.
                                    lastDayPacket = Base64.encodeToString(val, Base64.DEFAULT);
                                }

                                // ByteBuffer reads big-endian by default. The fields sit at
                                // offsets 1, 3, 5, 7, 9 and 11 as shorts and 13 as an int, so the
                                // packet needs 17 bytes; a shorter one throws and the outer catch
                                // drops it without a sync reply. Shorts are signed, so values
                                // above 32767 read as negative.
                                ByteBuffer bb = ByteBuffer.wrap(val);

                                // Day number since the epoch, shifted to local time
                                short f = bb.getShort(1);
                                // Example: day 19000 gives 19000 × 86,400,000 = 1,641,600,000,000
                                // ms. In a zone one hour ahead the offset 3,600,000 is subtracted,
                                // giving the UTC instant of local midnight on that day.
                                long millis = (long)f * 24 * 60 * 60 * 1000  - (long)TimeZone.getDefault().getOffset((new Date()).getTime());

                                Date date = new Date(millis);
                                short totalSteps = bb.getShort(3);
                                short runSteps = bb.getShort(5);
                                short totalDistance = bb.getShort(7);
                                short runDistance = bb.getShort(9);
                                short runDuration = bb.getShort(11);
                                int totalDuration = bb.getInt(13);

                                // The run distance is passed apart from the walk distance, so
                                // totalDistance must include runDistance.
                                DayStats stats = DayStats.newDay(totalSteps, runSteps, totalDuration, runDuration, date, totalDistance - runDistance, runDistance);

                                // A day with no steps is not stored but still gets the sync reply
                                // below.
                                if (stats.walkSteps + stats.runSteps > 0) {
                                    DayStats day = AppUtils.pedometerData.dayFor(date);

                                    // goalReached is read before and after accumulate, so the
                                    // activity-target notification appears only on the packet that
                                    // first reaches the goal.
                                    boolean goalReachedBefore = day.goalReached == 1;

                                    day.accumulate(stats);

                                    // Saved here with false; notifyActivityUpdated then saves
                                    // again with true.
                                    AppUtils.pedometerData.save(getApplication(), false);

                                    notifyActivityUpdated();

                                    if (!goalReachedBefore && day.goalReached == 1) {
                                        showNotification(getResources().getString(R.string.app_name),
                                                getResources().getString(R.string.activitytarget),
                                                -55559, "Pedometer", true);
                                    }

                                    // In the foreground the whole pedometer JSON goes to the UI;
                                    // in the background the account is only marked pendingSync.
                                    if (!alarmsEnabled) {
                                        JSONObject stepObject = AppUtils.pedometerData.toJson();
                                        broadcastAction("PEDO_DATA_CHANGED", tag.tagId, tag.userToken, stepObject != null ? stepObject.toString() : "");

                                    } else {
                                        AppUtils.account.pendingSync = 1;
                                    }
                                }

                                sendGattSync(gatt);
                            } else if (val[0] == 11) {
                                // Bytes 1 and 2 form a big-endian reading that is scaled by 1.005
                                // and then mapped onto 3600 mV over 1024 steps. Example: a reading
                                // of 800 becomes 804, and 3600 × 804 / 1024 gives 2826.6 mV.
                                float rawResult = (float)ByteBuffer.wrap(subArray(val, 1, 2)).getShort() * 1.005F;
                                float voltage = 3600.0f * (rawResult / 1024);

                                // Voltage thresholds and the matching battery percentages
                                int basePercents[] = new int[] { 2200, 2500, 2800, 3000 };
                                float batPercents[] = new float[] { 0, 10, 50, 100 };
                                float percent = 1;

                                // Linear between 2200→0, 2500→10, 2800→50 and 3000→100 per cent.
                                // Continuing the example, 2826.6 mV lies 26.6 of 200 mV above
                                // 2800, so 50 + 0.133 × 50 = 56.6, rounded up below to 57. At or
                                // under 2200 mV the result is 1, at or over 3000 it is 100.
                                if (voltage <= basePercents[0]) {
                                    percent = 1;
                                } else if (voltage >= basePercents[3]) {
                                    percent = batPercents[3] + 0;
                                } else {
                                    for (int i = 1; i < basePercents.length; ++i) {
                                        if (voltage < basePercents[i]) {
                                            float percentRange = (voltage - basePercents[i - 1]) / (basePercents[i] - basePercents[i - 1]);
                                            percent = batPercents[i - 1] + percentRange * (batPercents[i] - batPercents[i - 1]);
                                            break;
                                        }
                                    }
                                }

                                percent = Math.min((float)Math.ceil(percent), 100);

                                // battery holds the percentage and batteryLevel the voltage in mV.
                                // The account is saved in both modes, while UPDATE_UI only goes
                                // out in the foreground.
                                tag.battery = (int)percent;
                                tag.batteryLevel = voltage;

                                AppUtils.account.save(getApplicationContext());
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

                // On a tag with removeOnDisconnect set, any completed write is followed by a
                // disconnect.
                if (tag != null && tag.removeOnDisconnect != 0) {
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

            connecting = false;

            startScan();

            if (AppUtils.account == null) {
                return;
            }

            // The rest runs on a new thread because it may save the account and post timers.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final TagDevice tag = findTagByGatt(gatt);

                        // A link to a device that matches no tag is dropped and closed; close runs
                        // even when disconnect throws.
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
                                // discoverServices is posted to the handler thread;
                                // onServicesDiscovered continues the handshake.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            gatt.discoverServices();
                                        } catch (Exception ex) {

                                        }
                                    }
                                });

                                // The tag that sendReset marked has linked again, so its next loss
                                // is handled normally.
                                if (tag.tagId == pendingTagId){
                                    pendingTagId = -1;
                                }

                                // A connect cancels this tag's pending separation work, its queued
                                // location actions, its notification and, if it is the ringing
                                // tag, the alarm.
                                clearPendingForTag(tag);

                                tag.status = 1;
                                tag.connectedAt = new Date();
                                // While linked, the tag's last-seen time is the connect time.
                                tag.lastLocationDate = dateFormat.format(new Date());

                                // Geofencing is started only when no other tag was connected,
                                // and only if there are active tags.
                                if (!anyTagConnected && AppUtils.account.tags.size() > 0) {
                                    geofenceUpdating = false;
                                    startGeofencingIfReady();
                                }

                                anyTagConnected = true;
                                // connected is cleared on every successful link and set on
                                // failures with a status other than 8; processPendingTags rings
                                // only when it is false.
                                tag.connected = false;
                            } else {
                                // A clean disconnect: the tag is marked lost, and onGattClosed,
                                // given the gatt before it is closed, queues it for
                                // processPendingTags and clears its queued commands.
                                tag.status = 0;
                                tag.disconnectedAt = new Date();

                                onGattClosed(gatt);
                                gatt.close();
                                tag.gatt = null;
                            }
                        } else {
                            // A failed connection is then handled the same way as a disconnect.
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

                        // In the background readings are not stored; the averaging state is reset
                        // instead.
                        if (alarmsEnabled) {
                            resetTagCounters(tag);
                        } else {
                            // Keeps the last three readings and averages them
                            tag.recentRssi.set(2, tag.recentRssi.get(1) == 0 ? rssi + 5 : tag.recentRssi.get(1));
                            tag.recentRssi.set(1, tag.recentRssi.get(0) == 0 ? rssi + 5 : tag.recentRssi.get(0));
                            tag.recentRssi.set(0, rssi + 5);

                            // Each stored value is the reading plus 5. Example from reset: a
                            // reading of -70 fills all three slots with -65, average -65. A next
                            // reading of -80 gives slots -75, -65, -65, sum -205, and integer
                            // division by 3 gives -68.
                            int averageRssi = tag.recentRssi.get(0) + tag.recentRssi.get(1);
                            averageRssi = (averageRssi + tag.recentRssi.get(2)) / 3;
                            tag.rawRssi = averageRssi;

                            // Rounds to the nearest multiple of 5: -68 × 0.2 = -13.6 rounds to
                            // -14, times 5 gives rssi -70, while rawRssi stays -68.
                            tag.rssi = (int)(Math.round(1.0f * tag.rawRssi * 0.2) * 5);

                            // A change is reported only on the first reading, or when the average
                            // has moved at least 5 from the last reported value in reportedRssi.
                            boolean rssiChanged = !(Math.abs(tag.reportedRssi - tag.rawRssi) < 5 && tag.reportedRssi != 0 && tag.lastRssiAt != null);

                            tag.lastRssiAt = new Date();

                            // A signal above -75 sets changeCount, which processPendingTags needs
                            // before it rings or notifies on a loss.
                            if (tag.rawRssi > -75) {
                                tag.changeCount = 1;
                            }

                            if (rssiChanged) {
                                tag.reportedRssi = tag.rawRssi;
                            }

                            if (rssiChanged) {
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
            // Turns on notifications for the notify characteristic by writing the standard client
            // characteristic configuration descriptor; onDescriptorWrite continues from there.
            super.onServicesDiscovered(gatt, status);

            if (AppUtils.account != null) {
                try {
                    BluetoothGattService firstService = gatt.getService(AppUtils.tagServiceUuid);
                    BluetoothGattCharacteristic characteristic = firstService.getCharacteristic(AppUtils.tagNotifyUuid);

                    gatt.setCharacteristicNotification(characteristic, true);

                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    gatt.writeDescriptor(descriptor);
                } catch (Exception ex) {
                    // If the service, characteristic or descriptor is missing, the adapter is
                    // switched off with adapterDisabled set, so the STATE_OFF handler turns it on
                    // again, and the link is closed.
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

    /**
     * Polls RSSI once a second in the foreground for tags that are linked and had no reading in
     * the last 1000 ms. It reschedules itself only while alarmsEnabled is false, and stopTracking
     * removes the pending run.
     */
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

                            // && binds tighter than ||: a tag is skipped when it is unlinked, has
                            // no gatt, or was read within the last second.
                            if (tag.status == 0 || tag.gatt == null || tag.lastRssiAt != null && new Date().getTime() - tag.lastRssiAt.getTime() <= 1000) {
                                continue;
                            }

                            tag.gatt.readRemoteRssi();
                        }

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
                // Only the first tag in the list is looked at, and only when it is tag 255 linked
                // by simulateConnect.
                if (AppUtils.account.tags.size() >= 1) {
                    TagDevice tag = AppUtils.account.tags.get(0);

                    if (tag.tagId == 255 && tag.status != 0) {
                        // The fallback lowers rssi by 5 every 2 s until it falls below -95. For
                        // example, starting at -60, the eighth run reaches -100 and simulates a disconnect,
                        // about 14 s after the first run.
                        tag.rssi -= 5;
                        tag.rawRssi = tag.rssi;
                        tag.lastRssiAt = new Date();

                        if (tag.rssi < -95) {
                            simulateDisconnect(tag);
                        } else {
                            JSONObject selectedTagJson = new JSONObject();
                            selectedTagJson.put("rssi", tag.rssi);
                            selectedTagJson.put("rawRssi", tag.rawRssi);
                            selectedTagJson.put("lastRssiUpdate", dateFormat.format(tag.lastRssiAt));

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

    /**
     * True while the head of commandQueue has been sent and not yet answered;
     * processOperationQueue sends nothing while it is set.
     */
    boolean connectionBusy = false;
    /**
     * Address and characteristic of the command in flight, compared by writeRetryTask; empty when
     * none.
     */
    String pendingWriteAddress = "";
    String pendingWriteUuid = "";

    /**
     * Fires 4000 ms after a command is sent unless completePendingWrite cancels it first. If that
     * command still heads the queue, it is completed as if its write callback had come, so a lost
     * callback does not stall the queue.
     */
    Runnable writeRetryTask = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (commandQueue.size() >= 1) {
                            GattCommand command = commandQueue.get(0);

                            // Completes the write if it is still the first one in the queue
                            if (command != null && command.gatt.getDevice() != null
                                    && command.gatt.getDevice().getAddress().equals(pendingWriteAddress)
                                    && command.characteristicId.toString().equals(pendingWriteUuid)) {
                                completePendingWrite(pendingWriteAddress, pendingWriteUuid);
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

    /**
     * Receives push messages; initialize registers it with the push send permission.
     */
    public ActionReceiver pushReceiver = new ActionReceiver();

    /**
     * Tags whose link just ended, waiting for processPendingTags. onGattClosed adds a tag once,
     * removing older copies first, and clearPendingForTag removes it when the tag links again.
     */
    private ArrayList<TagDevice> pendingTags;
    String gcmSenderId = "YOUR_GCM_SENDER_ID";
    /**
     * Wait before the next GCM registration attempt; doubled after each failure and reset to 500
     * once an id exists.
     */
    private long gcmRetryDelay = 500L;
    private Boolean initialized = false;
    private Boolean followTags = false;
    /**
     * Handshake frames keyed by device address, each holding tagId and the Base64 frame.
     * handleScanResult stores one before connecting, and sendPendingData sends and removes it once
     * notifications are on.
     */
    JSONObject pendingFrames;
    GoogleCloudMessaging gcmClient;
    SharedPreferences prefs;
    /**
     * Alarm counts per day, keyed by dayFormat. -1 marks a day on which the safe-location
     * suggestion was already made.
     */
    private HashMap<String, Integer> dailyCounts;
    /**
     * Cached by getGeofencePendingIntent so add and remove calls use the same PendingIntent.
     */
    private PendingIntent pendingIntent;
    long lastScanStartMillis = 0;
    Date lastScanStartTime;
    boolean restartPending = false, updatePending = false;
    String lastTagAddress = "", lastTagName = "";

    /**
     * Keeps a single LeJobService job with id -1122: the old one is cancelled, then a new one runs
     * after 120 s to 600 s with the display on, or 2500 s to 5000 s with it off. prepareService
     * calls this on every start and screenReceiver whenever the display state changes. Below
     * Lollipop nothing is scheduled.
     */
    private void scheduleJob() {
        int sdk = Build.VERSION.SDK_INT;

        try {
            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler js = (JobScheduler) getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                try {
                    js.cancel(-1122);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                ComponentName cn = new ComponentName(this, LeJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(-1122, cn);
                builder.setMinimumLatency(displayOn ? 120000L : 2500000L);
                builder.setOverrideDeadline((displayOn ? 600 : 5000) * 1000);
                builder.setRequiresDeviceIdle(false);
                builder.setRequiresCharging(false);
                js.schedule(builder.build());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the five lists with empty ones; pendingFrames is not among them. Called from
     * initialize, on Bluetooth STATE_ON, and lazily when a list is found null.
     */
    private void initCollections() {
        this.allowedAddresses = new ArrayList<String>();
        this.pendingTags = new ArrayList<TagDevice>();
        this.commandQueue = new ArrayList<GattCommand>();
        this.pendingActions = new ArrayList<JSONObject>();
        this.dailyCounts = new HashMap<String, Integer>();
    }

    /**
     * Follows adapter state changes: it initializes the service if needed, marks every tag lost
     * when Bluetooth goes off, and rebuilds lists and scanning when it comes on.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.account == null) {
                return;
            }

            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                if (initialized == false) {
                    initialize();
                }

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.ERROR:
                        scheduleNextScan();
                        // An ERROR state while already off is ignored after the scan stop, so
                        // repeated off events do not repeat the work.
                        if (state == BluetoothAdapter.ERROR) {
                            if (bluetoothOn == false) {
                                return;
                            }
                        }
                        bluetoothOn = false;
                        connecting = false;
                        broadcastAction("BLE_OFF", null, null, null);
                        // Each tag is marked lost without separation handling; any tag sets
                        // followTags so scanning looks for them once Bluetooth is back.
                        for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                            TagDevice tag = AppUtils.account.tags.get(i);
                            if (tag != null) {
                                followTags = true;
                            }
                            tag.status = 0;
                            tag.disconnectedAt = new Date();
                        }
                        // When this service turned the adapter off itself, it turns it back on at
                        // once, which completes a Bluetooth restart.
                        if (adapterDisabled) {
                            if (bluetoothAdapter != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            bluetoothAdapter.enable();
                                            adapterDisabled = false;
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Turning Bluetooth on replaces all collections, dropping pending tags,
                        // queued GATT commands, pending actions and daily counts.
                        initCollections();
                        bluetoothOn = true;
                        // startScan runs twice in this branch; the later call does nothing while
                        // the first scan runs, as startScan checks scanning.
                        startScan();
                        broadcastAction("BLE_ON", null, null, null);
                        if (AppUtils.account != null) {
                            refreshTagStates();
                            if (AppUtils.account.tags.size() < 1) {
                                setScanEnabled(true);
                            }
                            startScan();
                            if (!alarmsEnabled) {
                                stopAlarm();
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Screen off switches to background mode and stops the alarm. Screen on while in background
     * restarts scanning when tags are missing, or with cgpsEnabled after 30 minutes without a
     * scan, and may fetch a location. stopTracking only acts while alarmsEnabled is false, so it
     * matters only for screen off.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (AppUtils.account == null) {
                    return;
                }
                if (bluetoothOn) {
                    boolean oldDisplayOn = displayOn;

                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || (alarmsEnabled == true && intent.getAction().equals(Intent.ACTION_SCREEN_ON))) {

                        stopTracking();

                        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                            if (followTags) {
                                retryCount = 0;
                                startScan();
                            } else if (AppUtils.account.cgpsEnabled == 1) {

                                // With cgpsEnabled 1, a screen-on rescans only if no scan
                                // started yet or the last one started more than 30 minutes
                                // (1800000 ms) ago.
                                if (lastScanStartTime == null || (new Date().getTime() - lastScanStartTime.getTime() > 30 * 60 * 1000)) {
                                    retryCount = 0;
                                    startScan();
                                }
                            }

                            if (anyTagConnected) {
                                // A location fetch happens only when no location was requested in
                                // the last hour (3600000 ms) and no location name is known.
                                if ((lastLocationRequest == null || (new Date().getTime() - lastLocationRequest.getTime() > 60 * 60 * 1000)) && currentLocName == null) {

                                    handler.post(new Runnable() {
                                        public void run() {
                                            fetchLocation();
                                        }
                                    });
                                }
                            }
                            displayOn = true;
                        } else {
                            displayOn = false;
                            stopAlarm();
                        }

                        // The job timing depends on displayOn, so the job is rescheduled whenever
                        // it changes.
                        if (oldDisplayOn != displayOn) {
                            scheduleJob();
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registered only while an alarm plays: playAlarm registers it and stopAlarm unregisters it.
     */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (AppUtils.account == null) {
                    return;
                }
                if (bluetoothOn) {
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    Integer newVolume = Integer.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

                    // A volume change not made by the service itself silences the alarm
                    if (!(newVolume == savedVolume || newVolume == alarmVolume)) {

                        stopAlarm();
                        // Each tag gets both stop broadcasts so the UI leaves any search state.
                        for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                            TagDevice tag = AppUtils.account.tags.get(i);
                            broadcastAction("STOP_SEARCH", Integer.valueOf(tag.tagId), tag.userToken, null);
                            broadcastAction("STOP_TAG_SEARCH", Integer.valueOf(tag.tagId), tag.userToken, null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the oldest pending tag, one per call. onGattClosed posts a call 5500 ms after each
     * loss, so a tag that links again within that time has already been removed by
     * clearPendingForTag.
     */
    private void processPendingTags() {

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (AppUtils.account == null) {
                        return;
                    }

                    TagDevice tag;
                    synchronized (LeService.this) {
                        if (pendingTags.size() < 1) {
                            return;
                        }

                        tag = pendingTags.get(0);
                        pendingTags.remove(0);
                    }
                    retryCount = 0;

                    JSONObject data;
                    // A loss that follows sendReset is only reported to the UI, with no alarm or
                    // location.
                    if (tag.tagId == pendingTagId) {
                        data = new JSONObject();
                        data.put("status", tag.status);
                        broadcastAction("CONNECTION_CHANGE", Integer.valueOf(tag.tagId), tag.userToken, data.toString());
                        pendingTagId = -1;
                    } else {
                        int connectionStatus = tag.status;

                        // Status 1 means the tag is linked again, and nothing is done.
                        if (connectionStatus != 1) {
                            data = new JSONObject();
                            data.put("status", connectionStatus);
                            broadcastAction("CONNECTION_CHANGE", Integer.valueOf(tag.tagId), tag.userToken, data.toString());
                            data = new JSONObject();
                            data.put("action", "forTag");
                            // The TagDevice object itself goes into the JSON, so onLocationChanged
                            // and refreshTagLocations can write the found position onto it.
                            data.put("tagObject", tag);
                            pendingActions.add(data);
                            handler.post(new Runnable() {
                                public void run() {
                                    fetchLocation();
                                }
                            });

                            AppUtils.account.save(LeService.this.getApplicationContext());
                            Date currentDate = new Date();

                            try {
                                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotifyMgr.cancel((tag.sharedBy != null ? 1 : -1) * tag.tagId - 5555);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The phone rings only when the tag is unmuted, has changeCount set,
                            // has a confirmed phone alert, Bluetooth is on and connected is false.
                            // The ring uses the confirmed duration for the current zone.
                            boolean performAlarm = tag.isMuted != 1 && tag.changeCount != 0 && tag.confirmedPhoneAlert != 0 && bluetoothOn && (tag.connected == false);
                            boolean performPhoneAlert = !(tag.phoneAlert == 0);

                            if (performAlarm) {
                                playAlarm(tag.phoneAlertTone, tag.confirmedAlertDuration, tag);
                                alarmTagId = tag.tagId;
                                // Alarms are counted per day; the fifth one suggests adding a safe location
                                String key = dayFormat.format(currentDate);
                                if (!dailyCounts.containsKey(key)) {
                                    dailyCounts.put(key, 0);
                                }
                                Integer count = dailyCounts.get(key);

                                // Example: the first four alarms of a day count 1 to 4 and the
                                // fifth reaches 5. With no saved location the flag is stored and
                                // the count becomes -1, which is never raised again, so the day
                                // gets one suggestion. With locations the count stays at 5.
                                if (count < 5 && count >= 0) {
                                    count += 1;
                                }

                                if (count == 5) {

                                    if (AppUtils.account.locations.size() < 1) {
                                        safeLocationSuggested = true;

                                        SharedPreferences.Editor pf = prefs.edit();
                                        pf.putString("showSafeLocationFlag", "Yes");
                                        pf.commit();

                                        if (alarmsEnabled == false) {
                                            if (AppUtils.account.locations.size() < 1) {
                                                broadcastAction("SHOW_SAFE_LOC_MSG", null, null, null);
                                                dailyCounts.put(key, -1);
                                            }
                                        }

                                        count = -1;

                                    }
                                }

                                dailyCounts.put(key, count);
                            }
                            // A notification appears only in the background, with Bluetooth on,
                            // the tag unmuted and changeCount set; its sound plays only for a
                            // confirmed phone alert when connected is false.
                            if (!(alarmsEnabled && bluetoothOn && tag.isMuted != 1 && tag.changeCount != 0)) {
                                performPhoneAlert = false;
                            }

                            if (performPhoneAlert) {
                                showNotification(getResources().getString(R.string.app_name),
                                        tag.name + ": " + getResources().getString(R.string.outofrange),
                                        (tag.sharedBy != null ? 1 : -1) * tag.tagId - 5555,
                                        tag.tagId + "_" + tag.userToken, (tag.confirmedPhoneAlert == 1 && !tag.connected));
                            }
                            // The tag has left: its next link (frame 7) counts as a reconnect.
                            tag.changeCount = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    // Identifies the connected Wi-Fi network by SSID and BSSID, or "" when not on Wi-Fi
    private String getWifiKey() {
        try {
            if (((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                WifiInfo connectionInfo = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                if (connectionInfo != null) {
                    // The key is the SSID followed by the BSSID with no separator; it names prefs
                    // entries of cached addresses and the entries in each location's wifiNames.
                    return connectionInfo.getSSID() + connectionInfo.getBSSID();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private PendingIntent getGeofencePendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT; ReceiveTransitionsIntentService receives the
        // geofence transitions.
        pendingIntent = PendingIntent.getService(this, 0, new Intent(this, ReceiveTransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * enqueueMessage and fetchMessages retry a failed post only when this returns true.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Returns the stored GCM id if it belongs to this device and app version, else null
    private String getRegistrationId() {
        String registrationId = null;
        String savedDeviceId = prefs.getString("deviceId", null);
        if (savedDeviceId != null && savedDeviceId.length() >= 1 && savedDeviceId.equals(AppUtils.androidId)) {
            String gcmId = prefs.getString("gcmId", null);
            if (gcmId != null && gcmId.length() >= 1 && prefs.getInt("version", -1) == AppUtils.appVersion) {
                String pendingUpdate = prefs.getString("pendingGcmUpdate", null);
                // A registration whose server update was not yet confirmed is sent again now.
                if (pendingUpdate != null && pendingUpdate.equals("yes")) {
                    sendPendingGcmUpdate();
                }
                registrationId = gcmId;
            }
        }
        return registrationId;
    }

    /**
     * Registers with GCM on an AsyncTask. Success stores the id with the app version and device id
     * and marks a pending server update that sendPendingGcmUpdate sends; failure retries after
     * gcmRetryDelay.
     */
    private void registerGcm() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcmClient == null) {
                        gcmClient = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    AppUtils.gcmId = gcmClient.register(gcmSenderId);
                } catch (IOException e) {
                    AppUtils.gcmId = null;
                }
                if (AppUtils.gcmId != null) {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("gcmId", AppUtils.gcmId);
                        editor.putInt("version", AppUtils.appVersion);
                        editor.putString("deviceId", AppUtils.androidId);
                        editor.putString("pendingGcmUpdate", "yes");
                        editor.commit();
                        sendPendingGcmUpdate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Retry with a doubling delay until registration succeeds
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (AppUtils.gcmId != null) {
                                    gcmRetryDelay = 500L;
                                } else {
                                    // Example: the first failure waits 500 ms, then sets 1000
                                    // before retrying; the second waits 1000 ms and the third 2000
                                    // ms.
                                    gcmRetryDelay = gcmRetryDelay * 2L;
                                    registerGcm();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, gcmRetryDelay);
                }
                return null;
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Acts on location provider changes only while Bluetooth is on. Switching location off clears
     * every zone and address field and restores default alert settings through updateTagStates;
     * switching it on with a tag linked fetches a location and re-registers geofences. The new
     * state is saved to prefs and broadcast.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.account == null) {
                return;
            }
            if (bluetoothOn) {
                final boolean newState = isLocationEnabled();
                int newStateInt = 0;
                if (newState) {
                    newStateInt = 1;
                } else {
                    newStateInt = 2;
                }
                if (locationState != newStateInt) {
                    locationState = newStateInt;
                    if (newState == false) {
                        lastAddress = null;
                        currentAddress = null;
                        lastLocation = null;
                        currentLocName = null;
                        currentZoneId = null;
                        geofenceLocation = null;
                        broadcastAction("UPDATE_CURLOC", null, null, (currentLocName != null ? currentLocName : "null"));
                        updateTagStates();
                    } else {
                        if (anyTagConnected) {
                            handler.post(new Runnable() {
                                public void run() {
                                    fetchLocation();
                                    geofenceUpdating = false;

                                    startGeofencingIfReady();
                                }
                            });
                        }
                    }

                    prefs.edit().putString("locationService", newState ? "Yes" : "No").commit();
                    broadcastAction("LOCATION_STATUS_CHANGED", null, null, (newState ? "yes" : "no"));
                }

            }

        }
    };

    String currentWifiKey = "";

    /**
     * Infers the zone from Wi-Fi on connectivity changes. Joining a network saved for a zone sets
     * that zone without a position fix, an unknown network asks for a fix, and leaving the current
     * zone's own network asks for one too.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (AppUtils.account == null) {
                    return;
                }
                if (bluetoothOn) {
                    // While no tag is connected, the receiver only proceeds when actions are
                    // pending.
                    if (!anyTagConnected) {
                        if (pendingActions.size() < 1) {
                            return;
                        }
                    }
                    // Needs at least one tag and one saved location.
                    if (AppUtils.account.tags.size() < 1 || AppUtils.account.locations.size() < 1) {
                        return;
                    }

                    // Staying on the same network changes nothing.
                    if (currentWifiKey != null && currentWifiKey.length() > 0) {
                        if (currentWifiKey.equals(getWifiKey())) {
                            return;
                        }
                    }

                    boolean zoneWifiLost = false;

                    // zoneWifiLost is true only when the old key was non-empty, a zone is set, the
                    // phone is now off Wi-Fi, and the old key belongs to the current zone. In that
                    // case the zone's network was just lost and a fresh location fix is requested.
                    if (currentWifiKey != null) {
                        if (currentWifiKey.length() > 0) {
                            if (currentZoneId != null) {
                                if (getWifiKey().equals("")) {
                                    for (int i = 0; i < AppUtils.account.locations.size(); i++) {
                                        UserLocation location = AppUtils.account.locations.get(i);

                                        if (currentZoneId == location.locId && location.wifiNames.contains(currentWifiKey)) {
                                            zoneWifiLost = true;
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }

                    currentWifiKey = getWifiKey();

                    if (currentWifiKey.equals("") && currentLocName != null) {
                        if (currentLocName.length() > 0) {
                            if (zoneWifiLost) {
                                requestLocationFix();
                            }
                        }
                    } else if (currentWifiKey.length() > 0) {
                        // Only the first location listing this network is used; tag settings and
                        // the broadcast change only when the zone actually changes.
                        boolean updateNeeded = false;

                        boolean found = false;
                        for (int i = 0; i < AppUtils.account.locations.size(); i++) {
                            UserLocation location = AppUtils.account.locations.get(i);

                            if (location.wifiNames.contains(currentWifiKey)) {
                                found = true;

                                if (currentZoneId == null || currentZoneId != location.locId) {

                                    currentLocName = location.locName;
                                    currentZoneId = location.locId;
                                    geofenceLocation = new Location("");
                                    geofenceLocation.setLatitude(location.locLat);
                                    geofenceLocation.setLongitude(location.locLng);
                                    updateNeeded = true;
                                }

                                if (updateNeeded) {
                                    updateTagStates();
                                    broadcastAction("UPDATE_CURLOC", null, null, (currentLocName != null ? currentLocName : "null"));
                                }

                                break;

                            }
                        }
                        // A network not listed for any location asks for a fresh fix, which can
                        // place the phone in a zone and add this network to it.
                        if (found == false) {
                            requestLocationFix();
                        }

                    }

                    // Being on Wi-Fi with tags still missing restarts scanning from retry count 0.
                    if (currentWifiKey.length() > 0) {

                        if (followTags) {
                            retryCount = 0;
                            startScan();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles geofence transitions for the ids in the JSON array extra. An exit leaves the zone
     * only if the phone is not on one of that zone's networks; any other action enters the zone
     * and learns the current network. The first id that changes the zone ends the handling.
     */
    private BroadcastReceiver tagActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.account == null) {
                return;
            }
            if (bluetoothOn) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String action = intent.getStringExtra("action");

                            JSONArray array = new JSONArray(intent.getStringExtra("ids"));

                            for (int i = 0; i < array.length(); i++) {
                                for (int j = 0; j < AppUtils.account.locations.size(); j++) {
                                    UserLocation location = AppUtils.account.locations.get(j);

                                    if (location.locId == array.getInt(i)) {
                                        boolean updateNeeded = false;
                                        currentWifiKey = getWifiKey();

                                        if (action.equals("exit")) {
                                            if (currentZoneId != null && currentZoneId == location.locId) {

                                                if (!location.wifiNames.contains(currentWifiKey)) {
                                                    currentLocName = null;
                                                    currentZoneId = null;
                                                    lastAddress = null;
                                                    geofenceLocation = null;
                                                    updateNeeded = true;
                                                }
                                            }

                                        } else {
                                            if (currentZoneId == null || currentZoneId != location.locId) {
                                                currentLocName = location.locName;
                                                currentZoneId = location.locId;
                                                geofenceLocation = new Location("");
                                                geofenceLocation.setLatitude(location.locLat);
                                                geofenceLocation.setLongitude(location.locLng);

                                                if (currentWifiKey != null && currentWifiKey.length() > 0) {
                                                    if (!location.wifiNames.contains(currentWifiKey)) {
                                                        // The network joins the zone's list, so later Wi-Fi
                                                        // changes can set the zone directly.
                                                        location.wifiNames.add(currentWifiKey);
                                                    }
                                                }
                                                updateNeeded = true;

                                            }
                                        }

                                        if (updateNeeded) {
                                            updateTagStates();
                                            broadcastAction("UPDATE_CURLOC", null, null, (currentLocName != null ? currentLocName : "null"));
                                            return;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).start();

            }
        }
    };

    /**
     * True while enqueueMessage has a message out to the server; only one upload runs at a time.
     */
    private boolean sending = false;
    /**
     * -1 means no volume has been saved. volumeReceiver treats a change to this value as one made
     * by the service itself.
     * -1 means no notification volume is saved to restore.
     */
    int savedVolume = -1;

    AMReceiver scanAlarmReceiver;
    AMReceiver actionReceiver;

    SimpleDateFormat dayFormat;

    String lastAddress;
    Location lastLocation;
    Date lastScanTime;
    Date lastLocationRequest;
    Date alarmStartDate;
    /**
     * Scan pauses in a row. scheduleNextScan lengthens its wait from 5 and from 15, and events
     * that call for prompt scanning reset it to 0.
     */
    int retryCount = 0;
    /**
     * Bluetooth restarts since a tag's advert was last seen; handleScanResult resets it.
     */
    int bleRestartCount = 0;
    String lastAction;
    Date lastUpdateTime;
    /**
     * Upload queue for enqueueMessage, created lazily; the head stays until the server answers.
     */
    private ArrayList<JSONObject> pendingMessages;

    Date lastCheckTime;
    String cachedDeviceId = "";
    private ArrayList<String> allowedAddresses;
    /**
     * Failed uploads in a row while the network is up; after the sixth, enqueueMessage stops
     * retrying until it is called again.
     */
    private int retryAttempts = 0;

    /**
     * Reads the sticky battery broadcast with a null receiver, so nothing stays registered. AC and
     * USB count as plugged, and wireless too on SDK levels above JELLY_BEAN. scheduleNextScan
     * waits differently while plugged.
     */
    public static boolean isPluggedIn(Context context) {

        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN) {
            isPlugged = isPlugged || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
        return isPlugged;
    }

    /**
     * Serializes every tag for RESET_PAGER and RESUME_FROM_SERVICE. Tags whose toJson returns null
     * are left out, and null is returned when there is no account or serialization throws.
     */
    private JSONArray buildTagsArray() {
        if (AppUtils.account == null)
            return null;
        JSONArray arr;

        try {
            arr = new JSONArray();
            for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                JSONObject obj = AppUtils.account.tags.get(i).toJson();
                if (obj != null) {
                    arr.put(obj);
                }
            }
            return arr;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Needs a numeric tagId extra and a userToken extra that match the same tag. A missing or
     * non-numeric id throws, is caught and gives null.
     */
    private TagDevice findTagFromIntent(Intent extras) {
        try {
            if (AppUtils.account == null) {
                return null;
            }
            Integer tagId = Integer.parseInt(extras.getStringExtra("tagId"));
            String token = extras.getStringExtra("userToken");

            if (tagId == null)
                return null;
            if (token == null)
                return null;

            for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                TagDevice tag = AppUtils.account.tags.get(i);

                if (tag.tagId == tagId && tag.userToken.equals(token))
                    return tag;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first tag with this address, or null. Tags without an address never match.
     * AppUtils.account must be non-null here.
     */
    private TagDevice findTagByAddress(String address) {
        TagDevice tag = null;
        for (int i = 0; i < AppUtils.account.tags.size(); i++) {
            if (AppUtils.account.tags.get(i).address != null && AppUtils.account.tags.get(i).address.equals(address)) {
                tag = AppUtils.account.tags.get(i);
                break;
            }
        }
        return tag;
    }

    /**
     * Copies push extras into a JSON object with the same keys as a server message's data, so the
     * handlers shared with fetchMessages read both. Each action copies its own fields; llAcc is a
     * double and copied only when present. An unknown action gives an empty object.
     */
    private JSONObject buildActionJson(Intent extras, String action) {
        try {
            JSONObject json = new JSONObject();
            if (action.equals("deviceFound")) {
                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("token", extras.getStringExtra("token"));

                json.put("llLat", extras.getStringExtra("llLat"));
                json.put("llLng", extras.getStringExtra("llLng"));
                if (extras.hasExtra("llAcc"))
                    json.put("llAcc", extras.getDoubleExtra("llAcc", 0));

                json.put("llAddress", extras.getStringExtra("llAddress"));
                json.put("llDate", extras.getStringExtra("llDate"));
            } else if (action.equals("startShareTag")) {
                json.put("sharedByGidaUserId", extras.getStringExtra("sharedByGidaUserId"));
                json.put("sharedByUserToken", extras.getStringExtra("sharedByUserToken"));
                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("sharedByEmail", extras.getStringExtra("sharedByEmail"));
                json.put("sharedTagName", extras.getStringExtra("sharedTagName"));
                json.put("sharedByName", extras.getStringExtra("sharedByName"));
            } else if (action.equals("rejectShareTag")) {
                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("email", extras.getStringExtra("email"));
            } else if (action.equals("stopSharingTag")) {
                json.put("sharedByGidaUserId", extras.getStringExtra("sharedByGidaUserId"));
                json.put("sharedByUserToken", extras.getStringExtra("sharedByUserToken"));
                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("email", extras.getStringExtra("email"));
                json.put("name", extras.getStringExtra("name"));
            } else if (action.equals("disownSharedTag")) {
                json.put("sharedByGidaUserId", extras.getStringExtra("sharedByGidaUserId"));
                json.put("sharedByUserToken", extras.getStringExtra("sharedByUserToken"));
                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("email", extras.getStringExtra("email"));
                json.put("name", extras.getStringExtra("name"));
            } else if (action.equals("stopSharingTagConfirmation")) {
                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("email", extras.getStringExtra("email"));
                json.put("name", extras.getStringExtra("name"));
            } else if (action.equals("declineSharingTag")) {
                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("email", extras.getStringExtra("email"));
                json.put("name", extras.getStringExtra("name"));
            } else if (action.equals("updateTagDetailsToChild")) {
                json.put("sharedByGidaUserId", extras.getStringExtra("sharedByGidaUserId"));
                json.put("sharedByUserToken", extras.getStringExtra("sharedByUserToken"));

                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("llAddress", extras.getStringExtra("llAddress"));
                json.put("llLat", extras.getStringExtra("llLat"));
                json.put("llLng", extras.getStringExtra("llLng"));
                if (extras.hasExtra("llAcc"))
                    json.put("llAcc", extras.getDoubleExtra("llAcc", 0));

                json.put("llDate", extras.getStringExtra("llDate"));
            } else if (action.equals("updateTagDetailsToParent")) {
                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("llAddress", extras.getStringExtra("llAddress"));
                json.put("llLat", extras.getStringExtra("llLat"));
                json.put("llLng", extras.getStringExtra("llLng"));
                if (extras.hasExtra("llAcc"))
                    json.put("llAcc", extras.getDoubleExtra("llAcc", 0));

                json.put("llDate", extras.getStringExtra("llDate"));
            }
            return json;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A serial upload queue. A non-null message is appended, while null only restarts sending. The
     * head is sent only when no upload runs; success removes it and sends the next, and a failure
     * while the network is up retries in 30 s. After the sixth failure in a row, and with no
     * network, it waits for the next call.
     */
    private void enqueueMessage(final JSONObject message) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject nextMsg;
                    synchronized (LeService.this) {
                        if (pendingMessages == null)
                            pendingMessages = new ArrayList<JSONObject>();

                        if (message != null) {
                            pendingMessages.add(message);
                        }

                        if (pendingMessages.size() < 1) {
                            return;
                        }
                        if (sending) {
                            return;
                        }

                        nextMsg = pendingMessages.get(0);
                        sending = true;
                    }

                    (new JsonPostTask()).execute(nextMsg, getApplicationContext(), new StringCallback() {
                        @Override
                        public void onResult(String result) {
                            try {
                                synchronized (LeService.this) {
                                    sending = false;

                                    if (result != null) {
                                        if (pendingMessages.size() > 0) {
                                            pendingMessages.remove(0);
                                        }
                                        if (pendingMessages.size() > 0) {
                                            enqueueMessage(null);
                                        }
                                        retryAttempts = 0;
                                    } else {
                                        if (isNetworkAvailable()) {
                                            retryAttempts++;
                                            if (retryAttempts > 5)
                                                return;

                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    enqueueMessage(null);
                                                }
                                            }, 1000 * 30);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        })).start();

    }

    /**
     * Runs when a sharer stops sharing (disown false) or a disown arrives (disown true). Share
     * requests with the tag id and sharer token go first, then the first matching shared tag: if
     * linked, the scanner briefly ignores it, the link drops and the owner is told where it was
     * last connected. The tag is then removed, the user told, the pager rebuilt and the account
     * saved.
     */
    private void handleStopSharing(JSONObject extras, boolean disown) {
        if (AppUtils.account == null)
            return;

        try {
            int tagId = Integer.parseInt(extras.getString("tagId"));
            //delete shared tags
            for (int j = 0; j < AppUtils.account.shareRequests.size(); j++) {
                SharedTag sharedTag = AppUtils.account.shareRequests.get(j);
                if (sharedTag.tagId == tagId && sharedTag.sharerToken.equals(extras.getString("sharedByUserToken"))) {
                    AppUtils.account.shareRequests.remove(j--);
                }
            }
            for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                TagDevice tag = AppUtils.account.tags.get(i);
                if (tag.tagId == tagId && tag.sharedBy != null && tag.sharedBy.sharerToken.equals(extras.getString("sharedByUserToken"))) {
                    // When disown is set and the tag is connected, only the disown command is sent.
                    // The tag stays in the list and no notification or save follows.
                    if (tag.gatt != null && tag.status == 1 && disown) {
                        sendDisown(tag);
                        return;
                    }
                    // allowedAddresses is replaced with an empty list after 500 ms, so the ignore
                    // lasts only until then.
                    if (tag.status == 1 && tag.gatt != null) {
                        allowedAddresses.add(tag.address);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                allowedAddresses = new ArrayList<String>();
                            }
                        }, 500);
                        tag.gatt.disconnect();

                        try {
                            JSONObject obj = new JSONObject();

                            obj.put("fun", "updateTagDetailsToParent");

                            obj.put("llAddress", "Last connected to " + (AppUtils.account.name.length() > 0 ? AppUtils.account.name : AppUtils.account.email));
                            obj.put("llDate", tag.lastLocationDate);
                            obj.put("llLat", tag.lastLatitude);
                            obj.put("llLng", tag.lastLongitude);
                            obj.put("llAcc", tag.lastAccuracy);

                            obj.put("tagId", tag.tagId);
                            obj.put("sharedByGidaUserId", tag.sharedBy.sharerUserId);
                            obj.put("sharedByUserToken", tag.sharedBy.sharerToken);

                            (new JsonPostTask()).execute(obj, getApplicationContext(), null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    AppUtils.account.tags.remove(i--);
                    String msg = extras.getString("name") + " " + getResources().getString(R.string.hasstoppedsharing) + " " + tag.name;
                    if (alarmsEnabled) {
                        showNotification(getResources().getString(R.string.sharingstopped), msg, -55556, null, true);
                    }

                    JSONArray tags = buildTagsArray();
                    broadcastAction("RESET_PAGER", null, null, tags != null ? tags.toString() : null);
                    broadcastAction("ON_STOP_SHARING", null, null, msg);

                    AppUtils.account.pendingSync = 1;
                    AppUtils.account.save(getApplicationContext());

                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends Main a broadcast with the action and an optional tag id (as a string), token and data.
     * In the background nothing is sent at all, which is why callers show notifications in that
     * case.
     */
    private void broadcastAction(String action, Integer tagId, String token, String ydata) {
        if (alarmsEnabled)
            return;

        Intent intent = new Intent("io.renlatra.YOKY_TAG");
        intent.putExtra("action", (action));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (tagId != null)
            intent.putExtra("tagId", String.valueOf(tagId));
        if (token != null)
            intent.putExtra("userToken", token);
        if (ydata != null)
            intent.putExtra("ydata", ydata);

        sendBroadcast(intent);

    }

    /**
     * The scan record must have at least 13 bytes. Byte 0 is the mode, bytes 1..8 a little-endian
     * token, byte 9 the advertised tag id, and bytes 11 and 12 are stored on the tag. A
     * shorter record throws, and the outer catch drops the whole scan.
     */
    private void handleScanResult(final byte[] scanRecord, final ScannedTag scannedTag, final int rssi) {
        (new Thread(new Runnable() {
            @Override
            public void run() {

                // One advert at a time, so two adverts of the same new tag add it once.
                synchronized (LeService.this) {
                    try {
                        // Unnamed devices passed by the scan callback stop here.
                        if (scannedTag.name != null && scannedTag.name.equals("Yoky")) {
                            // A tag advert resets the Bluetooth restart count and stamps
                            // lastScanTime, which scheduleNextScan checks before restarting the
                            // adapter.
                            bleRestartCount = 0;
                            lastScanTime = new Date();
                            TagDevice tag = findTagByAddress(scannedTag.device.getAddress());

                            // byte is signed, so an advertised id above 127 reads as negative.
                            int advertTagId = scanRecord[9];
                            // An unknown address advertising mode 0 or a mode above 2 is only
                            // added to the ignore list.
                            if ((tag == null) && ((scanRecord[0] == 0) || (scanRecord[0] > 2))) {
                                if (!allowedAddresses.contains(scannedTag.device.getAddress())) {
                                    allowedAddresses.add(scannedTag.device.getAddress());
                                }
                            } else {

                                ByteBuffer buf = ByteBuffer.wrap(Arrays.copyOfRange(scanRecord, 1, 9));
                                buf.order(ByteOrder.LITTLE_ENDIAN);

                                long advertToken = buf.getLong();

                                // For a known tag, an advertised tag id of 0 is replaced by the tag's own id.
                                if (tag != null && advertTagId == 0) {
                                    advertTagId = tag.tagId;
                                }

                                // With auto-add on, an unknown tag becomes a new owned tag.
                                // Example: owned ids 1 and 3, a shared id 9 and a placeholder 255
                                // give the new tag id 4, and the 255 entry is removed.
                                if (tag == null && (scanRecord[0] == 2 || scanRecord[0] == 0) && autoAddEnabled) {
                                    tagAdded = true;
                                    int num = 1;
                                    for (int j = 0; j < AppUtils.account.tags.size(); j++) {
                                        TagDevice t = AppUtils.account.tags.get(j);
                                        if (t.tagId == 255) {
                                            AppUtils.account.tags.remove(j--);
                                        } else if (t.sharedBy != null) {
                                            // shared tags do not count towards the next id
                                        } else {
                                            if (num <= t.tagId) {
                                                num = t.tagId + 1;
                                            }
                                        }
                                    }
                                    tag = new TagDevice();
                                    tag.tagId = num;
                                    tag.addedOn = dateFormat.format(new Date());
                                    tag.userToken = AppUtils.account.userToken;
                                    for (int j = 0; j < AppUtils.account.locations.size(); j++) {
                                        AlertSettings as = new AlertSettings(tag, AppUtils.account.locations.get(j).locId);
                                        tag.locationSettings.add(as);
                                    }
                                    AppUtils.account.tags.add(tag);
                                    AppUtils.account.pendingSync = 1;
                                } else if (tag == null) {
                                    // a tag shared with this user, recognised by its owner's token
                                    for (int j = 0; j < AppUtils.account.tags.size(); j++) {
                                        TagDevice t = AppUtils.account.tags.get(j);
                                        // An advert carrying the sharer's token matches a tag
                                        // shared with this user. A token that is not a number
                                        // throws, and the outer catch ends handling of this
                                        // advert.
                                        if (t.sharedBy != null && t.sharedBy.sharerToken != null && Long.parseLong(t.sharedBy.sharerToken) == advertToken) {
                                            tagAdded = true;
                                            tag = t;
                                            break;
                                        }
                                    }
                                }

                                // a tag carrying this user's token is added to the list
                                if (tag == null) {
                                    try {
                                        // A tag advertising this user's own token is added even
                                        // while auto-add is off.
                                        long ownToken = Long.parseLong(AppUtils.account.userToken);
                                        if (ownToken == advertToken) {
                                            tag = new TagDevice();

                                            int newId = 1;
                                            boolean exists = false;

                                            for (int k = 0; k < AppUtils.account.tags.size(); k++) {
                                                TagDevice t = AppUtils.account.tags.get(k);

                                                // Example: own ids 1 and 2 give newId 3. If a shared
                                                // tag already uses the advertised id, say 5, the new tag
                                                // gets 3 instead of 5.
                                                if (t.tagId >= newId && t.sharedBy == null) { //find out maximum
                                                    newId = t.tagId + 1;
                                                }
                                                if (t.tagId == advertTagId && t.sharedBy != null) {
                                                    exists = true;
                                                }
                                            }
                                            if (exists) {
                                                tag.tagId = newId;
                                            } else {
                                                tag.tagId = advertTagId;
                                            }
                                            tag.addedOn = dateFormat.format(new Date());
                                            tag.userToken = AppUtils.account.userToken;
                                            for (int j = 0; j < AppUtils.account.locations.size(); j++) {
                                                AlertSettings as = new AlertSettings(tag, AppUtils.account.locations.get(j).locId);
                                                tag.locationSettings.add(as);
                                            }
                                            AppUtils.account.tags.add(tag);
                                            AppUtils.account.pendingSync = 1;
                                            tagAdded = true;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                //refresh or reinforce previous address
                                if (tag != null) {

                                    int tagId = tag.tagId;

                                    // The address is stored on every advert, which is how a tag
                                    // added without one gets it.
                                    tag.address = scannedTag.device.getAddress();
                                    tag.scanInfo = scanRecord[11];
                                    tag.scanExtra = scanRecord[12];

                                    // mode later decides whether day packets are taken and whether
                                    // the height byte is sent.
                                    tag.mode = scanRecord[0];

                                    tag.lastLocationDate = dateFormat.format(new Date());
                                    AppUtils.account.save(getApplicationContext());

                                    // A 20-byte handshake frame; byte 0 is 20 for mode 1 and 21
                                    // for any other mode.
                                    byte[] obj = new byte[20];
                                    if (scanRecord[0] == 1) {
                                        obj[0] = 20;
                                    } else {
                                        obj[0] = 21;
                                    }

                                    // For a tag shared with this user the owner id comes from the
                                    // sharer. Ids and tokens must be numeric, or parseLong throws
                                    // and the advert is dropped before the connect.
                                    long ownerUserId = Long.parseLong(tag.sharedBy==null?AppUtils.account.gidaUserId:tag.sharedBy.sharerUserId);
                                    long ownToken = Long.parseLong(AppUtils.account.userToken);

                                    // Mode 1 frame: byte 0 is 20. Bytes 1..4 hold the upper four bytes
                                    // of ownerUserId in little-endian order, then phoneId, then tagId.
                                    // Bytes 7..19 are bytes 1..13 of buildPacket, which must return at
                                    // least 14 bytes.
                                    if (scanRecord[0] == 1) {
                                        ByteBuffer buf2 = ByteBuffer.allocate(8);
                                        buf2.order(ByteOrder.LITTLE_ENDIAN);
                                        buf2.putLong(ownerUserId);
                                        byte[] sph = buf2.array();
                                        for (int i = 4; i <= 7; i++)
                                            obj[i - 3] = sph[i];
                                        obj[5] = (byte) AppUtils.account.deviceNum;
                                        obj[6] = (byte) tagId;

                                        // buildPacket returns 15 bytes; its command byte 0 and
                                        // height byte 14 are left out of the frame.
                                        byte[] paccess = buildPacket(tag);

                                        for (int i = 1; i < 14; i++)
                                            obj[i + 6] = paccess[i];

                                        JSONObject jsonD = new JSONObject();
                                        jsonD.put("tagId", tagId);
                                        jsonD.put("data", Base64.encodeToString(obj, Base64.DEFAULT));
                                        // A later advert replaces the frame stored for the same
                                        // address.
                                        pendingFrames.put(scannedTag.device.getAddress(), jsonD);

                                    } else {

                                        // Other modes: byte 0 is 21. Bytes 1..8 hold ownerUserId and bytes
                                        // 9..16 this user's token, both little-endian, then tagId, the
                                        // constant 1 and phoneId.
                                        ByteBuffer buf2 = ByteBuffer.allocate(8);
                                        buf2.order(ByteOrder.LITTLE_ENDIAN);
                                        buf2.putLong(ownerUserId);
                                        byte[] sph = buf2.array();
                                        for (int i = 0; i < 8; i++)
                                            obj[i + 1] = sph[i];

                                        buf2 = ByteBuffer.allocate(8);
                                        buf2.order(ByteOrder.LITTLE_ENDIAN);
                                        buf2.putLong(ownToken);
                                        sph = buf2.array();
                                        for (int i = 0; i < 8; i++)
                                            obj[i + 9] = sph[i];

                                        obj[17] = (byte) tagId;

                                        obj[18] = (byte) 1;
                                        obj[19] = (byte) AppUtils.account.deviceNum;

                                        JSONObject jsonD = new JSONObject();
                                        jsonD.put("tagId", tagId);
                                        jsonD.put("data", Base64.encodeToString(obj, Base64.DEFAULT));
                                        pendingFrames.put(scannedTag.device.getAddress(), jsonD);

                                    }

                                    // Looked up again so the runnable holds a final reference;
                                    // findTagByAddress returns the first tag with this address.
                                    final TagDevice otag = findTagByAddress(tag.address);

                                    try {
                                        // The connect is posted 100 ms later on the handler
                                        // thread.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (alarmTagId == otag.tagId) //currently handling
                                                        stopAlarm();

                                                    // autoConnect false asks for a direct connection
                                                    // attempt rather than a background one.
                                                    BluetoothGatt gatt = scannedTag.device.connectGatt(getApplicationContext(), false, gattCallback);
                                                    connecting = true;
                                                    broadcastAction("CONNECTING_TAG", otag.tagId, otag.userToken, null);
                                                    if (gatt != null) {
                                                        otag.gatt = gatt;

                                                        // distance is the scan RSSI rounded to a multiple of
                                                        // 5: -67 × 0.2 = -13.4 rounds to -13, giving -65.
                                                        float distance = 1F * rssi;
                                                        distance = Math.round(distance * 0.2) * 5F;
                                                        otag.rssi = rssi;
                                                        otag.distance = (int) distance;
                                                        otag.connectStart = new Date();
                                                        otag.retries = 0;
                                                        otag.connectedAt = null;
                                                        // A new connect also cancels any pending loss
                                                        // handling for this tag.
                                                        clearPendingForTag(otag);
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }, 100);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    // unknown tag: report it for others if enabled and ignore it from now on
                                    if (AppUtils.account.cgpsEnabled == 1) {
                                        try {
                                            // Queued as forOther; onLocationChanged adds the
                                            // position, and refreshTagLocations uploads it as
                                            // foundOtherDevice once a street address is known.
                                            JSONObject action = new JSONObject();
                                            action.put("action", "forOther");
                                            action.put("tagId", advertTagId);
                                            action.put("token", advertToken);
                                            pendingActions.add(action);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fetchLocation();
                                                }
                                            });
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    if (!allowedAddresses.contains(scannedTag.device.getAddress())) {
                                        allowedAddresses.add(scannedTag.device.getAddress());
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        })).start();
    }

    AMReceiver secondaryReceiver;
    public boolean bluetoothOn = false;
    Date timestamp;
    String currentAddress;
    int lastTagId = -1;
    boolean waiting = false;
    /**
     * Copies array[startIndex..endIndex] with both ends included, so subArray(val, 1, 2) returns 2
     * bytes; an end past the array throws.
     */
    public static byte[] subArray(byte[] array, int startIndex, int endIndex) {
        byte[] res = new byte[(endIndex - startIndex + 1)];
        int counter = 0;
        for (int index = startIndex; index <= endIndex; index++) {
            res[counter] = array[index];
            counter++;
        }
        return res;
    }

    /**
     * Applies a deviceFound report: every tag with the id and token takes the reported position.
     * The foreground gets UPDATE_UI; the background gets a notification that replaces the tag's
     * earlier one. llAcc and llAddress are optional; a missing required field throws into the
     * outer catch.
     */
    private void applyLocationUpdate(JSONObject data) {
        try {
            if (AppUtils.account != null) {
                int index = 0;
                while (index < AppUtils.account.tags.size()) {
                    TagDevice tag = AppUtils.account.tags.get(index);
                    if (tag.tagId == data.getInt("tagId")) {
                        if (tag.userToken.equals(data.getString("token"))) {
                            tag.lastLatitude = data.getDouble("llLat");
                            tag.lastLongitude = data.getDouble("llLng");
                            if (data.has("llAcc")) {
                                tag.lastAccuracy = data.getDouble("llAcc");
                            }
                            if (data.has("llAddress")) {
                                tag.lastAddress = data.getString("llAddress");
                            }
                            tag.lastLocationDate = data.getString("llDate");
                            if (!alarmsEnabled) {
                                broadcastAction("UPDATE_UI", tag.tagId, tag.userToken, tag.toJson().toString());
                            } else {
                                try {
                                    NotificationManager notificationManager;
                                    notificationManager = (NotificationManager) getSystemService(
                                            Context.NOTIFICATION_SERVICE);
                                    // Each tag gets its own notification id. Owned tags use -tagId
                                    // - 5555 and tags shared to this account use tagId - 5555, so
                                    // tagId 7 gives -5562 or -5548. clearPendingForTag cancels with the
                                    // same formula, so both must change together.
                                    notificationManager.cancel((tag.tagId * (tag.sharedBy != null ? 1 : -1)) - 5555);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                String title = getResources().getString(R.string.locationupdate);
                                String info = getResources().getString(R.string.your) + " " + tag.name + " " + getResources().getString(R.string.locationupdatemsg);
                                showNotification(title, info, (tag.tagId * (tag.sharedBy != null ? 1 : -1)) - 5555, tag.tagId + "_" + tag.userToken, true);
                            }
                            AppUtils.account.save(getApplication());
                        }
                    }
                    index++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores a share request unless the same tag id and sharer token is already pending or already
     * accepted as a shared tag, which carries the sharer's token as userToken. A new request
     * notifies in the background or reaches the UI in the foreground, then the account is saved.
     */
    private void handleShareRequest(JSONObject data) {
        try {
            if (data != null &&AppUtils.account!=null) {
                SharedTag tag = SharedTag.fromJsonStringId(data);
                String msg = tag.sharerName + " " + getResources().getString(R.string.wantstoshare) + " " + tag.tagName;
                for (int i = 0; i < AppUtils.account.shareRequests.size(); i++) {
                    if (AppUtils.account.shareRequests.get(i).tagId == tag.tagId
                            && AppUtils.account.shareRequests.get(i).sharerToken.equals(tag.sharerToken)) {
                        return;
                    }
                }
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    if (AppUtils.account.tags.get(i).sharedBy != null
                            && AppUtils.account.tags.get(i).tagId == tag.tagId
                            && AppUtils.account.tags.get(i).userToken.equals(tag.sharerToken)) {
                        return;
                    }
                }
                if (alarmsEnabled)
                    showNotification(getResources().getString(R.string.sharerequest), msg, -55556, null, true);
                else
                    broadcastAction("NEW_SHARE_REQUEST", null, null, tag.toJson().toString());
                AppUtils.account.shareRequests.add(tag);
                AppUtils.account.save(getApplicationContext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendPendingData(final BluetoothGatt gatt){
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread. pendingFrames is keyed by device address, and the
                    // entry is removed only after handleGattData returns, so a failure leaves it
                    // in place.
                    if(pendingFrames.has(gatt.getDevice().getAddress())){
                        JSONObject pending=pendingFrames.getJSONObject(gatt.getDevice().getAddress());
                        int tagId=pending.getInt("tagId");
                        byte[] rx = Base64.decode(pending.getString("data"), Base64.DEFAULT);
                        // handleGattData only starts its own thread and returns, so the entry is
                        // removed right after that start; failures inside that thread leave
                        // nothing to resend.
                        handleGattData(tagId,gatt,rx);
                        pendingFrames.remove(gatt.getDevice().getAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Owner side of a declined share: for each tag with this id and no sharedBy, the first share
     * entry with the decliner's email is removed and the user told.
     */
    private void handleShareDeclined(JSONObject data) {
        if (data != null&& AppUtils.account!=null) {
            try {

                int tagId = Integer.parseInt(data.getString("tagId"));
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    if (tag.tagId != tagId || tag.sharedBy != null)
                        continue;

                    if (tag.sharedWith != null && tag.sharedWith.size() >= 1) {
                        for (int ii = 0; ii < tag.sharedWith.size(); ii++) {
                            JSONObject share = tag.sharedWith.get(ii);
                            if (!share.getString("email").equals(data.getString("email")))
                                continue;
                            String msg = share.getString("name") + " " + getResources().getString(R.string.sharingdeclinedtxt) +
                                    " " + tag.name;
                            if (alarmsEnabled)
                                showNotification(getResources().getString(R.string.sharingdeclined), msg, -55560, null, true);
                            else {
                                // With alarms off the message travels in AppUtils.inputText,
                                // which is set before the broadcast is sent.
                                AppUtils.inputText = msg;
                                broadcastAction("ON_REJECT_SHARE", tag.tagId, tag.userToken, share.toString());
                            }
                            tag.sharedWith.remove(ii);
                            ii--;
                            break;
                        }
                        AppUtils.account.save(getApplicationContext());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void onGattClosed(final BluetoothGatt gatt){
       // Runs off the calling thread. When the gatt maps to no tag, nothing happens, including the
       // commandQueue cleanup.
       Thread t=new Thread(new Runnable() {
           @Override
           public void run() {
               boolean busyCleared=false;
               try {
                   int index=0;
                   int queueIndex=0;
                   TagDevice tag=findTagByGatt(gatt);
                   if(tag!=null){
                       // The RSSI state is reset first, whichever branch follows.
                       resetTagCounters(tag);
                       // With removeOnDisconnect 1, every copy of the tag (same id and token) leaves
                       // the account and the pager is rebuilt from the remaining tags. A null
                       // array is broadcast as a null payload.
                       if(tag.removeOnDisconnect==1){
                           while (index < AppUtils.account.tags.size()){
                               TagDevice t = AppUtils.account.tags.get(index);
                               if(t.tagId == tag.tagId && t.userToken.equals(tag.userToken)){
                                   try {
                                       AppUtils.account.tags.remove(index--);
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }
                               }
                               index++;
                           }
                           AppUtils.account.pendingSync = 1;
                           JSONArray arr=buildTagsArray();
                           broadcastAction("RESET_PAGER",null,null,arr!=null?arr.toString():null);
                           refreshTagStates();
                       } else {
                           // Otherwise the tag is marked lost with no position, queued once in
                           // pendingTags, and processPendingTags runs 5500 ms later.
                           lastUpdateTime=new Date();
                           refreshTagStates();
                           tag.lastLocationDate=dateFormat.format(new Date());
                           // The address text reads as updating when location is on, else as no
                           // location.
                           tag.lastAddress=getResources().getString(isLocationEnabled()?R.string.updatingloc:R.string.nolocation);
                           tag.lastLatitude=0;
                           tag.lastLongitude=0;
                           tag.lastAccuracy=0;
                           if(pendingTags==null)
                                initCollections();
                           synchronized (LeService.this) {
                               while(index<pendingTags.size()){
                                   TagDevice t=pendingTags.get(index);
                                   if(t.tagId==tag.tagId && t.userToken.equals(tag.userToken))
                                       pendingTags.remove(index--);
                                   index++;
                               }
                               pendingTags.add(tag);
                           }
                           String dateStr = dayFormat.format(new Date());
                           // Makes sure today's dayFormat key exists with count 0, without
                           // overwriting an existing count.
                           if (!dailyCounts.containsKey(dateStr))
                               dailyCounts.put(dateStr, 0);

                           handler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   processPendingTags();
                               }
                           },5500);
                       }
                       if (AppUtils.account != null) {
                           AppUtils.account.save(getApplicationContext());
                       }
                       // Queued commands for this device, or with no gatt, are removed. Removing
                       // the head makes queueIndex -1, which clears connectionBusy so
                       // processOperationQueue can send again; an empty queue clears it too.
                       synchronized (LeService.this) {
                           while (queueIndex < commandQueue.size()) {
                               GattCommand c=commandQueue.get(queueIndex);
                               if(c==null || c.gatt==null){
                                   commandQueue.remove(queueIndex--);
                                   if(queueIndex<0 && !busyCleared) {
                                       busyCleared = true;
                                       connectionBusy = false;
                                   }
                               } else if (c.gatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                                   commandQueue.remove(queueIndex--);
                                   if(queueIndex<0 && !busyCleared){
                                       busyCleared=true;
                                       connectionBusy=false;
                                   }
                               }
                               queueIndex++;
                           }
                           if(commandQueue.size()<1)
                               connectionBusy=false;
                       }
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       });
       t.start();
    }

    /**
     * The sharer stopped sharing: the tag is removed here, then a stopSharingTagConfirmation with
     * the same sharer ids, tag id and email joins the upload queue.
     */
    private void stopSharingTag(JSONObject data) {
        try {
            if (data != null&& AppUtils.account!=null) {
                handleStopSharing(data, false);
                int tagId = Integer.parseInt(data.getString("tagId"));
                JSONObject obj = new JSONObject();
                obj.put("fun", "stopSharingTagConfirmation");
                obj.put("sharedByGidaUserId", data.getString("sharedByGidaUserId"));
                obj.put("sharedByUserToken", data.getString("sharedByUserToken"));
                obj.put("tagId", tagId);
                obj.put("email", data.getString("email"));
                enqueueMessage(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A disown for a shared tag: if the tag is linked only the disown command goes out, otherwise
     * it is removed as for stop sharing.
     */
    private void handleDisownSharedTag(JSONObject data) {
        if (data != null)
            handleStopSharing(data, true);
    }

    /**
     * Owner side: every share entry of the tag with this email is removed, and each removal
     * notifies in the background and sends STOP_SHARING_CONFIRMATION.
     */
    private void handleStopSharingConfirmation(JSONObject data) {
        if (data != null&& AppUtils.account!=null) {
            try {
                int tagId = Integer.parseInt(data.getString("tagId"));

                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    if (tag.tagId != tagId || tag.sharedBy != null)
                        continue;

                    for (int ii = 0; ii < tag.sharedWith.size(); ii++) {
                        JSONObject share = tag.sharedWith.get(ii);
                        if (!share.getString("email").equals(data.getString("email")))
                            continue;

                        tag.sharedWith.remove(ii--);
                        String msg = tag.name + " " + getResources().getString(R.string.nolongershared) + " "
                                + data.getString("name");
                        if (alarmsEnabled)
                            showNotification(getResources().getString(R.string.sharingstopped), msg, -55556, null, true);
                        broadcastAction("STOP_SHARING_CONFIRMATION",tag.tagId,tag.userToken,share.toString());
                    }
                }
                AppUtils.account.save(getApplicationContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    private void clearPendingForTag(TagDevice tag){
        // The alarm stops when the id equals alarmTagId; the token is not compared here.
        if(tag.tagId==alarmTagId)
            stopAlarm();
        int index=0;
        if (pendingTags == null)
            pendingTags = new ArrayList<>();

        try {
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Cancels the tag's notification before the pending lists are cleaned.
            notificationManager.cancel((tag.tagId * (tag.sharedBy != null ? 1 : -1)) - 5555);
        }catch(Exception ex){ex.printStackTrace();}
        while (index < pendingTags.size()) {
            TagDevice t = pendingTags.get(index);
            if (t != null && t.tagId == tag.tagId && t.userToken.equals(tag.userToken))
                pendingTags.remove(index--);
            index++;
        }

        // forOther entries have no tagObject, so get throws; the catch logs it and the loop goes
        // on.
        if (pendingActions != null && pendingActions.size() > 0)
            for (index = 0; index < pendingActions.size(); index++) {
                try {
                    TagDevice t = (TagDevice) pendingActions.get(index).get("tagObject");
                    if (t.tagId == tag.tagId && t.userToken.equals(tag.userToken))
                        pendingActions.remove(index--);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }
    /**
     * Someone the tag was shared with stopped using it: the first share entry with that email is
     * removed. Tags are matched by id only, and the notice goes out even when no entry had that
     * email.
     */
    private void handleSharingStopped(JSONObject data)  {
        if (data != null&& AppUtils.account!=null) {
            try {
                int tagId = Integer.parseInt(data.getString("tagId"));
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    if (tag.tagId != tagId)
                        continue;

                    if (tag.sharedWith== null || tag.sharedWith.size() <= 0)
                        continue;

                    for (int ii = 0; ii < tag.sharedWith.size(); ii++) {
                        JSONObject share = tag.sharedWith.get(ii);
                        if (!share.getString("email").equals(data.getString("email")))
                            continue;
                        tag.sharedWith.remove(ii--);
                        break;
                    }
                    String msg = data.getString("name") + " " + getResources().getString(R.string.hasstoppedusing) + " " + tag.name;
                    if (alarmsEnabled)
                        showNotification(getResources().getString(R.string.sharingdeclined), msg, -55556, null, true);

                    broadcastAction("UPDATE_UI",tag.tagId,tag.userToken,tag.toJson().toString());
                    broadcastAction("SHARING_DECLINED",tag.tagId,tag.userToken,msg);
                }
                AppUtils.account.save(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receiving side of an owner's update for a shared tag: the first tag shared by that token
     * with this id takes the fields present. A tag linked here keeps its own position, and
     * scanning restarts when tags are missing.
     */
    private void handleTagUpdate(JSONObject data) {
        if (data != null &&AppUtils.account!=null) {
            try {
                int tagId = Integer.parseInt(data.getString("tagId"));
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    if (tag.sharedBy==null || tag.tagId != tagId || !tag.sharedBy.sharerToken.equals(data.getString("sharedByUserToken")))
                        continue;

                    if(tag.status==1)
                        break;

                    if (data.has("llAddress"))
                        tag.lastAddress=data.getString("llAddress");
                    if (data.has("llLat"))
                        tag.lastLatitude=data.getDouble("llLat");
                    if (data.has("llLng"))
                        tag.lastLongitude=data.getDouble("llLng");
                    if (data.has("llAcc"))
                        tag.lastAccuracy=data.getDouble("llAcc");

                    if (data.has("llDate"))
                        tag.lastLocationDate=data.getString("llDate");
                    AppUtils.account.save(getApplicationContext());
                    broadcastAction("UPDATE_UI", tag.tagId, tag.userToken, tag.toJson().toString());
                    refreshTagStates();
                    if(followTags && bluetoothOn)
                        startScan();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the 15-byte settings command 0x13: alert, volume, phone alert and tone, local time,
     * mute minutes left, unmuted alert, proximity beep, mode and, for mode 2, the user's height.
     * writeTagSettings sends it, and handleScanResult copies bytes 1 to 13 into the mode 1
     * handshake.
     */
    private byte[] buildPacket(TagDevice tag){
        byte[] tx=new byte[15];
        tx[0] = (byte) 0x13;
        tx[1] = (byte) (tag.isMuted==1?0:tag.confirmedTagAlert);
        tx[2] = (byte) (tag.confirmedAlertVolume);
        tx[3] = (byte) (tag.confirmedPhoneAlert);
        tx[4] = (byte) (tag.tagAlertTone);
        int index=0;
        Date now=new Date();
        // Seconds since the epoch with the zone offset added, written big-endian into bytes 5 to
        // 8. Example: 65,536 s gives 0x00, 0x01, 0x00, 0x00.
        long milliseconds=now.getTime()+(TimeZone.getDefault().getOffset(now.getTime()));
        long seconds = Math.round(milliseconds/1000.0);
        for (int n= 3; n >=0; n--) {
            tx[index+5] = (byte) Math.floor(seconds / Math.pow(256,n));
            index++;
        }
        tx[9]=(byte)(0);
        if(tag.muteUntil!=null){
            try {
                Date ends=dateFormat.parse(tag.muteUntil);
                double minutesLeft=ends.getTime()-(new Date().getTime());
                // Minutes left, rounded: 90.4 minutes sends 90. An expired mute is cleared on the
                // tag and the UI told, and 0 is sent.
                if(minutesLeft>0){
                    minutesLeft=minutesLeft/60000;
                    tx[10]=(byte)Math.round(minutesLeft);
                } else{
                    tag.isMuted=0;
                    tag.muteUntil=null;
                    broadcastAction("UPDATE_UI",tag.tagId,tag.userToken,tag.toJson().toString());
                    tx[10]=(byte)0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tx[10]=(byte)0;
        }
        tx[11] = (byte) (tag.confirmedTagAlert);
        tx[12] = (byte) (tag.useProxBeep==1?1:0);
        tx[13] = (byte) (tag.mode);
        if(tag.mode == 2){
            if(AppUtils.pedometerData==null)
                AppUtils.pedometerData = PedometerData.load(prefs);

            // A height of 80 or less, or no pedometer data even after loading, sends 0.
            int height=AppUtils.pedometerData!=null && AppUtils.pedometerData.height>80?AppUtils.pedometerData.height:0;
            tx[14] = (byte) (height);
        } else
            tx[14] = (byte) (0);

        return tx;
    }

    /**
     * Uploads where a shared tag is, only when it is shared either way and has an address and
     * date. A tag with sharedBy reports to its owner; a tag with a sharedWith list reports to
     * every listed email. A linked tag's address reads Connected to the user's name, or email when
     * the name is empty; otherwise currentAddress is sent.
     */
    private void sendTagDetails(TagDevice tag){

        if(!((tag.sharedBy!=null || tag.sharedWith.size()>=1) &&
                tag.lastAddress!=null && tag.lastAddress.length()>=1
                        && tag.lastLocationDate!=null))
            return;
        try {
            if (tag.sharedBy !=null) { //own a shared tag
                JSONObject obj = new JSONObject();
                obj.put("fun","updateTagDetailsToParent");
                obj.put("llAddress",tag.status==1?"Connected to "+(AppUtils.account.name.length()>0?AppUtils.account.name:AppUtils.account.email):currentAddress);
                obj.put("llDate",tag.lastLocationDate);
                obj.put("llLat",tag.lastLatitude);
                obj.put("llLng",tag.lastLongitude);
                obj.put("llAcc",tag.lastAccuracy);
                obj.put("tagId",tag.tagId);
                obj.put("sharedByGidaUserId",tag.sharedBy.sharerUserId);
                obj.put("sharedByUserToken", tag.sharedBy.sharerToken);
                enqueueMessage(obj);
                return;
            }
            if(tag.sharedWith!=null && tag.sharedWith.size()>0){ //update related parties concerning tag state and location
                JSONObject obj = new JSONObject();
                obj.put("fun","updateTagDetailsToChild");
                obj.put("llAddress",tag.status==1?"Connected to "+(AppUtils.account.name.length()>0?AppUtils.account.name:AppUtils.account.email):currentAddress);
                obj.put("llDate",tag.lastLocationDate);
                obj.put("llLat",tag.lastLatitude);
                obj.put("llLng",tag.lastLongitude);
                obj.put("llAcc",tag.lastAccuracy);
                obj.put("tagId",tag.tagId);
                JSONArray shares=new JSONArray();
                for(int i=0;i<tag.sharedWith.size();i++){
                    shares.put(tag.sharedWith.get(i).getString("email"));
                }
                obj.put("emails",shares);
                enqueueMessage(obj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for 30 s after queueAlarmCommand queues a sound command; stopTracking and
     * removeTagOperations clear it.
     */
    private Boolean alertSent = false;
    /**
     * True from startScan until scheduleNextScan stops the scan; startScan does nothing while it
     * is set.
     */
    public boolean scanning = false;
    String cachedGcmId = "";
    /**
     * True while a location fetch is open. fetchLocation does nothing while it is set; an accepted
     * fix, the timeout, a suspend or a failed client connection clears it.
     */
    boolean isFetchingLocation = false;
    /**
     * Lets onLocationChanged accept a fix worse than 200 m once; set by refreshLocation.
     */
    boolean forceUpdate = false;
    /**
     * Work waiting for the next position: forTag entries hold a lost TagDevice, forOther entries a
     * foreign tag's id and token. While any is pending, fixes may be at most 60 s old instead of
     * 300 s; refreshTagLocations empties it.
     */
    ArrayList<JSONObject> pendingActions;
    /**
     * Last accepted fix; a new one 70 m or more away counts as a move and may be geocoded.
     */
    Location fixLocation;
    /**
     * Centre of the current zone, or null outside any zone.
     */
    Location geofenceLocation;
    /**
     * Notification volume the alarm plays at; volumeReceiver ignores changes to it and to
     * savedVolume.
     */
    int alarmVolume;
    /**
     * Ringer mode before the alarm, restored by stopAlarm together with savedVolume.
     */
    int savedRingerMode;
    /**
     * An "io.renlatra.tag.startscan" broadcast restarts scanning. It is registered not exported.
     */
    private BroadcastReceiver startScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each startscan broadcast starts the next scan.
            startScan();
        }
    };

    /**
     * locId of the zone the phone is in, or null. Comparisons with an int locId unbox it.
     */
    Integer currentZoneId;
    AMReceiver reminderEndReceiver;
    /**
     * Created by startLocationClient; location and geofence calls need it.
     */
    public GoogleApiClient googleApiClient;
    AMReceiver reminderStartReceiver;
    AMReceiver muteAlarmReceiver;
    /**
     * Built by startLocationClient with 2000 ms updates; fetchLocation narrows it to 1000 ms.
     */
    LocationRequest locationRequest;
    String lastAddress2;
    /**
     * Geocoded addresses by position, loaded from the prefs entry locationAddressMap on first use;
     * a fix within 70 m of an entry reuses its address without geocoding.
     */
    ArrayList<JSONObject> addressCache;

    /**
     * Runs once: initialized is set before anything else, so later calls return. The handler is
     * made on the calling thread, then a worker checks Play services, loads the account, schedules
     * the job, gets the GCM id, reads the adapter, registers receivers, scans, loads pedometer
     * alarms and starts the location client. Without Play services the service stops itself.
     */
    private void initialize()
    {
        if (initialized)
        {
            return;
        }
        initialized = true;
        handler = new Handler();
        prefs = getSharedPreferences("io.renlatra.tag.sferp", MODE_PRIVATE);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
                    if (status != ConnectionResult.SUCCESS)
                    {
                        stopSelf();
                    }
                    else
                    {
                        if (AppUtils.account == null)
                        {
                            AppUtils.account = UserAccount.load(getApplicationContext(), prefs);
                        }
                        // From Lollipop the display counts as on when any display is not off.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            displayOn = false;
                            DisplayManager dm = (DisplayManager) (getApplicationContext().getSystemService(Context.DISPLAY_SERVICE));
                            Display[] displays = dm.getDisplays();
                            for (Display item : displays)
                            {
                                if (item.getState() != Display.STATE_OFF)
                                {
                                    displayOn = true;
                                }
                            }
                        }
                        scheduleJob();
                        AppUtils.androidId = Settings.Secure.getString(getContentResolver(), "android_id");
                        AppUtils.gcmId = getRegistrationId();
                        if (AppUtils.gcmId == null)
                        {
                            registerGcm();
                        }
                        BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                        pendingFrames = new JSONObject();
                        if (bm != null)
                        {
                            bluetoothAdapter = bm.getAdapter();
                            initialized = true;
                            // bluetoothOn starts true only when the adapter is already enabled;
                            // otherwise bluetoothStateReceiver sets it later.
                            if (bluetoothAdapter.isEnabled())
                            {
                                bluetoothOn = true;
                                broadcastAction("BLE_ON", null, null, null);
                            }
                            refreshTagStates();
                        }
                        IntentFilter pushFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
                        pushFilter.addAction("com.google.android.c2dm.intent.REGISTRATION");
                        // commandReceiver takes Main's service requests, registered not exported
                        // from TIRAMISU.
                        registerAppReceiver(commandReceiver, new IntentFilter("io.renlatra.YOKY_TAG_SERVICE"));
                        // Push messages and registration results are taken only from the sender
                        // that holds the push permission.
                        registerReceiver(pushReceiver, pushFilter, "com.google.android.c2dm.permission.SEND", null);
                        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                        registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                        registerAppReceiver(tagActionReceiver, new IntentFilter("io.renlatra.tag.geofence"));
                        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                        filter.addAction(Intent.ACTION_SCREEN_OFF);
                        registerReceiver(screenReceiver, filter);
                        registerAppReceiver(startScanReceiver, new IntentFilter("io.renlatra.tag.startscan"));
                        // A scan alarm receiver is needed only below Lollipop, the one case where
                        // scheduleNextScan uses it.
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        {
                            scanAlarmReceiver = new AMReceiver();
                        }
                        registerAppReceiver(unmuteReceiver, new IntentFilter("io.renlatra.tag.unmute"));
                        registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        initCollections();
                        reminderStartReceiver = new AMReceiver();
                        reminderEndReceiver = new AMReceiver();
                        muteAlarmReceiver = new AMReceiver();
                        startScan();
                        if (AppUtils.pedoDb == null)
                        {
                            AppUtils.pedoDb = PedoDbHelper.getInstance(getApplicationContext());
                        }
                        // Reminder alarms are set only when pedometer data could be loaded.
                        AppUtils.pedometerData = PedometerData.load(prefs);
                        if (AppUtils.pedometerData != null)
                        {
                            resetAlarms();
                        }
                        // The location client starts on the handler thread.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    startLocationClient();
                                    refreshAlarmTimes();
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        if (AppUtils.account != null)
                        {
                            refreshAlarmTimes();
                        }
                        // No zone is known at start; a fix or a Wi-Fi match sets it.
                        currentLocName = null;
                        if (AppUtils.account != null)
                        {
                            // Every tag starts out disconnected with its saved alert settings
                            for (int i = 0; i < AppUtils.account.tags.size(); i++)
                            {
                                TagDevice tag = AppUtils.account.tags.get(i);
                                tag.status = 0;
                                tag.confirmedTagAlert = tag.tagAlert;
                                tag.confirmedPhoneAlert = tag.phoneAlert;
                                tag.confirmedAlertVolume = tag.alertVolume;
                                tag.confirmedAlertDuration = tag.alertDuration;
                                tag.disconnectedAt = null;
                                tag.connectedAt = null;
                                tag.timeText = "";
                                tag.distanceText = "";
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From TIRAMISU the app's own actions are registered as not exported, so broadcasts from
        // other apps do not reach these receivers.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    public TagDevice findTagByGatt(BluetoothGatt gatt)
    {
        // Matches by device address; tags with no address never match and the first match wins. A
        // null account throws inside the try and gives null.
        if (gatt == null || gatt.getDevice() == null)
        {
            return null;
        }
        try
        {
            for (int k = 0; k < AppUtils.account.tags.size(); k++)
            {
                if (gatt.getDevice().getAddress().equals(AppUtils.account.tags.get(k).address))
                {
                    return AppUtils.account.tags.get(k);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public void stopTracking()
    {
        // Switches to background mode on a worker thread: alarmsEnabled is set, a running scan
        // stops, each tag's RSSI state resets and the poller is removed. Nothing happens when
        // already in background.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!alarmsEnabled)
                    {
                        alarmsEnabled = true;
                        alertSent = false;
                        if (initialized && AppUtils.account != null)
                        {
                            if (scanning)
                            {
                                setScanEnabled(false);
                            }
                            for (int j = 0; j < AppUtils.account.tags.size(); j++)
                            {
                                TagDevice tag = AppUtils.account.tags.get(j);
                                resetTagCounters(tag);
                            }
                            handler.removeCallbacks(rssiPoller);
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void handleGattData(int tagId, BluetoothGatt gatt, byte[] data)
    {
        // Starts a tag's session after notifications are on: the handshake frame is queued first,
        // then the settings and, for mode 2, a ping, so commandQueue sends them in that order. A
        // location fetch follows, and in the foreground an RSSI read starts the RSSI loop.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    TagDevice tag = findTagByGatt(gatt);
                    if (tag == null)
                    {
                        gatt.disconnect();
                        return;
                    }
                    enqueueWrite(new GattCommand(2, data, AppUtils.tagWriteUuid, gatt));
                    // A proximity level 1 tag while no tag was added, or a named device whose name
                    // is not "Yoky", only reports. The other case stops scanning and fetches the
                    // tag's name.
                    if ((tag.proximityLevel == 1 && !tagAdded) || (tag.name != null && !tag.name.equals("Yoky")))
                    {
                        JSONArray arr = buildTagsArray();
                        JSONObject connectionChange = new JSONObject();
                        connectionChange.put("status", tag.status);
                        // Once a tag was added, the payload is the full tag list under
                        // RESET_PAGER. Otherwise it is the tag's status under CONNECTION_CHANGE.
                        broadcastAction(tagAdded ? "RESET_PAGER" : "CONNECTION_CHANGE", tag.tagId, tag.userToken, tagAdded ? (arr != null ? arr.toString() : null) : connectionChange.toString());
                    }
                    else
                    {
                        // A tag with no name or still named as it advertises ends scanning for new
                        // tags and asks the UI for a name 2000 ms later.
                        setScanEnabled(false);
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    broadcastAction("GET_NAME", tag.tagId, tag.userToken, null);
                                    if (tag.locationSettings.size() > 0)
                                    {
                                        updateTagStates();
                                    }
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }, 2000);
                        JSONArray arr = buildTagsArray();
                        broadcastAction("RESET_PAGER", null, null, arr != null ? arr.toString() : null);
                        // Proximity level 2 also gets command 8.
                        if (tag.proximityLevel == 2)
                        {
                            enqueueWrite(new GattCommand(2, new byte[] { 8 }, AppUtils.tagWriteUuid, gatt));
                        }
                    }
                    writeTagSettings(tag);
                    if (tag.mode == 2)
                    {
                        sendGattPing(gatt);
                    }
                    refreshTagStates();
                    if (autoAddEnabled)
                    {
                        setScanEnabled(false);
                    }
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            fetchLocation();
                        }
                    });
                    if (!alarmsEnabled)
                    {
                        resetTagCounters(tag);
                        tag.gatt.readRemoteRssi();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    private void updateTagFromJson(JSONObject json)
    {
        // Owner side of a shared tag's update: the first tag with this id and a sharedWith list
        // takes the fields present, unless it is linked here. Only the foreground gets UPDATE_UI.
        if (json == null || AppUtils.account == null)
        {
            return;
        }
        try
        {
            int tagId = Integer.parseInt(json.getString("tagId"));
            TagDevice tag = null;
            for (int i = 0; i < AppUtils.account.tags.size(); i++)
            {
                tag = AppUtils.account.tags.get(i);
                if (tag.sharedWith == null || tag.tagId != tagId)
                {
                    continue;
                }
                if (tag.status == 1)
                {
                    break;
                }
                if (json.has("llAddress"))
                {
                    tag.lastAddress = json.getString("llAddress");
                }
                if (json.has("llLat"))
                {
                    tag.lastLatitude = json.getDouble("llLat");
                }
                if (json.has("llLng"))
                {
                    tag.lastLongitude = json.getDouble("llLng");
                }
                if (json.has("llAcc"))
                {
                    tag.lastAccuracy = json.getDouble("llAcc");
                }
                if (json.has("llDate"))
                {
                    tag.lastLocationDate = json.getString("llDate");
                }
                if (!alarmsEnabled)
                {
                    broadcastAction("UPDATE_UI", tag.tagId, tag.userToken, tag.toJson().toString());
                }
                AppUtils.account.save(this.getApplicationContext());
                break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // An open fetch is dropped so the next fetchLocation can start, and the client reconnects
        // at once.
        isFetchingLocation = false;
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Takes a fix from the location client, fetchLocation's replays or the UI. After the age
        // and accuracy gates it stops updates, then a worker finds the zone, fills pending
        // actions, reuses or geocodes an address and calls refreshTagLocations.
        if (AppUtils.account == null || location == null || !location.hasAccuracy())
        {
            return;
        }
        // Fixes older than 5 minutes (1 minute while actions wait for a position) are ignored
        long locationAge = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000;
        long allowedAge = 60;
        if (pendingActions.size() < 1)
        {
            allowedAge = 5 * 60;
        }
        if (locationAge > allowedAge)
        {
            return;
        }
        if (currentLocation == null || currentLocation.getAccuracy() > location.getAccuracy())
        {
            currentLocation = location;
        }
        // Up to three gates apply to the kept fix. Within 10 s of lastLocationRequest it must be 70 m or
        // better. Beyond 200 m it passes only when forceUpdate is set. Within 6 s of lastCheckTime
        // it must be 50 m or better.
        if (lastLocationRequest != null && new Date().getTime() - lastLocationRequest.getTime() < 10000 && currentLocation.getAccuracy() > 70)
        {
            return;
        }
        if (currentLocation.getAccuracy() > 200 && !forceUpdate)
        {
            return;
        }
        if (lastCheckTime != null && new Date().getTime() - lastCheckTime.getTime() < 6000 && currentLocation.getAccuracy() > 50)
        {
            return;
        }
        // The gates passed; clearing these lets the next fetch start its own timing and accuracy
        // rules.
        lastCheckTime = null;
        forceUpdate = false;
        if (isFetchingLocation)
        {
            stopLocationUpdates();
        }
        isFetchingLocation = false;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Example: a fix 50 m from the last accepted one, with an address already
                    // known, counts as no move and is not geocoded.
                    int locationChanged = (currentAddress == null || fixLocation == null || currentLocation.distanceTo(fixLocation) >= 70) ? 1 : 0;
                    lastLocation = fixLocation = currentLocation;
                    boolean found = false;
                    for (int j = 0; j < AppUtils.account.locations.size(); j++)
                    {
                        UserLocation zone = AppUtils.account.locations.get(j);
                        Location location = new Location("");
                        location.setLatitude(zone.locLat);
                        location.setLongitude(zone.locLng);
                        // The first saved location within 70 m becomes the zone; locations are
                        // checked in list order.
                        if (currentLocation.distanceTo(location) < 70)
                        {
                            currentLocName = zone.locName;
                            currentZoneId = zone.locId;
                            geofenceLocation = location;
                            found = true;
                            currentWifiKey = getWifiKey();
                            // The current network joins the zone only for fixes better than 100 m.
                            if (currentWifiKey.length() > 0 && fixLocation.getAccuracy() < 100)
                            {
                                if (!zone.wifiNames.contains(currentWifiKey))
                                {
                                    zone.wifiNames.add(currentWifiKey);
                                }
                            }
                            break;
                        }
                    }
                    // With no saved location within 70 m the zone is cleared.
                    if (!found && currentLocName != null)
                    {
                        currentLocName = null;
                        currentZoneId = null;
                        geofenceLocation = null;
                    }
                    // The UI gets the zone name, or the text null when outside any zone.
                    broadcastAction("UPDATE_CURLOC", null, null, currentLocName != null ? currentLocName : "null");
                    // This restarts scanning only when cgpsEnabled is 1 and no scan started in
                    // the last 30 minutes (30 * 60000 = 1,800,000 ms).
                    if (AppUtils.account.cgpsEnabled == 1 && (lastScanStartTime == null || new Date().getTime() - lastScanStartTime.getTime() > 30 * 60000))
                    {
                        startScan();
                    }
                    boolean allowUpdate = false;
                    for (int i = 0; i < pendingActions.size(); i++)
                    {
                        JSONObject jitem = pendingActions.get(i);
                        {
                            try
                            {
                                if (jitem.getString("action").equals("forTag"))
                                {
                                    TagDevice tagItem = (TagDevice) jitem.get("tagObject");
                                    tagItem.lastLatitude = currentLocation.getLatitude();
                                    tagItem.lastLongitude = currentLocation.getLongitude();
                                    tagItem.lastAccuracy = currentLocation.getAccuracy();
                                }
                                else if (jitem.getString("action").equals("forOther"))
                                {
                                    jitem.put("llLat", currentLocation.getLatitude());
                                    jitem.put("llLng", currentLocation.getLongitude());
                                    jitem.put("llDate", dateFormat.format(new Date()));
                                    jitem.put("llAcc", currentLocation.getAccuracy());
                                    allowUpdate = true;
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Geocoded addresses are cached by position
                    if (addressCache == null)
                    {
                        addressCache = new ArrayList<JSONObject>();
                        String jsonStr = prefs.getString("locationAddressMap", null);
                        if (jsonStr != null)
                        {
                            try
                            {
                                JSONArray hiQueue = new JSONArray(jsonStr);
                                for (int h = 0; h < hiQueue.length(); h++)
                                {
                                    addressCache.add(hiQueue.getJSONObject(h));
                                }
                            }
                            catch (Exception jex)
                            {
                                jex.printStackTrace();
                            }
                        }
                    }
                    for (int i = 0; i < addressCache.size(); i++)
                    {
                        JSONObject info = addressCache.get(i);
                        Location loc2 = new Location("");
                        loc2.setLatitude(info.getDouble("llLat"));
                        loc2.setLongitude(info.getDouble("llLng"));
                        if (info.has("llAcc"))
                        {
                            loc2.setAccuracy((float) info.getDouble("llAcc"));
                        }
                        if (loc2.distanceTo(fixLocation) < 70)
                        {
                            lastAddress = currentAddress = info.getString("address");
                            locationChanged = 0;
                            break;
                        }
                    }
                    // Geocoding runs only after a move, and then only when a foreign tag waits for
                    // an address or none is known.
                    if (locationChanged != 0 && (allowUpdate || currentAddress == null || lastAddress == null))
                    {
                        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                        try
                        {
                            List<Address> addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
                            if (addresses != null && addresses.size() > 0)
                            {
                                Address address = addresses.get(0);
                                String addr = "";
                                // The text is thoroughfare and sublocality, or else the first
                                // address line when there is more than one, then the locality.
                                // Example: A, B and C give A, B, C; with only a locality C it
                                // reads as a comma and C.
                                if (address.getThoroughfare() != null && address.getSubLocality() != null)
                                {
                                    addr = address.getThoroughfare() + ", " + address.getSubLocality();
                                }
                                else if (address.getMaxAddressLineIndex() > 0)
                                {
                                    addr = address.getAddressLine(0);
                                }
                                lastAddress = currentAddress = addr + ", " + address.getLocality();
                                currentWifiKey = getWifiKey();
                                // A fix better than 100 m on Wi-Fi is stored under the network
                                // key, so fetchLocation can replay it later without a new fix.
                                if (currentWifiKey.length() > 0 && fixLocation.getAccuracy() < 100)
                                {
                                    try
                                    {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        JSONObject locObject = new JSONObject();
                                        locObject.put("dt", dateFormat.format(new Date()));
                                        locObject.put("llLat", fixLocation.getLatitude());
                                        locObject.put("llLng", fixLocation.getLongitude());
                                        locObject.put("llAcc", (double) fixLocation.getAccuracy());
                                        locObject.put("llAddress", currentAddress);
                                        locObject.put("llAcc", (double) fixLocation.getAccuracy());
                                        editor.putString(currentWifiKey, locObject.toString());
                                        editor.commit();
                                    }
                                    catch (Exception locSaveError)
                                    {
                                        locSaveError.printStackTrace();
                                    }
                                }
                            }
                            else
                            {
                                lastAddress = null;
                                currentAddress = null;
                            }
                            refreshTagLocations();
                            JSONObject saveInfo = new JSONObject();
                            saveInfo.put("llLat", fixLocation.getLatitude());
                            saveInfo.put("llLng", fixLocation.getLongitude());
                            saveInfo.put("llAcc", (double) fixLocation.getAccuracy());
                            saveInfo.put("address", currentAddress);
                            // Every geocoded fix joins the cache, which is written to prefs below.
                            addressCache.add(saveInfo);
                        }
                        catch (Exception geocodeError)
                        {
                            geocodeError.printStackTrace();
                            currentAddress = null;
                            lastAddress = null;
                            refreshTagLocations();
                            // A geocoder failure clears the address and updates tags, then returns
                            // before the cache is saved.
                            return;
                        }
                        try
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            JSONArray historyList = new JSONArray();
                            for (int v = 0; v < addressCache.size(); v++)
                            {
                                historyList.put(addressCache.get(v));
                            }
                            editor.putString("locationAddressMap", historyList.toString());
                            editor.commit();
                        }
                        catch (Exception saveError)
                        {
                            saveError.printStackTrace();
                        }
                    }
                    else
                    {
                        refreshTagLocations();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // Posted to the handler; with tags present it starts a fetch and geofencing, clearing both
        // guards first.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (AppUtils.account != null && AppUtils.account.tags.size() > 0)
                {
                    isFetchingLocation = false;
                    fetchLocation();
                    geofenceUpdating = false;
                    startGeofencingIfReady();
                    isLocationEnabled();
                }
            }
        });
    }

    private int messageRetryCount = 0;
    Vibrator vibrator;
    MediaPlayer alarmPlayer;
    Location lastKnownLocation;
    List<String> geofenceRequestIds;
    boolean geofenceResetNeeded = false;
    boolean geofenceSavePending = false;

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Tries the location client again 5 s after a failed connection.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    isFetchingLocation = false;
                    startLocationClient();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }, 5000);
    }

    //Confirmation that geofence was successfully added/removed
    @Override
    public void onResult(Status status) {
        // Completes geofence calls: after an add (geofenceSavePending) the request ids are saved;
        // after a remove with geofenceResetNeeded the geofences are added again; after any other
        // remove the saved ids are cleared. A failure clears geofenceUpdating so a later start can
        // retry.
        try {
            if (status.isSuccess()) {
                if (geofenceSavePending) {//The new array is replaced
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < geofenceRequestIds.size(); i++) {
                        array.put(geofenceRequestIds.get(i));
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("geofenceIds", array.toString());
                    editor.commit();
                } else if (geofenceResetNeeded) {
                    registerGeofences();
                } else {//Clean up geofence list
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("geofenceIds");
                    editor.commit();
                }
            } else {
                geofenceUpdating = false;
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
            geofenceUpdating = false;
        }
    }

    public synchronized void enqueueWrite(GattCommand command) {
        // Synchronized on the service, the same lock the queue blocks use; adding a command also
        // tries to send, which does nothing while another is in flight.
        try {
            if (commandQueue == null) {
                initCollections();
            }
            commandQueue.add(command);
            processOperationQueue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyGeofenceUpdate(UserLocation userLoc) {
        // The location argument is not read: all geofences are registered again and a fresh
        // location is fetched.
        handler.post(new Runnable() {
            @Override
            public void run() {
                geofenceUpdating = false;
                startGeofencingIfReady();
                fetchLocation();
            }
        });
    }

    //Remove link between tags and location
    public void removeLocationFromTags(UserLocation userLoc, TagDevice tagdevice) {
        // Clears the current zone, removes this location from every tag's settings and from the
        // account, then marks and saves the account. Geofences are reset only when ids are stored,
        // and only then do tag settings and the location refresh.
        try {
            geofenceLocation = null;
            currentLocName = null;
            currentZoneId = null;
            lastKnownLocation = null;
            lastAddress = null;
            broadcastAction("UPDATE_CURLOC", null, null, "null");

            for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                TagDevice tag = AppUtils.account.tags.get(i);

                if (tag == null || tag.locationSettings.size() < 1) {
                    continue;
                }

                for (int j = 0; j < tag.locationSettings.size(); j++) {//Remove zones one by one
                    if (tag.locationSettings.get(j).locId == userLoc.locId) {
                        tag.locationSettings.remove(j);
                        j -= 1;
                    }
                }
            }

            for (int i = 0; i < AppUtils.account.locations.size(); i++) {
                if (AppUtils.account.locations.get(i).locId == userLoc.locId) {
                    AppUtils.account.locations.remove(i);
                    break;
                }
            }

            AppUtils.account.pendingSync = 1;
            AppUtils.account.save(getApplicationContext());

            String storedIds = prefs.getString("geofenceIds", null);
            if (storedIds != null && storedIds.length() >= 1) {
                geofenceResetNeeded = true;
                reRegisterGeofences();
                updateTagStates();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchLocation();
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void writeTagSettings(final TagDevice tag) {
        // Only linked tags with a gatt get the settings packet; it is built on a new thread and
        // queued behind earlier commands.
        if (tag == null || tag.status == 0 || tag.gatt == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    data = buildPacket(tag);
                    enqueueWrite(new GattCommand(2, data, AppUtils.tagWriteUuid, tag.gatt));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public synchronized void queueAlarmCommand(TagDevice tag, int bits, int silenceAlert, int volume) {
        boolean ackInFlight;

        // Command 0x12 with the bits, silence and volume bytes. Queued commands that isAckFor or
        // isReplyFor match for this tag are dropped first, sparing the one in flight; if that one
        // matches isAckFor nothing new is queued, otherwise the command is queued and alertSent
        // holds for 30 s.
        byte[] data = new byte[]{0x12, (byte) bits, (byte) silenceAlert, (byte) volume};

        ackInFlight = false;

        //While a write is in progress, the first queued command is the one being sent
        for (int i = connectionBusy ? 1 : 0; i < commandQueue.size(); i++) {
            GattCommand command = commandQueue.get(i);

            if (command.isAckFor(tag)) {
                commandQueue.remove(i);
                i -= 1;
            } else if (command.isReplyFor(tag)) {
                commandQueue.remove(i);
                i -= 1;
            }
        }
        boolean skipFirst = connectionBusy;

        if (skipFirst && commandQueue.size() > 0) {
            try {
                GattCommand inFlight = commandQueue.get(0);
                if (inFlight != null && inFlight.isAckFor(tag)) {
                    ackInFlight = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!ackInFlight) {
            enqueueWrite(new GattCommand(2, data, AppUtils.tagWriteUuid, tag.gatt));
            alertSent = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertSent = false;
                }
            }, 30000);
        }
    }

    public void setScanEnabled(Boolean enabled) {

        // Turns scanning for new tags on or off after refreshing bluetoothOn from the adapter.
        // Enabling needs Bluetooth on and starts a scan; disabling stops the scan and restarts
        // RSSI reads on linked tags. Both reset retryCount.
        if (!this.bluetoothOn) {
            if (this.bluetoothAdapter != null) {
                this.bluetoothOn = this.bluetoothAdapter.isEnabled();
            }
            if (this.bluetoothOn) {
                this.broadcastAction("BLE_ON", null, null, null);
            }
        }

        if (!enabled.booleanValue() || this.bluetoothOn) {

            this.autoAddEnabled = enabled;

            if (enabled.booleanValue()) {

                if (!scanning && bluetoothOn && !connecting) {
                    // Zeroing the start times lets startScan pass its spacing check at once, since
                    // elapsedRealtime minus 0 exceeds 5200 ms once the device has been up that
                    // long.
                    lastScanStart = 0;
                    lastScanStartMillis = 0;
                }
                startScan();
            } else {

                scheduleNextScan();

                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    try {
                        TagDevice tag = AppUtils.account.tags.get(i);
                        if (tag != null && tag.gatt != null && tag.status != 0) {
                            resetTagCounters(tag);
                            tag.gatt.readRemoteRssi();
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            retryCount = 0;
        }
    }

    public void playAlarm(String name, int interval, TagDevice tag) {

        // Rings the phone with the raw resource named name for interval seconds, stopping any
        // earlier alarm first. Nothing plays during a call or without audio focus. The saved
        // notification volume is replaced by the alarm level when forceSound is 1 or in the
        // foreground.
        if (alarmPlayer != null) {
            stopAlarm();
        }

        AudioManager manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        alarmStartDate = new Date();

        int result = manager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_NOTIFICATION,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        if (manager.getMode() == AudioManager.MODE_IN_CALL) {
            return;
        }

        // Without focus no alarm plays.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }

        try {
            alarmPlayer = new MediaPlayer();
            alarmPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

            savedVolume = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            savedRingerMode = manager.getRingerMode();
            // Alarm volume is the stream maximum less 0, 2 or 4 for confirmedAlertVolume 3, 2 or
            // any other value. Example: a maximum of 7 with volume 2 gives 5.
            alarmVolume = manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

            int reduceVolume = tag.confirmedAlertVolume;

            //Reduce volume more
            if (reduceVolume == 3) {
                alarmVolume -= 0;
            } else if (reduceVolume == 2) {
                alarmVolume -= 2;
            } else {
                alarmVolume -= 4;
            }

            // The reduced alarm volume is used when forceSound is 1 or alarms are disabled.
            // Otherwise the volume saved above is kept.
            manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    AppUtils.account.forceSound == 1 || !alarmsEnabled ? alarmVolume : savedVolume,
                    AudioManager.FLAG_ALLOW_RINGER_MODES
            );

            if (alarmsEnabled && savedVolume < 5) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibration runs only in the background when the saved volume is below 5. Pattern:
                // no delay, 300 ms on, 1000 ms off; repeat index 0 loops it until stopAlarm
                // cancels.
                long[] timings = {0, 300, 1000};
                vibrator.vibrate(timings, 0);//Repeat
            }

            alarmPlayer.setLooping(true);
            alarmPlayer.setDataSource(
                    getApplicationContext(),
                    Uri.parse("android.resource://" + getPackageName() + "/raw/" + name)
            );
            alarmPlayer.setLooping(true);
            alarmPlayer.prepare();
            alarmPlayer.start();

            try {
                registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // stopAlarmRunnable ends the ring after interval seconds; stopAlarm removes it when
            // stopped earlier.
            handler.postDelayed(stopAlarmRunnable, interval * 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private Runnable stopAlarmRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                stopAlarm();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public void completePendingWrite(final String address, final String identifier) {
        // Runs when a write answers or writeRetryTask fires. It does nothing unless a command is
        // in flight; it then clears connectionBusy, drops the head only if address and
        // characteristic match, and calls processOperationQueue. A non-matching answer leaves the
        // head in place, so it is sent again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.removeCallbacks(writeRetryTask);
                } catch (Exception ex) {
                }

                try {
                    synchronized (LeService.this) {
                        if (connectionBusy == true) {
                            connectionBusy = false;
                        } else {
                            return;
                        }

                        if (commandQueue.size() == 0) {
                            return;
                        }

                        GattCommand gatt = commandQueue.get(0);
                        if (gatt.gatt.getDevice() != null && gatt.gatt.getDevice().getAddress().equals(address) && gatt.characteristicId.toString().equals(identifier)) {
                            commandQueue.remove(0);
                        }
                    }

                    processOperationQueue();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void showNotification(String title, String text, int notificationId, String info, Boolean playSound) {
        // Posts a notification that opens Main with info as an extra. notificationId is also the
        // PendingIntent request code, so each id keeps its own intent, and FLAG_UPDATE_CURRENT
        // updates its extras. The default notification sound plays only when playSound is true.
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(title)
                .setContentText(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(2);
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(text);
        builder.setStyle(style);

        builder.setAutoCancel(true);

        //Notification sound
        if (playSound) {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (sound != null) {
                builder.setSound(sound);
            }
        }

        Intent notifyIntent = new Intent(getBaseContext(), Main.class);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (info != null) {
            notifyIntent.putExtra("info", info);
        }

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                notificationId,
                notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(resultPendingIntent);

        // A later call with the same notificationId replaces the earlier notification.
        mNM.notify(notificationId, builder.build());
    }

    boolean checkingGeofence = false;
    boolean geofenceDataDone = false;
    public boolean appWasDisplayed = false;

    public void resumeFromService() {
        // Switches to foreground mode for Main on a worker thread, returning at once if already
        // there. It settles the adapter and bluetoothOn, rescans, clears notifications and the
        // alarm, restarts RSSI reads and the poller, then sends RESUME_FROM_SERVICE with
        // Bluetooth, zone, location, share requests and tags before fetching messages and flushing
        // uploads.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    if (!alarmsEnabled) {
                        return;
                    }

                    alarmsEnabled = false;

                    if (AppUtils.account == null || !initialized) {
                        return;
                    }

                    boolean oldBluetoothOn = bluetoothOn;

                    if (bluetoothAdapter == null) {
                        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                        // pendingFrames is reset only when the adapter is first obtained.
                        pendingFrames = new JSONObject();

                        if (manager != null) {
                            bluetoothAdapter = manager.getAdapter();
                            if (bluetoothAdapter.isEnabled()) {
                                bluetoothOn = true;
                                if (oldBluetoothOn != bluetoothOn) {
                                    broadcastAction(bluetoothOn ? "BLE_ON" : "BLE_OFF", null, null, null);
                                }
                            }
                        }
                    }

                    if (!bluetoothOn && bluetoothAdapter != null){
                        bluetoothOn = bluetoothAdapter.isEnabled();
                        broadcastAction(bluetoothOn ? "BLE_ON" : "BLE_OFF", null, null, null);
                    }

                    // Empties the ignore list so every tag advert is looked at again.
                    allowedAddresses = new ArrayList<String>();

                    refreshTagStates();
                    startScan();
                    cancelNotifications();
                    stopAlarm();

                    for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                        //Reset timer

                        try {
                            TagDevice tag = AppUtils.account.tags.get(i);
                            if (tag != null) {
                                tag.lastAlertAt = null;

                                if (tag != null && tag.gatt != null && tag.status != 0) {
                                    resetTagCounters(tag);
                                    tag.gatt.readRemoteRssi();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    handler.postDelayed(rssiPoller, 1000);

                    // With no tags at all, scanning for new tags starts at once.
                    if (AppUtils.account.tags.size() < 1) {
                        setScanEnabled(true);
                    }

                    retryCount = 0;
                    refreshAlarmTimes();

                    JSONObject json = new JSONObject();
                    json.put("isReady", bluetoothOn);
                    json.put("currentLocName", currentLocName != null ? currentLocName : "null");
                    json.put("isLocationEnabled", isLocationEnabled());
                    prefs.edit().putString("locationService", json.getBoolean("isLocationEnabled") ? "Yes" : "No").commit();
                    JSONArray requests = new JSONArray();

                    for (int i = 0; i < AppUtils.account.shareRequests.size(); i++) {
                        requests.put(AppUtils.account.shareRequests.get(i).toJson());
                    }

                    json.put("shareRequests", requests);
                    JSONArray tagArray = buildTagsArray();

                    if (tagArray == null) {
                        tagArray = new JSONArray();
                    }

                    json.put("arr", tagArray);

                    AppUtils.account.refreshCount = 0;
                    json.put("bleRestartCount", bleRestartCount);
                    broadcastAction("RESUME_FROM_SERVICE", null, null, json.toString());
                    // Fetched after that snapshot has gone out: Main merges it into this same
                    // account, which would undo what the messages change.
                    fetchMessages();
                    enqueueMessage(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
        // startLocationClient runs on the calling thread, at once, not after the worker.
        startLocationClient();
    }

    public void sendGattPing(final BluetoothGatt gatt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Queues the one-byte command 0x03, sent to mode 2 tags; a new thread spares the
                // caller the wait for the queue lock.
                enqueueWrite(new GattCommand(2, new byte[]{0x03}, AppUtils.tagWriteUuid, gatt));
            }
        }).start();
    }

    public void simulateDisconnect(TagDevice tag) {
        // Only tagId 255 is handled. It gets status 0, a placeholder address, zero
        // coordinates and a disconnect time of now.
        if (tag.tagId == 255) {
            tag.status = 0;
            tag.lastLocationDate = dateFormat.format(new Date());
            tag.lastAddress = this.getResources().getString(R.string.updatingloc);
            tag.lastLatitude = 0;
            tag.lastLongitude = 0;
            tag.lastAccuracy = 0;
            tag.disconnectedAt = new Date();
            pendingTags.add(tag);
            processPendingTags();
        }
    }

    //Get message
    public void fetchMessages() {

        // Polls the server for messages at most every 4 hours in the background or every hour in
        // the foreground, from lastMessageTime. Example: in the foreground, 50 minutes after the
        // last poll, nothing is sent. A null answer retries every 30 s up to five times while the
        // network is up. Messages run from the last array entry to the first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppUtils.account == null) {
                        return;
                    }

                    String str = prefs.getString("lastMessageTime", null);

                    if (str != null && str.length() > 0) {
                        try {
                            Date lastTime = dateFormat.parse(str);
                            long delta = (new Date()).getTime() - lastTime.getTime();
                            if (delta < (alarmsEnabled.booleanValue() ? (4 * 60 * 60 * 1000) : 3600000)) {
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    JSONObject json = new JSONObject();
                    json.put("fun", "getMessages");

                    JsonPostTask task = new JsonPostTask();
                    task.execute(json, getApplicationContext(), new StringCallback() {

                        @Override
                        public void onResult(String string) {

                            if (string == null || AppUtils.account == null) {

                                if (isNetworkAvailable()) {
                                    messageRetryCount += 1;

                                    if (messageRetryCount <= 5 && string == null) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                fetchMessages();
                                            }
                                        }, 30000);
                                    }
                                }

                                return;
                            }

                            messageRetryCount = 0;

                            try {
                                JSONObject json = new JSONObject(string);

                                if (json.has("result") && json.getString("result").equals("fail")) {
                                    return;
                                }

                                try {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("lastMessageTime", dateFormat.format(new Date()));
                                    editor.commit();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                JSONArray array = json.getJSONArray("msgs");

                                for (int i = array.length() - 1; i >= 0; i--) {
                                    JSONObject item = array.getJSONObject(i);
                                    JSONObject jsonData = item.getJSONObject("data");
                                    String appAction = jsonData.getString("appAction");
                                    String gidausUserId = item.getString("gidauserid");

                                    if (appAction == null) {
                                        // An updateGcmId message, or one for another user, ends
                                        // handling of the remaining messages.
                                        return;
                                    }

                                    if (appAction != null && appAction.equals("updateGcmId")) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("pendingGcmUpdate", "yes");
                                        editor.commit();
                                        registerGcm();
                                        return;
                                    }

                                    if (!gidausUserId.equals(AppUtils.account.gidaUserId)) {
                                        return;
                                    }

                                    if (appAction != null && appAction.equals("deviceFound")) {
                                        applyLocationUpdate(jsonData);
                                    } else if (appAction != null && appAction.equals("startShareTag")) {
                                        handleShareRequest(jsonData);
                                    } else if (appAction != null && appAction.equals("rejectShareTag")) {
                                        handleShareDeclined(jsonData);
                                    } else if (appAction != null && appAction.equals("stopSharingTag")) {
                                        stopSharingTag(jsonData);
                                    } else if (appAction != null && appAction.equals("disownSharedTag")) {
                                        handleDisownSharedTag(jsonData);
                                    } else if (appAction != null && appAction.equals("stopSharingTagConfirmation")) {
                                        handleStopSharingConfirmation(jsonData);
                                    } else if (appAction != null && appAction.equals("declineSharingTag")) {
                                        handleSharingStopped(jsonData);
                                    } else if (appAction != null && appAction.equals("updateTagDetailsToChild")) {
                                        handleTagUpdate(jsonData);
                                    } else if (appAction != null && appAction.equals("updateTagDetailsToParent")) {
                                        updateTagFromJson(jsonData);
                                    }
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void sendGattSync(final BluetoothGatt gatt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Queues the one-byte sync command 0x16 that answers each day packet.
                enqueueWrite(new GattCommand(2, new byte[]{0x16}, AppUtils.tagWriteUuid, gatt));
            }
        }).start();
    }

    public void simulateConnect(TagDevice tag) {

        // Only tag 255 is handled: it becomes linked with a -40 reading and rssiFallbackTask
        // starts 2000 ms later.
        if (tag.tagId == 255) {
            tag.status = 1;
            tag.changeCount = 1;

            tag.lastRssiAt = new Date();
            tag.rssi = -40;
            tag.rawRssi = -40;
            tag.connectedAt = new Date();

            handler.postDelayed(rssiFallbackTask, 2000);
        }
    }

    /**
     * Cached once a stored grant is seen in prefs; until then each scan checks the permission.
     */
    boolean hasLocationPermission = false;
    /**
     * Elapsed-realtime start of the last scan for the pre-Lollipop spacing check; zeroed after a
     * skip.
     */
    long lastScanStart = 0;

    public synchronized void startScan() {

        try {
            // Starts one 5000 ms scan when none runs, Bluetooth is on, an adapter and account
            // exist and no connect is open. From M, a missing location permission is asked of the
            // UI and no scan runs. scheduleNextScan stops each scan and plans the next.
            if (!scanning && bluetoothOn && bluetoothAdapter != null && AppUtils.account != null && !connecting) {//Do not start a new scan when the scan is in progress

                // On SDK below 21, a scan is skipped if less than 90% of (3000 +
                // lastScanWaitMillis) ms has passed since the last start. With lastScanWaitMillis
                // 0, that is 2700 ms. The skip also zeroes lastScanStart, so the next call passes
                // this check.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && SystemClock.elapsedRealtime() - lastScanStart < (3000 + lastScanWaitMillis) * 0.9) {
                    lastScanStart = 0;
                    return;
                } else if (SystemClock.elapsedRealtime() - lastScanStartMillis < 5200) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasLocationPermission) {
                    String storedGrant = prefs.getString("gotLocationPermission", null);
                    if (storedGrant != null) {
                        hasLocationPermission = true;
                    } else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        broadcastAction("GET_LOCATION_PERMISSION", null, null, null);
                        return;
                    }
                }

                BluetoothLeScannerCompat bluetoothScanner = BluetoothLeScannerCompat.getScanner();

                // Balanced power, results batched every 2000 ms, extended adverts allowed, and as
                // many matches per filter as the hardware allows.
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED).setReportDelay(2000).setLegacy(false).setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                        .build();

                List<ScanFilter> filters = new ArrayList<>();
                // Only advertisements carrying the tagServiceUuid service are reported.
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(AppUtils.tagServiceUuid)).build());

                // scanning is set before the start call, so if that call throws, the catch's
                // scheduleNextScan still sees a scan to stop and plans the next one.
                scanning = true;
                lastScanStart = SystemClock.elapsedRealtime();
                lastScanStartMillis = SystemClock.elapsedRealtime();
                bluetoothScanner.startScan(filters, settings, scanCallback);
                lastScanStartTime = new Date();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleNextScan();
                    }
                }, 5000);
            }

        } catch (Exception ex) {
            scheduleNextScan();
            ex.printStackTrace();
        }
    }

    /**
     * GATT commands in send order; while connectionBusy is set the head is the one in flight.
     * Guarded by the service lock.
     */
    ArrayList<GattCommand> commandQueue;
    private IBinder binder = new LocalBinder();
    /**
     * -1 means no tag is awaiting a reset.
     */
    int pendingTagId = -1;
    public synchronized void removeTagOperations(TagDevice tag) {
        // Cancels sound commands for a tag. Queued commands, not the one in flight, matching
        // isAckFor are dropped; of those matching isReplyFor the first is kept and later ones
        // dropped. Stop command 0x0c is queued only when no isReplyFor command was queued and the
        // one in flight does not match it.
        byte[] bytes2 = {0x0c};

        // cancel other requests
        boolean showResponse = true;
        int i = 0;
        if (connectionBusy) {
            i = 1;
        }
        while (i < commandQueue.size()) {
            GattCommand command = commandQueue.get(i);
            if (command.isAckFor(tag)) {
                commandQueue.remove(i);
                i--;
            } else if (command.isReplyFor(tag)) {

                if (showResponse == false) {
                    commandQueue.remove(i);
                    i--;
                }

                showResponse = false;
            }
            i++;
        }

        // the operation in progress is left alone if it is for this tag

        if (connectionBusy) {
            GattCommand command = commandQueue.get(0);
            if (command != null) {
                if (command.isReplyFor(tag)) {
                    return;
                }
            }
        }

        if (showResponse) {
            enqueueWrite(new GattCommand(2, bytes2, AppUtils.tagWriteUuid, tag.gatt)); //Add to queue
            alertSent = false;
        }

    }

    public void scheduleNextScan() {

        // Stops the running scan and plans the next; does nothing when no scan runs. In the
        // background on battery, following missing tags waits 5 s, 25 s from the fifth pause and
        // 60 s from the fifteenth; cgpsEnabled waits 60 s at most five times in a row, else 100
        // ms. Otherwise it waits 4 s when adding or following, else 15 s when charging or 60 s.
        try {

            // there is scan process going on

            if (scanning) {

                scanning = false;
                BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                scanner.stopScan(scanCallback);

                if (AppUtils.account != null) {

                    long mScanInterval = 5; // seconds

                    if (retryCount >= 5) {

                        if (retryCount >= 15) {
                            mScanInterval = 60;
                        } else {
                            mScanInterval = 25; // i.e 25 seconds
                        }
                    }

                    long mWaitMillis;

                    boolean chargingOrFull = isPluggedIn(getApplicationContext());

                    if (!autoAddEnabled && alarmsEnabled && !chargingOrFull) {

                        if (followTags) {

                            mWaitMillis = mScanInterval * 1000;
                            retryCount++; // lengthens mScanInterval on later runs
                        } else if (AppUtils.account.cgpsEnabled == 1 && retryCount < 5) {

                            // wait one minute, at most five times in a row

                            mWaitMillis = 60000;
                            retryCount++;

                        } else {

                            mWaitMillis = 100;
                        }

                    } else {

                        if (autoAddEnabled || followTags) {
                            mWaitMillis = 4000;
                        } else {

                            if (chargingOrFull) {
                                mWaitMillis = 15000;
                            } else {
                                mWaitMillis = 60000;
                            }
                        }
                    }

                    // set alarm
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                        // nothing is scheduled for the 100 ms wait

                        if (mWaitMillis != 100) {

                            lastScanWaitMillis = mWaitMillis;

                            if (alarmsEnabled) {
                                long restartAt = SystemClock.elapsedRealtime() + mWaitMillis;
                                scanAlarmReceiver.scheduleAlarm(getApplicationContext(), 0, restartAt);
                            }

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startScan();
                                }
                            }, mWaitMillis);

                        }

                    } else {

                        // From Lollipop the foreground restarts through the handler and the
                        // background through LeScanService job -1123, which replaces any earlier
                        // one. The job runs from 5 s until its deadline: a 60 s wait gives a 5 to
                        // 60 s window, a 100 ms wait a 5 to 15 s one.
                        if (!alarmsEnabled) {

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    startScan();

                                }
                            }, mWaitMillis);

                        } else {

                            try {

                                // the job runs no later than 15 seconds or the wait, whichever is longer
                                long mDeadlineMillis = 15000;
                                if (mWaitMillis > 15000) mDeadlineMillis = mWaitMillis;

                                // scan in idle mode
                                JobScheduler jobScheduler;
                                jobScheduler = (JobScheduler) getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);

                                // stop existing
                                try {

                                    jobScheduler.cancel(-1123);

                                } catch (Exception ex) {

                                    ex.printStackTrace();

                                }

                                ComponentName mServiceComponent = new ComponentName(getApplication(), LeScanService.class);
                                JobInfo.Builder builder = new JobInfo.Builder(-1123, mServiceComponent);
                                builder.setMinimumLatency(5000);
                                builder.setOverrideDeadline(mDeadlineMillis);

                                // retryCount also grows with each background job.
                                retryCount++;

                                builder.setRequiresDeviceIdle(false);
                                builder.setRequiresCharging(false);
                                jobScheduler.schedule(builder.build());

                            } catch (Exception ex) {

                                ex.printStackTrace();
                            }

                        }
                    }

                    String manufacturer = Build.MANUFACTURER;

                    if (!anyTagConnected) { // if no tag is connected

                        Date now = new Date();
                        long duration = Long.MAX_VALUE; // initially last scan time not set

                        if (lastScanTime != null) { // if its set, assign its value
                            duration = now.getTime() - lastScanTime.getTime();
                        }

                        // When no tag is linked and no tag advert has been seen for 6,000,000 ms
                        // (100 minutes), or ever, the adapter is restarted on devices whose
                        // manufacturer matches the pattern.
                        if ((lastScanTime == null || (duration > 6000000))
                                && manufacturer != null && manufacturer.toLowerCase().matches(".*(lemobile|oneplus|asus|lenovo).*")) {

                            Thread backgroundThread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    try {

                                        // Bluetooth is restarted: the STATE_OFF branch of the
                                        // Bluetooth receiver turns the adapter back on. The fifth
                                        // restart without a tag's advert is reported to Main.
                                        if (bluetoothAdapter != null) {
                                            bleRestartCount++;
                                            bluetoothAdapter.disable();
                                            adapterDisabled = true;
                                            if (bleRestartCount == 5) {
                                                broadcastAction("BLE_RESTART_ERROR", null, null, null);
                                            }
                                        }

                                    } catch (Exception ex) {

                                        ex.printStackTrace();
                                    }
                                }
                            });

                            backgroundThread.start();

                        }
                    }
                }
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    public void resetTagCounters(final TagDevice tag) {

        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The state is reset on a new thread. recentRssi is replaced with three
                    // zero readings rather than cleared in place.
                    tag.reportedRssi = 0;

                    tag.recentRssi = new ArrayList<>();
                    tag.recentRssi.add(0);
                    tag.recentRssi.add(0);
                    tag.recentRssi.add(0);

                } catch (Exception ex) {

                    ex.printStackTrace();

                }

            }
        });

        backgroundThread.start();

    }

    public void refreshTagStates() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Both flags are rebuilt from the tag list. followTags is set if any tag has a
                    // status other than 1, and anyTagConnected if any tag has status 1. Null
                    // entries are ignored.
                    followTags = false;
                    anyTagConnected = false;

                    //Check if all tags are connected
                    if (AppUtils.account != null) {
                        for (int i = 0; i < AppUtils.account.tags.size(); i++) {

                            TagDevice tag = AppUtils.account.tags.get(i);

                            if (tag != null && tag.status != 1) {
                                followTags = true;
                            } else if (tag != null && tag.status == 1) {
                                anyTagConnected = true;
                            }
                        }

                        // scan if need to follow tags

                        if (followTags) {

                            // startScan runs only when some tag is not linked, and geofences are
                            // re-registered only when none is.
                            startScan();
                        }

                        if (!anyTagConnected) {

                            reRegisterGeofences();

                        }
                    }

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            }
        }).start();
    }

    public void sendDisown(TagDevice tag) {
        byte[] bytes2 = new byte[5];
        // Command 0x06 with the lower four bytes of the user id. Example: id 258 gives 0x06, 0x02,
        // 0x01, 0x00, 0x00. removeOnDisconnect makes the next finished write drop the link, after
        // which onGattClosed removes the tag from the account.
        bytes2[0] = 0x06;

        long userId = Long.parseLong(AppUtils.account.gidaUserId);

        //Write the lower four bytes, little-endian
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(userId);
        byte[] userIdBytes = buffer.array();
        for (int i = 1; i <= 4; i++) {
            bytes2[i] = userIdBytes[i - 1];
        }

        enqueueWrite(new GattCommand(2, bytes2, AppUtils.tagWriteUuid, tag.gatt)); //Add to queue

        tag.removeOnDisconnect = 1;
    }

    public void refreshAlarmTimes() {

        //Schedule alarms for the all the tags
        if (AppUtils.account != null) {

            try {

                //First remove all existing alarms
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    try {
                        muteAlarmReceiver.cancelAlarm(getApplicationContext(), (tag.tagId + 1000));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    //If the current muteShutoff has a time set
                    if (tag.muteUntil != null) {
                        try {
                            long time2 = dateFormat.parse(tag.muteUntil).getTime();
                            long current = new Date().getTime();

                            long targetTime = time2 - current;

                            //If time has passed
                            if (targetTime <= 0) {
                                //Clear it
                                tag.muteUntil = null;
                                tag.isMuted = 0;
                                writeTagSettings(tag);
                            } else {
                                //Schedule next mute time
                                muteAlarmReceiver.scheduleAlarm(getApplicationContext(), (tag.tagId + 1000), (targetTime + SystemClock.elapsedRealtime()));
                                writeTagSettings(tag);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                //Now save
                AppUtils.account.save(getApplicationContext());

            } catch (Exception ex) {

                ex.printStackTrace();
            }

        }
    }

    public void sendReset(TagDevice tag) {
        byte[] bytes2 = new byte[5];
        // Command 0x0a with the lower four bytes of the user id, as in sendDisown. pendingTagId
        // marks the tag so the loss that follows is only reported as CONNECTION_CHANGE.
        bytes2[0] = 0x0a;

        long userId = Long.parseLong(AppUtils.account.gidaUserId);

        //Write the lower four bytes, little-endian
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(userId);
        byte[] userIdBytes = buffer.array();
        for (int i = 1; i <= 4; i++) {
            bytes2[i] = userIdBytes[i - 1];
        }

        enqueueWrite(new GattCommand(2, bytes2, AppUtils.tagWriteUuid, tag.gatt)); //Add to queue

        pendingTagId = tag.tagId;

    }

    public void processOperationQueue() {
        // Sends the head of commandQueue when none is in flight. Heads for an unknown tag, tag
        // 255, a missing gatt or an unlinked tag are dropped and the next is tried. A throw during
        // the GATT call drops both the link and the command.
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one GATT operation runs at a time. The head stays in commandQueue
                    // with connectionBusy set until it is answered or the retry task fires. It is
                    // removed here only when it is skipped or fails.
                    final GattCommand command;
                    synchronized (LeService.this) {
                        if (connectionBusy == true || commandQueue.size() == 0) //If the operation is busy, or if the queue is empty
                        {
                            return;
                        }
                        command = commandQueue.get(0);
                        connectionBusy = true;
                    }

                    //Retrieving tag to control
                    final TagDevice multiTag = findTagByGatt(command.gatt);
                    if (multiTag == null || multiTag.tagId == 255) {
                        synchronized (LeService.this) {
                            try {
                                commandQueue.remove(0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            connectionBusy = false;
                        }
                        processOperationQueue();
                        return;
                    }
                    if (command.gatt == null || multiTag.status == 0) {
                        synchronized (LeService.this) {
                            commandQueue.remove(0);
                            connectionBusy = false;
                        }
                        processOperationQueue();
                        return;
                    }

                    // the GATT call runs on the handler's thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // opType 1 reads and 2 writes; any other value sends nothing but
                                // still arms the retry task.
                                if (command.opType == 1) {

                                    //Obtain characteristic to issue read command
                                    BluetoothGattCharacteristic characteristic = command.gatt.getService(AppUtils.tagServiceUuid).getCharacteristic(
                                            command.characteristicId
                                    );
                                    //Enabling notification for the characteristic
                                    command.gatt.setCharacteristicNotification(characteristic, true);
                                    //Reading the characteristic
                                    command.gatt.readCharacteristic(characteristic);
                                } else if (command.opType == 2) { //When write instruction is found
                                    //Obtain characteristic to write the value to
                                    BluetoothGattCharacteristic characteristic = command.gatt.getService(AppUtils.tagServiceUuid).getCharacteristic(
                                            command.characteristicId
                                    );
                                    //Setup notification for the characteristic
                                    command.gatt.setCharacteristicNotification(characteristic, true);
                                    //Setting the write method
                                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    //Set the value that needs to be written
                                    characteristic.setValue(command.value);
                                    //Write the characteristic
                                    command.gatt.writeCharacteristic(characteristic);
                                }

                                //Detecting for timeout scenario

                                pendingWriteAddress = command.gatt.getDevice().getAddress();
                                // pendingWriteAddress holds the device address and pendingWriteUuid the
                                // characteristic UUID of the command just sent. writeRetryTask
                                // runs 4000 ms later unless it is cancelled first.
                                pendingWriteUuid = command.characteristicId.toString();
                                handler.postDelayed(writeRetryTask, 4000);

                            } catch (Exception ex) {
                                if (command.gatt != null) {
                                    command.gatt.disconnect();
                                }
                                synchronized (LeService.this) {
                                    connectionBusy = false;
                                    if (commandQueue.size() > 0) {
                                        commandQueue.remove(0);
                                    }
                                }
                                processOperationQueue();

                                ex.printStackTrace();
                            }
                        }

                    });

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            }
        });

        backgroundThread.start();

    }
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            // Only a permanent loss of audio focus stops the alarm. Transient losses are ignored.
            // Only a permanent focus loss stops the alarm. Transient losses leave it playing.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    stopAlarm();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
            }
        }
    };
    public void stopAlarm() {
        // Vibration always stops. When a player exists it also restores the saved volume and
        // ringer mode, unregisters volumeReceiver, gives up focus, cancels the timed stop and runs
        // removeTagOperations for each tag, which can queue a 0x0c per tag; commands for tags with
        // no gatt are dropped by processOperationQueue.
        try {

            //If vibration was running
            if (vibrator != null) {
                vibrator.cancel();
            }
            vibrator = null;

            if (alarmPlayer != null) {

                alarmPlayer.pause();
                alarmPlayer.stop();
                alarmPlayer.release();
                alarmPlayer = null;

                //Restore previous volume
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                try {

                    // savedVolume of -1 means no volume was saved. It is reset afterwards so a
                    // second stopAlarm cannot restore again. The ringer mode is restored as well.
                    if (savedVolume >= 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, AudioManager.FLAG_ALLOW_RINGER_MODES);
                        audioManager.setRingerMode(savedRingerMode);
                    }

                    savedVolume = -1;

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

                try {
                    unregisterReceiver(volumeReceiver);
                } catch (Exception ex) {

                }

                audioManager.abandonAudioFocus(audioFocusListener);
                try {
                    handler.removeCallbacks(stopAlarmRunnable);
                } catch (Exception ex) {

                }

                for (int i = 0; i < AppUtils.account.tags.size(); i++) {

                    TagDevice tag = AppUtils.account.tags.get(i);

                    removeTagOperations(tag);

                    tag.lastAlertAt = null;
                }

            }

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }

    public void resetAlarms() {
        // Forces scheduleAlarms to run again.
        alarmsScheduled = false;
        scheduleAlarms();
    }

    public void scheduleAlarms() {

        // Sets the daily reminder alarms, request codes 1 and 2, once until reset. Both are
        // cancelled first and set again only when some tag is in mode 2 and that reminder time
        // exists. A time already past today moves to tomorrow: a reminder at 08:30 set at 09:00 is
        // due 86,400,000 ms after today's 08:30.
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (alarmsScheduled || AppUtils.account == null) {
                        return; // runs once until reset
                    }

                    //Cancel the existing alarms
                    reminderStartReceiver.cancelAlarm(getApplicationContext(), 1);
                    reminderEndReceiver.cancelAlarm(getApplicationContext(), 2);

                    Boolean bandAvailable = false;

                    for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                        TagDevice tag = AppUtils.account.tags.get(i);
                        if (tag.mode == 2) {
                            bandAvailable = true;
                            break;
                        }
                    }

                    if (!bandAvailable) {
                        alarmsScheduled = true;
                        return;
                    }

                    if (AppUtils.pedometerData.reminderStart == null && AppUtils.pedometerData.reminderEnd == null) {
                        alarmsScheduled = true;
                        return;
                    }

                    if (AppUtils.pedometerData.reminderStart != null) {
                        Date time2 = new Date();
                        //Hours
                        time2.setHours(AppUtils.pedometerData.reminderStart.getHours());
                        //Minutes
                        time2.setMinutes(AppUtils.pedometerData.reminderStart.getMinutes());
                        //Seconds
                        time2.setSeconds(0);

                        //The time is earlier than the current time
                        if (time2.getTime() < new Date().getTime()) {
                            long time3 = time2.getTime();
                            //Add one day to get to a future date
                            time2.setTime(time3 + 86400000);
                        }

                        long targetTime = time2.getTime();
                        //Schedule the alarm
                        reminderStartReceiver.scheduleAlarm(getApplicationContext(), 1, targetTime);
                    }

                    if (AppUtils.pedometerData.reminderEnd != null) {
                        Date time2 = new Date();
                        //Hours
                        time2.setHours(AppUtils.pedometerData.reminderEnd.getHours());
                        //Minutes
                        time2.setMinutes(AppUtils.pedometerData.reminderEnd.getMinutes());
                        //Seconds
                        time2.setSeconds(0);

                        //The time is earlier than the current time
                        if (time2.getTime() < new Date().getTime()) {
                            long time3 = time2.getTime();
                            //Add one day to get to a future date
                            time2.setTime(time3 + 86400000);
                        }

                        long targetTime = time2.getTime();
                        //Schedule the alarm
                        reminderEndReceiver.scheduleAlarm(getApplicationContext(), 2, targetTime);
                    }

                    alarmsScheduled = true;

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

            }
        });

        backgroundThread.start();
    }

    public void enableBluetooth() {

        // Turns the adapter on; the STATE_ON branch of bluetoothStateReceiver then restarts
        // scanning.
        bluetoothAdapter.enable();
    }

    public void startLocationClient() {

        // Builds the client and the default high-accuracy 2000 ms request once, then connects if
        // needed; onConnected then starts a fetch and geofencing.
        if (googleApiClient == null) {

            googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        //Default location updates at intervals of 2 seconds
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            //Setting Priority to high accuracy to enable GPS
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(2000L);
            //If another app is requesting at greater speed then we will have them...
            locationRequest.setFastestInterval(2000L);

        }

        //If client is not connected, connect it
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

    }

    public boolean isLocationEnabled() {
        boolean enabled = false;

        // True only with fine location permission and the GPS or network provider on; any
        // exception gives false.
        try {

            boolean canAccessLocation = true;

            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                canAccessLocation = false;
            }

            if (canAccessLocation) {
                LocationManager locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                enabled = gpsEnabled || networkEnabled;
            }

        } catch (Exception ex) {

        }

        return enabled;
    }

    public void stopLocationUpdates() {
        // Cancels the 15 s fetch timeout, removes updates when the client is connected, and clears
        // isFetchingLocation.
        try {

            try {
                handler.removeCallbacks(locationTimeoutRunnable);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (googleApiClient != null && googleApiClient.isConnected()) {

                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }

            isFetchingLocation = false;

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;

    }

    @Override
    public void onDestroy() {
        // Asks for a restart by broadcast, stops scanning, unregisters the receivers and
        // disconnects the location client.
        super.onDestroy();
        sendBroadcast(new Intent("io.renlatra.tag.restartservice"));

        if (autoAddEnabled) {
            setScanEnabled(false);
        }

        if (scanning) {
            scheduleNextScan();
        }
        try {

            unregisterReceiver(pushReceiver);
            unregisterReceiver(bluetoothStateReceiver);
            unregisterReceiver(tagActionReceiver);
            unregisterReceiver(locationReceiver);
            unregisterReceiver(screenReceiver);
            unregisterReceiver(unmuteReceiver);
            unregisterReceiver(commandReceiver);
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(startScanReceiver);

        } catch (Exception ex) {

            ex.printStackTrace();
        }

        //stop location updates when the service is destroyed
        if (googleApiClient != null && googleApiClient.isConnected()) {
            stopLocationUpdates();
            googleApiClient.disconnect();

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // prepareService reschedules the LeJobService job on every start; START_STICKY asks the
        // system to recreate the service after it is killed.
        prepareService();
        if (!initialized) {
            initialize();
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When Main unbinds, the service goes to background mode and stops scanning for new tags.
        stopTracking();
        setScanEnabled(false);
        return super.onUnbind(intent);
    }

    public void refreshLocation() {
        // With a fix from this fetch, it is handled again with forceUpdate so the 200 m gate is
        // skipped. Without one, zone and address are cleared, each pending lost tag gets no
        // location and its details are uploaded, pending actions are dropped and default settings
        // restored.
        if (currentLocation != null) {
            // forceUpdate makes onLocationChanged handle the same last location again.
            forceUpdate = true;
            onLocationChanged(currentLocation);
        } else {

            Thread backgroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        lastLocation = null;
                        lastAddress = null;
                        currentLocName = null;
                        geofenceLocation = null;
                        currentAddress = null;

                        broadcastAction("UPDATE_CURLOC", null, null, "null");

                        for (int i = 0; i < pendingActions.size(); i++) {
                            JSONObject data = pendingActions.get(i);
                            try {
                                if (data.getString("action").equals("forTag")) {

                                    //No location is known for the tag
                                    final TagDevice tag = (TagDevice) data.get("tagObject");
                                    tag.lastAddress = getResources().getString(R.string.nolocation);

                                    tag.lastLatitude = 0;
                                    tag.lastLongitude = 0;
                                    tag.lastAccuracy = 0;

                                    broadcastAction("UPDATE_UI", tag.tagId, tag.userToken, tag.toJson().toString());

                                    sendTagDetails(tag);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }

                        pendingActions = new ArrayList<>();
                        updateTagStates();

                        AppUtils.account.save(getApplicationContext());

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            backgroundThread.start();

        }

    }

    Date markDate;
    ArrayList<LocationRecord> locationRecords;
    Date checkDate;
    int pendingCount;
    int attemptCount;
    AMReceiver amReceiver;
    AMReceiver otherAmReceiver;
    Date eventDate;
    String lastMessage;
    Date updateDate;
    SimpleDateFormat timeFormat;
    public boolean isBusy = false;
    public boolean isPaused = false;
    public boolean isStopping = false;
    public boolean isRestarting = false;
    boolean isRunning = false;
    int selectedIndex = -1;
    int previousIndex = -1;
    boolean isWaiting = false;
    long lastAlertTime = 0L;
    long lastSyncTime = 0L;
    boolean isAlerting = false;
    boolean isSyncing = false;
    /**
     * Posted by fetchLocation 15 s after requesting updates; stopLocationUpdates removes it once a
     * fix is accepted.
     */
    private Runnable locationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The latest location is taken first, then updates are stopped.
                // When the fetch times out, the last known location is used before updates stop.
                refreshLocation();
                stopLocationUpdates();
            }catch(Exception e){e.printStackTrace();}
        }
    };
    /**
     * Network key read by the last fetchLocation.
     */
    String wifiKey = "";

    public void refreshTagLocations(){
        // Applies the new position. Inside a zone the address becomes the at text with the zone
        // name. Pending lost tags take the address and are uploaded; foreign tags go up as
        // foundOtherDevice only when a street address exists. Every linked tag takes the fix, is
        // uploaded and shown, then pending actions are dropped and zone settings applied.
        try{
            if(currentLocName != null)
                lastAddress = getResources().getString(R.string.at) + " " + currentLocName;
            String address = lastAddress;
            for(int i = 0; i < pendingActions.size(); i++){
                JSONObject actionJson = pendingActions.get(i);
                try {
                    if (actionJson.getString("action").equals("forTag")) {
                        TagDevice tag = (TagDevice)actionJson.get("tagObject");
                        if(address == null)
                            tag.lastAddress = getResources().getString(R.string.nolocation);
                        else
                            tag.lastAddress = address;
                        sendTagDetails(tag);
                    }else if(currentAddress != null && actionJson.getString("action").equals("forOther")){
                        JSONObject json = new JSONObject();
                        json.put("fun", "foundOtherDevice");
                        json.put("tagId", actionJson.getString("tagId"));
                        json.put("llLat", actionJson.getDouble("llLat"));
                        json.put("llLng", actionJson.getDouble("llLng"));
                        if(actionJson.has("llAcc"))
                            json.put("llAcc", actionJson.getDouble("llAcc"));
                        json.put("llDate", actionJson.getString("llDate"));
                        json.put("llAddress", currentAddress);
                        json.put("token", actionJson.getString("token"));
                        enqueueMessage(json);
                    }
                }catch(Exception e){e.printStackTrace();}
            }
            for(int a = 0; a < AppUtils.account.tags.size(); a++){
                TagDevice device = AppUtils.account.tags.get(a);
                // Only tags with status 1 get the current fix, which onLocationChanged keeps in
                // lastLocation before it calls this method.
                if(device.status == 1){
                    device.lastAddress = lastAddress;
                    device.lastLocationDate = dateFormat.format(new Date());
                    device.lastLatitude = lastLocation.getLatitude();
                    device.lastLongitude = lastLocation.getLongitude();
                    device.lastAccuracy = lastLocation.getAccuracy();
                    sendTagDetails(device);
                    broadcastAction("UPDATE_UI", device.tagId, device.userToken, device.toJson().toString());
                }
            }
            pendingActions = new ArrayList<JSONObject>();
            updateTagStates();
        }catch(Exception e){e.printStackTrace();}
    }

    public void requestLocationFix(){
        // The work is posted to the handler so stopping and restarting updates happens on the
        // handler's thread, whatever thread the caller is on. Clearing lastLocationRequest marks
        // that no request is active.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    stopLocationUpdates();
                    lastLocationRequest = null;
                    fetchLocation();
                }catch(Exception e){e.printStackTrace();}
            }
        });
    }

    public void fetchLocation(){
        // Gets a position for the pending work. On a Wi-Fi network with a cached fix, that fix is
        // replayed at once. Otherwise a known fix younger than 300 s (60 s with actions pending)
        // is replayed with 60 m accuracy. Failing both, updates are requested at 1000 ms with a 15
        // s timeout, or the client is started and refreshLocation runs.
        try{
            if(AppUtils.account == null)
                return;
            // This flag blocks overlapping requests. It is set before the permission check, and a
            // call that ends there clears it again, so a fetch after the grant runs.
            if(isFetchingLocation)
                return;
            isFetchingLocation = true;
            currentLocation = null;
            if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                isFetchingLocation = false;
                broadcastAction("GET_LOCATION_PERMISSION", null, null, null);
                return;
            }
            wifiKey = getWifiKey();
            if (wifiKey.length() > 0) {
                String json = prefs.getString(wifiKey, null);
                if (json != null && json.length() > 0) {
                    JSONObject jsonObject = new JSONObject(json);
                    lastAddress = jsonObject.getString("llAddress");
                    currentAddress = lastAddress;
                    lastLocation = new Location("");
                    // A cached entry without llAcc counts as 65 m.
                    lastLocation.setAccuracy(jsonObject.has("llAcc") ? (float) jsonObject.getDouble("llAcc") : 65);
                    lastLocation.setLatitude(jsonObject.getDouble("llLat"));
                    lastLocation.setLongitude(jsonObject.getDouble("llLng"));
                    lastLocation.setTime(new Date().getTime());
                    lastLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    onLocationChanged(lastLocation);
                    return;
                }
            }
        }catch(Exception e){e.printStackTrace();}
        // age of the last known location in seconds
        long locationAge = lastAddress == null || lastLocation == null ? 999999 : (SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000000L;
        if(lastAddress != null && lastLocation != null && locationAge < (pendingActions.size() < 1 ? 300 : 60)){
            lastLocation.setTime(new Date().getTime());
            lastLocation.setAccuracy(60);
            lastLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            onLocationChanged(lastLocation);
        }else{
            if(googleApiClient == null || !googleApiClient.isConnected() || !isLocationEnabled()){
                startLocationClient();
                isFetchingLocation = false;
                refreshLocation();
            }else {
                lastLocationRequest = new Date();
                // setInterval changes the shared request object, so later requests keep the 1000
                // ms interval.
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(1000L).setSmallestDisplacement(0.0F);
                lastCheckTime = new Date();
                handler.postDelayed(locationTimeoutRunnable, 15 * 1000);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
    }
    public void updateTagStates() {
        // Picks each tag's confirmed alert values: inside a zone, its AlertSettings for that zone;
        // outside, or with no per-zone settings, its own defaults. A tag whose settings lack the
        // current zone keeps its values. Changed tags get their settings written, every tag gets
        // UPDATE_UI and the account is saved.
        if (AppUtils.account == null)
            return;
        (new Thread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                        TagDevice tagDevice = AppUtils.account.tags.get(i);
                        if (tagDevice == null)
                            continue;
                        boolean update = false;
                        if (currentLocName != null && tagDevice.locationSettings.size() >= 1) {
                            for (int j = 0; j < tagDevice.locationSettings.size(); j++) {
                                AlertSettings alertSettings = tagDevice.locationSettings.get(j);
                                if (alertSettings.locId == currentZoneId.intValue()) {
                                    if (tagDevice.confirmedTagAlert != alertSettings.tagAlert ||
                                        tagDevice.confirmedPhoneAlert != alertSettings.phoneAlert ||
                                        tagDevice.confirmedAlertVolume != alertSettings.alertVolume ||
                                        tagDevice.confirmedAlertDuration != alertSettings.alertDuration) {
                                        tagDevice.confirmedTagAlert = alertSettings.tagAlert;
                                        tagDevice.confirmedPhoneAlert = alertSettings.phoneAlert;
                                        tagDevice.confirmedAlertVolume = alertSettings.alertVolume;
                                        tagDevice.confirmedAlertDuration = alertSettings.alertDuration;
                                        update = true;
                                    }
                                    break;
                                }
                            }
                        } else if (tagDevice.confirmedTagAlert != tagDevice.tagAlert ||
                                tagDevice.confirmedPhoneAlert != tagDevice.phoneAlert ||
                                tagDevice.confirmedAlertDuration != tagDevice.alertDuration ||
                                tagDevice.confirmedAlertVolume != tagDevice.alertVolume) {
                            tagDevice.confirmedTagAlert = tagDevice.tagAlert;
                            tagDevice.confirmedPhoneAlert = tagDevice.phoneAlert;
                            tagDevice.confirmedAlertDuration = tagDevice.alertDuration;
                            tagDevice.confirmedAlertVolume = tagDevice.alertVolume;
                            update = true;
                        }
                        if (update)
                            writeTagSettings(tagDevice);
                        broadcastAction("UPDATE_UI", tagDevice.tagId, tagDevice.userToken, tagDevice.toJson().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppUtils.account.save(getApplicationContext());
            }
        })).start();
    }

    public void startGeofencingIfReady(){
        try{
            // Registers geofences when the client exists, a location is saved and no update is
            // already open; geofenceUpdating blocks repeats. Stored ones are removed first and
            // onResult adds the new set.
            if(googleApiClient == null || geofenceUpdating || AppUtils.account == null || AppUtils.account.locations.size() < 1) {
                return;
            }
            geofenceResetNeeded = true;
            reRegisterGeofences();
            geofenceUpdating = true;
        }catch(Exception e){}
    }

    public void registerGeofences(){
        geofenceResetNeeded = false;
        if(googleApiClient == null || AppUtils.account == null || AppUtils.account.locations.size() < 1)
            return;
        ArrayList<Geofence> list = new ArrayList<Geofence>();
        geofenceRequestIds = new ArrayList<String>();
        for(UserLocation location : AppUtils.account.locations){
            // One 35 m circle per saved location with request id locId, reporting enter, exit and
            // dwell after 10 s, with 60 s notification responsiveness and no expiry. Without fine
            // location permission nothing is added.
            Geofence geofenceObject  = new Geofence.Builder()
                    .setRequestId(String.valueOf(location.locId)).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_DWELL |
                            Geofence.GEOFENCE_TRANSITION_EXIT).setLoiteringDelay(10000).setNotificationResponsiveness(60000)
                    .setCircularRegion(location.locLat, location.locLng, 35).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            list.add(geofenceObject);
            // geofenceRequestIds keeps the request ids in the same order as the geofence list.
            geofenceRequestIds.add(String.valueOf(location.locId));
        }
        geofenceSavePending = true;
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationServices.GeofencingApi.addGeofences(googleApiClient, list, getGeofencePendingIntent())
                .setResultCallback(this);
    }

    public void reRegisterGeofences(){
        if(googleApiClient == null)
            return;
        // With stored ids, every geofence of the pending intent is removed and onResult continues;
        // with none and geofenceResetNeeded, they are added at once.
        String addresses = prefs.getString("geofenceIds", null);
        if(addresses != null && addresses.length() >= 1){
            try{
                JSONArray jsonArray = new JSONArray(addresses);
                if(jsonArray == null || jsonArray.length() < 1){
                    for(int i = 0; i < AppUtils.account.locations.size(); i++)
                        jsonArray.put(String.valueOf(AppUtils.account.locations.get(i).locId));
                }

                geofenceSavePending = false;
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofencePendingIntent())
                        .setResultCallback(this);
            }catch(Exception e){e.printStackTrace();}
        }else if(geofenceResetNeeded)
            registerGeofences();
    }

    public void cancelNotifications(){
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the fixed notification ids and each tag's own id.
            notificationManager.cancel(-55555);
            notificationManager.cancel(-55556);
            notificationManager.cancel(-55560);
            notificationManager.cancel(-55559);
            notificationManager.cancel(56123);
            if (AppUtils.account != null)
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice device = AppUtils.account.tags.get(i);
                    try {
                        int alertId = device.tagId * (device.sharedBy != null ? 1 : -1) - 5555;
                        notificationManager.cancel(alertId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }catch(Exception e){e.printStackTrace();}
    }

    public void sendPendingGcmUpdate(){
        try {
            // Tells the server about a new GCM id while the pending flag is set; the flag is
            // removed only when the answer has result success, so otherwise it is sent again on a
            // later check.
            String gcmUpdate = prefs.getString("pendingGcmUpdate", null);
            if(gcmUpdate != null && gcmUpdate.equals("yes") && AppUtils.account != null){
                JSONObject json = new JSONObject();
                json.put("fun", "updateGcmId");
                new JsonPostTask().execute(json, getApplicationContext(), new StringCallback(){
                    @Override
                    public void onResult(String result){
                        if(result == null || result.equals("fail"))
                            return;
                        try{
                            if(new JSONObject(result).getString("result").equals("success")){
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("pendingGcmUpdate");
                                editor.commit();
                            }
                        }catch(Exception e){e.printStackTrace();}
                    }
                });
            }
        }catch(Exception e){e.printStackTrace();}
    }

    public class ActionReceiver extends WakefulBroadcastReceiver {

        /**
         * Handles push messages; every path that ends the work calls completeWakefulIntent. A
         * login message fetches the user with the stored initial user data and replaces the
         * account. Other actions need gidaUserId and token extras that match the account, then
         * reach the same handlers as polled messages through buildActionJson.
         */
        private void passIntent(Intent intent){
            completeWakefulIntent(intent);
        }

        @Override
        public void onReceive(Context context, final Intent intent)
        {
            Bundle extras = intent.getExtras();
            String action = extras.getString("appAction");

            if(extras.isEmpty() || action == null || action.length() < 1){
                passIntent(intent);
            }else {
                if (action.equals("login")) {
                    passIntent(intent);
                    String data = prefs.getString("initialUser", null);
                    if (data == null || data.length() < 1)
                        return;
                    try {
                        final JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject == null)
                            return;
                        jsonObject.put("fun", "getUserInfo");
                        new JsonPostTask().execute(jsonObject, getApplicationContext(), new StringCallback() {
                            @Override
                            public void onResult(String result) {
                                if (result != null && !result.equals("fail")) {
                                    try {
                                        AppUtils.account = UserAccount.fromJson(new JSONObject(result), getApplicationContext());
                                        if (AppUtils.account != null) {
                                            AppUtils.account.save(getApplicationContext());
                                            broadcastAction("LOGIN", null, null, null);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (AppUtils.account == null) {
                        passIntent(intent);
                        return;
                    }
                    try {
                        String gidaUserId = extras.getString("gidaUserId");
                        String userToken = extras.getString("token");
                        if (gidaUserId == null || userToken == null || !gidaUserId.equals(AppUtils.account.gidaUserId) || !userToken.equals(AppUtils.account.userToken)) {
                            passIntent(intent);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        passIntent(intent);
                        return;
                    }
                    if (action.equals("deviceFound")) {
                        applyLocationUpdate(buildActionJson(intent, action));
                    }else if (action.equals("startShareTag")) {
                        handleShareRequest(buildActionJson(intent, action));
                    }else if (action.equals("rejectShareTag")) {
                        handleShareDeclined(buildActionJson(intent, action));
                    }else if (action.equals("stopSharingTag")) {
                        stopSharingTag(buildActionJson(intent, action));
                    }else if (action.equals("disownSharedTag")) {
                        handleDisownSharedTag(buildActionJson(intent, action));
                    }else if(action.equals("stopSharingTagConfirmation")){
                        handleStopSharingConfirmation(buildActionJson(intent, action));
                    }else if(action.equals("declineSharingTag")){
                        handleSharingStopped(buildActionJson(intent, action));
                    }else if(action.equals("updateTagDetailsToChild")){
                        handleTagUpdate(buildActionJson(intent, action));
                    }else if(action.equals("updateTagDetailsToParent")){
                        updateTagFromJson(buildActionJson(intent, action));
                    }
                }
                setResultCode(Activity.RESULT_OK);
                passIntent(intent);
            }
        }
    }

    /**
     * Answers Main.sendServiceAction ("io.renlatra.YOKY_TAG_SERVICE"): extras "action", "tagId" (a
     * String), "userToken" and "ydata" (JSON). Each action hands on to the member that does its
     * work and returns; the actions that change the account go on below the switch, which marks it
     * for upload, saves it and sends UPDATE_UI for the tag.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getStringExtra("action");
                // Without a tagId extra, tag is null, and an action that uses it throws into the
                // catch below.
                TagDevice tag = intent.hasExtra("tagId") ? findTagFromIntent(intent) : null;
                // A missing ydata is read as an empty object.
                JSONObject data = new JSONObject(intent.hasExtra("ydata") ? intent.getStringExtra("ydata") : "{}");
                switch (action) {
                    case "RESUME": resumeFromService(); return;
                    case "PAUSE": stopTracking(); return;
                    case "REMOVE_NOTIFICATIONS": cancelNotifications(); return;
                    case "START_SCAN_FOR_TAG": setScanEnabled(true); return;
                    case "STOP_SCAN_FOR_TAG": setScanEnabled(false); return;
                    case "START_LE_SCAN": startScan(); return;
                    case "PLAY_SOUND_ON_TAG": queueAlarmCommand(tag, data.getInt("tone"), data.getInt("dur"), data.getInt("volume")); return;
                    case "STOP_SOUND_ON_TAG": removeTagOperations(tag); return;
                    case "PLAY_SOUND_ON_PHONE": playAlarm(data.getString("toneId"), data.getInt("duration"), tag); return;
                    case "STOP_SOUND_ON_PHONE": stopAlarm(); return;
                    case "RESET_LAST_DISPLAY_RSSI": resetTagCounters(tag); return;
                    case "FORCE_BLE": enableBluetooth(); return;
                    case "GET_LOCATION_WITH_ADDRESS": requestLocationFix(); return;
                    case "RESET_TAG": sendReset(tag); return;
                    case "DISOWN_TAG": sendDisown(tag); return;
                    case "SIMULATE_DISCONNECT": simulateDisconnect(tag); return;
                    case "SIMULATE_CONNECT":
                        simulateConnect(tag);
                        broadcastAction("CONNECTION_CHANGE", tag.tagId, tag.userToken, new JSONObject().put("status", tag.status).toString());
                        return;
                    case "UPDATE_SHOWED_TUTORIAL": prefs.edit().putString("showedTutorial", "yes").commit(); return;
                    case "LOGOUT": stopAlarm(); cancelNotifications(); stopLocationUpdates(); return;
                    // A fix from the UI is stamped with the current elapsed time, so
                    // onLocationChanged treats it as fresh.
                    case "ON_LOCATION_FOUND":
                        Location found = new Location("");
                        found.setLatitude(data.getDouble("lat"));
                        found.setLongitude(data.getDouble("lng"));
                        found.setAccuracy((float) data.getDouble("acc"));
                        found.setTime(data.getLong("time"));
                        found.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                        onLocationChanged(found);
                        return;
                    case "SAVE_TAG_NAME": tag.name = data.getString("name"); break;
                    case "UPDATE_RECONNECT_ALERT": tag.reconnectAlert = data.getInt("reconnectAlert"); break;
                    case "UPDATE_PROX_BEEP": tag.useProxBeep = data.getInt("useProxBeep"); writeTagSettings(tag); break;
                    // A new mode goes to the tag and re-runs the reminder alarms, which depend on
                    // a tag being in mode 2.
                    case "CHANGE_MODE_FOR_TAG": tag.mode = data.getInt("mode"); writeTagSettings(tag); resetAlarms(); break;
                    case "UPDATE_TONES":
                        tag.tagSearchTone = data.getInt("tagSearchTone");
                        tag.tagAlertTone = data.getInt("tagAlertTone");
                        tag.phoneSearchTone = data.getString("phoneSearchTone");
                        tag.phoneAlertTone = data.getString("phoneAlertTone");
                        writeTagSettings(tag);
                        break;
                    case "UPDATE_MUTE_UNTIL":
                        tag.isMuted = data.getInt("isMuted");
                        // A missing muteUntil gives null, which ends the mute.
                        tag.muteUntil = data.optString("muteUntil", null);
                        // refreshAlarmTimes writes the settings only of tags with a muteUntil.
                        if (tag.muteUntil == null) writeTagSettings(tag);
                        refreshAlarmTimes();
                        break;
                    case "UPDATE_ALERTS":
                        tag.tagAlert = data.getInt("tagAlert");
                        tag.phoneAlert = data.getInt("phoneAlert");
                        tag.alertDuration = data.getInt("alertDuration");
                        tag.alertVolume = data.getInt("alertVolume");
                        tag.locationSettings = new ArrayList<AlertSettings>();
                        JSONArray settings = data.getJSONArray("locationSettings");
                        for (int i = 0; i < settings.length(); i++) {
                            AlertSettings alertSettings = AlertSettings.fromJson(settings.getJSONObject(i));
                            if (alertSettings != null) tag.locationSettings.add(alertSettings);
                        }
                        // Sets the confirmed values for the current zone and writes changed tags, then
                        // sends UPDATE_UI itself (one sent here could carry the old values last).
                        updateTagStates();
                        tag = null;
                        break;
                    case "ADD_SHARED_WITH":
                        boolean listed = false;
                        // A share entry is added only when no existing one has the same email.
                        for (int i = 0; i < tag.sharedWith.size(); i++) {
                            listed = listed || tag.sharedWith.get(i).getString("email").equals(data.getString("email"));
                        }
                        if (!listed) tag.sharedWith.add(data);
                        break;
                    case "ADD_NEW_SHARED_TAG":
                        SharedTag shared = SharedTag.fromJson(data);
                        tag = new TagDevice();
                        tag.tagId = shared.tagId;
                        tag.name = shared.tagName;
                        // A tag shared with this account carries its sharer's token.
                        tag.userToken = shared.sharerToken;
                        tag.sharedBy = shared;
                        tag.addedOn = dateFormat.format(new Date());
                        AppUtils.account.tags.add(tag);
                        // Falls through: the pager is rebuilt with the new tag.
                    case "DELETE_TAG":
                        JSONArray arr = buildTagsArray();
                        broadcastAction("RESET_PAGER", null, null, arr != null ? arr.toString() : null);
                        refreshTagStates();
                        // tag is cleared so only RESET_PAGER reports the change and no UPDATE_UI
                        // follows.
                        tag = null;
                        break;
                    case "UPDATE_USER_LOCATION": applyGeofenceUpdate(UserLocation.fromJson(data.getJSONObject("ul"))); break;
                    case "DELETE_LOCATION":
                        // removeLocationFromTags saves the account itself.
                        removeLocationFromTags(UserLocation.fromJson(data), tag);
                        return;
                    case "UPDATE_CGPS": AppUtils.account.cgpsEnabled = data.getInt("enableCGPS"); break;
                    case "UPDATE_FORCE_SOUND": AppUtils.account.forceSound = data.getInt("forceSound"); break;
                    // Only marks and saves the account below.
                    case "REMOVE_SHARE_REQUEST": break;
                    case "CLEAR_WIFI_LOCATION":
                        // Drops the places cached under Wi-Fi keys and the networks known for each location.
                        SharedPreferences.Editor editor = prefs.edit();
                        // Removes the current network's cached position and every network learned
                        // for a location.
                        editor.remove(getWifiKey());
                        for (UserLocation location : AppUtils.account.locations) {
                            for (String wifiName : location.wifiNames) editor.remove(wifiName);
                            location.wifiNames.clear();
                        }
                        editor.commit();
                        currentWifiKey = "";
                        break;
                    case "SAVE_PEDO_VARIABLES":
                        PedometerData pedo = PedometerData.fromJson(data);
                        AppUtils.pedometerData.autoTarget = pedo.autoTarget;
                        AppUtils.pedometerData.height = pedo.height;
                        AppUtils.pedometerData.weight = pedo.weight;
                        // A reminder left out of the payload is switched off.
                        AppUtils.pedometerData.reminderStart = data.has("note1") ? pedo.reminderStart : null;
                        AppUtils.pedometerData.reminderEnd = data.has("note2") ? pedo.reminderEnd : null;
                        if (data.has("entry")) {
                            DayStats entry = DayStats.fromJson(data.getJSONObject("entry"));
                            AppUtils.pedometerData.dayFor(entry.date).copyFrom(entry);
                        }
                        AppUtils.pedometerData.save(getApplication(), true);
                        resetAlarms();
                        return;
                    case "UPDATE_USER_OBJECT":
                        // After a login: the account Main already holds, or the one in the payload.
                        if (AppUtils.account == null) {
                            AppUtils.account = UserAccount.fromJson(data, getApplicationContext());
                        }
                        AppUtils.pedometerData = PedometerData.load(prefs);
                        refreshTagStates();
                        refreshAlarmTimes();
                        resetAlarms();
                        // refreshAlarmTimes saves the account.
                        return;
                    default: return;
                }
                if (tag != null) {
                    broadcastAction("UPDATE_UI", tag.tagId, tag.userToken, tag.toJson().toString());
                }
                AppUtils.account.pendingSync = 1;
                AppUtils.account.save(getApplicationContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * "io.renlatra.tag.unmute" comes from AMService when the mute alarm of the tag with the int
     * extra tagId ends.
     */
    private BroadcastReceiver unmuteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra gives 0, which matches only a tag with id 0.
                int tagId = intent.getIntExtra("tagId", 0);
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    // Only muted tags change; the account is saved even when none matched.
                    if (tag.tagId == tagId && tag.isMuted == 1) {
                        tag.isMuted = 0;
                        tag.muteUntil = null;
                        writeTagSettings(tag);
                        broadcastAction("UPDATE_UI", tag.tagId, tag.userToken, tag.toJson().toString());
                    }
                }
                AppUtils.account.save(getApplicationContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Runs on every start. The LeJobService job that starts this service runs once per schedule,
     * so it is scheduled again here.
     */
    private void prepareService() {
        scheduleJob();
    }

    /**
     * Called after a day packet is stored. PedometerData.save with true uploads the days at most
     * once a day (savePedoData).
     */
    private void notifyActivityUpdated() {
        AppUtils.pedometerData.save(getApplication(), true);
    }
}
