/*
 * Represents the signed-in user with their tags, saved locations and share requests. It is kept as
 * JSON in private shared preferences and posted to a server. load returns the account cached in
 * AppUtils.account, or else parses the stored user string, and makes sure AppUtils.deviceNum is
 * set. save writes locally on a background thread, then calls upload when no lastSaveTime is
 * stored, pendingSync is non-zero or the last stamp is a day old. upload stamps lastSaveTime only
 * after a result other than fail. fromJson also writes pedometer data through PedometerData.save
 * as a side effect.
 */
package io.renlatra.tag.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import io.renlatra.tag.AppUtils;
import io.renlatra.tag.JsonPostTask;
import io.renlatra.tag.StringCallback;
import io.renlatra.tag.model2.SharedTag;
import io.renlatra.tag.model2.UserLocation;
import io.renlatra.tag.model.pedometer.PedometerData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAccount
{
    public String name;
    public String email;
    public String signInType;
    public String signInUserId;
    public String gidaUserId;
    public String userToken;
    /**
     * toJson does not write this value. After a reload it comes from AppUtils.deviceNum, which
     * load restores from the deviceNum preference.
     */
    public int deviceNum;
    /**
     * -1 when never set; stored under enableCGPS.
     */
    public int cgpsEnabled;
    /**
     * A non-zero value makes save upload no matter how recent lastSaveTime is. It is reset to 0
     * only after an upload succeeds, and it is not serialized.
     */
    public int pendingSync;
    public ArrayList<TagDevice> tags;
    public ArrayList<UserLocation> locations;
    public ArrayList<SharedTag> shareRequests;
    public int forceSound;
    public int loginState;
    public int refreshCount;

    public UserAccount()
    {
        this.name = "";
        this.tags = new ArrayList<TagDevice>();
        this.locations = new ArrayList<UserLocation>();
        this.shareRequests = new ArrayList<SharedTag>();
        this.cgpsEnabled = -1;
        this.forceSound = 1;
        this.loginState = 0;
    }

    /**
     * Returns the cached account if there is one. Otherwise it reads the account from preferences
     * and caches it in AppUtils.account. Returns null when nothing is stored or parsing fails.
     */
    public static UserAccount load(Context context, SharedPreferences pref)
    {
        UserAccount user = null;
        if (AppUtils.account != null)
        {
            user = AppUtils.account;
        }
        else
        {
            // pref is reassigned only when deviceNum is still unknown. Otherwise the user string
            // is read from the pref the caller passed in, which must then be non-null.
            if (AppUtils.deviceNum == null)
            {
                pref = context.getSharedPreferences("io.renlatra.tag.sferp", Context.MODE_PRIVATE);
                String deviceNumStr = pref.getString("deviceNum", null);
                if (deviceNumStr != null && deviceNumStr.length() > 0)
                {
                    AppUtils.deviceNum = Integer.parseInt(deviceNumStr);
                }
                else
                {
                    // A new device number is a random integer from 0 to 255 inclusive:
                    // Math.random() = 0.5 gives round(127.5) = 128. It is stored as text so later
                    // launches reuse it.
                    AppUtils.deviceNum = (int) (Math.round(Math.random() * 255));
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("deviceNum", AppUtils.deviceNum.toString());
                    editor.commit();
                }
            }
            String userStr = pref.getString("user", null);
            if (userStr != null && userStr.length() >= 1)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(userStr);
                    // If parsing throws or fromJson returns null, AppUtils.account stays null, the
                    // result is null, and the next call tries again.
                    AppUtils.account = UserAccount.fromJson(jsonObject, context);
                }
                catch (Exception e)
                {
                }
                user = AppUtils.account;
            }
        }
        return user;
    }

    /**
     * Missing string keys become empty strings, and a missing deviceNum falls back to
     * AppUtils.deviceNum, which is then set from the result. Returns null if anything throws. That
     * includes a missing deviceNum while AppUtils.deviceNum is null, since unboxing null throws.
     */
    public static UserAccount fromJson(JSONObject jsonObject, Context context)
    {
        UserAccount user;
        try
        {
            user = new UserAccount();
            user.name = jsonObject.has("name") ? jsonObject.getString("name") : "";
            user.email = jsonObject.has("email") ? jsonObject.getString("email") : "";
            user.signInType = jsonObject.has("signInType") ? jsonObject.getString("signInType") : "";
            user.signInUserId = jsonObject.has("signInUserId") ? jsonObject.getString("signInUserId") : "";
            user.gidaUserId = jsonObject.has("gidaUserId") ? jsonObject.getString("gidaUserId") : "";
            user.userToken = jsonObject.has("userToken") ? jsonObject.getString("userToken") : "";
            user.deviceNum = jsonObject.has("deviceNum") ? jsonObject.getInt("deviceNum") : AppUtils.deviceNum;
            AppUtils.deviceNum = user.deviceNum;

            user.cgpsEnabled = jsonObject.has("enableCGPS") ? jsonObject.getInt("enableCGPS") : -1;

            if (jsonObject.has("locations"))
            {
                JSONArray locationArray = jsonObject.getJSONArray("locations");
                for (int i = 0; i < locationArray.length(); i++)
                {
                    JSONObject locationObj = locationArray.getJSONObject(i);
                    UserLocation location = UserLocation.fromJson(locationObj);
                    if (location != null)
                    {
                        user.locations.add(location);
                    }
                }
            }

            // Tags and share requests rejected by their own fromJson are skipped. A non-object
            // array element, however, fails the whole account.
            if (jsonObject.has("yokyList"))
            {
                JSONArray tagArray = jsonObject.getJSONArray("yokyList");
                for (int i = 0; i < tagArray.length(); i++)
                {
                    JSONObject tagObj = tagArray.getJSONObject(i);
                    TagDevice tag = TagDevice.fromJson(tagObj);
                    if (tag != null)
                    {
                        user.tags.add(tag);
                    }
                }
            }

            if (jsonObject.has("shareRequests"))
            {
                JSONArray tagArray = jsonObject.getJSONArray("shareRequests");
                for (int i = 0; i < tagArray.length(); i++)
                {
                    JSONObject tagObj = tagArray.getJSONObject(i);
                    SharedTag sharedTag = SharedTag.fromJson(tagObj);
                    if (sharedTag != null)
                    {
                        user.shareRequests.add(sharedTag);
                    }
                }
            }

            // Pedometer data is not kept on the account. It is handed to PedometerData.save during
            // parsing, so parsing has a storage side effect.
            if (jsonObject.has("pedometer"))
            {
                JSONObject pedometerObj = jsonObject.getJSONObject("pedometer");
                PedometerData pedometerData = PedometerData.fromJson(pedometerObj);
                if(pedometerData != null)
                {
                    pedometerData.save(context, false);
                }
            }

            if (jsonObject.has("forceSound"))
            {
                user.forceSound = jsonObject.getInt("forceSound");
            }
        }
        catch (Exception e)
        {
            user = null;
        }

        return user;
    }

    /**
     * Returns null if any put throws. yokyList is always written, even when empty, while locations
     * and shareRequests are left out when empty. deviceNum, pendingSync, loginState and
     * refreshCount are not written, and elements whose toJson returns null are dropped.
     */
    public JSONObject toJson()
    {
        JSONObject json;
        try
        {
            json = new JSONObject();
            if (this.name != null)
            {
                json.put("name", this.name);
            }
            if (this.email != null)
            {
                json.put("email", this.email);
            }
            if (this.signInType != null)
            {
                json.put("signInType", this.signInType);
            }
            if (this.signInUserId != null)
            {
                json.put("signInUserId", this.signInUserId);
            }
            if (this.gidaUserId != null)
            {
                json.put("gidaUserId", this.gidaUserId);
            }
            if (this.userToken != null)
            {
                json.put("userToken", this.userToken);
            }

            json.put("enableCGPS", this.cgpsEnabled);

            if (this.locations.size() > 0)
            {
                JSONArray locationArray = new JSONArray();
                for (int i = 0; i < this.locations.size(); i++)
                {
                    JSONObject locationObj = this.locations.get(i).toJson();
                    if (locationObj != null)
                    {
                        locationArray.put(locationObj);
                    }
                }
                json.put("locations", locationArray);
            }

            JSONArray tagArray = new JSONArray();
            for (int i = 0; i < this.tags.size(); i++)
            {
                JSONObject tagObj = this.tags.get(i).toJson();
                if (tagObj != null)
                {
                    tagArray.put(tagObj);
                }
            }
            json.put("yokyList", tagArray);

            if (this.shareRequests.size() > 0)
            {
                JSONArray shareArray = new JSONArray();
                for (int i = 0; i < this.shareRequests.size(); i++)
                {
                    JSONObject shareObj = this.shareRequests.get(i).toJson();
                    if (shareObj != null)
                    {
                        shareArray.put(shareObj);
                    }
                }
                json.put("shareRequests", shareArray);
            }

            json.put("forceSound", this.forceSound);
        }
        catch (Exception e)
        {
            json = null;
        }

        return json;
    }

    /**
     * Runs on a new thread, stores the JSON under user, then decides whether to upload. Example: a
     * lastSaveTime of 10:00 yesterday, checked at 10:00 today, is exactly DAY_IN_MILLIS old, so
     * the >= test uploads; at 09:59 it does not.
     */
    public void save(final Context context)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SharedPreferences pref = context.getSharedPreferences("io.renlatra.tag.sferp", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = pref.edit();
                    JSONObject jsonObject = UserAccount.this.toJson();
                    // When toJson returns null, nothing is stored and nothing is uploaded.
                    if (jsonObject != null)
                    {
                        editor.putString("user", jsonObject.toString());
                        editor.commit();
                        String lastSaveStr = pref.getString("lastSaveTime", null);
                        if (lastSaveStr == null || lastSaveStr.length() <= 0 || UserAccount.this.pendingSync != 0)
                        {
                            UserAccount.this.upload(context);
                        }
                        else
                        {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            // A lastSaveTime not in yyyy-MM-dd HH:mm:ss form makes parse throw.
                            // The exception is swallowed below and no upload happens.
                            Date lastSaveTime = format.parse(lastSaveStr);
                            if (new Date().getTime() - lastSaveTime.getTime() >= DateUtils.DAY_IN_MILLIS)
                            {
                                UserAccount.this.upload(context);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        }).start();
    }

    /**
     * Posts the account JSON, tagged fun=saveYokyData, through JsonPostTask from a new thread.
     */
    public void upload(final Context context)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject jsonObject = UserAccount.this.toJson();
                    if (jsonObject != null)
                    {
                        jsonObject.put("fun", "saveYokyData");
                        final JsonPostTask task = new JsonPostTask();
                        task.execute(jsonObject, context, new StringCallback()
                        {
                            @Override
                            public void onResult(String result)
                            {
                                // matches("fail") is a whole-string regex match, so only a result
                                // exactly equal to fail, or a null result, counts as failure. On
                                // success the code stamps lastSaveTime, which save measures its
                                // one-day interval from, and clears pendingSync.
                                if (result != null && !result.matches("fail"))
                                {
                                    SharedPreferences pref = context.getSharedPreferences("io.renlatra.tag.sferp", Context.MODE_PRIVATE);

                                    SharedPreferences.Editor editor = pref.edit();
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    editor.putString("lastSaveTime", format.format(new Date()));
                                    editor.commit();

                                    UserAccount.this.pendingSync = 0;
                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                }
            }
        }).start();
    }
}
