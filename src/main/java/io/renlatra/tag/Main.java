/*
 * Runs the app's single screen: a ViewPager with one TagFragment per tag in AppUtils.account (or
 * one empty page when there are no tags), a settings overlay, a splash/login area and one
 * InfoDialog at a time. User actions become package-limited broadcasts to the background service
 * through sendServiceAction. The service's broadcasts arrive in ActionReceiver, which merges tag
 * data into the shared account and finds the matching page by tag id plus user token. Facebook and
 * Google sign-in post a "loginWithOther" request whose reply, handled by loginListener, builds the
 * account and shows the pages; logout clears it again. initApp must run before anything that posts
 * to handler or reads prefs. While resumed, the activity sends RESUME every second until the
 * service's RESUME_FROM_SERVICE reply leads to refreshTags, which stops the polling.
 */
package io.renlatra.tag;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.GooglePlayServicesUtil;

import io.renlatra.tag.frags.LoginFragment;
import io.renlatra.tag.frags.SplashFragment;
import io.renlatra.tag.frags.TagFragment;
import io.renlatra.tag.frags.views.AlertsFragment;
import io.renlatra.tag.frags.views.InfoDialog;
import io.renlatra.tag.frags.views.MapFragment;
import io.renlatra.tag.frags.views.PedoFragment;
import io.renlatra.tag.frags.views.TagSettingsFragment;
import io.renlatra.tag.frags.views.TagToneFragment;
import io.renlatra.tag.model.PedoDbHelper;
import io.renlatra.tag.model.TagDevice;
import io.renlatra.tag.model.UserAccount;
import io.renlatra.tag.model.pedometer.DayStats;
import io.renlatra.tag.model.pedometer.PedometerData;
import io.renlatra.tag.model2.SharedTag;
import io.renlatra.tag.model2.UserLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also receives the Google sign-in client's events: buildApiClient registers this activity as both
 * the connection callback and the failure listener, so onConnected, onConnectionSuspended and
 * onConnectionFailed are driven by apiClient.
 */
public class Main extends FragmentActivity implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created lazily and registered in onStart, then unregistered in onStop, so service broadcasts
     * only reach the pages while the activity is started.
     */
    private ActionReceiver actionReceiver;
    /**
     * Main-thread handler created in initApp. Nearly every UI change, delayed retry and dialog in
     * this class is posted through it, so it must exist before any of those methods run.
     */
    Handler handler;
    /**
     * Private preferences opened in initApp; this class reads and writes the stored "user", the
     * tutorial, location-permission and safe-location flags, the "locationService" value, and
     * removes the login keys on logout.
     */
    public SharedPreferences prefs;
    /**
     * timestampFormat ("yyyy-MM-dd HH:mm:ss") formats and parses pedometer reminders and RSSI
     * update times exchanged with the service; dateFormat ("yyyy-MM-dd") gives the day string that
     * limits the BLE and location dialogs to once per day.
     */
    SimpleDateFormat timestampFormat, dateFormat;
    /**
     * Current location name as last reported by the service; the text "null" sent by the service
     * is stored as a real null.
     */
    public String currentLocationName;
    /**
     * Location whose locId is handed to MapFragment when the map tab opens; -1 is passed when this
     * is null.
     */
    public UserLocation highlightedLocation;
    /**
     * Facebook callback manager from setupFacebook; onActivityResult forwards every result whose
     * request code is not 0 to it.
     */
    CallbackManager callbackManager;
    /**
     * Google sign-in client. It is built lazily, and showMainPages and onStop disconnect and drop
     * it, so every use checks for null first.
     */
    com.google.android.gms.common.api.GoogleApiClient apiClient;
    public ViewPager pager;
    /**
     * Adapter whose page count is the pageCount field; refreshPager changes that field and then
     * notifies this adapter.
     */
    PagerAdapter pagerAdapter;
    /**
     * The one dialog on screen. Each show method dismisses the previous dialog before creating a
     * new one, and dismissDialog clears the field when it closes it.
     */
    InfoDialog dialog;
    /**
     * Holder of the settings fragment tagged "set"; found once in openSettingsTab and hidden again
     * in hideSettingsPanel.
     */
    FrameLayout settingsHolder;
    /**
     * Set by the first initApp run so later runs do nothing; onResume also requires it before
     * restarting the service and polling.
     */
    boolean initialized = false;
    /**
     * Pixel size of the default display, filled in initApp; both stay 0 until then or when Play
     * services are missing.
     */
    public float screenWidth = 0, screenHeight = 0;
    /**
     * Receives the server's reply to "loginWithOther" from both the Facebook and the Google paths.
     * A null reply shows the internet error; a reply from which no account can be built, or that
     * fails to parse, goes to showLoginError; otherwise the new account is pushed to the service
     * and the pages are shown.
     */
    StringCallback loginListener = new StringCallback() {
        @Override
        public void onResult(String result) {
            try {
                if (result == null) {
                    showInternetError();
                } else {
                    // The parsed account replaces the shared one at once, so code on other paths
                    // sees it before showMainPages runs; a parse exception leaves the previous
                    // value untouched.
                    AppUtils.account = UserAccount.fromJson(new JSONObject(result), getApplicationContext());
                    if (AppUtils.account == null) {
                        showLoginError();
                    } else {
                        // The service gets the new account before the wait dialog is dismissed and
                        // the pages are rebuilt from it.
                        sendUserObject();
                        dismissDialog();
                        showMainPages();
                    }
                }
            } catch (Exception e) {
                showLoginError();
            }
        }
    };

    /**
     * True whenever the activity is not resumed: it starts true, onResume sets it false and
     * onPause sets it true again.
     */
    boolean paused = true;

    /**
     * Sends RESUME to the service every 1000 ms while not paused. onResume starts it, onPause
     * removes it, and refreshTags removes it as well, so once a RESUME_FROM_SERVICE reply is
     * handled the polling stops until the next onResume.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Checking the flag inside the run keeps a poll that is already queued from
                // reposting itself after onPause.
                if (!paused) {
                    sendServiceAction("RESUME", null, null, null);
                    handler.postDelayed(pollRunnable, 1000);
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * True while no account is loaded and a sign-in may finish. The Facebook, Google and error
     * callbacks only act while it is set; showMainPages and cancelLogin clear it, onLoggedOut and
     * the LOGIN broadcast set it.
     */
    public boolean loggingIn = false;
    /**
     * googleSignInRequested marks an explicit Google sign-in, the only case in which
     * onConnectionFailed starts a resolution; resolvingError keeps a second resolution from
     * starting while one is still open.
     */
    boolean googleSignInRequested = false, resolvingError = false;
    /**
     * Number of pager pages: max(tag count, 1) with an account and 0 without one, starting at 1.
     * Every loop over the tag pages is bounded by it.
     */
    int pageCount = 1;
    /**
     * Tag id to bring into view once refreshPager has rebuilt the pages; -1 means none, and
     * refreshPager resets it to -1 after every rebuild.
     */
    public int pendingTagId = -1;
    /**
     * Set by RESET_PAGER when the tag list drops from one tag to none. The single remaining page
     * still holds the removed tag then, so refreshPager clears that page's tag, refreshes it and
     * resets the flag.
     */
    boolean tagsWereEmpty = false;
    /**
     * Day strings ("yyyy-MM-dd") on which scheduleLocationChecks last showed the BLE dialog and
     * showLocationOffDialog last showed the location dialog; comparing them with today keeps each
     * to one showing per calendar day.
     */
    private String lastBleCheckDate, lastLocationCheckDate;

    /*************************************************************************************
     * Activity lifecycle
     *************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before initApp because setupPager looks up the pager view inside it.
        super.onCreate(savedInstanceState);

        // start activity
        setContentView(R.layout.activity_main);
        // initApp finishes this activity when it is not the task root; otherwise it sets up the
        // handler, preferences, pager and sign-in once.
        initApp();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles an "info" extra after a 1000 ms delay. "Pedometer" opens the mode panel of the
        // first tag in mode 2 that has a page; any other value is read as "<tagId>_<userToken>"
        // and scrolls to that tag's page. Nothing happens without an account.
        super.onNewIntent(intent);

        try {
            final String info = intent.getStringExtra("info");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (info != null && AppUtils.account != null) {
                            if (info.equals("Pedometer")) {
                                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                                    TagDevice tag = AppUtils.account.tags.get(i);
                                    if (tag.mode == 2) {
                                        for (int j = 0; j < pageCount; j++) {
                                            TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, j);
                                            if (fragment.tag != null && fragment.tag.tagId == tag.tagId && fragment.tag.userToken.equals(tag.userToken)) {
                                                fragment.toggleModePanel();
                                                return;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Example: "12_ab" splits into tagId 12 and token "ab". A token
                                // containing "_" yields more than two parts and the intent is
                                // ignored; a non-numeric id throws and is swallowed below.
                                String elements[] = info.split("_");
                                if (elements.length == 2) {
                                    int tagId = Integer.parseInt(elements[0]);
                                    String userToken = elements[1];
                                    for (int i = 0; i < pageCount; i++) {
                                        TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, i);
                                        if (fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                            if (pager.getCurrentItem() != i) {
                                                pager.setCurrentItem(i, true);
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }, 1000);
        } catch (Exception e) {

        }
    }

    @Override
    public void onBackPressed() {
        // Without an account the press is consumed and nothing happens. With one, an open panel on
        // any page is closed first; otherwise the pager steps back one page, and only on the first
        // page does the default back handling run.
        if (AppUtils.account != null) {
            // first check if a pager panel is opened
            for (int i = 0; i < pageCount; i++) {
                TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, i);
                if (fragment != null && fragment.isPanelOpen) {
                    fragment.togglePanel(false);
                    return;
                }
            }
            if (pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts one entry in the bundle before the superclass saves its state, so the saved bundle
        // is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers the broadcast receiver and starts the service each time the activity becomes
        // visible; onStop undoes the registration.
        startTracking();
    }

    @Override
    protected void onStop() {
        // The receiver is removed before the superclass stop. The Google client is disconnected
        // and dropped only when it is connected, so a client still connecting is kept.
        unregisterActionReceiver();
        super.onStop();
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    public boolean bleEnabled = true, locationEnabled = false;
    private boolean locationPermissionGranted = false;

    @Override
    public void onResume() {
        // super.onResume runs inside the try, so a failure below (for example prefs still null
        // after Play services were found missing) is only printed.
        try {
            super.onResume();
            paused = false;
            // dismiss the tutorial dialog if necessary
            String showedTutorial = prefs.getString("showedTutorial", null);
            // The dialog is dismissed when no account is loaded or the tutorial is marked "yes";
            // dismissDialog still keeps a dialog whose button callbacks are set.
            if (dialog != null && (AppUtils.account == null || (showedTutorial != null && showedTutorial.equals("yes")))) {
                dismissDialog();
            }

            // Only a signed-in, initialized activity restarts the service, rechecks the location
            // permission and starts polling; the immediate RESUME covers the first second before
            // pollRunnable first fires.
            if (AppUtils.account != null && initialized) {
                startService(new Intent(getApplicationContext(), LeService.class));
                checkLocationPermission();

                sendServiceAction("RESUME", null, null, null);
                handler.postDelayed(pollRunnable, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // paused is set before the queued poll is removed so nothing reposts it; the service is
        // then told PAUSE and each tag page stops its updates.
        paused = true;
        try {
            handler.removeCallbacks(pollRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendServiceAction("PAUSE", null, null, null);
        if (AppUtils.account != null) {
            try {
                for (int i = 0; i < pageCount; i++) {
                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, i);
                    if (fragment != null) {
                        fragment.pauseUpdates();
                    }
                }
            } catch (Exception e) {

            }
        }
        super.onPause();
    }

    /*************************************************************************************
     * Public methods
     *************************************************************************************/

    public void cancelLogin() {
        // Clearing loggingIn makes any sign-in callback that finishes later ignore its result;
        // showMainPages itself only acts when an account already exists.
        loggingIn = false;
        showMainPages();
        sendServiceAction("REMOVE_NOTIFICATIONS", null, null, null);
    }

    public void startOrStopScan(boolean startOrStop) {
        // true sends START_SCAN_FOR_TAG, false sends STOP_SCAN_FOR_TAG; no payload or tag is
        // attached.
        sendServiceAction(startOrStop ? "START_SCAN_FOR_TAG" : "STOP_SCAN_FOR_TAG", null, null, null);
    }

    public void startLeScan() {
        sendServiceAction("START_LE_SCAN", null, null, null);
    }

    public void sendPlaySoundOnTag(TagDevice tag, int sound, int duration, int volume) {
        // Packs the tone, duration and volume under "tone", "dur" and "volume" and sends them
        // unchanged with the tag's id and token; a JSON failure is printed and nothing is sent.
        try {
            JSONObject obj = new JSONObject();
            obj.put("tone", sound);
            obj.put("dur", duration);
            obj.put("volume", volume);
            sendServiceAction("PLAY_SOUND_ON_TAG", tag.tagId, tag.userToken, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendStopSound(TagDevice tag) {
        try {
            sendServiceAction("STOP_SOUND_ON_TAG", tag.tagId, tag.userToken, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPhoneSound() {
        try {
            sendServiceAction("STOP_SOUND_ON_PHONE", null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendTagName(TagDevice tag) {
        // Only the tag's current name is sent, so the caller sets tag.name before calling.
        try {
            JSONObject obj = new JSONObject();
            obj.put("name", tag.name);
            sendServiceAction("SAVE_TAG_NAME", tag.tagId, tag.userToken, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLocationEnabled() {
        // Reflects the service's last report from RESUME_FROM_SERVICE or LOCATION_STATUS_CHANGED,
        // not a fresh system query; it starts false.
        return locationEnabled;
    }

    public void clearWifiLocation() {
        sendServiceAction("CLEAR_WIFI_LOCATION", null, null, null);
    }

    public void sendCgpsSetting() {
        try {
            JSONObject obj = new JSONObject();
            // Reads the account's current flag, so the caller updates AppUtils.account first; with
            // no account the exception is printed and nothing is sent.
            obj.put("enableCGPS", AppUtils.account.cgpsEnabled);
            sendServiceAction("UPDATE_CGPS", null, null, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMuteUntil(TagDevice tag) {
        try {
            JSONObject obj = new JSONObject();
            // muteUntil is included only when set, while isMuted is always sent, so ending a mute
            // sends just the flag.
            if (tag.muteUntil != null) {
                obj.put("muteUntil", tag.muteUntil);
            }
            obj.put("isMuted", tag.isMuted);
            sendServiceAction("UPDATE_MUTE_UNTIL", tag.tagId, tag.userToken, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendForceSound() {
        try {
            JSONObject obj = new JSONObject();
            // Like sendCgpsSetting, this sends the account's current value and needs an account to
            // exist.
            obj.put("forceSound", AppUtils.account.forceSound);
            sendServiceAction("UPDATE_FORCE_SOUND", null, null, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestAccountsPermission() {
        try {
            // Request code 103 is handled in onRequestPermissionsResult, which retries
            // loginWithGoogle once the permission is granted.
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    103);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestCameraPermission() {
        try {
            // Asks for the camera permission under request code 102.
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    102);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginWithFacebook() {
        // The outcome comes back through onActivityResult, which forwards it to callbackManager
        // and so to the callback registered in setupFacebook.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
    }

    public void loginWithGoogle() {
        try {
            // A wait dialog with no buttons; passing null buttons also clears AppUtils.onPositive
            // and onNegative, which lets a later dismissDialog close it.
            showDialogTwoButtons(R.string.login_wait_tit, R.string.login_wait_msg, null, null);
            // Without GET_ACCOUNTS the sign-in waits for the permission result. With it,
            // googleSignInRequested is set before connecting so onConnectionFailed may start a
            // resolution; the connection result then arrives in onConnected or onConnectionFailed.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                requestAccountsPermission();
            } else {
                googleSignInRequested = true;
                if (apiClient == null) {
                    apiClient = buildApiClient();
                }
                apiClient.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        try {
            // Does nothing when no account is loaded.
            if (AppUtils.account != null) {
                // close the settings panel if necessary
                if (settingsVisible) {
                    hideSettingsPanel();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logout();
                        }
                    }, 500);
                }
                for (int i = 0; i < AppUtils.account.tags.size(); i++) {
                    TagDevice tag = AppUtils.account.tags.get(i);
                    // Only tags with status 1 that hold a gatt object have their connection
                    // dropped before signing out.
                    if (tag != null && tag.status == 1) {
                        if (tag.gatt != null) {
                            tag.gatt.disconnect();
                        }
                    }
                }
                // Read now: onLoggedOut may clear the account before the thread below runs.
                final String gidaUserId = AppUtils.account.gidaUserId;
                // Facebook ("fb") and Google ("gp") sign-outs reach onLoggedOut through their own
                // methods; any other sign-in type calls it directly.
                if (AppUtils.account.signInType.equals("fb")) {
                    logoutFacebook();
                } else if (AppUtils.account.signInType.equals("gp")) {
                    logoutGoogle();
                } else {
                    onLoggedOut();
                }
                // The server notice and the clearing of stored data run on a separate thread. The
                // listed preference keys are removed, the pedometer records are cleared, the
                // shared account and pedometer data are nulled, and the edits are written with
                // commit at the end.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // notify server that we are logging out
                            JSONObject obj2 = new JSONObject();
                            obj2.put("fun", "logout");
                            obj2.put("gidaUserId", gidaUserId);
                            obj2.put("androidId", AppUtils.androidId);
                            // Posted without a listener, so the server's reply is not examined.
                            new JsonPostTask().execute(obj2, getApplicationContext(), null);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("pedometer");
                            editor.remove("user");
                            editor.remove("pendingGcmUpdate");
                            editor.remove("version");
                            editor.remove("deviceId");
                            editor.remove("gcmId");
                            editor.remove("gotLocationPermission");
                            AppUtils.pedoDb.clearRecords();
                            AppUtils.account = null;
                            AppUtils.pedometerData = null;
                            editor.commit();
                        } catch (Exception e) {

                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onLoggedOut() {
        // All of the reset is posted to the handler. loggingIn is set so a new sign-in is
        // accepted, the service is told LOGOUT, refreshPager drops pageCount to 0, the pager is
        // hidden and a splash fragment is added.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    loggingIn = true;
                    sendServiceAction("LOGOUT", null, null, null);
                    AppUtils.account = null;
                    AppUtils.pedometerData = null;
                    refreshPager();
                    pager.setVisibility(View.GONE);
                    getSupportFragmentManager().beginTransaction().add(R.id.splashCon, new SplashFragment(), "splash").commit();
                } catch (Exception e) {

                }
            }
        });
    }

    public void logoutFacebook() {
        try {
            // A DELETE on "/me/permissions/" revokes the app's Facebook permissions; the callback
            // logs the SDK out and resets the screen whether or not the request succeeded.
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    LoginManager.getInstance().logOut();
                    onLoggedOut();
                }
            }).executeAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logoutGoogle() {
        // The default Google account is cleared only with a network and a connected client; the
        // screen is reset in either case.
        if (hasNetwork() && apiClient != null && apiClient.isConnected()) {
            apiClient.clearDefaultAccountAndReconnect();
        }
        onLoggedOut();
    }

    public void sendUserObject() {
        try {
            // Sends the whole account as JSON, so the service's copy is replaced with this one.
            sendServiceAction("UPDATE_USER_OBJECT", null, null, AppUtils.account.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendUserLocation(UserLocation location) {
        try {
            JSONObject obj = new JSONObject();
            // The location's JSON is wrapped under "ul"; sendDeleteLocation, by contrast, sends
            // the location JSON itself as the payload.
            obj.put("ul", location.toJson());
            sendServiceAction("UPDATE_USER_LOCATION", null, null, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendDeleteLocation(UserLocation location, TagDevice tag) {
        sendServiceAction("DELETE_LOCATION", tag.tagId, tag.userToken, location.toJson());
    }

    public void sendTagMode(TagDevice tag) {
        try {
            JSONObject obj = new JSONObject();
            // Sends the tag's current mode; mode 2 is the value onNewIntent and PEDO_DATA_CHANGED
            // look for when dealing with the pedometer panel.
            obj.put("mode", tag.mode);
            sendServiceAction("CHANGE_MODE_FOR_TAG", tag.tagId, tag.userToken, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendAlerts(TagDevice tag) {
        try {
            JSONObject obj = new JSONObject();
            // All four alert fields and every location setting are sent each time, so the payload
            // carries the full alert state of the tag.
            obj.put("tagAlert", tag.tagAlert);
            obj.put("phoneAlert", tag.phoneAlert);
            obj.put("alertDuration", tag.alertDuration);
            obj.put("alertVolume", tag.alertVolume);
            // Each location setting is serialized in list order; an empty list sends an empty
            // array.
            JSONArray arr = new JSONArray();
            for (int i = 0; i < tag.locationSettings.size(); i++) {
                arr.put(tag.locationSettings.get(i).toJson());
            }
            obj.put("locationSettings", arr);
            sendServiceAction("UPDATE_ALERTS", tag.tagId, tag.userToken, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendReconnectAlert(TagDevice tag) {
        try {
            JSONObject obj = new JSONObject();
            // Sends only the reconnect-alert setting with the tag's id and token.
            obj.put("reconnectAlert", tag.reconnectAlert);
            sendServiceAction("UPDATE_RECONNECT_ALERT", tag.tagId, tag.userToken, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendProxBeep(TagDevice tag) {
        try {
            JSONObject obj = new JSONObject();
            // Sends only the proximity-beep setting with the tag's id and token.
            obj.put("useProxBeep", tag.useProxBeep);
            sendServiceAction("UPDATE_PROX_BEEP", tag.tagId, tag.userToken, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendTones(TagDevice tag) {
        try {
            JSONObject obj = new JSONObject();
            // The four tones are always sent together, two for the tag and two for the phone.
            obj.put("tagSearchTone", tag.tagSearchTone);
            obj.put("tagAlertTone", tag.tagAlertTone);
            obj.put("phoneSearchTone", tag.phoneSearchTone);
            obj.put("phoneAlertTone", tag.phoneAlertTone);
            sendServiceAction("UPDATE_TONES", tag.tagId, tag.userToken, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetTag(TagDevice tag) {
        // Sends RESET_TAG with no payload; the tag list is not changed here.
        sendServiceAction("RESET_TAG", tag.tagId, tag.userToken, null);
    }

    public void simulateDisconnect(TagDevice tag) {
        // After the service is told, page 0 is resynced, whichever page actually holds the tag.
        sendServiceAction("SIMULATE_DISCONNECT", tag.tagId, tag.userToken, null);
        ((TagFragment) pagerAdapter.instantiateItem(pager, 0)).syncTagState();
    }

    public void simulateConnect(TagDevice tag) {
        sendServiceAction("SIMULATE_CONNECT", tag.tagId, tag.userToken, null);
        ((TagFragment) pagerAdapter.instantiateItem(pager, 0)).syncTagState();
    }

    public void toggleAlertsPanel(TagDevice tag) {
        // Pages are matched by tagId and userToken together; only the first matching page toggles
        // its alerts panel.
        for (int i = 0; i < pageCount; i++) {
            TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, i);
            if (fragment != null && fragment.tag != null && fragment.tag.tagId == tag.tagId && fragment.tag.userToken.equals(tag.userToken)) {
                fragment.toggleAlertsPanel();
                break;
            }
        }
    }

    public void showNameDialog(TagDevice tag) {
        // Same page match as toggleAlertsPanel; the first matching page shows its name dialog.
        for (int i = 0; i < pageCount; i++) {
            TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, i);
            if (fragment != null && fragment.tag != null && fragment.tag.tagId == tag.tagId && fragment.tag.userToken.equals(tag.userToken)) {
                fragment.showNameDialog();
                break;
            }
        }
    }

    public void toggleMapPanel(TagDevice tag, boolean locationFirst, UserLocation location) {
        // Same page match; locationFirst and location are passed on unchanged to the page's map
        // panel.
        for (int i = 0; i < pageCount; i++) {
            TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, i);
            if (fragment != null && fragment.tag != null && fragment.tag.tagId == tag.tagId && fragment.tag.userToken.equals(tag.userToken)) {
                fragment.toggleMapPanel(locationFirst, location);
                break;
            }
        }
    }

    public void goToNextPage(int fromPage) {
        // Bounded by the tag count: with 3 tags, moving from page 1 goes to page 2, while from
        // page 2 the pager stays put.
        if (fromPage < AppUtils.account.tags.size() - 1) {
            pager.setCurrentItem(fromPage + 1, true);
        }
    }

    public void goToPreviousPage(int fromPage) {
        // Page 0 has no previous page, so the call does nothing there.
        if (fromPage > 0) {
            pager.setCurrentItem(fromPage - 1, true);
        }
    }

    public void goToPage(int index) {
        // Indexes at or beyond pageCount are ignored, as is a call before the pager exists.
        if (pager != null && index < pageCount) {
            pager.setCurrentItem(index, true);
        }
    }

    public void closeTagPanel(TagDevice tag) {
        // Same page match; the first matching page collapses its panel.
        for (int i = 0; i < pageCount; i++) {
            TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, i);
            if (fragment != null && fragment.tag != null && fragment.tag.tagId == tag.tagId && fragment.tag.userToken.equals(tag.userToken)) {
                fragment.togglePanel(false);
                break;
            }
        }
    }

    public void sendSharedWith(TagDevice tag, JSONObject object) {
        try {
            // The caller's object is sent as the payload unchanged.
            sendServiceAction("ADD_SHARED_WITH", tag.tagId, tag.userToken, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendDisown(TagDevice tag) {
        try {
            // Sends DISOWN_TAG with no payload; the local tag list is left as it is.
            sendServiceAction("DISOWN_TAG", tag.tagId, tag.userToken, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteTag(TagDevice tag) {
        // The settings panel is closed first, then every page holding the tag drops its reference
        // before the tag leaves the account.
        hideSettingsPanel();
        for (int i = 0; i < pageCount; i++) {
            TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, i);
            if (fragment != null && fragment.tag != null && fragment.tag.tagId == tag.tagId && fragment.tag.userToken.equals(tag.userToken)) {
                fragment.tag = null;
            }
        }
        // Every matching entry is removed; stepping i back after a removal keeps the next entry
        // from being skipped. Example: removing B from [A, B, B] removes index 1, retries index 1
        // and removes the second B.
        for (int i = 0; i < AppUtils.account.tags.size(); i++) {
            TagDevice dTag = AppUtils.account.tags.get(i);
            if (tag.tagId == dTag.tagId && tag.userToken.equals(dTag.userToken)) {
                AppUtils.account.tags.remove(i);
                i--;
            }
        }
        // The service is told after the local removal; the pager itself is not rebuilt in this
        // method.
        sendServiceAction("DELETE_TAG", tag.tagId, tag.userToken, null);
        dismissDialog();
    }

    public void sendTutorialShown() {
        sendServiceAction("UPDATE_SHOWED_TUTORIAL", null, null, null);
    }

    public void scheduleLocationChecks() {
        // Runs only with an account and no open dialog. After 3000 ms it shows at most one dialog,
        // in order: the safe-location notice when showSafeLocationFlag is "Yes", the BLE dialog
        // when BLE is off, or the location dialog when tags exist and locationService is "No".
        if (AppUtils.account != null && dialog == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String showSafeLocationFlag = prefs.getString("showSafeLocationFlag", null);
                        final String locationService = prefs.getString("locationService", null);
                        if (showSafeLocationFlag != null && showSafeLocationFlag.equals("Yes")) {
                            showTooManyAlertsDialog();
                        } else if (!bleEnabled && (lastBleCheckDate == null || !lastBleCheckDate.equals(dateFormat.format(new Date())))) {
                            // Example: a showing at 09:00 stores that day's "yyyy-MM-dd" string,
                            // so later checks that day skip the dialog and the next day's
                            // differing string lets it show again.
                            showBleDisabledDialog();
                            lastBleCheckDate = dateFormat.format(new Date());
                        } else if (AppUtils.account.tags.size() > 0) {
                            // A missing locationService preference throws on equals here; the
                            // exception is swallowed and no dialog is shown.
                            if (locationService.equals("No") && (lastLocationCheckDate == null || !lastLocationCheckDate.equals(dateFormat.format(new Date())))) {
                                showLocationOffDialog();
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }, 3000);
        }
    }

    public void showTooManyAlertsDialog() {
        // The positive button opens the alerts panel of page 0, whichever tag triggered the
        // notice.
        AppUtils.onPositive = new Callable() {
            @Override
            public JSONObject call() throws Exception {
                try {
                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, 0);
                    if (fragment != null) {
                        fragment.toggleAlertsPanel();
                    }
                } catch (Exception e) {

                }
                return null;
            }
        };
        showDialogTwoButtons(R.string.toomanytit, R.string.toomanymsg,
                R.string.changesetting, R.string.cancel);
        // Storing "No" keeps scheduleLocationChecks from showing this notice again until "Yes" is
        // stored once more.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("showSafeLocationFlag", "No");
        editor.commit();
    }

    public void showTutorial(TagDevice tag) {
        // Without the location permission recorded as granted, the tutorial is not shown at all.
        if (locationPermissionGranted) {
            hideSettingsPanel();
            for (int i = 0; i < pageCount; i++) {
                TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, i);
                if (fragment != null && fragment.tag != null && fragment.tag.tagId == tag.tagId && fragment.tag.userToken.equals(tag.userToken)) {
                    fragment.showTutorial();
                    break;
                }
            }
        }
    }

    public void sendPlaySoundOnPhone(String toneId, int duration, TagDevice tag) {
        try {
            JSONObject obj = new JSONObject();
            // Sends the tone id and duration under "toneId" and "duration" together with the tag's
            // id and token.
            obj.put("toneId", toneId);
            obj.put("duration", duration);
            sendServiceAction("PLAY_SOUND_ON_PHONE", tag.tagId, tag.userToken, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendResetRssi(TagDevice tag) {
        try {
            // Sends RESET_LAST_DISPLAY_RSSI with no payload.
            sendServiceAction("RESET_LAST_DISPLAY_RSSI", tag.tagId, tag.userToken, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshTags(final boolean reload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // reload false only resumes the existing pages; reload true rebuilds the
                    // pager, which RESUME_FROM_SERVICE asks for when a new tag appeared.
                    if (!reload) {
                        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                            TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                            if (fragment != null) {
                                fragment.resume();
                            }
                        }
                    } else {
                        refreshPager();
                    }
                    // 100 ms later a pending share request takes precedence; only when there is
                    // none and BLE is off are the location checks scheduled.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (AppUtils.account.shareRequests.size() > 0) {
                                    showShareRequest();
                                } else if (!bleEnabled) {
                                    scheduleLocationChecks();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }, 100);

                    try {
                        // Ends the RESUME polling started in onResume; it does not restart until
                        // the next onResume.
                        handler.removeCallbacks(pollRunnable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    public boolean hasNetwork() {
        // True only when an active network exists and reports itself connected; logoutGoogle
        // checks it before clearing the account.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }


    public void showLoginFragment() {
        // Added only when no "login" fragment exists, so repeated calls never stack two login
        // screens.
        if (getSupportFragmentManager().findFragmentByTag("login") == null) {
            // show login fragment
            LoginFragment fragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.splashCon, fragment, "login").commit();
        }
    }

    public void hideLoginFragment() {
        // Posted to the handler; removes the login fragment only if one is present.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment existing = getSupportFragmentManager().findFragmentByTag("login");
                    if (existing != null) {
                        getSupportFragmentManager().beginTransaction().remove(existing).commit();
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    public void refreshPager() {
        // All of the rebuild is posted to the handler, so callers see the new pageCount only after
        // it runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    hideSettingsPanel();
                    if (AppUtils.account != null) {
                        // Sorting by TagComparator fixes the page order, since
                        // PagerAdapter.getItem creates page N from index N of this list.
                        Collections.sort(AppUtils.account.tags, new TagComparator());
                    }
                    // Examples: an account with 0 tags gets 1 empty page, one with 4 tags gets 4
                    // pages, and no account gets 0.
                    pageCount = AppUtils.account != null ? Math.max(AppUtils.account.tags.size(), 1) : 0;

                    // Page 0 is cleared before the adapter is notified, so the empty page does not
                    // keep showing the removed tag.
                    if (tagsWereEmpty) {
                        // reset the first tag fragment
                        TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, 0);
                        fragment.tag = null;
                        fragment.refreshUi();
                        tagsWereEmpty = false;
                    }
                    // Because getItemPosition returns POSITION_NONE, this makes the pager drop and
                    // recreate every page.
                    pagerAdapter.notifyDataSetChanged();
                    if (pageCount > 0) {
                        // An offscreen limit equal to the page count keeps every page created
                        // while the user scrolls.
                        pager.setOffscreenPageLimit(pageCount);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // see if we have a pending tag to open
                                if (pendingTagId > 0) {
                                    for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                        TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                        if (fragment != null && fragment.tag != null && fragment.tag.tagId == pendingTagId) {
                                            pager.setCurrentItem(pageIndex);
                                        }
                                    }
                                }
                                pendingTagId = -1;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showBleDisabledDialog() {
        if (!bleEnabled) {
            // The positive button asks the service to turn BLE on with FORCE_BLE; nothing is shown
            // while BLE is already enabled.
            AppUtils.onPositive = new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    sendServiceAction("FORCE_BLE", null, null, null);
                    return null;
                }
            };
            showDialogTwoButtons(R.string.nobletitle, R.string.noblemsg, R.string.turnonblecmd, R.string.close);
        }
    }

    public void showLocationOffDialog() {
        try {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Only shown with fine location granted. The positive button opens the location
                // source settings with request code 0, which onActivityResult handles in its
                // Google resolution branch.
                AppUtils.onPositive = new Callable<JSONObject>() {
                    @Override
                    public JSONObject call() throws Exception {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                        return null;
                    }
                };
                // see if the locations settings warrants a different message
                boolean messageForDenied = true;
                try {
                    // the sensors-only location mode gets a different message
                    int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                    // The sensors-only mode gets its own message; any other mode, or a failure
                    // reading the mode, leaves messageForDenied true and shows the general
                    // message.
                    if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                        messageForDenied = false;
                        showDialogTwoButtons(R.string.noloctitle, R.string.nolocmsg2, R.string.locsettings, R.string.close);
                    }
                } catch (Exception e) {

                }
                if (messageForDenied) {
                    showDialogTwoButtons(R.string.noloctitle, R.string.nolocmsg, R.string.locsettings, R.string.close);
                }
                // The date is recorded only on this path, so without the permission the check
                // repeats on later runs.
                lastLocationCheckDate = dateFormat.format(new Date());
            }
        } catch (Exception e) {

        }
    }

    /**
     * settingsVisible tracks the open settings overlay; locationOverlay is passed to MapFragment
     * whenever the map tab opens.
     */
    public boolean settingsVisible = false, locationOverlay = false;
    /**
     * Type of the open settings tab; RESET_PAGER refreshes the map in place when it is "map".
     */
    String settingsTab = "";

    /*************************************************************************************
     * Settings panel logic
     *************************************************************************************/

    public void openSettingsTab(int tagIndex, String settingsType) {
        // Opens one of five settings fragments ("alerts", "tones", "map", "mode", "settings") for
        // the tag at tagIndex inside the settings holder, replacing any open one under the tag
        // "set".
        try {
            // the map cannot be shown while location is disabled, collapse the panel instead
            if (settingsType.equals("map") && !locationEnabled) {
                // The panel collapsed is the one on the current page, not necessarily the page of
                // tagIndex.
                TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
                fragment.togglePanel(false);
                return;
            }
            settingsVisible = true;
            if (settingsHolder == null) {
                settingsHolder = (FrameLayout) findViewById(R.id.settingsHold);
            }

            // wasVisible is read before the old fragment is removed; it decides below whether the
            // holder fades in or simply stays shown.
            boolean wasVisible = getSupportFragmentManager().findFragmentByTag("set") != null;
            Fragment fragment = new Fragment();

            if (wasVisible) {
                Fragment existing = getSupportFragmentManager().findFragmentByTag("set");
                getSupportFragmentManager().beginTransaction().remove(existing).commit();
            }

            // An unrecognized type keeps the plain Fragment created above, so an empty panel is
            // shown.
            switch (settingsType) {
                case "alerts":
                    // add fragment
                    fragment = AlertsFragment.newInstance(tagIndex);
                    break;
                case "tones":
                    // add settings fragment
                    fragment = TagToneFragment.newInstance(tagIndex);
                    break;
                case "map":
                    fragment = MapFragment.newInstance(tagIndex, locationOverlay, highlightedLocation != null ? highlightedLocation.locId : -1);
                    break;
                case "mode":
                    fragment = PedoFragment.newInstance(tagIndex);
                    break;
                case "settings":
                    fragment = TagSettingsFragment.newInstance(tagIndex);
                    break;
            }

            // Remembered so the RESET_PAGER handler can tell whether the map is open.
            settingsTab = settingsType;
            getSupportFragmentManager().beginTransaction().add(R.id.settingsHold, fragment, "set").commit();

            settingsHolder.setVisibility(View.VISIBLE);
            // A newly opened panel fades in over 400 ms; when one tab replaces another, the alpha
            // is restored to 1 at once.
            if (!wasVisible) {
                // fade it in
                ObjectAnimator animator = ObjectAnimator.ofFloat(settingsHolder, "alpha", 0, 1);
                animator.setDuration(400);
                animator.start();
            } else {
                settingsHolder.setAlpha(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideSettingsPanel() {
        try {
            // Acts only when settingsVisible is set; the holder is hidden and the dialog dismissal
            // requested only if a "set" fragment is actually found.
            if (settingsVisible) {
                settingsVisible = false;
                Fragment existing = getSupportFragmentManager().findFragmentByTag("set");
                if (existing != null) {
                    getSupportFragmentManager().beginTransaction().remove(existing).commit();
                    settingsHolder.setVisibility(View.GONE);
                    dismissDialog();
                }
            }
        } catch (Exception e) {

        }
    }

    /*************************************************************************************
     * Pedometer and location logic
     *************************************************************************************/

    public void sendPedometerSettings(DayStats pedoObj) {
        try {
            // Reminders are formatted with timestampFormat under "note1" and "note2", the same
            // format applyPedometerData parses, and are left out when null; the day entry is
            // optional. AppUtils.pedometerData must be loaded, or nothing is sent.
            JSONObject obj = new JSONObject();
            obj.put("autoTarget", AppUtils.pedometerData.autoTarget);
            obj.put("height", AppUtils.pedometerData.height);
            obj.put("weight", AppUtils.pedometerData.weight);
            if (AppUtils.pedometerData.reminderStart != null) {
                obj.put("note1", timestampFormat.format(AppUtils.pedometerData.reminderStart));
            }
            if (AppUtils.pedometerData.reminderEnd != null) {
                obj.put("note2", timestampFormat.format(AppUtils.pedometerData.reminderEnd));
            }
            if (pedoObj != null) {
                obj.put("entry", pedoObj.toJson());
            }
            sendServiceAction("SAVE_PEDO_VARIABLES", null, null, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendLocation(Location location) {
        try {
            JSONObject obj = new JSONObject();
            // Latitude, longitude, accuracy and the fix time (Location.getTime, milliseconds since
            // the epoch) are sent as they come.
            obj.put("lat", location.getLatitude());
            obj.put("lng", location.getLongitude());
            obj.put("acc", location.getAccuracy());
            obj.put("time", location.getTime());
            sendServiceAction("ON_LOCATION_FOUND", null, null, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkLocationPermission() {
        try {
            // Does nothing once the grant has been recorded in this activity.
            if (!locationPermissionGranted) {
                String gotLocationPermission = prefs.getString("gotLocationPermission", null);
                // The explanation dialog is reached only with no stored grant, the fine-location
                // permission missing, and API 23 or later; its single button posts the permission
                // request.
                if (gotLocationPermission == null &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && gotLocationPermission != null) {
                        requestLocationPermission();
                    } else {
                        AppUtils.onPositive = new Callable<JSONObject>() {
                            @Override
                            public JSONObject call() throws Exception {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            requestLocationPermission();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                return null;
                            }
                        };

                        showDialogTwoButtons(R.string.locationservices, R.string.locationservicesmsg, R.string.settings, null);
                    }
                } else {
                    // Otherwise (a stored "yes", the permission already held, or a device before
                    // API 23) the grant is recorded without prompting; a stored "yes" is enough
                    // without checking the permission again.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("gotLocationPermission", "yes");
                    editor.commit();
                    locationPermissionGranted = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time of the last location permission request, compared with the time of a denial in
     * onRequestPermissionsResult.
     */
    private Date permissionRequestTime;

    private void requestLocationPermission() {
        // Both fine and coarse location are requested under code 101, but the result handler looks
        // only at the first result, fine location.
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        permissionRequestTime = new Date();
    }

    public void showShareRequest() {
        // Only the head of the request queue is shown, under the dialog tag "share"; accepting or
        // rejecting removes the head, and later requests wait for the next call to this method.
        if (AppUtils.account != null && AppUtils.account.shareRequests.size() >= 1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (dialog != null) dialog.dismiss();
                        final SharedTag sharedTag = AppUtils.account.shareRequests.get(0);
                        String allert = sharedTag.sharerName + " " + getResources().getString(R.string.wantstoshare) + " " + sharedTag.tagName;
                        AppUtils.onPositive = new Callable<JSONObject>() {
                            @Override
                            public JSONObject call() throws Exception {
                                // On accept, the removal of the head and ADD_NEW_SHARED_TAG are
                                // posted, so they run after the dialog's callback returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            SharedTag shared = AppUtils.account.shareRequests.get(0);
                                            AppUtils.account.shareRequests.remove(0);
                                            sendServiceAction("ADD_NEW_SHARED_TAG", null, null, shared.toJson());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                return null;
                            }
                        };

                        AppUtils.onNegative = new Callable<JSONObject>() {
                            @Override
                            public JSONObject call() throws Exception {
                                try {
                                    // On reject, the server is told directly with the sharer's
                                    // user id, token and tag id, then the head is dropped and the
                                    // service is told REMOVE_SHARE_REQUEST.
                                    SharedTag shared = AppUtils.account.shareRequests.get(0);
                                    JSONObject obj = new JSONObject();
                                    obj.put("fun", "rejectShareTag");
                                    obj.put("sharedByGidaUserId", shared.sharerUserId);
                                    obj.put("sharedByUserToken", shared.sharerToken);
                                    obj.put("tagId", shared.tagId);
                                    new JsonPostTask().execute(obj, getApplicationContext(), null);
                                    AppUtils.account.shareRequests.remove(0);
                                    sendServiceAction("REMOVE_SHARE_REQUEST", null, null, null);
                                } catch (Exception e) {

                                }
                                return null;
                            }
                        };

                        dialog = InfoDialog.newInstance(getResources().getString(R.string.sharerequest), allert,
                                getResources().getString(R.string.accept), getResources().getString(R.string.reject));
                        dialog.show(getSupportFragmentManager(), "share");
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /*************************************************************************************
     * Alert dialogs
     *************************************************************************************/

    public void showDialogTwoButtons(final int title, final int message, final Integer positiveBut, final Integer negativeBut) {
        // Callbacks for the buttons come from AppUtils. A callback survives only when its button
        // is passed; an absent button clears its callback, and onPositive2 and onItemPicked are
        // always cleared. The clearing happens in the posted run, so callers assign their
        // callbacks before calling, as showTooManyAlertsDialog does.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.onPositive2 = null;
                    AppUtils.onItemPicked = null;
                    if (positiveBut == null) {
                        AppUtils.onPositive = null;
                    }
                    if (negativeBut == null) {
                        AppUtils.onNegative = null;
                    }

                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }

                    // Strings come from resource ids; an absent button is passed as null text to
                    // InfoDialog.
                    dialog = InfoDialog.newInstance(getResources().getString(title), getResources().getString(message),
                            positiveBut != null ? getResources().getString(positiveBut) : null,
                            negativeBut != null ? getResources().getString(negativeBut) : null);
                    dialog.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {

                }
            }
        });
    }

    public void showDialogThreeButtons(final int title, final int message, final Integer positiveBut, final Integer positive2But, final Integer negativeBut) {
        // Like showDialogTwoButtons, but onPositive2 is kept when the second positive button is
        // given; only onItemPicked is always cleared.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.onItemPicked = null;
                    if (positiveBut == null) {
                        AppUtils.onPositive = null;
                    }
                    if (positive2But == null) {
                        AppUtils.onPositive2 = null;
                    }
                    if (negativeBut == null) {
                        AppUtils.onNegative = null;
                    }

                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }

                    dialog = InfoDialog.newInstance(getResources().getString(title), getResources().getString(message),
                            positiveBut != null ? getResources().getString(positiveBut) : null,
                            positive2But != null ? getResources().getString(positive2But) : null,
                            negativeBut != null ? getResources().getString(negativeBut) : null);
                    dialog.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {

                }
            }
        });
    }

    public void showDialogWithText(final int title, final int message, final Integer positiveBut, final Integer negativeBut, final Integer inputHint, final String inputValue, final String inputType) {
        // Same callback rules as showDialogTwoButtons; the hint is a resource id, while the
        // prefilled value and input type are passed to InfoDialog.newInputInstance as given.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.onPositive2 = null;
                    AppUtils.onItemPicked = null;
                    if (positiveBut == null) {
                        AppUtils.onPositive = null;
                    }
                    if (negativeBut == null) {
                        AppUtils.onNegative = null;
                    }

                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }

                    dialog = InfoDialog.newInputInstance(getResources().getString(title), getResources().getString(message),
                            positiveBut != null ? getResources().getString(positiveBut) : null,
                            negativeBut != null ? getResources().getString(negativeBut) : null,
                            inputHint != null ? getResources().getString(inputHint) : null, inputValue, inputType);
                    dialog.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {

                }
            }
        });
    }

    public void showListDialog(final int title, final Integer positiveBut, final Integer negativeBut, final String items) {
        // Unlike the other show methods, onItemPicked is left as the caller set it, since the list
        // dialog's picks use it; only onPositive2 is always cleared.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.onPositive2 = null;
                    if (positiveBut == null) {
                        AppUtils.onPositive = null;
                    }
                    if (negativeBut == null) {
                        AppUtils.onNegative = null;
                    }
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }

                    dialog = InfoDialog.newListInstance(getResources().getString(title),
                            positiveBut != null ? getResources().getString(positiveBut) : null,
                            negativeBut != null ? getResources().getString(negativeBut) : null, items, true);
                    dialog.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {

                }
            }
        });
    }

    public void showInternetError() {
        // A single OK button; the callback in AppUtils.onPositive is not cleared because a
        // positive button is passed.
        showDialogTwoButtons(R.string.checkinternettit, R.string.checkinternetmsg, R.string.ok, null);
    }

    public void showMainPages() {
        // Acts only with an account. The dialog is dismissed and loggingIn cleared at once; the
        // rest is posted: login and splash fragments are removed, the pager is shown and rebuilt,
        // the service is asked for the location and an LE scan, pedometer data is loaded, and the
        // Google client is dropped.
        if (AppUtils.account != null) {
            dismissDialog();
            loggingIn = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // close login fragment if necessary
                        Fragment existing = getSupportFragmentManager().findFragmentByTag("login");
                        if (existing != null) {
                            getSupportFragmentManager().beginTransaction().remove(existing).commit();
                        }
                        existing = getSupportFragmentManager().findFragmentByTag("splash");
                        if (existing != null) {
                            getSupportFragmentManager().beginTransaction().remove(existing).commit();
                        }

                        pager.setVisibility(View.VISIBLE);
                        refreshPager();
                        sendServiceAction("GET_LOCATION_WITH_ADDRESS", null, null, null);
                        sendServiceAction("START_LE_SCAN", null, null, null);
                        AppUtils.pedometerData = PedometerData.load(prefs);
                        if (apiClient != null) {
                            apiClient.disconnect();
                        }
                        apiClient = null;
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    private void showLoginError() {
        // Only a failure during sign-in without an account shows the error, so errors arriving
        // after a successful sign-in are ignored.
        if (loggingIn && AppUtils.account == null) {
            showDialogTwoButtons(R.string.error, R.string.login_fail_msg, R.string.ok, null);
            logout();
        }
    }

    public void dismissDialog() {
        // Posted to the handler. A dialog whose button callbacks are all null is closed and the
        // field cleared; see below for the other case.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    try {
                        // If any button callback is still set, the run returns early and leaves
                        // both the dialog and the field in place. Example: the login wait dialog,
                        // shown with no buttons, has all four callbacks cleared by
                        // showDialogTwoButtons, so it closes.
                        if (AppUtils.onPositive != null || AppUtils.onNegative != null || AppUtils.onPositive2 != null || AppUtils.onItemPicked != null) {
                            return;
                        }
                        dialog.dismiss();
                    } catch (Exception e) {

                    }
                }
                dialog = null;
            }
        });
    }


    /*************************************************************************************
     * Utility methods
     *************************************************************************************/

    private void initApp() {
        // A second instance started inside an existing task finishes at once.
        if (!isTaskRoot()) {
            finish();
        } else if (!initialized) {
            initialized = true;
            // load the preferences
            handler = new Handler();
            // handler already exists here because checkPlayServices posts its dialog through it.
            // When Play services are missing only that dialog appears, and prefs, the formats and
            // the pager stay unset.
            if (checkPlayServices()) {
                timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // The device's ANDROID_ID is stored in AppUtils and later sent with the logout
                // notice.
                AppUtils.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                prefs = getSharedPreferences("io.renlatra.tag.sferp", Context.MODE_PRIVATE);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;

                // setupPager comes after prefs and the formats are set because it may load the
                // stored account and show the main pages.
                setupPager();

                checkPlayServices();
                // The pedometer database helper is created once and the pedometer data loaded off
                // the main thread, the latter only when an account is already present.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (AppUtils.pedoDb == null) {
                                AppUtils.pedoDb = PedoDbHelper.getInstance(getApplicationContext());
                            }
                            if (AppUtils.account != null) {
                                AppUtils.pedometerData = PedometerData.load(prefs);
                            }
                        } catch (Exception e) {

                        }
                    }
                }).start();
            }
        }
    }

    private void exitApp() {
        // finish is posted so it runs after the current dialog callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private boolean checkPlayServices() {
        // When Play services are not available, the install button opens the store app, falling
        // back to the web page when no store app can take the intent, and then finishes; the close
        // button finishes too. Returns false whenever the dialog is shown.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            AppUtils.onPositive = new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.gms")));
                            }
                            exitApp();
                        }
                    });
                    return null;
                }
            };

            AppUtils.onNegative = new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    exitApp();
                    return null;
                }
            };
            showDialogTwoButtons(R.string.gms, R.string.gmsmsg, R.string.install, R.string.close);
            return false;
        }
        return true;
    }

    /**
     * Sends an action with optional tag and payload data to the background service.
     */
    private void sendServiceAction(String action, Integer tagId, String userToken, JSONObject data) {
        // Every request to the service goes through this broadcast action; setPackage limits
        // delivery to receivers in this app.
        Intent intent = new Intent("io.renlatra.YOKY_TAG_SERVICE");
        intent.setPackage(getPackageName());
        intent.putExtra("action", action);
        // FLAG_RECEIVER_FOREGROUND lets the receiver run at foreground priority.
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        if (tagId != null) {
            // The tag id travels as a decimal string; ActionReceiver parses the service's tag ids
            // from the same form. The payload goes as JSON text under "ydata".
            intent.putExtra("tagId", String.valueOf(tagId));
        }
        if (userToken != null) {
            intent.putExtra("userToken", userToken);
        }
        if (data != null) {
            intent.putExtra("ydata", data.toString());
        }
        sendBroadcast(intent);
    }

    /**
     * FragmentPagerAdapter keeps one fragment per position in the fragment manager;
     * instantiateItem returns the one already held or creates it through getItem, which the page
     * loops in this class rely on to reach each page.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged recreate all pages, so a
            // resorted or shortened tag list is never shown through stale pages.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions past the end of the tag list get the fragment for index 0. Example: with
            // no tags pageCount is 1, and page 0 is TagFragment.newInstance(0) with no tag behind
            // it.
            return position < AppUtils.account.tags.size() ? TagFragment.newInstance(position) : TagFragment.newInstance(0);
        }

        @Override
        public int getCount() {
            // Returns pageCount as last set by refreshPager, not the live tag count.
            return pageCount;
        }
    }

    /**
     * Raw Comparator, so compare casts both arguments to TagDevice before comparing names.
     */
    public static class TagComparator implements Comparator {
        /**
         * Examples: "Bag" against "Keys" is negative; null against "Keys" is Boolean.compare(true,
         * false) = 1; two unnamed tags compare as 0.
         */
        public int compareTagNames(TagDevice left, TagDevice right) {
            // a tag without a name sorts after the named ones
            return left.name != null && right.name != null ? left.name.compareTo(right.name) : Boolean.compare(left.name == null, right.name == null);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTagNames((TagDevice) lhs, (TagDevice) rhs);
        }
    }

    /********** Play services integration for building login clients **********/

    @Override
    public void onConnected(Bundle bundle) {
        // Acts only during sign-in without an account; both flags are cleared because the
        // connection has succeeded.
        if (loggingIn && AppUtils.account == null) {
            resolvingError = false;
            googleSignInRequested = false;
            // get the Google account details
            if (com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(apiClient) != null) {
                // The profile id and display name come from the Plus people API and the email from
                // the account API; they are posted as "loginWithOther", and the reply goes to
                // loginListener while the wait dialog is shown again.
                com.google.android.gms.plus.model.people.Person acct = com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(apiClient);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("signInType", "gp");
                    obj.put("signInUserId", acct.getId());
                    obj.put("name", acct.getDisplayName());
                    obj.put("email", com.google.android.gms.plus.Plus.AccountApi.getAccountName(apiClient));
                    obj.put("fun", "loginWithOther");
                    new JsonPostTask().execute(obj, getApplicationContext(), loginListener);
                    showDialogTwoButtons(R.string.login_wait_tit, R.string.login_wait_msg, null, null);
                } catch (Exception e) {
                    showLoginError();
                }
            } else {
                // Without a profile, the default account is cleared and the client disconnected
                // before the error is shown.
                apiClient.clearDefaultAccountAndReconnect();
                apiClient.disconnect();
                showLoginError();
            }
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects only while a sign-in is still in progress.
        if (loggingIn) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A resolution starts only for an explicit sign-in, when none is already open and the
        // result offers one; it returns through onActivityResult with request code 0.
        if (!resolvingError && googleSignInRequested && result.hasResolution()) {
            // let the user resolve the sign-in problem
            try {
                result.startResolutionForResult(this, 0);
                resolvingError = true;
            } catch (IntentSender.SendIntentException e) {
                resolvingError = false;
                apiClient.connect();
            }
        }
    }

    private com.google.android.gms.common.api.GoogleApiClient buildApiClient() {
        return new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(com.google.android.gms.plus.Plus.API)
                .addScope(new Scope("profile")).build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is shared by the Google resolution and the location settings screen from
        // showLocationOffDialog, so returning from either lands here. A result other than OK ends
        // the explicit sign-in; a reconnect happens only when a client exists and is not
        // connected.
        if (requestCode == 0) {
            if (resultCode != RESULT_OK) {
                googleSignInRequested = false;
            }
            resolvingError = false;
            if (apiClient != null && !apiClient.isConnected()) {
                apiClient.reconnect();
            }
        } else {
            // Every other request code goes to the Facebook callback manager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupFacebook() {
        try {
            // The SDK is initialized before the callback manager is created and the login callback
            // registered.
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(final LoginResult loginResult) {
                            // After 100 ms, and only while signing in without an account, the wait
                            // dialog is shown and the Graph "me" request is sent.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (loggingIn && AppUtils.account == null) {
                                            showDialogTwoButtons(R.string.login_wait_tit, R.string.login_wait_msg, null, null);
                                            // load the Graph API
                                            GraphRequest request = GraphRequest.newMeRequest(
                                                    loginResult.getAccessToken(),
                                                    new GraphRequest.GraphJSONObjectCallback() {
                                                        @Override
                                                        public void onCompleted(
                                                                JSONObject object,
                                                                GraphResponse response) {
                                                            // A Graph error gives the login error. A non-empty
                                                            // email is required; without one the email-required
                                                            // dialog is shown. The gcmId is added only when
                                                            // known.
                                                            if (response == null || response.getError() != null) {
                                                                showLoginError();
                                                            } else {
                                                                try {
                                                                    JSONObject obj = response.getJSONObject();
                                                                    JSONObject send = new JSONObject();
                                                                    if (obj.has("email") && obj.getString("email").length() >= 1) {
                                                                        send.put("signInType", "fb");
                                                                        send.put("signInUserId", obj.getString("id"));
                                                                        send.put("name", obj.getString("name"));
                                                                        send.put("email", obj.getString("email"));
                                                                        if (AppUtils.gcmId != null) {
                                                                            send.put("gcmId", AppUtils.gcmId);
                                                                        }
                                                                        send.put("fun", "loginWithOther");
                                                                        new JsonPostTask().execute(send, getApplicationContext(), loginListener);
                                                                    } else {
                                                                        showDialogTwoButtons(R.string.emailrequired, R.string.emailrequiredmsg,
                                                                                R.string.ok, null);
                                                                    }
                                                                } catch (Exception e) {
                                                                    showLoginError();
                                                                }
                                                            }
                                                        }
                                                    });
                                            // request the id, name and email fields
                                            Bundle bParams = new Bundle();
                                            // Only id, name and email are asked for, matching the
                                            // fields read in the callback above.
                                            bParams.putString("fields", "id,name,email");
                                            request.setParameters(bParams);
                                            request.executeAsync();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }, 100);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            // A Facebook error reaches showLoginError, which acts only while
                            // signing in without an account.
                            showLoginError();
                        }
                    });
            // The Google client is built here at start-up. When an account already exists, the
            // showMainPages run queued earlier in setupPager executes after this line and
            // disconnects and drops it again.
            apiClient = buildApiClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 101 is the location request from requestLocationPermission; a grant starts
            // location and scanning in the service and stores "yes" so later checks skip the
            // prompt.
            case 101:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendServiceAction("GET_LOCATION_WITH_ADDRESS", null, null, null);
                    sendServiceAction("START_LE_SCAN", null, null, null);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("gotLocationPermission", "yes");
                    editor.commit();
                    locationPermissionGranted = true;
                } else {
                    // A denial within 1000 ms of the request opens this app's details page in
                    // system settings; a slower one reruns checkLocationPermission, which shows
                    // the explanation dialog again. Example: a denial 300 ms after the request
                    // opens settings, one 4 s after shows the dialog.
                    if (new Date().getTime() - permissionRequestTime.getTime() < 1000) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        checkLocationPermission();
                    }
                }
                break;
            // Code 103 is the GET_ACCOUNTS request; a grant retries the Google sign-in on the
            // handler, and a denial does nothing.
            case 103:
                // If request is cancelled, the result array is empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loginWithGoogle();
                        }
                    });
                }
                break;
        }
    }

    private void setupPager() {
        // Wires the pager and adapter, then either shows the stored account's pages or the splash
        // screen, and finally sets up Facebook and Google sign-in.
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // With two or more tags, the page at position (the leftmost page visible during
                // the scroll) closes its panel and stops any search, scan or add search before the
                // user moves away.
                try {
                    if (AppUtils.account.tags.size() >= 2) {
                        TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, position);
                        if (fragment != null) {
                            if (fragment.isPanelOpen) {
                                fragment.togglePanel(false);
                            }
                            if (fragment.isFlashSearching) {
                                fragment.stopTagSearch();
                            }
                            if (fragment.isScanning) {
                                fragment.setScanning(false);
                            }
                            if (fragment.isAddSearching) {
                                fragment.stopAddSearch();
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        // A stored account shows the main pages at once; without one the activity enters sign-in
        // mode and shows the splash fragment.
        if (AppUtils.account == null) {
            AppUtils.account = UserAccount.load(getApplicationContext(), prefs);
            if (AppUtils.account == null) {
                loggingIn = true;
                showSplash();
            } else {
                showMainPages();
            }
        } else {
            showMainPages();
        }
        // Notifications are cleared on every setup, whether or not an account was found.
        sendServiceAction("REMOVE_NOTIFICATIONS", null, null, null);
        // initialize FB login/logout listeners
        setupFacebook();
    }

    private void showSplash() {
        // Any old splash and login fragments are removed so exactly one fresh splash fragment is
        // added.
        Fragment existing = getSupportFragmentManager().findFragmentByTag("splash");
        if (existing != null) {
            getSupportFragmentManager().beginTransaction().remove(existing).commit();
        }
        existing = getSupportFragmentManager().findFragmentByTag("login");
        if (existing != null) {
            getSupportFragmentManager().beginTransaction().remove(existing).commit();
        }
        SplashFragment fragment = new SplashFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.splashCon, fragment, "splash").commit();
    }

    /*************************************************************************************
     * BLE logic
     *************************************************************************************/

    private void startTracking() {
        // The receiver is registered before the service starts, so its replies can be received;
        // RESUME and START_LE_SCAN follow 100 ms later.
        registerActionReceiver();
        startService(new Intent(getApplicationContext(), LeService.class));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    sendServiceAction("RESUME", null, null, null);
                    sendServiceAction("START_LE_SCAN", null, null, null);
                } catch (Exception e) {
                }
            }
        }, 100);
    }

    /**
     * Guards against registering the receiver twice and against unregistering it when not
     * registered, which Android rejects with an exception.
     */
    private Boolean receiverRegistered = false;

    /*************************************************************************************
     * Intent handling logic
     *************************************************************************************/

    private void registerActionReceiver() {
        // The same receiver instance is reused across onStart/onStop cycles.
        if (!receiverRegistered) {
            if (actionReceiver == null) {
                actionReceiver = new ActionReceiver();
            }
            // The service's broadcasts are taken from this app alone, as LeService takes Main's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(actionReceiver, new IntentFilter("io.renlatra.YOKY_TAG"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(actionReceiver, new IntentFilter("io.renlatra.YOKY_TAG"));
            }
            receiverRegistered = true;
        }
    }

    private void unregisterActionReceiver() {
        // Clears the flag even when no receiver instance exists, so the next onStart registers
        // again.
        if (receiverRegistered) {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
            receiverRegistered = false;
        }
    }

    /**
     * Applies the service's broadcasts to the shared account and the tag pages on the main thread;
     * any exception ends the handling of that broadcast.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // GET_LOCATION_PERMISSION, BLE_ON, BLE_OFF and LOGIN are handled even without an
                // account; every later action requires one. A missing or non-numeric tagId extra
                // makes Integer.parseInt throw, so that broadcast is dropped.
                String action = intent.getStringExtra("action");
                if (action != null) {
                    // UPDATE_UI data is not merged into the tag: LeService changed this very TagDevice (one
                    // account in one process), and a snapshot arriving late would undo newer changes.
                    if (action.equals("GET_LOCATION_PERMISSION")) {
                        // The permission check is posted instead of run inside onReceive.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkLocationPermission();
                            }
                        });

                    } else if (action.equals("BLE_ON")) {
                        // BLE on: the flag is set and every page is told, whether or not it holds
                        // a tag.
                        bleEnabled = true;
                        if (AppUtils.account != null) {
                            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                if (fragment != null) {
                                    fragment.onBleStateChanged(true);
                                }
                            }
                        }
                    } else if (action.equals("BLE_OFF")) {
                        // BLE off: each page with a tag has its tag's status set to 0 before being
                        // told; updated records whether any such page existed.
                        bleEnabled = false;
                        boolean updated = false;
                        if (AppUtils.account != null) {
                            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                if (fragment != null && fragment.tag != null) {
                                    fragment.tag.status = 0;
                                    fragment.onBleStateChanged(false);
                                    updated = true;
                                }
                            }
                        }
                        if (!updated) {
                            // no tag page was updated, so update the first (empty) page
                            TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, 0);
                            fragment.onBleStateChanged(false);
                        }
                    } else if (action.equals("LOGIN")) {
                        // The account is rebuilt from the stored "user" preference; if none is
                        // stored, showMainPages does nothing.
                        loggingIn = true;
                        String user = prefs.getString("user", null);
                        if (user != null) {
                            AppUtils.account = UserAccount.fromJson(new JSONObject(user), getApplicationContext());
                        }
                        showMainPages();
                    }
                    if (AppUtils.account != null) {
                        // Brings the account's tag list in line with the service's list in
                        // "ydata": matching tags are updated in place, new ones appended, and tags
                        // absent from the list removed, before the pager is rebuilt.
                        if (action.equals("RESET_PAGER")) {
                            // The tag count is taken before the merge so a drop from one tag to
                            // none can be detected below.
                            int oldCount = AppUtils.account.tags.size();
                            if (intent.hasExtra("ydata")) {
                                JSONArray arr = new JSONArray(intent.getStringExtra("ydata"));
                                for (int arrIndex = 0; arrIndex < arr.length(); arrIndex++) {
                                    TagDevice tag = new TagDevice();
                                    tag.updateFromJson(arr.getJSONObject(arrIndex));

                                    if (tag != null) {
                                        // see if this is an existing tag
                                        boolean updated = false;
                                        for (int tagIndex = 0; tagIndex < AppUtils.account.tags.size(); tagIndex++) {
                                            TagDevice existing = AppUtils.account.tags.get(tagIndex);
                                            if (existing != null && existing.tagId == tag.tagId && existing.userToken.equals(tag.userToken)) {
                                                // get the params to update the tag
                                                existing.updateFromJson(arr.getJSONObject(arrIndex));
                                                updated = true;
                                                break;
                                            }
                                        }
                                        if (!updated) {
                                            AppUtils.account.tags.add(tag);
                                        }
                                    }
                                }
                                // Example: tags [A, B, C] with a list [B, D] become [A, B, C, D]
                                // after the merge and [B, D] after this pass; stepping tagIndex
                                // back after a removal keeps the next tag from being skipped.
                                for (int tagIndex = 0; tagIndex < AppUtils.account.tags.size(); tagIndex++) {
                                    TagDevice tag = AppUtils.account.tags.get(tagIndex);
                                    boolean keep = false;
                                    for (int arrIndex = 0; arrIndex < arr.length(); arrIndex++) {
                                        TagDevice rec = TagDevice.fromJson(arr.getJSONObject(arrIndex));
                                        if (rec != null && rec.tagId == tag.tagId && rec.userToken.equals(tag.userToken)) {
                                            keep = true;
                                        }
                                    }
                                    if (!keep) {
                                        AppUtils.account.tags.remove(tagIndex--);
                                    }
                                }
                            }
                            // Only a drop from exactly one tag to none sets the flag for
                            // refreshPager.
                            if (AppUtils.account.tags.size() == 0 && oldCount == 1) {
                                tagsWereEmpty = true;
                            }
                            // An open map tab is refreshed in place rather than reopened.
                            if (settingsVisible && settingsTab.equals("map")) {
                                MapFragment fragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("set");
                                fragment.refreshMap();
                            }
                            refreshPager();
                        } else if (action.equals("CONNECTION_CHANGE")) {
                            // CONNECTION_CHANGE: the first page matching the tag id and token gets
                            // its tag's status from "ydata" and is resynced.
                            Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                            String userToken = intent.getStringExtra("userToken");
                            if (tagId != null && userToken != null) {
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                    if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                        // The jump uses the status stored before the new one is
                                        // applied: the pager moves only when that status is 0, BLE
                                        // is on, and the page is not already shown.
                                        if (pager.getCurrentItem() != pageIndex && bleEnabled && fragment.tag != null && fragment.tag.status == 0) {
                                            // only navigate to the fragment if the BLE on a phone device is "ON"
                                            pager.setCurrentItem(pageIndex, true);
                                        }
                                        JSONObject obj = new JSONObject(intent.getStringExtra("ydata"));
                                        fragment.tag.status = obj.getInt("status");
                                        fragment.syncTagState();
                                        break;
                                    }
                                }
                            }
                        } else if (action.equals("RSSI_CHANGE")) {
                            // RSSI_CHANGE: the raw and display RSSI and the update time are copied
                            // into the first matching page's tag, and its signal view is updated.
                            Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                            String userToken = intent.getStringExtra("userToken");
                            if (tagId != null && userToken != null) {
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                    if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                        JSONObject obj = new JSONObject(intent.getStringExtra("ydata"));
                                        fragment.tag.rawRssi = obj.getInt("rawRssi");
                                        fragment.tag.rssi = obj.getInt("rssi");
                                        // The time must match timestampFormat; any other format
                                        // throws and the update is dropped.
                                        fragment.tag.lastRssiAt = timestampFormat.parse(obj.getString("lastRssiUpdate"));
                                        fragment.updateSignal();
                                        break;
                                    }
                                }
                            }
                        } else if (action.equals("TAG_SEARCHING")) {
                            // TAG_SEARCHING: on the current page the add search starts at once;
                            // otherwise the pager scrolls there and the search starts 600 ms
                            // later.
                            Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                            String userToken = intent.getStringExtra("userToken");
                            if (tagId != null && userToken != null) {
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    final TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                    if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                        if (pager.getCurrentItem() == pageIndex) {
                                            fragment.startAddSearch();
                                        } else {
                                            pager.setCurrentItem(pageIndex, true);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        fragment.startAddSearch();
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            }, 600);
                                        }
                                        break;
                                    }
                                }
                            }
                        } else if (action.equals("SHOW_SAFE_LOC_MSG")) {
                            // The safe-location notice is shown directly, without the
                            // scheduleLocationChecks conditions.
                            showTooManyAlertsDialog();
                        } else if (action.equals("UPDATE_UI")) {
                            // Without a parsable tagId, tagId stays -1 and every page is
                            // refreshed; with one, only the first matching page is.
                            Integer tagId = -1;
                            String userToken = "";
                            try {
                                tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                                userToken = intent.getStringExtra("userToken");
                            } catch (Exception e) {

                            }
                            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                if (fragment != null && (tagId == -1 || (fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)))) {
                                    fragment.refreshUi();
                                    // without a tag id every page is refreshed
                                    if (tagId != -1) break;
                                }
                            }
                        } else if (action.equals("GET_NAME")) {
                            // GET_NAME: the matching page shows its name dialog, after a scroll
                            // and a 600 ms delay when it is not the current page.
                            final Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                            final String userToken = intent.getStringExtra("userToken");
                            if (tagId != null && userToken != null) {
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    final TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                    if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                        if (pager.getCurrentItem() != pageIndex) {
                                            pager.setCurrentItem(pageIndex, true);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        fragment.showNameDialog();
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            }, 600);
                                        } else {
                                            fragment.showNameDialog();
                                        }
                                        break;
                                    }
                                }
                            }
                        } else if (action.equals("NEW_SHARE_REQUEST")) {
                            // LeService has added the request to this same account.
                            showShareRequest();
                        } else if (action.equals("ON_REJECT_SHARE")) {
                            // ON_REJECT_SHARE: every page whose tag matches posts a "sharing
                            // declined" dialog; the first matching page with an open panel closes
                            // it and ends the loop.
                            Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                            String userToken = intent.getStringExtra("userToken");
                            if (tagId != null && userToken != null) {
                                JSONObject obj = new JSONObject(intent.getStringExtra("ydata"));
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                    final TagDevice tag = fragment.tag;
                                    // LeService has already removed the entry (by tagId) from this same account.
                                    if (tag != null && tag.tagId == tagId && tag.userToken.equals(userToken)) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (dialog != null)
                                                            dialog.dismiss();
                                                        // The decliner is named by "name" when present and
                                                        // non-empty, otherwise by "email".
                                                        String email = (obj.has("name") && obj.getString("name").length() > 0) ? obj.getString("name") : obj.getString("email");
                                                        String msg = email + " " + getResources().getString(R.string.sharingdeclinedtxt) + " " + tag.name;
                                                        dialog = InfoDialog.newInstance(getResources().getString(R.string.sharingdeclined), msg,
                                                                getResources().getString(R.string.ok), null);
                                                        dialog.show(getSupportFragmentManager(), "dialog");
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            });
                                    }
                                    if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                        if (fragment.isPanelOpen) {
                                            fragment.togglePanel(false);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (action.equals("STOP_SHARING_CONFIRMATION")) {
                            // STOP_SHARING_CONFIRMATION: on the first matching page, the
                            // sharedWith entries whose "email" equals the one in "ydata" are
                            // removed, the panel is closed and a dialog names the tag and the
                            // person.
                            Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                            String userToken = intent.getStringExtra("userToken");
                            JSONObject obj = new JSONObject(intent.getStringExtra("ydata"));
                            if (tagId != null && userToken != null) {
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                    if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                        // Stepping tIndex back after a removal keeps adjacent
                                        // duplicates from being skipped.
                                        for (int tIndex = 0; tIndex < fragment.tag.sharedWith.size(); tIndex++) {
                                            if (fragment.tag.sharedWith.get(tIndex).getString("email").equals(obj.getString("email"))) {
                                                fragment.tag.sharedWith.remove(tIndex--);
                                            }
                                        }
                                        fragment.closePanel();
                                        String name = fragment.tag.name;
                                        // Here "name" is used whenever the key exists, even when
                                        // its value is empty.
                                        String email = obj.has("name") ? obj.getString("name") : obj.getString("email");
                                        String msg = name + " " + getResources().getString(R.string.nolongershared) + " " + email;
                                        if (dialog != null) {
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception e) {

                                            }
                                        }
                                        dialog = InfoDialog.newInstance(getResources().getString(R.string.sharingstopped), msg,
                                                getResources().getString(R.string.ok), null);
                                        dialog.show(getSupportFragmentManager(), "dialog");
                                        break;
                                    }
                                }
                            }
                        } else if (action.equals("PEDO_DATA_CHANGED")) {
                            // PEDO_DATA_CHANGED: the merge starts on a background thread, and the
                            // matching tag's mode panel is reopened without waiting for it, only
                            // when that tag is in mode 2.
                            JSONObject obj = new JSONObject(intent.getStringExtra("ydata"));

                            if (obj != null) {
                                applyPedometerData(obj);
                                Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                                String userToken = intent.getStringExtra("userToken");
                                if (tagId != null && userToken != null) {
                                    for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                        TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                        if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken) && fragment.tag.mode == 2) {
                                            fragment.reopenModePanel();
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (action.equals("STOP_TAG_SEARCH")) {
                            // STOP_TAG_SEARCH ends the add search on the first matching page.
                            Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                            String userToken = intent.getStringExtra("userToken");
                            if (tagId != null && userToken != null) {
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                    if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                        fragment.stopAddSearch();
                                        break;
                                    }
                                }
                            }
                        } else if (action.equals("STOP_SEARCH")) {
                            // STOP_SEARCH ends the tag search on the first matching page.
                            Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                            String userToken = intent.getStringExtra("userToken");
                            if (tagId != null && userToken != null) {
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                    if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                        fragment.stopTagSearch();
                                        break;
                                    }
                                }
                            }
                        } else if (action.equals("UPDATE_CURLOC")) {
                            // The text "null" stands for no location; only pages that hold a tag
                            // are refreshed.
                            currentLocationName = intent.getStringExtra("ydata");
                            if (currentLocationName.equals("null")) {
                                currentLocationName = null;
                            }
                            // update all values for location
                            for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                if (fragment != null && fragment.tag != null) {
                                    fragment.refreshUi();
                                }
                            }
                        } else if (action.equals("RESUME_FROM_SERVICE")) {
                            // RESUME_FROM_SERVICE: the service's full state replaces BLE and
                            // location flags, the location name, the tags, the share requests and
                            // optionally the pedometer data.
                            JSONObject obj = new JSONObject(intent.getStringExtra("ydata"));
                            bleEnabled = obj.getBoolean("isReady");
                            locationEnabled = obj.getBoolean("isLocationEnabled");
                            currentLocationName = obj.getString("currentLocName");
                            if (currentLocationName.equals("null")) {
                                currentLocationName = null;
                            }
                            // Tags are merged as in RESET_PAGER, but nothing is removed; newTag
                            // records whether any tag was appended.
                            JSONArray arr = obj.getJSONArray("arr");
                            boolean newTag = false;
                            for (int arrIndex = 0; arrIndex < arr.length(); arrIndex++) {
                                TagDevice tag = new TagDevice();
                                tag.updateFromJson(arr.getJSONObject(arrIndex));

                                if (tag != null) {
                                    // see if this is an existing tag
                                    boolean updated = false;
                                    for (int tagIndex = 0; tagIndex < AppUtils.account.tags.size(); tagIndex++) {
                                        TagDevice existing = AppUtils.account.tags.get(tagIndex);
                                        if (existing != null && existing.tagId == tag.tagId && existing.userToken.equals(tag.userToken)) {
                                            // get the params to update the tag
                                            existing.updateFromJson(arr.getJSONObject(arrIndex));
                                            updated = true;
                                            break;
                                        }
                                    }
                                    if (!updated) {
                                        newTag = true;
                                        AppUtils.account.tags.add(tag);
                                    }
                                }
                            }
                            // The share requests are replaced by the service's list rather than
                            // merged; entries that fail to parse are skipped.
                            JSONArray shareRequests = obj.getJSONArray("shareRequests");
                            AppUtils.account.shareRequests = new ArrayList<SharedTag>();
                            for (int i = 0; i < shareRequests.length(); i++) {
                                SharedTag shared = SharedTag.fromJson(shareRequests.getJSONObject(i));
                                if (shared != null) {
                                    AppUtils.account.shareRequests.add(shared);
                                }
                            }
                            if (obj.has("pedometer")) {
                                applyPedometerData(obj.getJSONObject("pedometer"));
                            }
                            // The pager is rebuilt only when a new tag appeared; otherwise the
                            // existing pages resume, and either way the RESUME polling stops.
                            refreshTags(newTag);

                            // BLE error occurred multiple times, need to show a dialog for this
                            if (obj.has("bleRestartCount") && obj.getInt("bleRestartCount") == 5) {
                                showDialogTwoButtons(R.string.bleerror, R.string.bleerrormsg, R.string.ok,
                                        null);
                            }
                        } else if (action.equals("CONNECTING_TAG")) {
                            // CONNECTING_TAG: the first matching page is marked as connecting and
                            // refreshed.
                            Integer tagId = Integer.parseInt(intent.getStringExtra("tagId"));
                            String userToken = intent.getStringExtra("userToken");
                            if (tagId != null && userToken != null) {
                                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, pageIndex);
                                    if (fragment != null && fragment.tag != null && fragment.tag.tagId == tagId && fragment.tag.userToken.equals(userToken)) {
                                        fragment.isConnecting = true;
                                        fragment.refreshUi();
                                        break;
                                    }
                                }
                                // With a single page, page 0 is marked too, whether or not its tag
                                // matched.
                                if (pageCount == 1) {
                                    TagFragment fragment = (TagFragment) pagerAdapter.instantiateItem(pager, 0);
                                    fragment.isConnecting = true;
                                    fragment.refreshUi();
                                }
                            }
                        } else if (action.equals("ON_STOP_SHARING")) {
                            // ON_STOP_SHARING: "ydata" holds the whole message text, shown as is
                            // after any open dialog is dismissed.
                            String msg = intent.getStringExtra("ydata");
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {

                                }
                            }
                            dialog = InfoDialog.newInstance(getResources().getString(R.string.sharingstopped), msg,
                                    getResources().getString(R.string.ok), null);
                            dialog.show(getSupportFragmentManager(), "dialog");
                        } else if (action.equals("SHARING_DECLINED")) {
                            // SHARING_DECLINED: the message in "ydata" is also shown as is.
                            String msg = intent.getStringExtra("ydata");
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {

                                }
                            }
                            dialog = InfoDialog.newInstance(getResources().getString(R.string.sharingdeclined), msg,
                                    getResources().getString(R.string.ok), null);
                            dialog.show(getSupportFragmentManager(), "dialog");
                        } else if (action.equals("BLE_RESTART_ERROR")) {
                            // show a dialog when multiple BLE failures have taken place
                            showDialogTwoButtons(R.string.bleerror, R.string.bleerrormsg, R.string.ok, null);
                        } else if (action.equals("LOCATION_STATUS_CHANGED")) {
                            // "yes" enables location and any other value disables it; a missing
                            // extra throws and the broadcast is dropped.
                            locationEnabled = intent.getStringExtra("ydata").equals("yes");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void applyPedometerData(final JSONObject obj) {
        // Runs on its own thread, so callers continue before the data is applied.
        // AppUtils.pedometerData must already be loaded; otherwise the exception is printed and
        // nothing is applied.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each setting is overwritten only when its key is present; absent keys keep
                    // their current value.
                    if (obj.has("height")) {
                        AppUtils.pedometerData.height = obj.getInt("height");
                    }
                    if (obj.has("weight")) {
                        AppUtils.pedometerData.weight = obj.getInt("weight");
                    }
                    if (obj.has("note1")) {
                        AppUtils.pedometerData.reminderStart = timestampFormat.parse(obj.getString("note1"));
                    }
                    if (obj.has("note2")) {
                        AppUtils.pedometerData.reminderEnd = timestampFormat.parse(obj.getString("note2"));
                    }
                    if (obj.has("autoTarget")) {
                        AppUtils.pedometerData.autoTarget = obj.getInt("autoTarget");
                    }
                    // Day entries are merged by date; entries that fail to parse are skipped.
                    if (obj.has("pedoEntries")) {
                        JSONArray arr = obj.getJSONArray("pedoEntries");
                        for (int i = 0; i < arr.length(); i++) {
                            DayStats dayStats = DayStats.fromJson(arr.getJSONObject(i));
                            if (dayStats != null) {
                                // Example: an entry for a date already in the list is copied into
                                // the existing DayStats, while an entry for a new date is appended
                                // to dayList.
                                DayStats existing = AppUtils.pedometerData.dayFor(dayStats.date);
                                if (existing != null) {
                                    existing.copyFrom(dayStats);
                                } else {
                                    AppUtils.pedometerData.dayList.add(dayStats);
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
