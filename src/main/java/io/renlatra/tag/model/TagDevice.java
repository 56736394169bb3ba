/*
 * Holds everything known about one tag and converts it to and from JSON. fromJson builds a new
 * instance on top of the constructor defaults and returns null if a required key is missing.
 * updateFromJson overlays only the keys that are present onto an existing instance. toJson writes
 * settings, location, sharing data and display state under short keys such as llLat, timeStr and
 * cTagAlert. updateFromJson reads the display and confirmed keys back, but fromJson does not.
 */
package io.renlatra.tag.model;

import android.bluetooth.BluetoothGatt;

import io.renlatra.tag.model2.AlertSettings;
import io.renlatra.tag.model2.SharedTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tag's settings, last known location and live connection state. gatt, connected, lastRssiAt,
 * lastAlertAt, sessionCount, changeCount, recentRssi, proximityLevel, reportedRssi,
 * removeOnDisconnect and the alert counts are never written by toJson.
 */
public class TagDevice
{
    public String name;
    public String address;
    public int mode;
    public int tagId;
    /**
     * Stored under llAddress. It starts as "Location unknown", so toJson writes it unless it is
     * set to null.
     */
    public String lastAddress;
    public String lastLocationDate;
    public String addedOn;
    public String userToken;
    /**
     * Zero means "not set" for latitude, longitude and accuracy. toJson leaves out a value that is
     * exactly 0, and fromJson turns a missing key back into 0, so zero round-trips as an absent
     * key.
     */
    public double lastLatitude;
    public double lastLongitude;
    public double lastAccuracy;
    public int reportedRssi;

    /**
     * These two strings are written as timeStr and distStr. Only updateFromJson reads them back.
     */
    public String timeText;
    public String distanceText;
    public int status;

    public int changeCount;
    /**
     * The constructor sets these equal to tagAlert, phoneAlert, alertVolume and alertDuration.
     * They persist under cTagAlert, cPhoneAlert, cAlertVolume and cAlertDuration. Only
     * updateFromJson restores them, so after fromJson they hold the constructor defaults.
     */
    public int confirmedTagAlert;
    public int confirmedPhoneAlert;
    public int confirmedAlertVolume;
    public int confirmedAlertDuration;

    public ArrayList<Integer> recentRssi;

    public int softwareVersion;
    public int hardwareVersion;
    public int tagAlertCount;
    public int phoneAlertCount;
    public int removeOnDisconnect;
    public int battery;
    public double batteryLevel;
    public int tagAlert;
    public int phoneAlert;
    public int isMuted;
    public int tagAlertTone;
    public int tagSearchTone;
    public int alertDuration;
    public int alertVolume;
    public String phoneAlertTone;
    public String phoneSearchTone;
    public int useProxBeep;
    public int reconnectAlert;
    public int sessionCount;
    /**
     * An entry is dropped on load when AlertSettings.fromJson returns null, and on save when its
     * toJson returns null.
     */
    public ArrayList<AlertSettings> locationSettings;
    /**
     * Kept as raw JSON objects and written back unchanged.
     */
    public ArrayList<JSONObject> sharedWith;
    /**
     * Null unless the source JSON had a sharedBy object. When that key is absent, updateFromJson
     * leaves an existing value in place.
     */
    public SharedTag sharedBy;
    public int proximityLevel;
    public int rssi, rawRssi;
    /**
     * Kept as the text taken from JSON; nothing here parses it.
     */
    public String muteUntil;
    public boolean connected;
    /**
     * connectedAt and disconnectedAt are written as yyyy-MM-dd HH:mm:ss in the device's default
     * time zone, under connected and disconnected. Only updateFromJson parses them back.
     */
    public Date connectedAt;
    public Date disconnectedAt;
    public Date lastRssiAt;
    public Date lastAlertAt;

    public BluetoothGatt gatt;
    // Set by LeService when a scanned tag is connected; not serialized.
    public int scanInfo, scanExtra, distance, retries;
    public Date connectStart;

    public TagDevice()
    {
        this.lastLatitude = 0;
        this.lastLongitude = 0;
        this.batteryLevel = 3.1;
        this.lastAccuracy = 0;
        this.proximityLevel = 0;
        this.reportedRssi = 0;
        this.connected = false;
        this.name = "Yoky";
        this.timeText = "";
        this.distanceText = "";
        this.status = 0;
        this.mode = 0;
        this.tagAlertCount = 0;
        this.phoneAlertCount = 0;
        this.softwareVersion = 1;
        this.hardwareVersion = 1;
        this.removeOnDisconnect = 0;
        this.battery = 100;

        this.tagAlert = 1;
        this.phoneAlert = 1;
        this.isMuted = 0;
        this.tagAlertTone = 2;
        this.tagSearchTone = 5;
        this.alertDuration = 10;
        this.alertVolume = 0;
        this.phoneAlertTone = "sunlight";
        this.phoneSearchTone = "bright";
        this.locationSettings = new ArrayList<AlertSettings>();
        this.sharedWith = new ArrayList<JSONObject>();

        // The confirmed values start equal to the current ones, so the two sets agree until one of
        // them is changed.
        this.confirmedTagAlert = this.tagAlert;
        this.confirmedPhoneAlert = this.phoneAlert;
        this.confirmedAlertVolume = this.alertVolume;
        this.confirmedAlertDuration = this.alertDuration;

        this.changeCount = 0;

        this.useProxBeep = 1;
        this.reconnectAlert = 0;

        this.sessionCount = 0;
        this.lastAddress = "Location unknown";

        // Three zero slots are added up front, so the list is never empty when first read.
        this.recentRssi = new ArrayList<Integer>();
        this.recentRssi.add(0);
        this.recentRssi.add(0);
        this.recentRssi.add(0);
    }

    /**
     * Returns a new TagDevice built from JSON, or null if anything throws. name and tagId are read
     * unconditionally, so JSON lacking either yields null. Every other key is optional and falls
     * back to the constructor default.
     */
    public static TagDevice fromJson(JSONObject jsonObject)
    {
        TagDevice tagDevice;
        try
        {
            tagDevice = new TagDevice();

            if (jsonObject.has("mode"))
                tagDevice.mode = jsonObject.getInt("mode");
            tagDevice.name = jsonObject.getString("name");
            tagDevice.tagId = jsonObject.getInt("tagId");

            if (jsonObject.has("addedOn"))
                tagDevice.addedOn = jsonObject.getString("addedOn");
            if (jsonObject.has("llAddress"))
                tagDevice.lastAddress = jsonObject.getString("llAddress");
            if (jsonObject.has("llDate"))
                tagDevice.lastLocationDate = jsonObject.getString("llDate");
            if (jsonObject.has("userToken"))
                tagDevice.userToken = jsonObject.getString("userToken");
            // Location fields are set to 0 explicitly when absent, matching toJson, which omits
            // zero values.
            if (jsonObject.has("llLat"))
                tagDevice.lastLatitude = jsonObject.getDouble("llLat");
            else
                tagDevice.lastLatitude = 0;
            if (jsonObject.has("llLng"))
                tagDevice.lastLongitude = jsonObject.getDouble("llLng");
            else
                tagDevice.lastLongitude = 0;
            if (jsonObject.has("llAcc"))
                tagDevice.lastAccuracy = jsonObject.getDouble("llAcc");
            else
                tagDevice.lastAccuracy = 0;

            // hardwareVersion is read only when softwareVersion is present, and in that case it
            // must be present too. Otherwise getInt throws and the whole tag comes back as null.
            if (jsonObject.has("softwareVersion"))
            {
                tagDevice.softwareVersion = jsonObject.getInt("softwareVersion");
                tagDevice.hardwareVersion = jsonObject.getInt("hardwareVersion");
            }
            if (jsonObject.has("battery"))
                tagDevice.battery = jsonObject.getInt("battery");
            if (jsonObject.has("batteryLevel"))
                tagDevice.batteryLevel = jsonObject.getDouble("batteryLevel");
            if (jsonObject.has("tagAlert"))
                tagDevice.tagAlert = jsonObject.getInt("tagAlert");
            if (jsonObject.has("phoneAlert"))
                tagDevice.phoneAlert = jsonObject.getInt("phoneAlert");
            if (jsonObject.has("isMuted"))
                tagDevice.isMuted = jsonObject.getInt("isMuted");
            if (jsonObject.has("tagAlertTone"))
                tagDevice.tagAlertTone = jsonObject.getInt("tagAlertTone");
            if (jsonObject.has("alertDuration "))
                tagDevice.alertDuration = jsonObject.getInt("alertDuration");
            if (jsonObject.has("alertDuration"))
                tagDevice.alertDuration = jsonObject.getInt("alertDuration");
            if (jsonObject.has("alertVolume"))
                tagDevice.alertVolume = jsonObject.getInt("alertVolume");
            if (jsonObject.has("tagSearchTone"))
                tagDevice.tagSearchTone = jsonObject.getInt("tagSearchTone");
            if (jsonObject.has("phoneAlertTone"))
                tagDevice.phoneAlertTone = jsonObject.getString("phoneAlertTone");
            if (jsonObject.has("phoneSearchTone"))
                tagDevice.phoneSearchTone = jsonObject.getString("phoneSearchTone");
            if (jsonObject.has("muteUntil"))
                tagDevice.muteUntil = jsonObject.getString("muteUntil");

            if (jsonObject.has("useProxBeep"))
                tagDevice.useProxBeep = jsonObject.getInt("useProxBeep");
            if (jsonObject.has("reconnectAlert"))
                tagDevice.reconnectAlert = jsonObject.getInt("reconnectAlert");

            // Each array element must be a JSON object. A non-object element throws and discards
            // the whole tag, whereas a null from AlertSettings.fromJson only skips that one entry.
            if (jsonObject.has("locationSettings"))
            {
                JSONArray settingsArray = jsonObject.getJSONArray("locationSettings");
                for (int i = 0; i < settingsArray.length(); i++)
                {
                    JSONObject settingsObj = settingsArray.getJSONObject(i);
                    AlertSettings alertSettings = AlertSettings.fromJson(settingsObj);
                    if (alertSettings != null)
                    {
                        tagDevice.locationSettings.add(alertSettings);
                    }
                }
            }

            if (jsonObject.has("sharedWith"))
            {
                JSONArray sharedArray = jsonObject.getJSONArray("sharedWith");
                for (int i = 0; i < sharedArray.length(); i++)
                {
                    JSONObject sharedWith = sharedArray.getJSONObject(i);
                    tagDevice.sharedWith.add(sharedWith);
                }
            }
            if (jsonObject.has("sharedBy"))
            {
                JSONObject shareBy = jsonObject.getJSONObject("sharedBy");
                tagDevice.sharedBy = SharedTag.fromJson(shareBy);
            }
            if (jsonObject.has("address"))
                tagDevice.address = jsonObject.getString("address");
        }
        catch (Exception e)
        {
            // On any exception the partly filled instance is discarded and null is returned, so
            // callers must check for null.
            e.printStackTrace();
            tagDevice = null;
        }

        return tagDevice;
    }

    /**
     * Builds the JSON form, or returns null if any put throws; JSONObject rejects NaN or infinite
     * doubles, for example.
     */
    public JSONObject toJson()
    {
        JSONObject json;
        try
        {
            json = new JSONObject();
            // tagId is always written and name is written whenever it is non-null. fromJson needs
            // both keys or it rejects the whole object.
            json.put("mode", this.mode);
            json.put("name", this.name);
            json.put("tagId", this.tagId);
            if (this.addedOn != null)
                json.put("addedOn", this.addedOn);
            if (this.lastAddress != null)
                json.put("llAddress", this.lastAddress);
            if (this.lastLocationDate != null)
                json.put("llDate", this.lastLocationDate);
            if (this.userToken != null)
                json.put("userToken", this.userToken);
            if (this.lastLatitude != 0)
                json.put("llLat", this.lastLatitude);
            if (this.lastLongitude != 0)
                json.put("llLng", this.lastLongitude);
            if (this.lastAccuracy != 0)
                json.put("llAcc", this.lastAccuracy);

            // These settings are written unconditionally. Putting a null value removes the key, so
            // phoneAlertTone or phoneSearchTone set to null disappears from the output.
            json.put("softwareVersion", this.softwareVersion);
            json.put("hardwareVersion", this.hardwareVersion);
            json.put("battery", this.battery);
            json.put("batteryLevel", this.batteryLevel);
            json.put("tagAlert", this.tagAlert);
            json.put("phoneAlert", this.phoneAlert);
            json.put("isMuted", this.isMuted);
            json.put("tagAlertTone", this.tagAlertTone);
            json.put("alertDuration", this.alertDuration);
            json.put("alertVolume", this.alertVolume);
            json.put("tagSearchTone", this.tagSearchTone);
            json.put("phoneAlertTone", this.phoneAlertTone);
            json.put("phoneSearchTone", this.phoneSearchTone);
            json.put("useProxBeep", this.useProxBeep);
            json.put("reconnectAlert", this.reconnectAlert);
            if (this.muteUntil != null)
                json.put("muteUntil", this.muteUntil);
            if (this.address != null)
                json.put("address", this.address);
            // Empty lists are left out. Both readers treat a missing key as an empty list.
            if (this.locationSettings.size() > 0)
            {
                JSONArray settingsArray = new JSONArray();
                for (int i = 0; i < this.locationSettings.size(); i++)
                {
                    JSONObject settingsObj = this.locationSettings.get(i).toJson();
                    if (settingsObj != null)
                    {
                        settingsArray.put(settingsObj);
                    }
                }
                json.put("locationSettings", settingsArray);
            }
            if (this.sharedWith.size() > 0)
            {
                JSONArray sharedArray = new JSONArray();
                for (int i = 0; i < this.sharedWith.size(); i++)
                {
                    sharedArray.put(this.sharedWith.get(i));
                }
                json.put("sharedWith", sharedArray);
            }
            if (this.sharedBy != null)
            {
                json.put("sharedBy", this.sharedBy.toJson());
            }

            // Display state and the confirmed values are written here. fromJson ignores these
            // keys, and only updateFromJson reads them.
            if (this.timeText != null)
                json.put("timeStr", this.timeText);
            if (this.distanceText != null)
                json.put("distStr", this.distanceText);
            json.put("status", this.status);

            json.put("cTagAlert", this.confirmedTagAlert);
            json.put("cPhoneAlert", this.confirmedPhoneAlert);
            json.put("cAlertVolume", this.confirmedAlertVolume);
            json.put("cAlertDuration", this.confirmedAlertDuration);

            // A new formatter is created on each call. The text carries no zone marker, so reading
            // it back assumes the same default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            if (this.connectedAt != null)
                json.put("connected", format.format(this.connectedAt));
            if (this.disconnectedAt != null)
                json.put("disconnected", format.format(this.disconnectedAt));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    /**
     * Overlays the keys present in jsonObject onto this instance, and absent keys leave their
     * fields unchanged. Unlike fromJson, no key is required. An exception stops the update
     * partway, and fields assigned before the failing key keep their new values.
     */
    public void updateFromJson(JSONObject jsonObject)
    {
        try
        {
            if (jsonObject.has("mode"))
                this.mode = jsonObject.getInt("mode");
            if (jsonObject.has("name"))
                this.name = jsonObject.getString("name");
            if (jsonObject.has("tagId"))
                this.tagId = jsonObject.getInt("tagId");

            if (jsonObject.has("addedOn"))
                this.addedOn = jsonObject.getString("addedOn");
            if (jsonObject.has("llAddress"))
                this.lastAddress = jsonObject.getString("llAddress");
            if (jsonObject.has("llDate"))
                this.lastLocationDate = jsonObject.getString("llDate");
            if (jsonObject.has("userToken"))
                this.userToken = jsonObject.getString("userToken");
            if (jsonObject.has("llLat"))
                this.lastLatitude = jsonObject.getDouble("llLat");
            if (jsonObject.has("llLng"))
                this.lastLongitude = jsonObject.getDouble("llLng");
            if (jsonObject.has("llAcc"))
                this.lastAccuracy = jsonObject.getDouble("llAcc");

            // Here hardwareVersion is read independently of softwareVersion.
            if (jsonObject.has("softwareVersion"))
                this.softwareVersion = jsonObject.getInt("softwareVersion");
            if (jsonObject.has("hardwareVersion"))
                this.hardwareVersion = jsonObject.getInt("hardwareVersion");
            if (jsonObject.has("battery"))
                this.battery = jsonObject.getInt("battery");
            if (jsonObject.has("batteryLevel"))
                this.batteryLevel = jsonObject.getDouble("batteryLevel");
            if (jsonObject.has("tagAlert"))
                this.tagAlert = jsonObject.getInt("tagAlert");
            if (jsonObject.has("phoneAlert"))
                this.phoneAlert = jsonObject.getInt("phoneAlert");
            if (jsonObject.has("isMuted"))
                this.isMuted = jsonObject.getInt("isMuted");
            if (jsonObject.has("tagAlertTone"))
                this.tagAlertTone = jsonObject.getInt("tagAlertTone");
            if (jsonObject.has("alertDuration"))
                this.alertDuration = jsonObject.getInt("alertDuration");
            if (jsonObject.has("alertVolume"))
                this.alertVolume = jsonObject.getInt("alertVolume");
            if (jsonObject.has("tagSearchTone"))
                this.tagSearchTone = jsonObject.getInt("tagSearchTone");
            if (jsonObject.has("phoneAlertTone"))
                this.phoneAlertTone = jsonObject.getString("phoneAlertTone");
            if (jsonObject.has("phoneSearchTone"))
                this.phoneSearchTone = jsonObject.getString("phoneSearchTone");
            if (jsonObject.has("useProxBeep"))
                this.useProxBeep = jsonObject.getInt("useProxBeep");
            if (jsonObject.has("reconnectAlert"))
                this.reconnectAlert = jsonObject.getInt("reconnectAlert");
            if (jsonObject.has("muteUntil"))
                this.muteUntil = jsonObject.getString("muteUntil");
            if (jsonObject.has("address"))
                this.address = jsonObject.getString("address");

            // Both lists are replaced outright. JSON without locationSettings or sharedWith
            // therefore empties them instead of keeping the old entries.
            this.locationSettings = new ArrayList<AlertSettings>();
            if (jsonObject.has("locationSettings"))
            {
                JSONArray settingsArray = jsonObject.getJSONArray("locationSettings");
                for (int i = 0; i < settingsArray.length(); i++)
                {
                    JSONObject settingsObj = settingsArray.getJSONObject(i);
                    AlertSettings alertSettings = AlertSettings.fromJson(settingsObj);
                    if (alertSettings != null)
                    {
                        this.locationSettings.add(alertSettings);
                    }
                }
            }

            this.sharedWith = new ArrayList<JSONObject>();
            if (jsonObject.has("sharedWith"))
            {
                JSONArray sharedArray = jsonObject.getJSONArray("sharedWith");
                for (int i = 0; i < sharedArray.length(); i++)
                {
                    JSONObject sharedWith = sharedArray.getJSONObject(i);
                    this.sharedWith.add(sharedWith);
                }
            }
            if (jsonObject.has("sharedBy"))
            {
                JSONObject shareBy = jsonObject.getJSONObject("sharedBy");
                this.sharedBy = SharedTag.fromJson(shareBy);
            }

            // toJson writes these keys but fromJson does not read them. Refreshing an existing
            // instance restores display and confirmed state, while building a fresh one does not.
            if (jsonObject.has("timeStr"))
                this.timeText = jsonObject.getString("timeStr");
            if (jsonObject.has("distStr"))
                this.distanceText = jsonObject.getString("distStr");

            if (jsonObject.has("status"))
                this.status = jsonObject.getInt("status");

            if (jsonObject.has("cTagAlert"))
                this.confirmedTagAlert = jsonObject.getInt("cTagAlert");
            if (jsonObject.has("cPhoneAlert"))
                this.confirmedPhoneAlert = jsonObject.getInt("cPhoneAlert");
            if (jsonObject.has("cAlertVolume"))
                this.confirmedAlertVolume = jsonObject.getInt("cAlertVolume");
            if (jsonObject.has("cAlertDuration"))
                this.confirmedAlertDuration = jsonObject.getInt("cAlertDuration");

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // format.parse throws on text that is not in yyyy-MM-dd HH:mm:ss form. The catch then
            // ends the update, so a bad connected value also leaves disconnectedAt unread.
            if (jsonObject.has("connected"))
                this.connectedAt = format.parse(jsonObject.getString("connected"));
            if (jsonObject.has("disconnected"))
                this.disconnectedAt = format.parse(jsonObject.getString("disconnected"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
