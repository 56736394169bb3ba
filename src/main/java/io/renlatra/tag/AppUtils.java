/*
 * Holds app-wide static state shared across classes: the server address, BLE service and
 * characteristic UUIDs for the tag and for firmware updates, device and account identity, and
 * pedometer data and its database. Also provides small helpers for dp-to-pixel conversion, cached
 * asset fonts and email checks. None of these fields are synchronized.
 */
package io.renlatra.tag;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Patterns;
import android.util.TypedValue;

import io.renlatra.tag.model.PedoDbHelper;
import io.renlatra.tag.model.UserAccount;
import io.renlatra.tag.model.pedometer.PedometerData;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class AppUtils {
    public static String serverUrl = "https://service.example/tag/";
    public static UUID tagServiceUuid = UUID.fromString("c4215555-3739-ffea-0a7d-802211f186b8");
    public static UUID tagWriteUuid = UUID.fromString("c4215556-3739-ffea-0a7d-802211f186b8");
    public static UUID tagNotifyUuid = UUID.fromString("c4215557-3739-ffea-0a7d-802211f186b8");

    /**
     * When set, these identity fields are added to every JsonPostTask request body, and account
     * contributes its user id and token.
     */
    public static String androidId;
    public static int appVersion;
    public static String gcmId;
    public static UserAccount account;
    public static Integer deviceNum;
    /**
     * While this is null, AMService skips its activity reminder.
     */
    public static PedometerData pedometerData;
    public static PedoDbHelper pedoDb;

    public static Callable<JSONObject> onPositive, onNegative, onItemPicked, onPositive2;
    public static String inputText, pickedText;

    public static UUID dfuServiceUuid = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static UUID dfuControlPointUuid = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    public static UUID dfuVersionUuid = UUID.fromString("00001534-1212-efde-1523-785feabcd123");


    /**
     * Converts density-independent pixels to physical pixels for the current display, rounded to
     * the nearest pixel. At a density of 2.0, 16 dp gives 32.
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    public static int pickedIndex;
    public static HashMap<String, Typeface> fontCache;
    public static int maxRetries = 3;

    /**
     * Loads "<name>.otf" from the assets on the first request for a name and returns the cached
     * Typeface after that. The map itself is created on the first call.
     */
    public static Typeface getTypeface(Context context, String name) {
        if(fontCache == null)
            fontCache = new HashMap<>();

        Typeface typeface = null;
        if (fontCache.containsKey(name)) {
            typeface = fontCache.get(name);
        } else {
            AssetManager manager = context.getResources().getAssets();
            typeface = Typeface.createFromAsset(manager, name + ".otf");
            fontCache.put(name, typeface);
        }

        return typeface;
    }

    public static Boolean isValidEmail(String email) {
        // Uses the platform email pattern, and the whole string must match, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
