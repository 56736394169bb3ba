/*
 * Drives the whole app under Robolectric through an AppHarness to check sharing, reports of other
 * users' tags, logout and social sign-in end to end against the harness's HTTP server. Accounts
 * are first made on that server by posting its JSON functions directly in user(). phone() then
 * swaps users on the one emulated device: it ends the running app, keeps its shared preferences in
 * the phones map under the user's e-mail, and starts the app with the other user's saved data.
 * Tests alternate phones and use h.until to wait for server-relayed news to surface as dialogs.
 * Dialogs are compared as "title|message" strings, built by dialog() and read by h.dialogText() or
 * shareDialog().
 */
package io.renlatra.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;

import io.renlatra.tag.device.StandInTag;
import io.renlatra.tag.model.TagDevice;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * J24-J27 sharing, J28 crowd GPS, J29 shared-tag places, J31 log out, J5/J6 Facebook and Google sign-in.
 * Two users have two phones: the app is ended and started again with the other user's saved data.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    /**
     * The e-mails also become each phone's ANDROID_ID in phone(). PLACE is the location text
     * expected on the server and on the page after seen() reports fixes at 51.5, -0.12; its three
     * parts repeat that place at three precisions.
     */
    static final String ANN = "ann@example.org", BOB = "bob@example.org", PLACE = "Street 51.500 -0.120, District 51.50 -0.12, Town 51.5 -0.1";
    AppHarness h;
    Main m;
    /**
     * Each user's preferences as they were when that user's app was last ended; an entry tells
     * phone() that the user has signed in before.
     */
    final Map<String, Map<String, ?>> phones = new HashMap<>();
    /**
     * E-mail of the user whose app is running, null until the first phone() call.
     */
    String onPhone;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
        h.battery(0); // on battery, as phones have a battery state
        // The Play-services stand-in keeps its location listeners in statics, which outlive a test under Robolectric.
        Object provider = ReflectionHelpers.getStaticField(LocationServices.class, "PROVIDER");
        ((List<?>) ReflectionHelpers.getField(provider, "listeners")).clear();
        // The flag is reset along with the list, so the provider begins each test as on a fresh
        // process.
        ReflectionHelpers.setField(provider, "listening", false);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so one test's app never runs
        // into the next.
        h.stop();
    }

    @Test
    public void shareByEmailThenStopSharingIsConfirmedByTheRecipient() throws Exception {
        // Both accounts exist on the server before either phone starts: ANN owns Keys with id 7,
        // BOB owns Bike with id 3.
        user(ANN, "Keys", 7);
        user(BOB, "Bike", 3);
        phone(ANN);
        openShareTab("Keys");
        // Three shares, three outcomes: sharing with yourself is refused, an address with no
        // account gets an e-mail invitation, and an existing account is shared with.
        assertEquals(dialog(R.string.selfsharetit, R.string.selfsharemsg), share(ANN));
        assertEquals(dialog(R.string.emailsent, R.string.startsharetagemail), share("nobody@example.org"));
        assertEquals(dialog(R.string.shared, R.string.sharedmsg), share(BOB));
        // The recipient's row shows the part of the address before the "@".
        assertEquals("bob", rowText(0));
        // Sharing again with the same address is caught as a duplicate before anything is shared
        // twice.
        openAddRow();
        EditText email = (EditText) dialogView("dialog", R.id.info_input);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType()); // an e-mail keyboard
        email.setText(BOB);
        h.tapDialog(R.id.positiveBtn);
        assertEquals(dialog(R.string.alreadyshared, R.string.alreadysharedmsg), h.dialogText());
        h.tapDialog(R.id.negativeBtn);

        phone(BOB);
        accept("Keys");
        phone(ANN);
        openShareTab("Keys");
        openRow(0);
        h.tapDialog(R.id.positiveBtn);
        // Stopping is only posted as a request; the tag stays on BOB's phone until his app takes
        // the message in.
        assertEquals(dialog(R.string.requestposted, R.string.stopsharingpost), answer());

        phone(BOB);
        // The expected text is the sharingstopped title, then "|ann ", the hasstoppedsharing text
        // and the tag name.
        h.until("the owner's stop reaches bob", () -> (h.text(R.string.sharingstopped) + "|ann " + h.text(R.string.hasstoppedsharing) + " Keys").equals(h.dialogText()));
        // Of BOB's two tags only his own Bike is left.
        assertEquals(1, AppUtils.account.tags.size());
        // optJSONArray gives null once the key is gone, which here means BOB's phone has confirmed
        // the stop to the server.
        h.until("bob's confirmation is sent", () -> h.server.account(ANN).optJSONArray("yokyList").optJSONObject(0).optJSONArray("sharedWith") == null);

        phone(ANN);
        h.until("the confirmation reaches ann", () -> (h.text(R.string.sharingstopped) + "|Keys " + h.text(R.string.nolongershared) + " bob").equals(h.dialogText()));
        assertTrue(AppUtils.account.tags.get(0).sharedWith.isEmpty());
    }

    @Test
    public void aShareRequestIsAcceptedAsASharedPageAndARejectionReachesTheOwner() throws Exception {
        user(ANN, "Keys", 7, "Bag", 8);
        user(BOB, "Bike", 3);
        // Starting BOB's phone first stores his signed-in preferences, so his return later
        // restores them instead of signing in afresh.
        phone(BOB);
        phone(ANN);
        openShareTab("Bag");
        share(BOB);
        h.tapDialog(R.id.positiveBtn);
        ((View) page("Bag").findViewById(R.id.barSetting).getParent()).performClick();
        // Leaves Bag's settings before Keys is shared too, so BOB has two requests waiting, one
        // accepted and one rejected below.
        page("Bag").findViewById(R.id.nextBtn).performClick();
        h.idle(1000);
        openShareTab("Keys");
        assertEquals(dialog(R.string.shared, R.string.sharedmsg), share(BOB));

        phone(BOB);
        accept("Bag");
        // After Bag is accepted, only the request for Keys remains in BOB's account.
        assertEquals(1, AppUtils.account.shareRequests.size());
        // The remaining request is awaited only after the app is left and resumed.
        leaveAndReturn();
        h.until("the next request", () -> (h.text(R.string.sharerequest) + "|ann " + h.text(R.string.wantstoshare) + " Keys").equals(shareDialog()));
        tapShare(R.id.negativeBtn);
        // Rejecting removes the shareRequests key from BOB's server account.
        h.until("the server knows", () -> h.server.account(BOB).optJSONArray("shareRequests") == null);

        phone(ANN);
        h.until("the rejection reaches ann", () -> (h.text(R.string.sharingdeclined) + "|bob " + h.text(R.string.sharingdeclinedtxt) + " Keys").equals(h.dialogText()));
        assertTrue(tag("Keys").sharedWith.isEmpty());
        // Only Keys lost its recipient; Bag stays shared with one.
        assertEquals(1, tag("Bag").sharedWith.size());
    }

    @Test
    public void theRecipientStopsUsingASharedTagAndTheOwnerIsTold() throws Exception {
        user(ANN, "Keys", 7);
        user(BOB, "Bike", 3);
        // sharedWithBob leaves BOB's phone running, so these settings are of his copy of the
        // shared tag.
        sharedWithBob("Keys");
        openSettings("Keys");
        assertEquals(h.text(R.string.sharedwithyou) + " ann", ((TextView) m.findViewById(R.id.disown)).getText().toString());
        ConnectivityManager cm = h.app.getSystemService(ConnectivityManager.class);
        // Kept to bring the network back once the offline case is checked.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // offline, the stop is refused with a message and the tag stays
        m.findViewById(R.id.disownCon).performClick();
        h.idle(500);
        // This tap confirms the stop; with no network the answer is the checkinternet dialog.
        h.tapDialog(R.id.positiveBtn);
        assertEquals(dialog(R.string.checkinternettit, R.string.checkinternetmsg), answer());
        h.tapDialog(R.id.positiveBtn);
        // BOB's copy of Keys is still there next to his Bike.
        assertEquals(2, AppUtils.account.tags.size());
        shadowOf(cm).setActiveNetworkInfo(online);
        m.findViewById(R.id.disownCon).performClick();
        h.idle(500);
        assertEquals(dialog(R.string.stopusingtag, R.string.stopusingtagmsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        assertEquals(dialog(R.string.sharingstopped, R.string.sharingstoppedmsg), answer());
        // Bike is left once the page and the tag are gone.
        h.until("the page gone", () -> page("Keys") == null && AppUtils.account.tags.size() == 1);

        phone(ANN);
        h.until("ann is told", () -> (h.text(R.string.sharingdeclined) + "|bob " + h.text(R.string.hasstoppedusing) + " Keys").equals(h.dialogText()));
        assertTrue(tag("Keys").sharedWith.isEmpty());
    }

    @Test
    public void disowningATagFreesItAndDeletingOneWithRecipientsTellsThem() throws Exception {
        // ANN's token lets the tag's adverts be recognised as hers.
        String annToken = user(ANN, "Keys", 7, "Bag", 8).getString("userToken");
        user(BOB, "Bike", 3);
        sharedWithBob("Keys");
        phone(ANN);
        StandInTag bag = new StandInTag(address(8));
        bag.mode = 1;
        // Repeats adverts and location fixes until ANN's phone shows Bag with status 1.
        seen(bag, annToken, 8, "ann's bag connected", () -> tag("Bag").status == 1);
        openSettings("Bag");
        m.findViewById(R.id.disownCon).performClick();
        h.idle(500);
        // With Bag connected, the disown asks for confirmation.
        assertEquals(dialog(R.string.confirmdisown, R.string.confirmdisownmsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        h.until("the bag freed and gone", () -> tag("Bag") == null && page("Bag") == null);
        assertEquals(6, bag.written().get(bag.written().size() - 1)[0]); // the frame that frees the tag

        // Keys was never heard by this phone in this test, so the notconnected dialog is shown and
        // confirming still deletes it.
        openSettings("Keys");
        m.findViewById(R.id.disownCon).performClick();
        h.idle(500);
        assertEquals(dialog(R.string.notconnected, R.string.notconnectedmsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        h.until("keys deleted", () -> tag("Keys") == null && page("Keys") == null);
        // Both tags removed leaves ANN's server list empty.
        h.until("the server's copy", () -> h.server.account(ANN).optJSONArray("yokyList").length() == 0);

        phone(BOB);
        // BOB learns of the delete with the same text as a stop of sharing.
        h.until("bob is told", () -> (h.text(R.string.sharingstopped) + "|ann " + h.text(R.string.hasstoppedsharing) + " Keys").equals(h.dialogText()));
        assertNull(tag("Keys"));
    }

    @Test
    public void anotherPhoneSeeingMyTagMovesItsLastPlaceThere() throws Exception {
        String annToken = user(ANN, "Keys", 7).getString("userToken");
        user(BOB, "Bike", 3);
        phone(BOB);
        openSettings("Bike");
        // BOB turns on reporting of other tags from his Bike's settings and confirms it.
        m.findViewById(R.id.crowdgpscon).performClick();
        h.idle(500);
        h.tapDialog(R.id.positiveBtn);
        StandInTag keys = new StandInTag(address(7));
        keys.mode = 1;
        // BOB's phone has no share of ANN's tag, yet her server copy gets PLACE as its last place.
        seen(keys, annToken, 7, "bob's phone reports ann's tag", () -> PLACE.equals(serverTag(ANN, 7).optString("llAddress")));
        // Reporting another user's tag does not connect to it.
        assertFalse(keys.isConnected());

        phone(ANN);
        h.until("ann's page shows where it was seen", () -> PLACE.equals(text(page("Keys"), R.id.tagLocation)));
        // The latitude 51.5 given to fix() by seen() becomes ANN's last latitude for Keys.
        assertEquals(51.5, tag("Keys").lastLatitude, 1e-9);
    }

    @Test
    public void aSharedTagsPlaceSeenByOneSideReachesTheOther() throws Exception {
        String annToken = user(ANN, "Keys", 7).getString("userToken");
        user(BOB, "Bike", 3);
        sharedWithBob("Keys");
        StandInTag keys = new StandInTag(address(7));
        keys.mode = 1;
        // As a recipient, BOB's phone does connect, and the owner's server copy reads "Connected
        // to bob".
        seen(keys, annToken, 7, "bob's phone connects ann's tag and tells", () -> keys.isConnected()
                && "Connected to bob".equals(serverTag(ANN, 7).optString("llAddress")));

        phone(ANN);
        h.until("ann's page shows it", () -> "Connected to bob".equals(text(page("Keys"), R.id.tagLocation)));
        // The roles swap: ANN's phone connects, and BOB's server copy of tag 7 reads "Connected to
        // ann".
        seen(keys, annToken, 7, "ann's phone connects it and tells", () -> tag("Keys").status == 1
                && "Connected to ann".equals(serverTag(BOB, 7).optString("llAddress")));

        phone(BOB);
        h.until("bob's page shows it", () -> "Connected to ann".equals(text(page("Keys"), R.id.tagLocation)));
    }

    @Test
    public void logoutGoesBackToTheSplashForgetsTheAccountAndSigningInAgainRestoresIt() throws Exception {
        user(ANN, "Keys", 7);
        phone(ANN);
        openSettings("Keys");
        m.findViewById(R.id.logoutCon).performClick();
        h.idle(500);
        assertEquals(dialog(R.string.confirmlogout, R.string.confirmlogoutmsg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        // The app's preferences file; its "user" key holds the signed-in account JSON.
        SharedPreferences prefs = h.app.getSharedPreferences("io.renlatra.tag.sferp", 0);
        h.until("the splash and no account", () -> m.getSupportFragmentManager().findFragmentByTag("splash") != null
                && AppUtils.account == null && !prefs.contains("user"));
        // The tag pages are hidden behind the splash.
        assertEquals(View.GONE, m.findViewById(R.id.pager).getVisibility());
        // The server has forgotten this phone: a second logout from it is refused.
        assertEquals("fail", post(new JSONObject().put("fun", "logout").put("gidaUserId", h.server.account(ANN).get("gidaUserId"))
                .put("androidId", ANN)).getString("result"));

        // The splash runs before Get Started is tapped, as in loginScreen().
        h.idle(5000);
        m.findViewById(R.id.getStarted).performClick();
        h.idle(1000);
        ((EditText) m.findViewById(R.id.emailInp)).setText(ANN);
        ((EditText) m.findViewById(R.id.pwInp)).setText(h.server.outbox(ANN).get(0));
        m.findViewById(R.id.loginDoneBtn).performClick();
        h.until("the restored tag page", () -> page("Keys") != null && m.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
    }

    @Test
    public void facebookSignInOpensThePagesAndWithoutAnAccountStaysOnLogin() throws Exception {
        // With no Facebook account on the device the tap signs nobody in, shows no dialog and
        // stays on the login screen.
        loginScreen();
        m.findViewById(R.id.fbBtn).performClick();
        h.idle(1000);
        assertNull(AppUtils.account);
        assertNull(h.dialogText());
        assertTrue(m.getSupportFragmentManager().findFragmentByTag("login").isVisible());

        // A device account of this type is what lets the second tap succeed.
        shadowOf(AccountManager.get(h.app)).addAccount(new Account("fay@example.org", "com.facebook.auth.login"));
        m.findViewById(R.id.fbBtn).performClick();
        h.until("the tag pages", () -> AppUtils.account != null && m.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        // The sign-in type is kept both in the app's account and on the server.
        assertEquals("fb", AppUtils.account.signInType);
        assertEquals("fb", h.server.account("fay@example.org").getString("signInType"));
    }

    @Test
    public void googleSignInOpensThePagesAndWithoutAnAccountSignsNobodyIn() throws Exception {
        // Granted first so the device's accounts can be read; the first tap then finds none.
        shadowOf(h.app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        loginScreen();
        m.findViewById(R.id.gpBtn).performClick();
        h.idle(1000);
        // No account: nobody is signed in (Main acts only on a failure with a resolution, so its wait dialog stays).
        assertNull(AppUtils.account);
        assertNull(h.server.account("gus@example.org"));

        shadowOf(AccountManager.get(h.app)).addAccount(new Account("gus@example.org", "com.google"));
        m.findViewById(R.id.gpBtn).performClick();
        h.until("the tag pages", () -> AppUtils.account != null && m.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        assertEquals("gp", h.server.account("gus@example.org").getString("signInType"));
        // The login screen is removed once the pages open.
        assertNull(m.getSupportFragmentManager().findFragmentByTag("login"));

        // Logged out from the empty page's add dialog, one tap on the Google button signs in again.
        m.findViewById(R.id.topAdd).performClick();
        h.idle(500);
        // The negative button of the empty page's add dialog is the logout here.
        h.tapDialog(R.id.negativeBtn);
        SharedPreferences prefs = h.app.getSharedPreferences("io.renlatra.tag.sferp", 0);
        h.until("the splash and no account", () -> m.getSupportFragmentManager().findFragmentByTag("splash") != null
                && AppUtils.account == null && !prefs.contains("user"));
        // No e-mail or password is typed this time: a Google account on the device is enough.
        h.idle(5000);
        m.findViewById(R.id.getStarted).performClick();
        h.idle(1000);
        m.findViewById(R.id.gpBtn).performClick();
        h.until("the tag pages again", () -> AppUtils.account != null && m.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
    }

    // ---- steps ----

    /** Launches Main, lets the splash run and taps Get Started. */
    private void loginScreen() {
        // Keeps the activity in m for the test's later lookups.
        m = h.start();
        h.idle(5000);
        m.findViewById(R.id.getStarted).performClick();
        h.idle(1000);
    }

    /** Ann shares this tag with bob from her phone; bob's phone then starts and accepts it. */
    private void sharedWithBob(String tagName) throws Exception {
        phone(ANN);
        openShareTab(tagName);
        assertEquals(dialog(R.string.shared, R.string.sharedmsg), share(BOB));
        // Ends with BOB's phone running and the shared page added.
        phone(BOB);
        accept(tagName);
    }

    /**
     * An account on the server made by its own posts (newUser, then saveYokyData with the tags: name, tagId, ...); each tag
     * was paired over Bluetooth before, so it has its address (see {@link #address}).
     */
    private JSONObject user(String email, Object... tags) throws Exception {
        // "seed" is a device id unlike any phone's, so the first checkUser in phone() signs in
        // from another device.
        JSONObject acc = post(new JSONObject().put("fun", "newUser").put("email", email).put("androidId", "seed"));
        JSONArray list = new JSONArray();
        // Arguments come in name, id pairs: ("Keys", 7, "Bag", 8) gives two entries with addresses
        // ending 07 and 08; each id must be an Integer.
        for (int i = 0; i < tags.length; i += 2)
            list.put(new JSONObject().put("name", tags[i]).put("tagId", tags[i + 1]).put("userToken", acc.get("userToken"))
                    .put("address", address((Integer) tags[i + 1])));
        post(new JSONObject().put("fun", "saveYokyData").put("gidaUserId", acc.get("gidaUserId"))
                .put("userToken", acc.get("userToken")).put("yokyList", list));
        // Callers take userToken and gidaUserId from this newUser answer.
        return acc;
    }

    /**
     * Takes up this user's phone: the running one is ended with its data kept aside, and this user's app starts with its
     * own data (the first time, the account as a sign-in gave it). Its last message poll is an hour old, so the start polls.
     */
    private void phone(String email) throws Exception {
        SharedPreferences prefs = h.app.getSharedPreferences("io.renlatra.tag.sferp", 0);
        // Before the first call no app is running, so there is nothing to end or keep.
        if (onPhone != null) {
            h.endApp();
            // The second's wait lets the ended app finish its writes before the preferences are
            // copied.
            h.idle(1000);
            // A copy, as the file is cleared on the next line.
            phones.put(onPhone, new HashMap<>(prefs.getAll()));
            // Cleared so the next user starts with nothing of the previous one's.
            prefs.edit().clear().commit();
        }
        onPhone = email;
        SharedPreferences.Editor e = prefs.edit();
        if (phones.containsKey(email))
            phones.get(email).forEach((k, v) -> {
                // Only ints and strings are put back.
                if (v instanceof Integer) e.putInt(k, (Integer) v);
                else e.putString(k, (String) v);
            });
        else
            e.putString("user", post(new JSONObject().put("fun", "checkUser").put("email", email)
                    .put("pw", h.server.outbox(email).get(0)).put("androidId", email)).toString());
        e.remove("lastMessageTime").commit();
        // Matches the device id sent to checkUser, so each user looks like a separate phone to the
        // server.
        Settings.Secure.putString(h.app.getContentResolver(), Settings.Secure.ANDROID_ID, email);
        // At 1500 ms of uptime this waits 4500 ms; once uptime passes 6000 ms it waits 0.
        h.idle(Math.max(0, 6000 - SystemClock.elapsedRealtime())); // a phone long on: LeService scans only after 5.2 s of uptime
        // Broadcasts from earlier apps stay in the list, so only a count above this one proves the
        // new app's service answered.
        long resumed = sent("RESUME_FROM_SERVICE");
        m = h.start();
        h.until("the service's answer to RESUME", () -> sent("RESUME_FROM_SERVICE") > resumed);
        h.idle(1000);
    }

    private static String address(int tagId) {
        // %02d pads the id: 7 gives "AA:BB:CC:DD:EE:07", while an id over 99 gives three digits.
        return String.format("AA:BB:CC:DD:EE:%02d", tagId);
    }

    /** The phone's position: one GPS fix through Android's location manager (the fused provider's stand-in hands it on). */
    private void fix(double lat, double lng) {
        h.idle(1000); // the providers are asked for a fix a second at most
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // Both the wall and the elapsed time are set to now, so the fix reads as current.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(h.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        h.idle(200);
    }

    /** The tag (in normal mode) is heard by this phone's scans, at this place, until cond holds. */
    private void seen(StandInTag tag, String ownerToken, int tagId, String what, BooleanSupplier cond) throws InterruptedException {
        // Each round: wait out a scan pause, advertise twice a second apart, give a fix at 51.5,
        // -0.12, then test cond.
        h.until(what, () -> {
            // With the app open on battery, scans run 5 s a minute and report in batches every 2 s.
            if (!h.service.get().scanning)
                h.idle(4000);
            tag.advertiseOwned(ownerToken, tagId);
            h.idle(1000);
            tag.advertiseOwned(ownerToken, tagId);
            fix(51.5, -0.12);
            return cond.getAsBoolean();
        });
    }

    /** The stored copy of this user's tag on the server. */
    private JSONObject serverTag(String email, int tagId) {
        // Matched by tagId; null when no entry has that id.
        JSONArray tags = h.server.account(email).optJSONArray("yokyList");
        for (int i = 0; i < tags.length(); i++)
            if (tags.optJSONObject(i).optInt("tagId") == tagId)
                return tags.optJSONObject(i);
        return null;
    }

    /** The user leaves the app and comes back to it: the service is paused and resumed. */
    private void leaveAndReturn() throws InterruptedException {
        // Counted before the pause, so only a new RESUME answer ends the wait.
        long resumed = sent("RESUME_FROM_SERVICE");
        h.main.pause().stop();
        h.idle(1000);
        h.main.restart().start().resume();
        h.until("the service's answer to RESUME", () -> sent("RESUME_FROM_SERVICE") > resumed);
        h.idle(1000);
    }

    /** Opens the settings panel of this tag's page. */
    private void openSettings(String tagName) {
        ((View) page(tagName).findViewById(R.id.barSetting).getParent()).performClick();
        h.idle(1000);
    }

    /** Opens the settings panel's share tab of this tag's page. */
    private void openShareTab(String tagName) {
        openSettings(tagName);
        // The share tab is shown inside the settings panel just opened.
        m.findViewById(R.id.topShare).performClick();
        h.idle(700);
    }

    /** Shares the tag from its open share tab with this e-mail; returns the answer dialog. */
    private String share(String email) throws InterruptedException {
        // The add row opens the "dialog" fragment with an e-mail field.
        openAddRow();
        ((EditText) dialogView("dialog", R.id.info_input)).setText(email);
        h.tapDialog(R.id.positiveBtn);
        return answer();
    }

    /** The recipient's phone: ann's share request for this tag is shown; accepting adds the tag as a page "shared by ann". */
    private void accept(String tagName) throws InterruptedException {
        // Waits for the request dialog before checking its exact text.
        h.until("the share request", () -> shareDialog() != null);
        assertEquals(h.text(R.string.sharerequest) + "|ann " + h.text(R.string.wantstoshare) + " " + tagName, shareDialog());
        tapShare(R.id.positiveBtn);
        h.until("the shared page", () -> page(tagName) != null);
        assertEquals(h.text(R.string.sharedbylabel) + " ann", text(page(tagName), R.id.sharedByLabel));
    }

    /** Taps the share tab's add row ("tap to share" or "add another"). */
    private void openAddRow() {
        // Every row reading taptoshare or addanother is tapped; the loop does not stop at the
        // first.
        ViewGroup rows = m.findViewById(R.id.shareCon);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rowText(i).equals(h.text(R.string.taptoshare)) || rowText(i).equals(h.text(R.string.addanother)))
                openRow(i);
    }

    private String rowText(int i) {
        // Each row of the share tab is read as a TextView.
        return ((TextView) ((ViewGroup) m.findViewById(R.id.shareCon)).getChildAt(i)).getText().toString();
    }

    private void openRow(int i) {
        ((ViewGroup) m.findViewById(R.id.shareCon)).getChildAt(i).performClick();
        h.idle(500);
    }

    /** Waits for a dialog with buttons (an answer, not the wait dialog) and gives its text. */
    private String answer() throws InterruptedException {
        // The wait dialog has text but no visible positive button, so this waits past it for the
        // real answer.
        h.until("the answer dialog", () -> h.dialogText() != null && dialogView("dialog", R.id.positiveBtn).getVisibility() == View.VISIBLE);
        return h.dialogText();
    }

    private String shareDialog() {
        // Null unless the share fragment exists and its dialog is showing.
        Fragment f = m.getSupportFragmentManager().findFragmentByTag("share");
        if (f == null || ((DialogFragment) f).getDialog() == null || !((DialogFragment) f).getDialog().isShowing())
            return null;
        return ((TextView) dialogView("share", R.id.info_title)).getText() + "|" + ((TextView) dialogView("share", R.id.info_msg)).getText();
    }

    private void tapShare(int button) {
        dialogView("share", button).performClick();
        h.idle(500);
    }

    private View dialogView(String tag, int id) {
        // Finds a view inside the dialog of the fragment with this tag.
        return ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    /** How many broadcasts with this action Main or LeService sent. */
    private long sent(String action) {
        // Counts every matching broadcast since the test began, across app restarts.
        return shadowOf(h.app).getBroadcastIntents().stream().filter(i -> action.equals(i.getStringExtra("action"))).count();
    }

    private String dialog(int title, int msg) {
        // The same "title|message" form h.dialogText() gives.
        return h.text(title) + "|" + h.text(msg);
    }

    /** This phone's tag with this name, or null. */
    private TagDevice tag(String name) {
        // Looks in the running phone's account; the first tag with this name wins.
        for (TagDevice t : AppUtils.account.tags)
            if (name.equals(t.name))
                return t;
        return null;
    }

    /** The page (TagFragment view) of the tag with this name, or null. */
    private View page(String name) {
        // A page counts only once its view exists; the first matching fragment is returned.
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (f instanceof io.renlatra.tag.frags.TagFragment && ((io.renlatra.tag.frags.TagFragment) f).tag != null
                    && name.equals(((io.renlatra.tag.frags.TagFragment) f).tag.name) && f.getView() != null)
                return f.getView();
        return null;
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private JSONObject post(JSONObject body) throws Exception {
        // Posts to the harness server directly, not through the app.
        HttpURLConnection c = (HttpURLConnection) new URL(h.server.url()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read and parsed as one JSON object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
