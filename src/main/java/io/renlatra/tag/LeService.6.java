package io.renlatra.tag;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.GattCommand;
import io.renlatra.tag.model2.UserLocation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, com.google.android.gms.location.h {
    private ArrayList<TagDevice> pendingTags;
    Handler handler;
    SharedPreferences prefs;
    private Boolean autoAddEnabled = false;
    private Boolean alertSent = false;
    BluetoothAdapter bluetoothAdapter;
    AMReceiver alarmReceiver;
    AMReceiver stateReceiver;
    AMReceiver connectReceiver;

    public boolean bluetoothOn = false;
    public boolean scanning = false;

    private int messageRetryCount = 0;
    ArrayList<GattCommand> connectedGatts;
    private ArrayList<String> allowedAddresses;
    Date lastScanTime;

    Vibrator vibrator;

    JSONObject currentJson;

    MediaPlayer alarmPlayer;
    Date alarmStartDate;
    SimpleDateFormat dateFormat;
    Date lastUpdateTime;

    Date lastActionTime;

    String currentLocName;
    Integer currentZoneId;

    Location geofenceLocation;
    Location lastKnownLocation;

    int connectingTagId = -1;

    String lastAddress;
    Date lastCheckTime;
    List<String> addressList;
    int retryCount = 0;
    int bleRestartCount = 0;

    boolean geofenceUpdating = false;
    boolean geofenceResetNeeded = false;
    boolean geofenceSavePending = false;
    long lastAlertMillis = 0;
    public boolean alarmPending = false;
    boolean connectionBusy = false;
    boolean isFetchingLocation = false;

    String cachedDeviceId = "";

    int savedVolume = -1;
    int alarmVolume;
    int lastVolume;


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Location start is retried 5 seconds after a failed connection, with the fetching flag
        // cleared first.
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
        try {
            if (status.d()) {
                // On success, one of three outcomes: store the pending id list, register again
                // after a reset, or drop the stored ids. On failure, geofenceUpdating is cleared
                // so a later update can run.
                if (geofenceSavePending) {//The new array is replaced
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < addressList.size(); i++) {
                        array.put(addressList.get(i));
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

    public class LocalBinder extends Binder {
    }

    public void enqueueWrite(GattCommand command) {
        // The collections are created on first use. The command is appended and the queue is
        // driven from the calling thread.
        try {
            if (connectedGatts == null) {
                initCollections();
            }
            connectedGatts.add(command);
            processOperationQueue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyGeofenceUpdate(UserLocation userLoc) {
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

                // The index steps back after each removal so the next setting, now shifted into
                // slot j, is still checked.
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
                    // Only the first location with a matching locId is removed.
                    break;
                }
            }

            AppUtils.account.dirty = 1;
            AppUtils.account.save(getApplicationContext());

            String tmp = prefs.getString("geofenceIds", null);
            // Geofences are rebuilt only when stored ids exist.
            if (tmp != null && tmp.length() >= 1) {
                // The flag is set before re-registering so that onResult registers the geofences
                // again once the removal succeeds.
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

    public void readTagAndQueue(final TagDevice tag) {
        // Nothing is queued for a null tag, a tag with status 0, or one without a GATT connection.
        if (tag == null || tag.status == 0 || tag.gatt == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    // The packet is built and queued off the calling thread.
                    data = buildPacket(tag);
                    enqueueWrite(new GattCommand(2, data, AppUtils.secondBleUuid, tag.gatt));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void queueAlarmCommand(TagDevice tag, int bits, int silenceAlert, int volume) {
        boolean appRunning;

        // Packet layout: 0x12, then bits, silenceAlert and volume. Each cast keeps only the low 8
        // bits, so 300 becomes 44.
        byte[] data = new byte[]{0x12, (byte) bits, (byte) silenceAlert, (byte) volume};

        appRunning = false;

        //While a write is in progress, the first queued command is the one being sent
        for (int i = connectionBusy ? 1 : 0; i < connectedGatts.size(); i++) {
            GattCommand command = connectedGatts.get(i);

            if (command.isAckFor(tag)) {
                connectedGatts.remove(i);
                i -= 1;
            } else if (command.isReplyFor(tag)) {
                connectedGatts.remove(i);
                i -= 1;
            }
        }
        boolean skipFirst = connectionBusy;

        // If the in-flight command is an acknowledgement for this tag, no new alarm command is
        // queued.
        if (skipFirst && connectedGatts.size() > 0) {
            try {
                GattCommand command2 = connectedGatts.get(0);
                if (command2 != null && command2.isAckFor(tag)) {
                    appRunning = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (!appRunning) {
            enqueueWrite(new GattCommand(2, data, AppUtils.secondBleUuid, tag.gatt));
            // alertSent stays true for 30 seconds after each queued alarm command.
            alertSent = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertSent = false;
                }
            }, 30000);
        }
    }

    private Boolean alarmsEnabled = true;
    private Boolean initialized = false;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent focus loss stops the alarm. Transient losses leave it playing.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stopAlarm();
            }
        }
    };

    public void setScanEnabled(Boolean enabled) {

        // The adapter is re-read only while bluetoothOn is false. BLE_ON is broadcast on the
        // change to on.
        if (!this.bluetoothOn) {
            if (this.bluetoothAdapter != null) {
                this.bluetoothOn = this.bluetoothAdapter.isEnabled();
            }
            if (this.bluetoothOn) {
                this.broadcastAction("BLE_ON", null, null, null);
            }
        }

        // Enabling takes effect only while Bluetooth is on. Disabling always takes effect.
        if (!enabled.booleanValue() || this.bluetoothOn) {

            this.autoAddEnabled = enabled;

            if (enabled.booleanValue()) {

                // Starting from idle zeroes both throttle timestamps, so startScan's time checks
                // pass at once.
                if (!scanning && bluetoothOn && !connecting) {
                    lastScanStart = 0;
                    lastAlertMillis = 0;
                }
                startScan();
            } else {

                scheduleNextScan();

                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    // Per-tag failures are ignored so that one tag cannot stop counters being
                    // reset for the others.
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

        // Any running alarm is stopped first, so only one player exists at a time.
        if (alarmPlayer != null) {
            stopAlarm();
        }

        AudioManager manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        alarmStartDate = new Date();

        int result = manager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_NOTIFICATION,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        // Focus is requested before the in-call check, so an in-call return still leaves the focus
        // request made.
        if (manager.getMode() == AudioManager.MODE_IN_CALL) {
            return;
        }

        // 1 is AUDIOFOCUS_REQUEST_GRANTED. Without focus no alarm plays.
        if (result != 1) {
            return;
        }

        try {
            alarmPlayer = new MediaPlayer();
            alarmPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

            savedVolume = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            lastVolume = manager.getRingerMode();
            alarmVolume = manager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

            int reduceVolume = tag.confirmedAlertVolume;

            //Reduce volume more
            if (reduceVolume == 3) {
                // confirmedAlertVolume 3 keeps the stream maximum, 2 lowers it by 2, and any other
                // value lowers it by 4. With a maximum of 7, that gives 7, 5 and 3.
                alarmVolume -= 0;
            } else if (reduceVolume == 2) {
                alarmVolume -= 2;
            } else {
                alarmVolume -= 4;
            }

            // The reduced alarm volume is used when soundMode is 1 or alarms are disabled.
            // Otherwise the volume saved above is kept.
            manager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    AppUtils.account.soundMode == 1 || !alarmsEnabled ? alarmVolume : savedVolume,
                    AudioManager.FLAG_ALLOW_RINGER_MODES
            );

            // Vibration runs only when alarms are enabled and the saved volume is below 5. The
            // pattern waits 0 ms, vibrates 300 ms, pauses 1000 ms and repeats from index 0 until
            // cancelled.
            if (alarmsEnabled && savedVolume < 5) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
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
                getApplicationContext().registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // interval is in seconds, so 30 becomes 30000 ms before stopAlarmRunnable fires.
            handler.postDelayed(stopAlarmRunnable, interval * 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private Runnable stopAlarmRunnable = new Runnable() {
        @Override
        public void run() {

            // Exceptions are caught so a failing stop does not escape into the handler's thread.
            try {
                stopAlarm();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };


    public void completePendingWrite(final String address, final String identifier) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The pending retry is cancelled before anything else, so it cannot resend a
                    // write that has already completed.
                    handler.removeCallbacks(writeRetryTask);
                } catch (Exception ex) {
                }

                try {
                    // This only proceeds when a write was marked in flight, and it clears the mark
                    // first. A second completion for the same write returns here.
                    if (connectionBusy == true) {
                        connectionBusy = false;
                    } else {
                        return;
                    }

                    if (connectedGatts.size() == 0) {
                        return;
                    }

                    GattCommand gatt = connectedGatts.get(0);
                    // The head is removed only when both the device address and the characteristic
                    // match the completed write. Otherwise it stays queued and is sent again by
                    // processOperationQueue.
                    if (gatt.gatt.getDevice() != null && gatt.gatt.getDevice().getAddress().equals(address) && gatt.characteristicId.toString().equals(identifier)) {
                        connectedGatts.remove(0);
                    }

                    processOperationQueue();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void showNotification(String title, String text, int lightColor, String info, Boolean quiet) {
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
        if (quiet) {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (sound != null) {
                builder.setSound(sound);
            }
        }

        Intent intent2 = new Intent(getBaseContext(), Main.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (info != null) {
            intent2.putExtra("info", info);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. The newest "info" extra replaces the earlier ones.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                intent2,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(resultPendingIntent);


        // lightColor serves as the notification id, so a later call with the same value replaces
        // the earlier notification.
        mNM.notify(lightColor, builder.build());
    }


    boolean checkingGeofence = false;
    boolean geofenceDataDone = false;
    public boolean appWasDisplayed = false;

    public void resumeFromService() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // alarmsEnabled works as a one-shot gate: only the first call while it is true
                    // gets past here. It is cleared before the account check, so a call that
                    // returns early still leaves it false. That also changes the volume choice in
                    // playAlarm and the interval in fetchMessages.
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
                        // currentJson is reset only when the adapter is first obtained.
                        currentJson = new JSONObject();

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

                    // Re-reads the adapter state and broadcasts BLE_ON or BLE_OFF even when
                    // nothing changed.
                    if (!bluetoothOn && bluetoothAdapter != null){
                        bluetoothOn = bluetoothAdapter.isEnabled();
                        broadcastAction(bluetoothOn ? "BLE_ON" : "BLE_OFF", null, null, null);
                    }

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

                    // With no tags yet, scanning is switched on so new tags can be added.
                    if (AppUtils.account.tags.size() < 1) {
                        setScanEnabled(true);
                    }

                    retryCount = 0;
                    refreshAlarmTimes();
                    fetchMessages();
                    enqueueMessage(null);

                    JSONObject json = new JSONObject();
                    json.put("isReady", bluetoothOn);
                    // The JSON holds the string "null", not a JSON null, when there is no current
                    // location name.
                    json.put("currentLocName", currentLocName != null ? currentLocName : "null");
                    json.put("isLocationEnabled", isLocationEnabled());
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
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
        // Runs right away on the calling thread, without waiting for the worker thread above.
        startLocationClient();
    }

    public void sendGattPing(final BluetoothGatt gatt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Queued from a worker thread because enqueueWrite processes the queue on its
                // caller's thread.
                enqueueWrite(new GattCommand(2, new byte[]{0x03}, AppUtils.secondBleUuid, gatt));
            }
        }).start();
    }


    public void addNewTag(TagDevice tag) {
        // Only tagId 255 is added. It starts with status 0, a placeholder address, zero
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
                            // Messages are fetched at most every 4 hours (14,400,000 ms) while
                            // alarmsEnabled is true, otherwise every hour. An unparsable stored
                            // time falls through and fetches.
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

                                // A null response retries every 30 seconds, up to 5 times, and
                                // only while the network is connected. Any non-null response
                                // resets the count.
                                if (isNetworkConnected()) {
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
                                    // The fetch time is stored before the messages are read, so a
                                    // later parse error still counts as a fetch.
                                    editor.putString("lastMessageTime", dateFormat.format(new Date()));
                                    editor.commit();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                JSONArray array = json.getJSONArray("msgs");

                                // Messages are handled from last to first.
                                for (int i = array.length() - 1; i >= 0; i--) {
                                    JSONObject item = array.getJSONObject(i);
                                    JSONObject jsonData = item.getJSONObject("data");
                                    String appAction = jsonData.getString("appAction");
                                    String gidausUserId = item.getString("gidauserid");

                                    if (appAction == null) {
                                        return;
                                    }

                                    if (appAction != null && appAction.equals("updateGcmId")) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("pendingGcmUpdate", "yes");
                                        editor.commit();
                                        registerGcm();
                                        // An updateGcmId message ends processing, and the
                                        // remaining messages are not handled.
                                        return;
                                    }

                                    // A message for a different gidauserid ends processing of the
                                    // remaining messages.
                                    if (!gidausUserId.equals(AppUtils.account.accountId)) {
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
                                        relayUpdate(jsonData);
                                    } else if (appAction != null && appAction.equals("stopSharingTagConfirmation")) {
                                        handleStopSharing(jsonData);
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


    public boolean connecting = false;

    public void sendGattSync(final BluetoothGatt gatt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                enqueueWrite(new GattCommand(2, new byte[]{0x16}, AppUtils.secondBleUuid, gatt));
            }
        }).start();
    }


    public void markTagFound(TagDevice tag) {

        // Only tagId 255 is handled. Both RSSI values start at -40 until the fallback runs 2
        // seconds later.
        if (tag.tagId == 255) {
            tag.status = 1;
            tag.changeCount = 1;

            tag.lastSearchAt = new Date();
            tag.rssi = -40;
            tag.averageRssi = -40;
            tag.lastFoundAt = new Date();

            handler.postDelayed(rssiFallbackTask, 2000);
        }
    }

    int pendingTagId = -1;

    boolean hasLocationPermission = false;
    long lastScanStart = 0;
    long lastLocationMillis = 0;

    public void startScan() {

        try {
            if (!scanning && bluetoothOn && bluetoothAdapter != null && AppUtils.account != null && !connecting) {//Do not start a new scan when the scan is in progress

                // On SDK below 21, a scan is skipped if less than 90% of (3000 +
                // lastLocationMillis) ms has passed since the last start. With lastLocationMillis
                // 0, that is 2700 ms. The skip also zeroes lastScanStart, so the next call passes
                // this check.
                if (Build.VERSION.SDK_INT < 21 && SystemClock.elapsedRealtime() - lastScanStart < (3000 + lastLocationMillis) * 0.9) {
                    lastScanStart = 0;
                    return;
                } else if (SystemClock.elapsedRealtime() - lastAlertMillis < 5200) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= 23 && !hasLocationPermission) {
                    String tmp = prefs.getString("gotLocationPermission", null);
                    // A stored "gotLocationPermission" value counts as granted. A runtime grant
                    // does not set hasLocationPermission, so the check repeats on every call.
                    if (tmp != null) {
                        hasLocationPermission = true;
                    } else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // The UI is asked to request the permission, and no scan starts until it
                        // is granted.
                        broadcastAction("GET_LOCATION_PERMISSION", null, null, null);
                        return;
                    }
                }

                BluetoothLeScannerCompat bluetoothScanner = BluetoothLeScannerCompat.getScanner();

                ScanSettings settings = new ScanSettings.Builder()
                        .a(1).setReportDelay(2000).a(false).b(3)
                        .build();

                List<ScanFilter> filters = new ArrayList<>();
                // Only advertisements carrying the firstBleUuid service are reported.
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(AppUtils.firstBleUuid)).build());

                // scanning and both timestamps are set before the scan starts, so overlapping
                // calls are turned away by the guards above.
                scanning = true;
                lastScanStart = SystemClock.elapsedRealtime();
                lastAlertMillis = SystemClock.elapsedRealtime();
                bluetoothScanner.startScan(filters, settings, scanCallback);
                lastActionTime = new Date();

                // Five seconds after the scan starts, the next scan cycle is scheduled.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleNextScan();
                    }
                }, 5000);
            }

        } catch (Exception ex) {
            // On failure the next scan is still scheduled, so the scan cycle keeps running.
            scheduleNextScan();
            ex.printStackTrace();
        }
    }
}
