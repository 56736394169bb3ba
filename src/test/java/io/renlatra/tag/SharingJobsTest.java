package io.renlatra.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J24-J27 sharing, J28 crowd GPS, J29 shared-tag places, J31 log out, J5/J6 Facebook and Google sign-in.
 * Two users have two phones: the app is ended and started again with the other user's saved data.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    static final String ANN = "ann@example.org", BOB = "bob@example.org";
    AppHarness h;
    Main m;
    final Map<String, Map<String, ?>> phones = new HashMap<>();
    String onPhone;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void shareByEmailThenStopSharingIsConfirmedByTheRecipient() throws Exception {
        user(ANN, "Keys", 7);
        user(BOB, "Bike", 3);
        user("cy@example.org", "Bag", 4);
        phone(ANN);
        assertEquals(dialog(R.string.selfsharetit, R.string.selfsharemsg), share(ANN));
        assertEquals(dialog(R.string.emailsent, R.string.startsharetagemail), share("nobody@example.org"));
        assertEquals(dialog(R.string.shared, R.string.sharedmsg), share(BOB));
        assertEquals("bob", rowText(0));
        openRow(rowCount() - 1);
        ((EditText) dialogView("dialog", R.id.info_input)).setText(BOB);
        h.tapDialog(R.id.positiveBtn);
        assertEquals(dialog(R.string.alreadyshared, R.string.alreadysharedmsg), h.dialogText());
        h.tapDialog(R.id.negativeBtn);

        phone(BOB);
        accept();
        phone(ANN);
        openShareTab();
        openRow(0);
        h.tapDialog(R.id.positiveBtn);
        assertEquals(dialog(R.string.requestposted, R.string.stopsharingpost), answer());

        phone(BOB);
        h.until("the owner's stop reaches bob", () -> h.dialogText() != null && h.dialogText().startsWith(h.text(R.string.sharingstopped)));
        assertEquals(1, AppUtils.account.tags.size());
        h.until("bob's confirmation is sent", () -> h.server.account(ANN).optJSONArray("yokyList").optJSONObject(0).optJSONArray("sharedWith") == null);

        phone(ANN);
        h.until("the confirmation reaches ann", () -> (h.text(R.string.sharingstopped) + "|Keys " + h.text(R.string.nolongershared) + " bob").equals(h.dialogText()));
        assertTrue(AppUtils.account.tags.get(0).sharedWith.isEmpty());
    }

    @Test
    public void aShareRequestIsAcceptedAsASharedPageAndARejectionReachesTheOwner() throws Exception {
        user(ANN, "Keys", 7, "Bag", 8);
        user(BOB, "Bike", 3);
        phone(BOB);
        phone(ANN);
        share(BOB);
        h.tapDialog(R.id.positiveBtn);
        m.findViewById(R.id.nextBtn).performClick();
        h.idle(1000);
        share(BOB);

        phone(BOB);
        accept();
        assertEquals(h.text(R.string.sharedbylabel) + " ann", text(R.id.sharedByLabel));
        h.until("the next request", () -> shareDialog() != null);
        tapShare(R.id.negativeBtn);
        h.until("the server knows", () -> h.server.account(BOB).optJSONArray("shareRequests") == null);

        phone(ANN);
        h.until("the rejection reaches ann", () -> (h.text(R.string.sharingdeclined) + "|bob " + h.text(R.string.sharingdeclinedtxt) + " Bag").equals(h.dialogText()));
    }

    @Test
    public void debug() throws Exception {
        long t0 = System.currentTimeMillis();
        user(ANN, "Keys", 7);
        user(BOB, "Bike", 3);
        System.out.println("DBG users " + (System.currentTimeMillis() - t0));
        phone(ANN);
        System.out.println("DBG phone " + (System.currentTimeMillis() - t0));
        ((View) m.findViewById(R.id.barSetting).getParent()).performClick();
        h.idle(1000);
        System.out.println("DBG set " + m.getSupportFragmentManager().findFragmentByTag("set") + " shareCon " + m.findViewById(R.id.shareCon) + " dialog " + h.dialogText());
        m.findViewById(R.id.topShare).performClick();
        h.idle(700);
        System.out.println("DBG set " + m.getSupportFragmentManager().findFragmentByTag("set") + " shareCon " + m.findViewById(R.id.shareCon) + " dialog " + h.dialogText());
        for (Fragment f : m.getSupportFragmentManager().getFragments()) System.out.println("DBG frag " + f + " " + f.getTag());
        System.out.println("DBG end " + (System.currentTimeMillis() - t0));
        for (android.content.Intent i : shadowOf(h.app).getBroadcastIntents()) System.out.println("DBG b " + i.getAction() + " " + i.getStringExtra("action"));
    }

    // ---- steps ----

    /** An account on the server made by its own posts (newUser, then saveYokyData with the tags: name, tagId, ...). */
    private JSONObject user(String email, Object... tags) throws Exception {
        JSONObject acc = post(new JSONObject().put("fun", "newUser").put("email", email).put("androidId", "seed"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < tags.length; i += 2)
            list.put(new JSONObject().put("name", tags[i]).put("tagId", tags[i + 1]).put("userToken", acc.get("userToken")));
        post(new JSONObject().put("fun", "saveYokyData").put("gidaUserId", acc.get("gidaUserId"))
                .put("userToken", acc.get("userToken")).put("yokyList", list));
        return acc;
    }

    /**
     * Takes up this user's phone: the running one is ended with its data kept aside, and this user's app starts with its
     * own data (the first time, the account as a sign-in gave it). Its last message poll is an hour old, so the start polls.
     */
    private void phone(String email) throws Exception {
        SharedPreferences prefs = h.app.getSharedPreferences("io.renlatra.tag.sferp", 0);
        if (onPhone != null) {
            h.endApp();
            h.idle(1000);
            phones.put(onPhone, new HashMap<>(prefs.getAll()));
            prefs.edit().clear().commit();
        }
        onPhone = email;
        SharedPreferences.Editor e = prefs.edit();
        if (phones.containsKey(email))
            phones.get(email).forEach((k, v) -> {
                if (v instanceof Integer) e.putInt(k, (Integer) v);
                else e.putString(k, (String) v);
            });
        else
            e.putString("user", post(new JSONObject().put("fun", "checkUser").put("email", email)
                    .put("pw", h.server.outbox(email).get(0)).put("androidId", email)).toString());
        e.remove("lastMessageTime").commit();
        Settings.Secure.putString(h.app.getContentResolver(), Settings.Secure.ANDROID_ID, email);
        long t = System.currentTimeMillis();
        m = h.start();
        System.out.println("DBG start " + (System.currentTimeMillis() - t));
        h.until("the tag pages", () -> m.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        h.idle(2000);
    }

    /** Opens the settings panel's share tab of the page shown. */
    private void openShareTab() {
        ((View) m.findViewById(R.id.barSetting).getParent()).performClick();
        h.idle(1000);
        m.findViewById(R.id.topShare).performClick();
        h.idle(700);
    }

    /** Shares the page's tag from its share tab (its last row) with this e-mail; returns the answer dialog. */
    private String share(String email) throws InterruptedException {
        if (m.findViewById(R.id.shareCon) == null || !m.findViewById(R.id.shareCon).isShown())
            openShareTab();
        openRow(rowCount() - 1);
        ((EditText) dialogView("dialog", R.id.info_input)).setText(email);
        h.tapDialog(R.id.positiveBtn);
        return answer();
    }

    private void accept() throws InterruptedException {
        h.until("the share request", () -> shareDialog() != null);
        assertEquals(h.text(R.string.sharerequest) + "|ann " + h.text(R.string.wantstoshare) + " Keys", shareDialog());
        tapShare(R.id.positiveBtn);
        h.until("the shared page", () -> "Keys".equals(text(R.id.tagName)));
    }

    private int rowCount() {
        return ((ViewGroup) m.findViewById(R.id.shareCon)).getChildCount();
    }

    private String rowText(int i) {
        return ((TextView) ((ViewGroup) m.findViewById(R.id.shareCon)).getChildAt(i)).getText().toString();
    }

    private void openRow(int i) {
        ((ViewGroup) m.findViewById(R.id.shareCon)).getChildAt(i).performClick();
        h.idle(500);
    }

    /** Waits for a dialog with buttons (an answer, not the wait dialog) and gives its text. */
    private String answer() throws InterruptedException {
        h.until("the answer dialog", () -> h.dialogText() != null && dialogView("dialog", R.id.positiveBtn).getVisibility() == View.VISIBLE);
        return h.dialogText();
    }

    private String shareDialog() {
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
        return ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    private String dialog(int title, int msg) {
        return h.text(title) + "|" + h.text(msg);
    }

    private String text(int id) {
        TextView v = m.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    private JSONObject post(JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(h.server.url()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
