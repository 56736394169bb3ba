package io.renlatra.tag;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.e;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import io.renlatra.tag.model.PedoDbHelper;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model.UserAccount;
import io.renlatra.tag.model2.GattCommand;
import io.renlatra.tag.model2.UserLocation;
import io.renlatra.tag.model.pedometer.PedometerData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, LocationListener
{
    private Boolean alarmsEnabled = true;
    private Boolean initialized = false;
    private Boolean autoAddEnabled = false;
    private Boolean alertSent = false;
    public boolean bluetoothOn = false;
    public boolean scanning = false;
    public boolean alarmsScheduled = false;
    public boolean connected = false;
    public boolean connecting = false;
    boolean displayOn = false;
    int connectingTagId = -1;
    int pendingTagId = -1;
    int retryCount = 0;
    int bleRestartCount = 0;
    boolean alarmPending = false;
    boolean connectionBusy = false;
    String cachedGcmId = "";
    String cachedDeviceId = "";
    int savedVolume = -1;
    boolean geofenceUpdating = false;
    boolean isFetchingLocation = false;
    boolean forceUpdate = false;
    /**
     * JSON items whose "action" is "forTag" or "forOther". While any are queued, location fixes
     * older than one minute are dropped.
     */
    ArrayList<JSONObject> pendingActions;
    ArrayList<GattCommand> connectedGatts;
    Date lastScanTime;
    Date lastConnect;
    Date lastUpdateTime;
    Date lastCheckTime;
    Date lastActionTime;
    Date alarmStartDate;
    JSONObject currentJson;
    Handler handler;
    Location fixLocation;
    Location currentLocation;
    Location geofenceLocation;
    String currentAddress;
    String lastAddress;
    String currentWifiKey = "";
    String currentLocName;
    int alarmVolume;
    int lastVolume;
    /**
     * An "io.renlatra.tag.startscan" broadcast restarts scanning. It is registered not exported.
     */
    private BroadcastReceiver scanCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startScan();
        }
    };

    /**
     * This is null whenever the device is outside every saved location.
     */
    Integer currentZoneId;
    AMReceiver alarmReceiver;
    AMReceiver stateReceiver;
    SharedPreferences prefs;
    BluetoothAdapter bluetoothAdapter;
    public GoogleApiClient googleApiClient;
    AMReceiver amReceiverOne;
    AMReceiver connectReceiver;
    LocationRequest locationRequest;
    String lastAddress2;
    /**
     * The cache of geocoded addresses keyed by position, persisted under "locationAddressMap". It
     * is null until first used.
     */
    ArrayList<JSONObject> incomingQueue;

    SimpleDateFormat dateFormat;
    SimpleDateFormat dateFormat2;

    public class LocalBinder extends Binder
    {
    }

    public ActionReceiver bleStateReceiver = new ActionReceiver();

    /**
     * This can be called more than once. The flag is set before the worker thread starts, so a
     * second call returns at once even if the first setup is still running. Any exception in the
     * worker is printed and swallowed, which can leave setup half done.
     */
    private void initialize()
    {
        if (initialized)
        {
            return;
        }
        initialized = true;
        // The Handler binds to the calling thread's Looper. Runnables posted to it run there, not
        // on the worker thread below.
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
                    dateFormat2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    // A non-zero status stops the service, and none of the receivers below get
                    // registered.
                    int status = e.a(getApplicationContext());
                    if (status != 0)
                    {
                        stopSelf();
                    }
                    else
                    {
                        if (AppUtils.account == null)
                        {
                            AppUtils.account = UserAccount.load(getApplicationContext(), prefs);
                        }
                        if (android.os.Build.VERSION.SDK_INT >= 21)
                        {
                            displayOn = true;
                            DisplayManager dm = (DisplayManager) (getApplicationContext().getSystemService(Context.DISPLAY_SERVICE));
                            Display[] criteria = dm.getDisplays();
                            for (Display item : criteria)
                            {
                                if (item.getState() != Display.STATE_OFF)
                                {
                                    displayOn = true;
                                }
                            }
                        }
                        scheduleJob();
                        AppUtils.androidId = Settings.Secure.getString(getContentResolver(), "android_id");
                        AppUtils.gcmId = loadCachedGcmId();
                        // Registration runs only when no id is cached.
                        if (AppUtils.gcmId == null)
                        {
                            registerGcm();
                        }
                        BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                        currentJson = new JSONObject();
                        // Without a BluetoothManager the adapter stays null and tag states are not
                        // refreshed. Receivers are still registered below.
                        if (bm != null)
                        {
                            bluetoothAdapter = bm.getAdapter();
                            initialized = true;
                            // BLE_ON is sent here only if Bluetooth is already on at start-up.
                            if (bluetoothAdapter.isEnabled())
                            {
                                bluetoothOn = true;
                                broadcastAction("BLE_ON", null, null, null);
                            }
                            refreshTagStates();
                        }
                        IntentFilter filterF = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
                        filterF.addAction("com.google.android.c2dm.intent.REGISTRATION");
                        // Actions defined by this app go through registerAppReceiver. System
                        // broadcasts are registered directly.
                        registerAppReceiver(commandReceiver, new IntentFilter("io.renlatra.YOKY_TAG_SERVICE"));
                        getApplicationContext().registerReceiver(bleStateReceiver, filterF);
                        getApplicationContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                        getApplicationContext().registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                        registerAppReceiver(tagActionReceiver, new IntentFilter("io.renlatra.tag.geofence"));
                        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                        filter.addAction(Intent.ACTION_SCREEN_OFF);
                        getApplicationContext().registerReceiver(screenReceiver, filter);
                        registerAppReceiver(scanCompleteReceiver, new IntentFilter("io.renlatra.tag.startscan"));
                        if (android.os.Build.VERSION.SDK_INT < 21)
                        {
                            stateReceiver = new AMReceiver();
                        }
                        registerAppReceiver(tagFoundReceiver, new IntentFilter("io.renlatra.tag.unmute"));
                        getApplicationContext().registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        initCollections();
                        amReceiverOne = new AMReceiver();
                        alarmReceiver = new AMReceiver();
                        connectReceiver = new AMReceiver();
                        startScan();
                        if (AppUtils.todayActivity == null)
                        {
                            AppUtils.todayActivity = PedoDbHelper.getInstance(getApplicationContext());
                        }
                        AppUtils.activityProvider = PedometerData.load(prefs);
                        if (AppUtils.activityProvider != null)
                        {
                            resetAlarms();
                        }
                        // These run on the Handler's thread and have their own catch, so a failure
                        // there does not abort the worker.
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

    /**
     * From API 33 a runtime receiver can be marked not exported, so only this app's broadcasts
     * reach it. Older levels lack the flag and use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (android.os.Build.VERSION.SDK_INT >= 33)
        {
            getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    /**
     * Tags are matched by Bluetooth address. The result is null for a null gatt or device, for no
     * match, and for any exception during the search, such as no loaded account or a tag with a
     * null address.
     */
    public TagDevice findTagByGatt(BluetoothGatt gatt)
    {
        if (gatt == null || gatt.getDevice() == null)
        {
            return null;
        }
        try
        {
            for (int k = 0; k < AppUtils.account.tags.size(); k++)
            {
                if (AppUtils.account.tags.get(k).address.equals(gatt.getDevice().getAddress()))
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

    /**
     * This only acts while alarms are disabled. It re-enables them, clears alertSent, stops
     * scanning, resets every tag's counters and cancels pending rssiPoller runs.
     */
    public void stopTracking()
    {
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

    /**
     * Work runs on a new thread. A connection that matches no known tag is disconnected, and
     * nothing is written to it.
     */
    public void handleGattData(int timerStatus, BluetoothGatt gatt, byte[] data)
    {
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
                    // The incoming data is queued back as a type 2 write before any other command
                    // for this tag.
                    enqueueWrite(new GattCommand(2, data, AppUtils.secondBleUuid, gatt));
                    // A proximity level 1 tag with no pending alarm, or a named device whose name
                    // is not "Yoky", only reports. The other case stops scanning and fetches the
                    // tag's name.
                    if ((tag.proximityLevel == 1 && !alarmPending) || (tag.deviceName != null && !tag.deviceName.equals("Yoky")))
                    {
                        JSONArray arr = buildTagsArray();
                        JSONObject connectionChange = new JSONObject();
                        connectionChange.put("status", tag.status);
                        // With an alarm pending, the payload is the full tag list under
                        // RESET_PAGER. Otherwise it is the tag's status under CONNECTION_CHANGE.
                        broadcastAction(alarmPending ? "RESET_PAGER" : "CONNECTION_CHANGE", tag.tagId, tag.userToken, alarmPending ? (arr != null ? arr.toString() : null) : connectionChange.toString());
                    }
                    else
                    {
                        setScanEnabled(false);
                        // GET_NAME is sent 2 s later on the Handler thread. Tag states are updated
                        // only when the tag has location settings.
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
                        if (tag.proximityLevel == 2)
                        {
                            // Proximity level 2 tags get an extra one-byte write queued after the
                            // echoed data.
                            enqueueWrite(new GattCommand(2, new byte[] { 8 }, AppUtils.secondBleUuid, gatt));
                        }
                    }
                    readTagAndQueue(tag);
                    if (tag.mode == 2)
                    {
                        sendGattPing(gatt);
                    }
                    refreshTagStates();
                    if (autoAddEnabled)
                    {
                        setScanEnabled(false);
                    }
                    // Location is fetched on the Handler thread, not on this worker.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            fetchLocation();
                        }
                    });
                    // This reads RSSI through tag.gatt, not through the gatt passed in.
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

    /**
     * Last-known location fields are applied only to a shared tag whose id matches. A connected
     * tag (status 1) is left unchanged, and only the first match is used. A missing or non-numeric
     * tagId throws and is caught.
     */
    private void updateTagFromJson(JSONObject json)
    {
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
                // Each ll* field is optional. A field that is absent keeps the tag's current
                // value.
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
                // The account is saved after every applied update, whether or not the UI was told.
                AppUtils.account.save(this.getApplicationContext());
                break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Clearing the flag lets the next fetchLocation start a new request once the client
     * reconnects.
     */
    @Override
    public void onConnectionSuspended(int cause)
    {
        isFetchingLocation = false;
        googleApiClient.e();
    }

    /**
     * Runs on the thread that delivers location updates and only filters; the zone, pending-action
     * and geocoding work moves to a new thread because Geocoder lookups block.
     */
    @Override
    public void onLocationChanged(Location location)
    {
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
        // Lower accuracy values are better, so this keeps the most accurate fix seen so far. A
        // newer but vaguer fix does not replace it, and currentLocation can be older than the fix
        // just delivered.
        if (currentLocation == null || currentLocation.getAccuracy() > location.getAccuracy())
        {
            currentLocation = location;
        }
        // Up to three gates apply to the kept fix. Within 10 s of lastConnect it must be 70 m or
        // better. Beyond 200 m it passes only when forceUpdate is set. Within 6 s of lastCheckTime
        // it must be 50 m or better.
        if (lastConnect != null && new Date().getTime() - lastConnect.getTime() < 10000 && currentLocation.getAccuracy() > 70)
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
        // A fix that passes every gate clears lastCheckTime and forceUpdate and stops the running
        // fetch, so each fetch yields one processed fix.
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
                    // The value is 1 when there is no address yet, no earlier fix, or the device
                    // moved 70 m or more. For example, a fix 40 m from fixLocation with a known
                    // address gives 0.
                    int locationChanged = (currentAddress == null || fixLocation == null || currentLocation.distanceTo(fixLocation) >= 70) ? 1 : 0;
                    fixLocation = currentLocation;
                    boolean found = false;
                    // The first saved location within 70 m becomes the current zone. Its Wi-Fi key
                    // is recorded only when the key is non-empty and the fix is better than 100 m,
                    // and the same key is never added twice.
                    for (int j = 0; j < AppUtils.account.locations.size(); j++)
                    {
                        UserLocation zone = AppUtils.account.locations.get(j);
                        Location location = new Location("");
                        location.setLatitude(zone.locLat);
                        location.setLongitude(zone.locLng);
                        if (currentLocation.distanceTo(location) < 70)
                        {
                            currentLocName = zone.locName;
                            currentZoneId = zone.locId;
                            geofenceLocation = location;
                            found = true;
                            currentWifiKey = getWifiKey();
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
                    // Once no zone matches, all three zone fields are cleared together so they
                    // never point at different places.
                    if (!found && currentLocName != null)
                    {
                        currentLocName = null;
                        currentZoneId = null;
                        geofenceLocation = null;
                    }
                    // The literal string "null" stands for "outside every zone", because the
                    // receiver gets text.
                    broadcastAction("UPDATE_CURLOC", null, null, currentLocName != null ? currentLocName : "null");
                    // This restarts scanning only when cgpsEnabled is 1 and no action ran in the
                    // last 30 minutes (30 * 60000 = 1,800,000 ms).
                    if (AppUtils.account.cgpsEnabled == 1 && (lastActionTime == null || new Date().getTime() - lastActionTime.getTime() > 30 * 60000))
                    {
                        startScan();
                    }
                    boolean allowUpdate = false;
                    // "forTag" items get the fix written straight into their tag. "forOther" items
                    // get ll* fields and force a geocode below. Items are not removed here. An
                    // item that throws is skipped and the rest still run.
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
                    if (incomingQueue == null)
                    {
                        incomingQueue = new ArrayList<JSONObject>();
                        String jsonStr = prefs.getString("locationAddressMap", null);
                        if (jsonStr != null)
                        {
                            try
                            {
                                JSONArray hiQueue = new JSONArray(jsonStr);
                                for (int h = 0; h < hiQueue.length(); h++)
                                {
                                    incomingQueue.add(hiQueue.getJSONObject(h));
                                }
                            }
                            catch (Exception jex)
                            {
                                jex.printStackTrace();
                            }
                        }
                    }
                    // A cached address within 70 m of the fix is reused, and setting
                    // locationChanged to 0 skips the geocoder call. An entry without llLat or
                    // llLng throws and ends this whole pass.
                    for (int i = 0; i < incomingQueue.size(); i++)
                    {
                        JSONObject info = incomingQueue.get(i);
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
                    // The geocoder is only called after a real move, and then only if a "forOther"
                    // action needs it or no address is known.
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
                                // The preferred form is "thoroughfare, sublocality, locality".
                                // Otherwise the first address line is used, but only when there
                                // are at least two lines. If neither applies, the result starts
                                // with ", ".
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
                                // A fix better than 100 m is also stored under the current Wi-Fi
                                // key. This entry is separate from the shared address cache.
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
                            incomingQueue.add(saveInfo);
                        }
                        catch (Exception geocodeError)
                        {
                            geocodeError.printStackTrace();
                            currentAddress = null;
                            lastAddress = null;
                            refreshTagLocations();
                            return;
                        }
                        try
                        {
                            // The whole cache is rewritten after each geocode attempt that gets
                            // this far.
                            SharedPreferences.Editor editor = prefs.edit();
                            JSONArray historyList = new JSONArray();
                            for (int v = 0; v < incomingQueue.size(); v++)
                            {
                                historyList.put(incomingQueue.get(v));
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

    /**
     * Nothing is started until the account has at least one tag. The work runs on the Handler
     * thread.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (AppUtils.account != null && AppUtils.account.tags.size() > 0)
                {
                    // Both busy flags are cleared first so the fetch and the geofence start are
                    // not skipped as already running.
                    isFetchingLocation = false;
                    fetchLocation();
                    geofenceUpdating = false;
                    startGeofencingIfReady();
                    isLocationEnabled();
                }
            }
        });
    }
}
