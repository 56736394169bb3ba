package io.renlatra.tag;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model.UserAccount;
import io.renlatra.tag.model2.AlertSettings;
import io.renlatra.tag.model.location.LocationRecord;
import io.renlatra.tag.model2.UserLocation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This background service receives Play services connection, geofence result and location
 * callbacks. It pushes the resulting locations and alert settings to the user's tags.
 */
public class LeService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>,
        LocationListener {
    Date markDate;
    ArrayList<LocationRecord> locationRecords;
    Date checkDate;
    int pendingCount;
    int attemptCount;
    LocationRequest locationRequest;
    Location lastLocation;
    Location currentLocation;
    Date lastConnect;
    Date lastCheckTime;
    String lastAddress;
    String currentAddress;
    String currentLocName;
    Handler handler;
    List<String> addressList;
    Integer currentZoneId;
    ArrayList<JSONObject> pendingActions;
    public GoogleApiClient googleApiClient;
    SharedPreferences prefs;
    AMReceiver amReceiver;
    AMReceiver otherAmReceiver;
    Date eventDate;
    JSONObject pendingJson;
    String lastMessage;
    Date updateDate;
    SimpleDateFormat dateFormat;
    SimpleDateFormat timeFormat;
    public boolean isBusy = false;
    public boolean isPaused = false;
    public boolean isStopping = false;
    public boolean isRestarting = false;
    boolean isRunning = false;
    int selectedIndex = -1;
    int previousIndex = -1;
    boolean isWaiting = false;
    long lastScanTime = 0L;
    long lastAlertTime = 0L;
    long lastSyncTime = 0L;
    boolean isAlerting = false;
    boolean isSyncing = false;
    boolean geofenceUpdating = false;
    boolean geofenceResetNeeded = false;
    boolean geofenceSavePending = false;
    boolean isFetchingLocation = false;

    /**
     * This runs when the location request in fetchLocation times out.
     */
    private Runnable locationTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                refreshLocation();
                stopLocationUpdates();
            }catch(Exception e){e.printStackTrace();}
        }
    };
    String wifiKey = "";

    public void refreshTagLocations(){
        try{
            // A named zone takes precedence over the geocoded address.
            if(currentLocName != null)
                lastAddress = getResources().getString(R.string.at) + " " + currentLocName;
            String address = lastAddress;
            for(int i = 0; i < pendingActions.size(); i++){
                JSONObject actionJson = pendingActions.get(i);
                try {
                    if (actionJson.getString("action").equals("forTag")) {
                        TagDevice tag = (TagDevice)actionJson.get("tagObject");
                        // A tag with no known address gets the "no location" text instead of null.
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
                // Only tags with status 1 get the current fix. lastLocation must be non-null here,
                // or the outer catch ends the method before pendingActions is reset.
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
        // handler's thread, whatever thread the caller is on. Clearing lastConnect marks that no
        // request is active.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    stopLocationUpdates();
                    lastConnect = null;
                    fetchLocation();
                }catch(Exception e){e.printStackTrace();}
            }
        });
    }

    public void fetchLocation(){
        try{
            if(AppUtils.account == null)
                return;
            // This flag blocks overlapping requests. It is set before the permission check, so a
            // call that ends there leaves it set.
            if(isFetchingLocation)
                return;
            isFetchingLocation = true;
            currentLocation = null;
            if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                broadcastAction("GET_LOCATION_PERMISSION", null, null, null);
                return;
            }
            // A location cached under the current Wi-Fi key skips the location request entirely.
            // The stored JSON must hold llAddress, llLat and llLng; llAcc is optional and defaults
            // to 65.
            wifiKey = getWifiKey();
            if (wifiKey.length() > 0) {
                String json = prefs.getString(wifiKey, null);
                if (json != null && json.length() > 0) {
                    JSONObject jsonObject = new JSONObject(json);
                    lastAddress = jsonObject.getString("llAddress");
                    currentAddress = lastAddress;
                    lastLocation = new Location("");
                    lastLocation.setAccuracy(jsonObject.has("llAcc") ? (float) jsonObject.getDouble("llAcc") : 65);
                    lastLocation.setLatitude((double) jsonObject.getDouble("llLat"));
                    lastLocation.setLongitude((double) jsonObject.getDouble("llLng"));
                    lastLocation.setTime(new Date().getTime());
                    lastLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    onLocationChanged(lastLocation);
                    // Returning here skips the age check below, because the cached fix was just
                    // stamped with the current time.
                    return;
                }
            }
        }catch(Exception e){e.printStackTrace();}
        // age of the last known location in seconds
        long intval = lastAddress == null || lastLocation == null ? 999999 : (SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000000L;
        // A cached fix is reused only while it is younger than 300 seconds, or 60 seconds when
        // actions are waiting for a location. For example, a fix taken 120 seconds ago is reused
        // only if pendingActions is empty. With no cached address or location the age is 999999,
        // which always forces a fresh request.
        if(lastAddress != null && lastLocation != null && intval < (pendingActions.size() < 1 ? 300 : 60)){
            // The reused fix gets fresh timestamps and an accuracy of 60, so later age checks
            // treat it as just taken.
            lastLocation.setTime(new Date().getTime());
            lastLocation.setAccuracy(60);
            lastLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            onLocationChanged(lastLocation);
        }else{
            if(googleApiClient == null || !googleApiClient.j() || !isLocationEnabled()){
                startLocationClient();
                // The flag is cleared before refreshLocation so a later call can retry once the
                // client is connected.
                isFetchingLocation = false;
                refreshLocation();
            }else {
                lastConnect = new Date();
                locationRequest.a(100).a(1000L).setSmallestDisplacement(0.0F);
                lastCheckTime = new Date();
                // The 15 second timeout is posted before updates are requested. If no fix arrives
                // by then, the runnable refreshes with what is known and stops the updates.
                handler.postDelayed(locationTimeoutRunnable, 15 * 1000);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }
        }
    }
    public void updateTagStates() {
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
                                // currentZoneId is unboxed here, so it must be set whenever
                                // currentLocName is set. Only the first settings entry for the
                                // current zone is used.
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
                        // Only tags whose confirmed values changed are queued for a write. Every
                        // tag still gets a UI update.
                        if (update)
                            readTagAndQueue(tagDevice);
                        broadcastAction("UPDATE_UI", tagDevice.tagId, tagDevice.userToken, tagDevice.toJson().toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The account is saved even when the loop above throws.
                AppUtils.account.save(getApplicationContext());
            }
        })).start();
    }

    public void startGeofencingIfReady(){
        try{
            if(googleApiClient == null || geofenceUpdating || AppUtils.account == null || AppUtils.account.locations.size() < 1) {
                return;
            }
            // This is set so reRegisterGeofences registers fresh geofences when no stored ids
            // exist.
            geofenceResetNeeded = true;
            reRegisterGeofences();
            // This is set only after the call returns, so an exception leaves it false and a later
            // call can try again.
            geofenceUpdating = true;
        }catch(Exception e){}
    }

    public void registerGeofences(){
        geofenceResetNeeded = false;
        if(googleApiClient == null || AppUtils.account == null || AppUtils.account.locations.size() < 1)
            return;
        ArrayList<Geofence> list = new ArrayList<Geofence>();
        addressList = new ArrayList<String>();
        for(UserLocation location : AppUtils.account.locations){
            // There is one circular geofence per saved location: 35 m radius, never expiring, with
            // the location id as request id.
            Geofence geofenceObject  = new Geofence.Builder()
                    .setRequestId(String.valueOf(location.locId)).a(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_DWELL |
                            Geofence.GEOFENCE_TRANSITION_EXIT).c(10000).b(60000)
                    .setCircularRegion(location.locLat, location.locLng, 35).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            list.add(geofenceObject);
            // addressList keeps the request ids in the same order as the geofence list.
            addressList.add(String.valueOf(location.locId));
        }
        // geofenceSavePending is true for an add and false for a removal. Both report to the same
        // result callback.
        geofenceSavePending = true;
        // Without fine location permission nothing is added.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationServices.GeofencingApi.addGeofences(googleApiClient, list, getTransitionPendingIntent())
                .setResultCallback(this);
    }

    public void reRegisterGeofences(){
        if(googleApiClient == null)
            return;
        // Stored geofence ids mean geofences may already be registered. All geofences tied to the
        // transition intent are removed first.
        String addresses = prefs.getString("geofenceIds", null);
        if(addresses != null && addresses.length() >= 1){
            try{
                JSONArray jsonArray = new JSONArray(addresses);
                if(jsonArray == null || jsonArray.length() < 1){
                    for(int i = 0; i < AppUtils.account.locations.size(); i++)
                        jsonArray.put(String.valueOf(AppUtils.account.locations.get(i).locId));
                }

                geofenceSavePending = false;
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, getTransitionPendingIntent())
                        .setResultCallback(this);
            }catch(Exception e){e.printStackTrace();}
        }else if(geofenceResetNeeded)
            registerGeofences();
    }

    public void cancelNotifications(){
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(-55555);
            notificationManager.cancel(-55556);
            notificationManager.cancel(-55560);
            notificationManager.cancel(-55559);
            notificationManager.cancel(56123);
            if (AppUtils.account != null)
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice device = AppUtils.account.tags.get(i);
                    // Each cancel is guarded separately so one bad tag does not stop the rest.
                    try {
                        // The notification id depends on the tag id and on whether the tag is
                        // shared. For example, tag 12 owned by this user gives -12 - 5555 = -5567,
                        // and shared to this user gives 12 - 5555 = -5543.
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
            String gcmUpdate = prefs.getString("pendingGcmUpdate", null);
            // The "yes" flag stays in preferences until the server answers success. A null or
            // "fail" result leaves it set for a later attempt.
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

        private void passIntent(Intent intent){
            // This releases the wake lock held for the intent and must run once for each delivered
            // intent.
            completeWakefulIntent(intent);
        }

        @Override
        public void onReceive(Context context, final Intent intent)
        {
            Bundle extras = intent.getExtras();
            String action = extras.getString("appAction");

            // An intent with no appAction only releases its wake lock.
            if(extras.isEmpty() || action == null || action.length() < 1){
                passIntent(intent);
            }else {
                if (action.equals("login")) {
                    // Login uses the user data saved under initialUser and replaces the in-memory
                    // account with the server's reply.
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
                        // Any other action is handled only when both its user id and token match
                        // the signed-in account. Otherwise it is dropped.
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
                        relayUpdate(buildActionJson(intent, action));
                    }else if(action.equals("stopSharingTagConfirmation")){
                        handleStopSharing(buildActionJson(intent, action));
                    }else if(action.equals("declineSharingTag")){
                        handleSharingStopped(buildActionJson(intent, action));
                    }else if(action.equals("updateTagDetailsToChild")){
                        handleTagUpdate(buildActionJson(intent, action));
                    }else if(action.equals("updateTagDetailsToParent")){
                        updateTagFromJson(buildActionJson(intent, action));
                    }
                }
                // Every handled or unrecognised action reports RESULT_OK, then releases the wake
                // lock held for the intent.
                setResultCode(Activity.RESULT_OK);
                passIntent(intent);
            }
        }
    }

    //Local Binder
    public class LocalBinder extends Binder
    {
    }
}
