package io.renlatra.tag;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;

import io.renlatra.tag.model.ScannedTag;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.AlertSettings;
import io.renlatra.tag.model2.SharedTag;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service that turns tag advertisements into tag entries and connections, handles the
 * end of tag sharing, and sends queued JSON messages. Scan handling and message sending each run
 * on their own new thread, and delayed steps are posted to handler.
 */
public class LeService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, LocationListener  {


    public class LocalBinder extends Binder {

    }

    AMReceiver stateReceiver;
    AMReceiver actionReceiver;

    SimpleDateFormat dateFormat;
    SimpleDateFormat dateFormat2;
    SharedPreferences prefs;

    private Boolean alarmsEnabled = true;

    private Boolean autoAddEnabled = false;

    public boolean alarmsScheduled = false;
    public boolean connected = false;

    public boolean connecting = false;

    Handler handler;
    String lastAddress;
    Location lastLocation;
    Date lastScanTime;
    Date lastConnect;
    Date alarmStartDate;

    boolean displayOn = false;

    int connectingTagId = -1;
    int retryCount = 0;
    int bleRestartCount = 0;
    boolean alarmPending = false;
    String lastAction;
    Date lastActionTime;
    Date lastUpdateTime;
    JSONObject currentJson;

    private ArrayList<JSONObject> pendingMessages;

    Date lastCheckTime;
    ArrayList<JSONObject> pendingActions;

    boolean connectionBusy = false;
    String cachedDeviceId = "";

    int savedVolume = -1;

    /**
     * Addresses collected from scans. handleStopSharing replaces the whole list with an empty one
     * 500 ms after disconnecting, which also drops any addresses added in the meantime.
     */
    private ArrayList<String> allowedAddresses;
    private boolean sending = false;

    /**
     * Counts consecutive failed sends of the head message while the network is up. It is reset to
     * 0 on any successful send.
     */
    private int retryAttempts = 0;



    /**
     * Reads the sticky battery broadcast. Passing a null receiver registers nothing and just
     * returns the last ACTION_BATTERY_CHANGED intent.
     */
    public static boolean isPluggedIn(Context context) {

        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        // BATTERY_PLUGGED_WIRELESS exists only from API 17, so it is checked only above 16.
        if(Build.VERSION.SDK_INT>16) {
            isPlugged = isPlugged || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }
        return isPlugged;
    }

    /**
     * Returns null when there is no data or when any tag throws during toJson, never a partial
     * array. Tags whose toJson returns null are skipped.
     */
    private JSONArray buildTagsArray() {
        if (AppState.data == null)
            return null;
        JSONArray arr;

        try {
            arr = new JSONArray();
            for (int i = 0; i < AppState.data.tags.size(); i++) {
                JSONObject obj = AppState.data.tags.get(i).toJson();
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
     * The match needs both the numeric tagId and the exact userToken. A missing or non-numeric
     * "tagId" extra makes parseInt throw, and that ends in a null return.
     */
    private TagDevice findTagFromIntent(Intent extras) {
        try {
            if (AppState.data == null) {
                return null;
            }
            Integer tagId = Integer.parseInt(extras.getStringExtra("tagId"));
            String token = extras.getStringExtra("userToken");

            if (tagId == null)
                return null;
            if (token == null)
                return null;

            for (int i = 0; i < AppState.data.tags.size(); i++) {
                TagDevice tag = AppState.data.tags.get(i);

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
     * AppState.data must be non-null here.
     */
    private TagDevice findTagByAddress(String address) {
        TagDevice tag = null;
        for (int i = 0; i < AppState.data.tags.size(); i++) {
            if (AppState.data.tags.get(i).address != null && AppState.data.tags.get(i).address.equals(address)) {
                tag = AppState.data.tags.get(i);
                break;
            }
        }
        return tag;
    }

    /**
     * Extras that are missing come back as null, and org.json drops keys put with null, so they
     * are simply left out. An unknown action gives an empty object. Null is returned only when an
     * exception is thrown.
     */
    private JSONObject buildActionJson(Intent extras, String action) {
        try {
            JSONObject json = new JSONObject();
            if (action.equals("deviceFound")) {
                json.put("tagId", extras.getStringExtra("tagId"));
                json.put("token", extras.getStringExtra("token"));

                json.put("llLat", extras.getStringExtra("llLat"));
                json.put("llLng", extras.getStringExtra("llLng"));
                // llAcc is added only when present, so that a missing accuracy is not sent as 0.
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
     * Messages are sent one at a time from the head of the queue. The head is removed only after a
     * non-null result, so a failed message is resent before any later one.
     */
    private void enqueueMessage(final JSONObject message) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pendingMessages == null)
                        pendingMessages = new ArrayList<JSONObject>();

                    if (message != null) {
                        pendingMessages.add(message);
                    }

                    // A null message only kicks the queue, and an empty queue has nothing to send.
                    if (pendingMessages.size() < 1) {
                        return;
                    }
                    if (sending) {
                        return;
                    }

                    final JSONObject nextMsg = pendingMessages.get(0);

                    (new JsonPostTask()).execute(nextMsg, getApplicationContext(), new StringCallback() {
                        @Override
                        public void onResult(String result) {
                            try {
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
                                    // Retries only while the network is up, every 30 s (1000 * 30
                                    // = 30000 ms). After the sixth failure in a row no retry is
                                    // scheduled, and the queue waits for the next enqueueMessage
                                    // call.
                                    if (isNetworkConnected()) {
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
     * Removes every shared-tag record that matches tagId and the sharer's token. Then it handles
     * only the first matching shared tag in the tag list and returns.
     */
    private void handleStopSharing(JSONObject extras, boolean clockSync) {
        if (AppState.data == null)
            return;

        try {
            int tagId = Integer.parseInt(extras.getString("tagId"));
            //delete shared tags
            for (int j = 0; j < AppState.data.sharedTags.size(); j++) {
                SharedTag sharedTag = AppState.data.sharedTags.get(j);
                if (sharedTag.tagId == tagId && sharedTag.sharedByUserToken.equals(extras.getString("sharedByUserToken"))) {
                    // j-- keeps the index on the element that shifted into the removed slot.
                    AppState.data.sharedTags.remove(j--);
                }
            }
            for (int i = 0; i < AppState.data.tags.size(); i++) {
                TagDevice tag = AppState.data.tags.get(i);
                if (tag.tagId == tagId && tag.sharedBy != null && tag.sharedBy.sharedByUserToken.equals(extras.getString("sharedByUserToken"))) {
                    // When clockSync is set and the tag is connected, only a clock sync is sent.
                    // The tag stays in the list and no notification or save follows.
                    if (tag.gatt != null && tag.state == 1 && clockSync) {
                        sendClockSync(tag);
                        return;
                    }
                    if (tag.state == 1 && tag.gatt != null) {
                        // The address is listed just before disconnecting, and the list is emptied
                        // again 500 ms later.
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

                            // Falls back to the email when the user name is empty.
                            obj.put("llAddress", "Last connected to " + (AppState.data.userName.length() > 0 ? AppState.data.userName : AppState.data.userEmail));
                            obj.put("llDate", tag.lastSeen);
                            obj.put("llLat", tag.lat);
                            obj.put("llLng", tag.lng);
                            obj.put("llAcc", tag.acc);

                            obj.put("tagId", tag.tagId);
                            obj.put("sharedByGidaUserId", tag.sharedBy.sharedByUserId);
                            obj.put("sharedByUserToken", tag.sharedBy.sharedByUserToken);

                            (new JsonPostTask()).execute(obj, getApplicationContext(), null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The tag is removed whether or not it was connected. The user is notified,
                    // the pager is refreshed, and the data is saved.
                    AppState.data.tags.remove(i--);
                    String msg = extras.getString("name") + " " + getResources().getString(R.string.hasstoppedsharing) + " " + tag.name;
                    if (alarmsEnabled) {
                        showNotification(getResources().getString(R.string.sharingstopped), msg, -55556, null, true);
                    }

                    JSONArray tags = buildTagsArray();
                    broadcastAction("RESET_PAGER", null, null, tags != null ? tags.toString() : null);
                    broadcastAction("ON_STOP_SHARING", null, null, msg);

                    AppState.data.modified = 1;
                    AppState.data.save(getApplicationContext());

                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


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
     * token, byte 9 the packet kind used as a tag id, and bytes 11 and 12 are stored on the tag. A
     * shorter record throws, and the outer catch drops the whole scan.
     */
    private void handleScanResult(final byte[] scanRecord, final ScannedTag scannedTag, final int rssi) {
        (new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Only devices advertising the exact name "Yoky" are handled. Every other scan
                    // result is ignored without resetting bleRestartCount.
                    if (scannedTag.name != null && scannedTag.name.equals("Yoky")) {
                        bleRestartCount = 0;
                        lastScanTime = new Date();
                        TagDevice tag = findTagByAddress(scannedTag.device.getAddress());

                        int packetKind = scanRecord[9];
                        // Bytes are signed, so mode values of 0x80 and above are negative and do
                        // not take this branch.
                        if ((tag == null) && ((scanRecord[0] == 0) || (scanRecord[0] > 2))) {
                            if (!allowedAddresses.contains(scannedTag.device.getAddress())) {
                                allowedAddresses.add(scannedTag.device.getAddress());
                            }
                        } else {

                            ByteBuffer buf = ByteBuffer.wrap(Arrays.copyOfRange(scanRecord, 1, 9));
                            buf.order(ByteOrder.LITTLE_ENDIAN);

                            long ctoken = buf.getLong();

                            // For a known tag, a packet kind of 0 is replaced by the tag's own id.
                            if (tag != null && packetKind == 0) {
                                packetKind = tag.tagId;
                            }

                            // The new id is 1 + the highest id among the user's own tags. Shared
                            // tags are ignored and entries with id 255 are dropped on the way.
                            // Example: own ids 1 and 3 plus a shared id 7 give id 4.
                            if (tag == null && (scanRecord[0] == 2 || scanRecord[0] == 0) && autoAddEnabled) {
                                alarmPending = true;
                                int num = 1;
                                for (int j = 0; j < AppState.data.tags.size(); j++) {
                                    TagDevice t = AppState.data.tags.get(j);
                                    if (t.tagId == 255) {
                                        AppState.data.tags.remove(j--);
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
                                tag.addedDate = dateFormat.format(new Date());
                                tag.userToken = AppState.data.userToken;
                                for (int j = 0; j < AppState.data.defaultAlertSettings.size(); j++) {
                                    AlertSettings as = new AlertSettings(tag, AppState.data.defaultAlertSettings.get(j).type);
                                    tag.alertSettings.add(as);
                                }
                                AppState.data.tags.add(tag);
                                AppState.data.modified = 1;
                            } else if (tag == null) {
                                // a tag shared with this user, recognised by its owner's token
                                for (int j = 0; j < AppState.data.tags.size(); j++) {
                                    TagDevice t = AppState.data.tags.get(j);
                                    // A sharer token that is not numeric makes parseLong throw
                                    // here, outside the inner try, so the whole scan result is
                                    // dropped.
                                    if (t.sharedBy != null && t.sharedBy.sharedByUserToken != null && Long.parseLong(t.sharedBy.sharedByUserToken) == ctoken) {
                                        alarmPending = true;
                                        tag = t;
                                        break;
                                    }
                                }
                            }

                            // a tag carrying this user's token is added to the list
                            if (tag == null) {
                                try {
                                    long ltoken = Long.parseLong(AppState.data.userToken);
                                    if (ltoken == ctoken) {
                                        tag = new TagDevice();

                                        int newId = 1;
                                        boolean exists = false;

                                        for (int k = 0; k < AppState.data.tags.size(); k++) {
                                            TagDevice t = AppState.data.tags.get(k);

                                            // Example: own ids 1 and 2 give newId 3. If a shared
                                            // tag already uses the packet kind, say 5, the new tag
                                            // gets 3 instead of 5.
                                            if (t.tagId >= newId && t.sharedBy == null) { //find out maximum
                                                newId = t.tagId + 1;
                                            }
                                            if (t.tagId == packetKind && t.sharedBy != null) {
                                                exists = true;
                                            }
                                        }
                                        if (exists) {
                                            tag.tagId = newId;
                                        } else {
                                            tag.tagId = packetKind;
                                        }
                                        tag.addedDate = dateFormat.format(new Date());
                                        tag.userToken = AppState.data.userToken;
                                        for (int j = 0; j < AppState.data.defaultAlertSettings.size(); j++) {
                                            AlertSettings as = new AlertSettings(tag, AppState.data.defaultAlertSettings.get(j).type);
                                            tag.alertSettings.add(as);
                                        }
                                        AppState.data.tags.add(tag);
                                        AppState.data.modified = 1;
                                        alarmPending = true;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            //refresh or reinforce previous address
                            if (tag != null) {

                                int tagId = tag.tagId;

                                tag.address = scannedTag.device.getAddress();
                                tag.scanInfo = scanRecord[11];
                                tag.scanExtra = scanRecord[12];

                                tag.mode = scanRecord[0];

                                tag.lastSeen = dateFormat.format(new Date());
                                // Saved before the packet is built, so the address, mode and
                                // lastSeen are kept even if the steps below throw.
                                AppState.data.save(getApplicationContext());

                                byte[] obj = new byte[20];
                                if (scanRecord[0] == 1) {
                                    obj[0] = 20;
                                } else {
                                    obj[0] = 21;
                                }

                                // Own tags use this user's id and shared tags use the sharer's id.
                                // A non-numeric value throws and no connection is attempted.
                                long ltoken1 = Long.parseLong(tag.sharedBy==null?AppState.data.userId:tag.sharedBy.sharedByUserId);
                                long ltoken = Long.parseLong(AppState.data.userToken);

                                // Mode 1 frame: byte 0 is 20. Bytes 1..4 hold the upper four bytes
                                // of ltoken1 in little-endian order, then phoneId, then tagId.
                                // Bytes 7..19 are bytes 1..13 of buildPacket, which must return at
                                // least 14 bytes.
                                if (scanRecord[0] == 1) {
                                    ByteBuffer buf2 = ByteBuffer.allocate(8);
                                    buf2.order(ByteOrder.LITTLE_ENDIAN);
                                    buf2.putLong(ltoken1);
                                    byte[] sph = buf2.array();
                                    for (int i = 4; i <= 7; i++)
                                        obj[i - 3] = sph[i];
                                    obj[5] = (byte) AppState.data.phoneId;
                                    // The byte cast keeps only the low 8 bits. For example, tagId
                                    // 300 is sent as 44.
                                    obj[6] = (byte) tagId;


                                    byte[] paccess = buildPacket(tag);

                                    for (int i = 1; i < 14; i++)
                                        obj[i + 6] = paccess[i];

                                    JSONObject jsonD = new JSONObject();
                                    jsonD.put("tagId", tagId);
                                    jsonD.put("data", Base64.encodeToString(obj, Base64.DEFAULT));
                                    // One entry per device address, replacing any earlier frame
                                    // for it. Base64.DEFAULT turns the 20 bytes into 28 characters
                                    // followed by a newline.
                                    currentJson.put(scannedTag.device.getAddress(), jsonD);

                                } else {

                                    // Other modes: byte 0 is 21. Bytes 1..8 hold ltoken1 and bytes
                                    // 9..16 this user's token, both little-endian, then tagId, the
                                    // constant 1 and phoneId.
                                    ByteBuffer buf2 = ByteBuffer.allocate(8);
                                    buf2.order(ByteOrder.LITTLE_ENDIAN);
                                    buf2.putLong(ltoken1);
                                    byte[] sph = buf2.array();
                                    for (int i = 0; i < 8; i++)
                                        obj[i + 1] = sph[i];

                                    buf2 = ByteBuffer.allocate(8);
                                    buf2.order(ByteOrder.LITTLE_ENDIAN);
                                    buf2.putLong(ltoken);
                                    sph = buf2.array();
                                    for (int i = 0; i < 8; i++)
                                        obj[i + 9] = sph[i];

                                    obj[17] = (byte) tagId;

                                    obj[18] = (byte) 1;
                                    obj[19] = (byte) AppState.data.phoneId;

                                    JSONObject jsonD = new JSONObject();
                                    jsonD.put("tagId", tagId);
                                    jsonD.put("data", Base64.encodeToString(obj, Base64.DEFAULT));
                                    currentJson.put(scannedTag.device.getAddress(), jsonD);


                                }

                                // Looked up again by address, so the delayed step uses the first
                                // tag in the list with that address. If none is found, the step
                                // throws and is caught.
                                final TagDevice otag = findTagByAddress(tag.address);

                                try {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (connectingTagId == otag.tagId) //currently handling
                                                    stopAlarm();

                                                // autoConnect false asks for a direct connection to
                                                // the scanned device rather than a background one.
                                                BluetoothGatt gatt = scannedTag.device.connectGatt(getApplicationContext(), false, gattCallback);
                                                connecting = true;
                                                broadcastAction("CONNECTING_TAG", otag.tagId, otag.userToken, null);
                                                if (gatt != null) {
                                                    otag.gatt = gatt;

                                                    float distance = 1F * rssi;
                                                    // Rounds the RSSI to the nearest multiple of 5. For
                                                    // example, -67 gives -13.4, which rounds to -13 and
                                                    // becomes -65, while -68 becomes -70.
                                                    distance = Math.round(distance * 0.2) * 5F;
                                                    otag.rssi = rssi;
                                                    otag.distance = (int) distance;
                                                    otag.connectStart = new Date();
                                                    otag.retries = 0;
                                                    otag.connectedAt = null;
                                                    removeTag(otag);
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
                                if (AppState.data.findOthers == 1) {
                                    try {
                                        JSONObject action = new JSONObject();
                                        action.put("action", "forOther");
                                        action.put("tagId", packetKind);
                                        action.put("token", ctoken);
                                        pendingActions.add(action);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                processPendingActions();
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
        })).start();
    }
}
