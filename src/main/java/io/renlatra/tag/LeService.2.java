package io.renlatra.tag;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import com.google.android.gms.common.api.h;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.GattCommand;
import io.renlatra.tag.model2.UserLocation;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service that follows Bluetooth tags and reacts to Bluetooth, screen, volume, Wi-Fi,
 * location and tag-action broadcasts. Each receiver returns early while there is no account, and
 * most also do nothing while Bluetooth is off.
 */
public class LeService extends Service implements com.google.android.gms.common.api.c.b,
        com.google.android.gms.common.api.c.c_2, h<com.google.android.gms.common.api.Status>,
        com.google.android.gms.location.h {

    /**
     * Carries no members of its own.
     */
    public class LocalBinder extends android.os.Binder {

    }

    ArrayList<GattCommand> connectedGatts;
    private ArrayList<String> allowedAddresses;
    private ArrayList<TagDevice> pendingTags;
    String gcmSenderId = "YOUR_GCM_SENDER_ID";
    /**
     * Milliseconds. The value is doubled on each failed GCM retry and reset to 500 once an id
     * exists.
     */
    private long gcmRetryDelay = 500L;
    private Boolean alarmsEnabled = true;
    private Boolean initialized = false;
    private Boolean followTags = false;
    private Boolean bleInitialized = false;
    private Boolean adapterDisabled = false;
    public boolean bluetoothOn = false, alarmsScheduled = false, connected = false, connecting = false;
    boolean displayOn = false;
    JSONObject currentJson;
    GoogleCloudMessaging gcmClient;
    BluetoothAdapter bluetoothAdapter;
    AMReceiver stateReceiver, connectReceiver;
    SharedPreferences prefs;
    Date lastConnect, lastUpdateTime, lastScanTime;
    Location lastLocation, geofenceLocation;
    String lastAction, currentAddress, lastAddress, currentLocName;
    Integer currentZoneId;
    ArrayList<JSONObject> pendingActions;
    private HashMap<String, Integer> dailyCounts;
    private PendingIntent pendingIntent;
    Handler handler;
    /**
     * -1 means no tag.
     */
    int connectingTagId = -1, pendingTagId = -1;
    long lastAlertMillis = 0;
    int alarmVolume, lastVolume;
    Date lastActionTime;
    SimpleDateFormat dateFormat, dateFormat2;
    boolean restartPending = false, updatePending = false;
    String lastTagAddress = "", lastTagName = "";


    private void scheduleJob() {
        int sdk = Build.VERSION.SDK_INT;

        try {
            // JobScheduler needs API 21 or later. On older versions this method schedules nothing.
            if (sdk >= 21) {
                JobScheduler js = (JobScheduler) getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                try {
                    // Only one job with id -1122 should be pending, so any earlier one is dropped
                    // first. This id must match the one passed to the builder below.
                    js.cancel(-1122);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                ComponentName cn = new ComponentName(this, LeJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(-1122, cn);
                builder.setMinimumLatency(displayOn ? 120000L : 2500000L);
                // Both values are milliseconds. With the screen on the job may run after 2 minutes
                // and must run within 600 * 1000 = 600000 ms (10 minutes). With the screen off
                // these are 2500000 ms (about 42 minutes) and 5000000 ms (about 83 minutes). 5000
                // * 1000 still fits in an int.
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
     * Called when Bluetooth turns on. Any earlier contents are discarded.
     */
    private void initCollections() {
        this.allowedAddresses = new ArrayList<String>();
        this.pendingTags = new ArrayList<TagDevice>();
        this.connectedGatts = new ArrayList<GattCommand>();
        this.pendingActions = new ArrayList<JSONObject>();
        this.dailyCounts = new HashMap<String, Integer>();
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.account == null) {
                return;
            }

            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Initialization is deferred until the first Bluetooth state change that arrives
                // with an account.
                if (initialized == false) {
                    initialize();
                }

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.ERROR:
                        scheduleNextScan();
                        // An ERROR is acted on only if Bluetooth was believed on. OFF and
                        // TURNING_OFF always reset state, and all three schedule the next scan.
                        if (state == BluetoothAdapter.ERROR) {
                            if (bluetoothOn == false) {
                                return;
                            }
                        }
                        bluetoothOn = false;
                        connecting = false;
                        broadcastAction("BLE_OFF", null, null, null);
                        for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                            TagDevice tag = AppUtils.account.tags.get(i);
                            if (tag != null) {
                                followTags = true;
                            }
                            tag.status = 0;
                            tag.disconnectedAt = new Date();
                        }
                        // The adapter is turned back on only when adapterDisabled is set. The flag
                        // stays set if enable() throws.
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
                        // connected GATTs, pending actions and daily counts.
                        initCollections();
                        bluetoothOn = true;
                        startScan();
                        broadcastAction("BLE_ON", null, null, null);
                        if (AppUtils.account != null) {
                            refreshTagStates();
                            // With no tags, scanning is switched on explicitly.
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

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (AppUtils.account == null) {
                    return;
                }
                if (bluetoothOn) {
                    boolean oldDisplayOn = displayOn;

                    // Screen-off is always handled, but screen-on only while alarms are enabled.
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || (alarmsEnabled == true && intent.getAction().equals(Intent.ACTION_SCREEN_ON))) {

                        stopTracking();

                        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {


                            if (followTags) {
                                retryCount = 0;
                                startScan();
                            } else if (AppUtils.account.refreshMode == 1) {

                                // In refresh mode 1, a screen-on rescans only if no action
                                // happened yet or the last one is more than 30 minutes (1800000
                                // ms) old.
                                if (lastActionTime == null || (new Date().getTime() - lastActionTime.getTime() > 30 * 60 * 1000)) {
                                    retryCount = 0;
                                    startScan();
                                }
                            }

                            if (bleInitialized) {
                                // A location fetch happens only when nothing connected in the last
                                // hour (3600000 ms) and no location name is known.
                                if ((lastConnect == null || (new Date().getTime() - lastConnect.getTime() > 60 * 60 * 1000)) && currentLocName == null) {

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

                        // The job's delays depend on displayOn, so the job is rebuilt only when
                        // the screen state actually flipped.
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
                        for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                            TagDevice tag = AppUtils.account.tags.get(i);
                            // Both stop broadcasts go out for every tag, not only the one
                            // sounding.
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

    private void processPendingTags() {

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (AppUtils.account == null) {
                        return;
                    }

                    if (pendingTags.size() < 1) {
                        return;
                    }

                    // Only the oldest pending tag is handled per call, in arrival order. The work
                    // runs on a new thread, not on the caller's.
                    TagDevice tag = pendingTags.get(0);
                    pendingTags.remove(0);
                    retryCount = 0;

                    JSONObject data;
                    // A tag that matches pendingTagId only gets its status broadcast, with no
                    // alarm or notification, and the marker is reset to -1.
                    if (tag.tagId == pendingTagId) {
                        data = new JSONObject();
                        data.put("status", tag.status);
                        broadcastAction("CONNECTION_CHANGE", Integer.valueOf(tag.tagId), tag.userToken, data.toString());
                        pendingTagId = -1;
                    } else {
                        int connectionStatus = tag.status;

                        // A status of 1 produces no broadcast, alarm or notification here.
                        if (connectionStatus != 1) {
                            data = new JSONObject();
                            data.put("status", connectionStatus);
                            broadcastAction("CONNECTION_CHANGE", Integer.valueOf(tag.tagId), tag.userToken, data.toString());
                            data = new JSONObject();
                            data.put("action", "forTag");
                            data.put("tagObject", tag);
                            pendingActions.add(data);
                            // fetchLocation runs on the handler's thread, not on this worker
                            // thread.
                            handler.post(new Runnable() {
                                public void run() {
                                    fetchLocation();
                                }
                            });

                            AppUtils.account.save(LeService.this.getApplicationContext());
                            Date currentDate = new Date();

                            try {
                                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // The notification id formula must match the one passed to
                                // showNotification below, or this cancel misses. For example, tag
                                // 7 gives 7 - 5555 = -5548 when shared and -7 - 5555 = -5562 when
                                // owned, so a shared tag and an owned tag with the same id never
                                // collide.
                                mNotifyMgr.cancel((tag.sharedBy != null ? 1 : -1) * tag.tagId - 5555);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // An alarm needs an unmuted tag, a non-zero changeCount, a confirmed
                            // phone alert, Bluetooth on and the tag not connected.
                            boolean performAlarm = tag.isMuted != 1 && tag.changeCount != 0 && tag.confirmedPhoneAlert != 0 && bluetoothOn && (tag.connected == false);
                            boolean performPhoneAlert = !(tag.phoneAlert == 0);

                            if (performAlarm) {
                                playAlarm(tag.phoneAlertTone, tag.alarmDuration, tag);
                                connectingTagId = tag.tagId;
                                // Alarms are counted per day; the fifth one suggests adding a safe location
                                String key = dateFormat2.format(currentDate);
                                // The first alarm under a new key starts from 0, so it is counted
                                // as 1.
                                if (!dailyCounts.containsKey(key)) {
                                    dailyCounts.put(key, 0);
                                }
                                Integer count = dailyCounts.get(key);

                                // The count only grows from 0 to 4, so it stops at 5 and a stored
                                // -1 stays -1. After the fifth alarm of a day with no saved
                                // locations, the count is stored as -1 and no more counting
                                // happens under that key.
                                if (count < 5 && count >= 0) {
                                    count += 1;
                                }

                                if (count == 5) {

                                    if (AppUtils.account.locations.size() < 1) {
                                        connected = true;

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
                            // The tag's phoneAlert flag alone is not enough. Alarms must be
                            // enabled, Bluetooth on, and the tag unmuted with a non-zero
                            // changeCount.
                            if (!(alarmsEnabled && bluetoothOn && tag.isMuted != 1 && tag.changeCount != 0)) {
                                performPhoneAlert = false;
                            }

                            if (performPhoneAlert) {
                                showNotification(getResources().getString(R.string.app_name),
                                        tag.name + ": " + getResources().getString(R.string.outofrange),
                                        (tag.sharedBy != null ? 1 : -1) * tag.tagId - 5555,
                                        String.valueOf(tag.tagId + "_" + tag.userToken), (tag.confirmedPhoneAlert == 1 && !tag.connected));
                            }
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
                    // Same SSID on a different access point gives a different key, because the
                    // BSSID is part of it.
                    return connectionInfo.getSSID() + connectionInfo.getBSSID();
                }
            }
        } catch (Exception e) {
            // Any exception gives "", the same as being off Wi-Fi.
            e.printStackTrace();
        }
        return "";
    }

    private PendingIntent getGeofencePendingIntent() {
        // The PendingIntent is created once and reused, with request code 0 and
        // FLAG_UPDATE_CURRENT.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        pendingIntent = PendingIntent.getService(this, 0, new Intent(this, ReceiveTransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Returns the stored GCM id if it belongs to this device and app version, else null
    private String getRegistrationId() {
        String registrationId = null;
        String savedDeviceId = prefs.getString("deviceId", null);
        if (savedDeviceId != null && savedDeviceId.length() >= 1 && savedDeviceId.equals(AppUtils.deviceId)) {
            String gcmId = prefs.getString("gcmId", null);
            // A stored version other than the current app version (or the default -1) returns
            // null, so the caller must register again.
            if (gcmId != null && gcmId.length() >= 1 && prefs.getInt("version", -1) == AppUtils.appVersion) {
                String pendingUpdate = prefs.getString("pendingGcmUpdate", null);
                // A server update left pending is pushed again before the id is returned.
                if (pendingUpdate != null && pendingUpdate.equals("yes")) {
                    updateGcmRegistration();
                }
                registrationId = gcmId;
            }
        }
        return registrationId;
    }

    private void registerGcm() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcmClient == null) {
                        gcmClient = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // Only IOException is treated as a failed registration here.
                    AppUtils.gcmId = gcmClient.register(gcmSenderId);
                } catch (IOException e) {
                    AppUtils.gcmId = null;
                }
                if (AppUtils.gcmId != null) {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("gcmId", AppUtils.gcmId);
                        editor.putInt("version", AppUtils.appVersion);
                        editor.putString("deviceId", AppUtils.deviceId);
                        // The flag is stored as "yes" before the update call, so a later
                        // getRegistrationId repeats the update while it stays "yes".
                        editor.putString("pendingGcmUpdate", "yes");
                        editor.commit();
                        updateGcmRegistration();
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
                                    // The first retry waits 500 ms, then each failed attempt
                                    // doubles the wait: 1000, 2000, 4000 ms and so on.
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

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUtils.account == null) {
                return;
            }
            if (bluetoothOn) {
                final boolean newState = isLocationEnabled();
                // 1 means enabled and 2 means disabled. The field starts at 0, so the first
                // broadcast always counts as a change.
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
                        // currentLocName was just cleared, so the string "null" is always sent
                        // here.
                        broadcastAction("UPDATE_CURLOC", null, null, (currentLocName != null ? currentLocName : "null"));
                        updateTagStates();
                    } else {
                        if (bleInitialized) {
                            handler.post(new Runnable() {
                                public void run() {
                                    fetchLocation();
                                    // The updating flag is cleared before startGeofencingIfReady,
                                    // so geofencing can be set up again.
                                    geofenceUpdating = false;

                                    startGeofencingIfReady();
                                }
                            });
                        }
                    }

                    broadcastAction("LOCATION_STATUS_CHANGED", null, null, (newState ? "yes" : "no"));
                }

            }

        }
    };

    boolean geofenceUpdating = false, geofenceResetNeeded = false, geofenceSavePending = false, isFetchingLocation = false, forceUpdate = false;
    int locationState = 0;
    private Runnable locationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The latest location is taken first, then updates are stopped.
                refreshLocation();
                stopLocationUpdates();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    String currentWifiKey = "";

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (AppUtils.account == null) {
                    return;
                }
                if (bluetoothOn) {
                    // Before BLE is initialized, the receiver only proceeds when actions are
                    // pending.
                    if (!bleInitialized) {
                        if (pendingActions.size() < 1) {
                            return;
                        }
                    }
                    if (AppUtils.account.tags.size() < 1 || AppUtils.account.locations.size() < 1) {
                        return;
                    }

                    // A repeated broadcast for the same network changes nothing.
                    if (currentWifiKey != null && currentWifiKey.length() > 0) {
                        if (currentWifiKey.equals(getWifiKey())) {
                            return;
                        }
                    }

                    boolean isInWifi = false;


                    // isInWifi is true only when the old key was non-empty, a zone is set, the
                    // phone is now off Wi-Fi, and the old key belongs to the current zone. In that
                    // case the zone's network was just lost and a fresh location fix is requested.
                    if (currentWifiKey != null) {
                        if (currentWifiKey.length() > 0) {
                            if (currentZoneId != null) {
                                if (getWifiKey().equals("")) {
                                    for (int i = 0; i < AppUtils.account.locations.size(); i++) {
                                        UserLocation location = AppUtils.account.locations.get(i);

                                        if (currentZoneId == location.locId && location.wifiNames.contains(currentWifiKey)) {
                                            isInWifi = true;
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    }

                    // The key is replaced only after the check above, because that check needs the
                    // previous network.
                    currentWifiKey = getWifiKey();

                    if (currentWifiKey.equals("") && currentLocName != null) {
                        if (currentLocName.length() > 0) {
                            if (isInWifi) {
                                requestLocationFix();
                            }
                        }
                    } else if (currentWifiKey.length() > 0) {
                        boolean updateNeeded = false;

                        boolean found = false;
                        for (int i = 0; i < AppUtils.account.locations.size(); i++) {
                            UserLocation location = AppUtils.account.locations.get(i);

                            // The first location listing this network wins. The zone and geofence
                            // point change only when that location differs from the current zone.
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
                        // An unknown network gives no zone, so position is resolved through a
                        // location fix.
                        if (found == false) {
                            requestLocationFix();
                        }

                    }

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

                                        // Any action other than "exit" is treated as an entry.
                                        if (action.equals("exit")) {
                                            if (currentZoneId != null && currentZoneId == location.locId) {

                                                // An exit is ignored while the phone is still on a
                                                // Wi-Fi network listed for that location.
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
                                                        // Entering a location records the current network in
                                                        // its wifiNames, so later Wi-Fi connects can match
                                                        // the zone without a geofence event.
                                                        location.wifiNames.add(currentWifiKey);
                                                    }
                                                }
                                                updateNeeded = true;

                                            }
                                        }

                                        if (updateNeeded) {
                                            updateTagStates();
                                            broadcastAction("UPDATE_CURLOC", null, null, (currentLocName != null ? currentLocName : "null"));
                                            // Processing stops at the first id that changes the
                                            // zone, so the remaining ids in the array are skipped.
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

    boolean alarmPending = false;

    private boolean sending = false;
    int retryAttempts = 0, retryCount = 0;
    private int bleRestartCount = 0;
    private Runnable stopAlarmRunnable = new Runnable() {
        public void run() {
            try {
                stopAlarm();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss of audio focus stops the alarm. Transient losses are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stopAlarm();
            }
        }
    };
    /**
     * -1 means no volume has been saved. volumeReceiver treats a change to this value as one made
     * by the service itself.
     */
    int savedVolume = -1;

}
