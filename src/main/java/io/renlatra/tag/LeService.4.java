package io.renlatra.tag;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.util.Base64;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model2.GattCommand;
import io.renlatra.tag.model2.SharedTag;
import io.renlatra.tag.model.pedometer.PedometerData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service that handles tag GATT connections and sharing and location messages. Most handlers catch
 * and log every exception, so a failure midway keeps earlier in-memory changes without saving
 * them.
 */
public class LeService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, LocationListener {
    SharedPreferences prefs;
    Location lastLocation;
    private HashMap<String, Integer> dailyCounts;
    AMReceiver stateReceiver;
    AMReceiver secondaryReceiver;
    public boolean bluetoothOn = false;
    private Boolean alarmsEnabled = true;
    private Boolean followTags = false;
    public boolean alarmsScheduled = false;
     public boolean connected = false;
     public boolean connecting = false;
     boolean displayOn = false;
     Handler handler;
    Date timestamp;
    ArrayList<GattCommand> connectedGatts;
    String currentAddress;
    private ArrayList<TagDevice> pendingTags;
    ArrayList<JSONObject> pendingActions;
    BluetoothAdapter bluetoothAdapter;
    Date lastUpdateTime;
    JSONObject currentJson;
    SimpleDateFormat dateFormat;
    SimpleDateFormat dateFormat2;
    int connectingTagId = -1;
    int lastTagId = -1;
    boolean waiting = false;
    boolean connectionBusy = false;

    public class LocalBinder extends Binder {
    }

    /**
     * Copies array[startIndex..endIndex] with both ends included, so start 2 and end 5 give 4
     * bytes. An end below start - 1 gives a negative size and throws, and indices outside the
     * array throw.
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

    private void applyLocationUpdate(JSONObject data) {
        try {
            if (AppUtils.account != null) {
                int index = 0;
                while (index < AppUtils.account.tags.size()) {
                    TagDevice tag = AppUtils.account.tags.get(index);
                    // Every tag matching both tagId and token is updated, because the loop does
                    // not stop at the first match. llLat, llLng and llDate are required: a missing
                    // one throws, and fields already written stay changed while nothing is saved
                    // or shown.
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
                            // With alarms off the UI receives the update by broadcast instead of a
                            // notification.
                            if (!alarmsEnabled) {
                                broadcastAction("UPDATE_UI", tag.tagId, tag.userToken, tag.toJson().toString());
                            } else {
                                try {
                                    NotificationManager notificationManager;
                                    notificationManager = (NotificationManager) getSystemService(
                                            Context.NOTIFICATION_SERVICE);
                                    // Each tag gets its own notification id. Owned tags use -tagId
                                    // - 5555 and tags shared to this account use tagId - 5555, so
                                    // tagId 7 gives -5562 or -5548. removeTag cancels with the
                                    // same formula, so both must change together.
                                    notificationManager.cancel((tag.tagId * (tag.sharedBy != null ? 1 : -1)) - 5555);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                String title = getResources().getString(R.string.locationupdate);
                                String info = getResources().getString(R.string.your) + " " + tag.name + " " + getResources().getString(R.string.locationupdatemsg);
                                // Posted under the id just cancelled, so each tag shows at most
                                // one location notification.
                                showNotification(title, info, (tag.tagId * (tag.sharedBy != null ? 1 : -1)) - 5555, String.valueOf(tag.tagId + "_" + tag.userToken), true);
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


    private void handleShareRequest(JSONObject data) {
        try {
            if (data != null &&AppUtils.account!=null) {
                SharedTag tag = SharedTag.fromJsonStringId(data);
                String msg = tag.sharerName + " " + getResources().getString(R.string.wantstoshare) + " " + tag.tagName;
                // A request already pending from the same sharer for the same tag is dropped
                // without notifying or saving.
                for (int i = 0; i < AppUtils.account.shareRequests.size(); i++) {
                    if (AppUtils.account.shareRequests.get(i).tagId == tag.tagId
                            && AppUtils.account.shareRequests.get(i).sharerToken.equals(tag.sharerToken)) {
                        return;
                    }
                }
                // So is a request for a tag this account already holds as shared by that sharer.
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
                    // Runs on its own thread. currentJson is keyed by device address, and the
                    // entry is removed only after handleGattData returns, so a failure leaves it
                    // in place.
                    if(currentJson.has(gatt.getDevice().getAddress())){
                        JSONObject pending=currentJson.getJSONObject(gatt.getDevice().getAddress());
                        int tagId=pending.getInt("tagId");
                        byte[] rx = Base64.decode(pending.getString("data"), Base64.DEFAULT);
                        handleGattData(tagId,gatt,rx);
                        currentJson.remove(gatt.getDevice().getAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    private void handleShareDeclined(JSONObject data) {
        if (data != null&& AppUtils.account!=null) {
            try {


                // tagId arrives as a string; a non-numeric value throws and is only logged.
                int tagId = Integer.parseInt(data.getString("tagId"));
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    // Only tags this account owns (sharedBy null) carry shares that can be
                    // declined.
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
                                // With alarms off the message travels in AppUtils.extraString1,
                                // which is set before the broadcast is sent.
                                AppUtils.extraString1 = msg;
                                broadcastAction("ON_REJECT_SHARE", tag.tagId, tag.userToken, share.toString());
                            }
                            // Only the first share with this email is removed, because the break
                            // ends the scan.
                            tag.sharedWith.remove(ii);
                            ii--;
                            break;
                        }
                        // Saved for every owned tag that has shares, even when no email matched.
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
       // connectedGatts cleanup.
       Thread t=new Thread(new Runnable() {
           @Override
           public void run() {
               boolean doneClosing=false;
               try {
                   int index=0;
                   int oli=0;
                   TagDevice tag=findTagByGatt(gatt);
                   if(tag!=null){
                       resetTagCounters(tag);
                       // With batteryWarning 1, every copy of the tag (same id and token) leaves
                       // the account and the pager is rebuilt from the remaining tags. A null
                       // array is broadcast as a null payload.
                       if(tag.batteryWarning==1){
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
                           AppUtils.account.resetFlag = 1;
                           JSONArray arr=buildTagsArray();
                           broadcastAction("RESET_PAGER",null,null,arr!=null?arr.toString():null);
                           refreshTagStates();
                       } else {
                           lastUpdateTime=new Date();
                           refreshTagStates();
                           tag.lastLocationDate=dateFormat.format(new Date());
                           // Location is reset to placeholder text and zero coordinates. The text
                           // depends on whether location services are on.
                           tag.lastAddress=getResources().getString(isLocationEnabled()?R.string.updatingloc:R.string.nolocation);
                           tag.lastLatitude=0;
                           tag.lastLongitude=0;
                           tag.lastAccuracy=0;
                           if(pendingTags==null)
                                initCollections();
                           // Any earlier entry for the same tag is removed before adding, so
                           // pendingTags holds this tag at most once.
                           while(index<pendingTags.size()){
                               TagDevice t=pendingTags.get(index);
                               if(t.tagId==tag.tagId && t.userToken.equals(tag.userToken))
                                   pendingTags.remove(index--);
                               index++;
                           }
                           pendingTags.add(tag);
                           String dateStr = dateFormat2.format(new Date());
                           // Makes sure today's dateFormat2 key exists with count 0, without
                           // overwriting an existing count.
                           if (!dailyCounts.containsKey(dateStr))
                               dailyCounts.put(dateStr, 0);

                           // processPendingTags runs on the handler's thread 5.5 s later.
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
                       // Drops this device's entries and any null ones. connectionBusy is cleared
                       // when an entry at index 0 is removed or when the list ends up empty.
                       while (oli < connectedGatts.size()) {
                           GattCommand c=connectedGatts.get(oli);
                           if(c==null || c.gatt==null){
                               connectedGatts.remove(oli--);
                               if(oli<0 && !doneClosing) {
                                   doneClosing = true;
                                   connectionBusy = false;
                               }
                           } else if (c.gatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                               connectedGatts.remove(oli--);
                               if(oli<0 && !doneClosing){
                                   doneClosing=true;
                                   connectionBusy=false;
                               }
                           }
                           oli++;
                       }
                       if(connectedGatts.size()<1)
                           connectionBusy=false;
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       });
       t.start();
    }




    private void stopSharingTag(JSONObject data) {
        try {
            if (data != null&& AppUtils.account!=null) {
                // The local sharing state changes first. If a later key is missing or tagId is not
                // numeric, no confirmation is queued, but the local change stands.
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

    private void relayUpdate(JSONObject data) {
        // Same handling as stopSharingTag with the flag set, and no confirmation is queued.
        if (data != null)
            handleStopSharing(data, true);
    }

    private void handleStopSharingConfirmation(JSONObject data) {
        if (data != null&& AppUtils.account!=null) {
            try {
                int tagId = Integer.parseInt(data.getString("tagId"));

                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    if (tag.tagId != tagId || tag.sharedBy != null)
                        continue;

                    // Unlike the decline path, every share with this email is removed, and each
                    // removal notifies and broadcasts separately.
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
                // Saved even when no tag or share matched.
                AppUtils.account.save(getApplicationContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Drops the tag's notification and any queued entries for it in pendingTags and
     * pendingActions. The account's tag list is left unchanged.
     */
    private void removeTag(TagDevice tag){
        // The alarm stops when the id equals connectingTagId; the token is not compared here.
        if(tag.tagId==connectingTagId)
            stopAlarm();
        int index=0;
        if (pendingTags == null)
            pendingTags = new ArrayList<>();

        try {
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.cancel((tag.tagId * (tag.sharedBy != null ? 1 : -1)) - 5555);
        }catch(Exception ex){ex.printStackTrace();}
        while (index < pendingTags.size()) {
            TagDevice t = pendingTags.get(index);
            if (t != null && t.tagId == tag.tagId && t.userToken.equals(tag.userToken))
                pendingTags.remove(index--);
            index++;
        }

        if (pendingActions != null && pendingActions.size() > 0)
            for (index = 0; index < pendingActions.size(); index++) {
                try {
                    // pendingActions entries carry the TagDevice under "tagObject". Entries
                    // without one, or holding another type, are logged and kept.
                    TagDevice t = (TagDevice) pendingActions.get(index).get("tagObject");
                    if (t.tagId == tag.tagId && t.userToken.equals(tag.userToken))
                        pendingActions.remove(index--);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }
    private void handleSharingStopped(JSONObject data)  {
        if (data != null&& AppUtils.account!=null) {
            try {
                int tagId = Integer.parseInt(data.getString("tagId"));
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    // Matches on tagId alone, whether the tag is owned or shared.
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
                    // The message and both broadcasts go out for each matching tag with shares,
                    // even when no share had this email.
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

    private void handleTagUpdate(JSONObject data) {
        if (data != null &&AppUtils.account!=null) {
            try {
                int tagId = Integer.parseInt(data.getString("tagId"));
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    // Only a tag shared to this account by the sharer named in sharedByUserToken
                    // takes the update, and only the first such tag.
                    if (tag.sharedBy==null || tag.tagId != tagId || !tag.sharedBy.sharerToken.equals(data.getString("sharedByUserToken")))
                        continue;

                    // While the tag's status is 1 the remote location is ignored; sendTagDetails
                    // reports such a tag as connected to this account.
                    if(tag.status==1)
                        break;

                    // Each location field is optional and is overwritten only when present.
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
     * Builds the 15-byte settings packet for a tag. tx[1] is 0 while muted and otherwise the
     * confirmed tag alert, which tx[11] always carries unmuted.
     */
    private byte[] buildPacket(TagDevice tag){
        byte[] tx=new byte[15];
        tx[0] = (byte) (byte)0x13;
        tx[1] = (byte) (byte)(tag.isMuted==1?0:tag.confirmedTagAlert);
        tx[2] = (byte) (byte)(tag.confirmedAlertVolume);
        tx[3] = (byte) (byte)(tag.confirmedPhoneAlert);
        tx[4] = (byte) (byte)(tag.tagAlertTone);
        int index=0;
        Date now=new Date();
        // Adds the zone offset, daylight saving included, so the tag receives local wall-clock
        // time rather than UTC.
        long milliseconds=now.getTime()+(TimeZone.getDefault().getOffset(now.getTime()));
        long seconds = Math.round(milliseconds/1000.0);
        // Writes the local-time seconds as four big-endian bytes into tx[5..8]; the cast keeps
        // only the low 8 bits of each quotient. For seconds = 16909060 (0x01020304) the quotients
        // are 1, 258, 66051 and 16909060, which go out as 01 02 03 04.
        for (int n= 3; n >=0; n--) {
            tx[index+5] = (byte) (byte) Math.floor(seconds / Math.pow(256,n));
            index++;
        }
        tx[9]=(byte)(0);
        if(tag.muteUntil!=null){
            try {
                Date ends=dateFormat.parse(tag.muteUntil);
                double minutesLeft=ends.getTime()-(new Date().getTime());
                if(minutesLeft>0){
                    minutesLeft=minutesLeft/60000;
                    // Whole minutes left, rounded; only the low 8 bits are sent, so 300 minutes
                    // goes out as 44.
                    tx[10]=(byte)(byte)Math.round(minutesLeft);
                } else{
                    // An expired mute is cleared on the tag object and the UI is told through a
                    // broadcast.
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
        tx[11] = (byte) (byte)(tag.confirmedTagAlert);
        tx[12] = (byte) (byte)(tag.useProxBeep==1?1:0);
        tx[13] = (byte) (byte)(tag.mode);
        if(tag.mode == 2){
            if(AppUtils.activityProvider==null)
                PedometerData.load(prefs);

            // A height of 80 or less, or no provider even after loading, sends 0.
            int height=AppUtils.activityProvider!=null && AppUtils.activityProvider.height>80?AppUtils.activityProvider.height:0;
            tx[14] = (byte) (byte)(height);
        } else
            tx[14] = (byte) (byte)(0);

        return tx;
    }

    private void sendTagDetails(TagDevice tag){

        // Sends only for tags shared in either direction that have a non-empty last address and a
        // last date.
        if(!((tag.sharedBy!=null || tag.sharedWith.size()>=1) &&
                tag.lastAddress!=null && tag.lastAddress.length()>=1
                        && tag.lastLocationDate!=null))
            return;
        try {
            if (tag.sharedBy !=null) { //own a shared tag
                JSONObject obj = new JSONObject();
                obj.put("fun","updateTagDetailsToParent");
                // While status is 1 the address is "Connected to" plus the display name, or the
                // fallback name when that is empty. Otherwise it is currentAddress, not the tag's
                // stored lastAddress.
                obj.put("llAddress",tag.status==1?"Connected to "+(AppUtils.account.displayName.length()>0?AppUtils.account.displayName:AppUtils.account.fallbackName):currentAddress);
                obj.put("llDate",tag.lastLocationDate);
                obj.put("llLat",tag.lastLatitude);
                obj.put("llLng",tag.lastLongitude);
                obj.put("llAcc",tag.lastAccuracy);
                obj.put("tagId",tag.tagId);
                obj.put("sharedByGidaUserId",tag.sharedBy.sharerUserId);
                obj.put("sharedByUserToken", tag.sharedBy.sharerToken);
                enqueueMessage(obj);
                // A tag shared to this account reports only to its owner and never reaches the
                // branch below.
                return;
            }
            if(tag.sharedWith!=null && tag.sharedWith.size()>0){ //update related parties concerning tag state and location
                JSONObject obj = new JSONObject();
                obj.put("fun","updateTagDetailsToChild");
                obj.put("llAddress",tag.status==1?"Connected to "+(AppUtils.account.displayName.length()>0?AppUtils.account.displayName:AppUtils.account.fallbackName):currentAddress);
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

}
