/*
 * Drives Main through its account screens against the local BackendServer, checking the dialogs
 * shown, the mails the server keeps and the account state that results. Each test gets a fresh
 * AppHarness, which starts the server and launches Main and its LeService, and stops it
 * afterwards. The helpers either play the user (loginScreen, then submit or signIn) or post JSON
 * straight to the server to seed an account, reading its password from the server's outbox.
 * Dialogs are compared as "title|message" strings, the form that dialog() builds and that
 * awaitAnswer returns.
 */
package io.renlatra.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 create an account, J3 reset a password, J4 sign in, J30 account sync, J22 feedback: through Main and the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Built anew for each test; it owns the server and the Main and LeService controllers.
     */
    AppHarness h;
    /**
     * Set by loginScreen; it must be reassigned after h.endApp, because the old Main is destroyed.
     */
    Main m;

    @Before
    public void setUp() throws Exception {
        // Starts the server on a free port and points AppUtils.serverUrl at it before Main exists.
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        // Also clears the AppUtils statics, so a later test does not start with this test's
        // signed-in account.
        h.stop();
    }

    @Test
    public void createAccountMailsAPasswordAndRefusesTheSameEmailFromAnotherPhone() throws Exception {
        loginScreen();
        submit(R.id.createAccountBtn, "new@example.org");
        assertEquals(dialog(R.string.doneexl, R.string.create_success_msg), awaitAnswer());
        // The new account's password is the only mail sent.
        assertEquals(1, h.server.outbox("new@example.org").size());
        h.tapDialog(R.id.positiveBtn);

        // A different androidId makes the second request come from another phone; the refusal must
        // send no second mail, so the outbox still holds one.
        AppUtils.androidId = "another-phone";
        m.findViewById(R.id.getStarted).performClick();
        h.idle(1000);
        submit(R.id.createAccountBtn, "new@example.org");
        assertEquals(dialog(R.string.create_duplicate_tit, R.string.create_duplicate_msg), awaitAnswer());
        assertEquals(1, h.server.outbox("new@example.org").size());
        assertEquals(View.VISIBLE, m.findViewById(R.id.pwInp).getVisibility());
    }

    @Test
    public void resetPasswordMailsANewOneAndUnknownEmailIsTold() throws Exception {
        // A null tag name seeds an account without tags; old is the first mailed password.
        String old = seed("ann@example.org", null);
        loginScreen();
        submit(R.id.forgotPasswordBtn, "ann@example.org");
        assertEquals(dialog(R.string.doneexl, R.string.fp_success_msg), awaitAnswer());
        // The reset adds a second mail, and its password differs from the first one.
        assertEquals(2, h.server.outbox("ann@example.org").size());
        assertNotEquals(old, h.server.outbox("ann@example.org").get(1));
        h.tapDialog(R.id.positiveBtn);

        ((EditText) m.findViewById(R.id.emailInp)).setText("nobody@example.org");
        m.findViewById(R.id.loginDoneBtn).performClick();
        assertEquals(dialog(R.string.error, R.string.noexistmsg), awaitAnswer());
    }

    @Test
    public void signInShowsTheAccountsTagsAndAWrongPasswordFails() throws Exception {
        String pw = seed("bo@example.org", "Keys");
        loginScreen();
        // Appending "x" makes the password wrong.
        signIn("bo@example.org", pw + "x");
        assertEquals(dialog(R.string.signin_fail_tit, R.string.signin_fail_msg), awaitAnswer());
        h.tapDialog(R.id.positiveBtn);

        signIn("bo@example.org", pw);
        // Both must hold: the pager is shown and the first page carries the seeded tag's name.
        h.until("the tag pages", () -> m.findViewById(R.id.pager).getVisibility() == View.VISIBLE
                && "Keys".equals(tagName()));
        assertEquals("bo@example.org", AppUtils.account.email);
    }

    @Test
    public void aRenamedTagIsSavedAndAFreshSignInRestoresIt() throws Exception {
        String pw = seed("cy@example.org", "Keys");
        loginScreen();
        signIn("cy@example.org", pw);
        h.until("the tag page", () -> "Keys".equals(tagName()));
        m.findViewById(R.id.tagName).performClick();
        h.idle(500);
        h.until("the name dialog", () -> h.dialogText() != null);
        ((EditText) dialogView(R.id.info_input)).setText("my wallet");
        h.tapDialog(R.id.positiveBtn);
        h.until("the server's copy renamed", () -> "My Wallet".equals(serverTagName("cy@example.org")));

        h.endApp();
        // Clearing the saved preferences drops the phone's stored login and tags, so the restored
        // name can only come from the server.
        h.app.getSharedPreferences("io.renlatra.tag.sferp", 0).edit().clear().commit();
        loginScreen();
        signIn("cy@example.org", pw);
        h.until("the restored name", () -> "My Wallet".equals(tagName()));
    }

    @Test
    public void feedbackReachesTheServerAndIsThanked() throws Exception {
        String pw = seed("di@example.org", "Keys");
        loginScreen();
        signIn("di@example.org", pw);
        h.until("the tag page", () -> "Keys".equals(tagName()));
        ((View) m.findViewById(R.id.barSetting).getParent()).performClick();
        h.idle(1000);
        m.findViewById(R.id.feedback).performClick();
        h.idle(500);
        ((EditText) m.findViewById(R.id.feedbackInput)).setText("Works well");
        m.findViewById(R.id.sendfeedback).performClick();
        assertEquals(dialog(R.string.thankyou, R.string.feedbackmsg), awaitAnswer());
        assertEquals(List.of("Works well"), h.server.feedback());
    }

    // ---- steps ----

    /** Launches Main, lets the splash run and taps Get Started. */
    private void loginScreen() {
        m = h.start();
        // 5000 ms of app time lets the splash finish before Get Started is tapped.
        h.idle(5000);
        m.findViewById(R.id.getStarted).performClick();
        h.idle(1000);
    }

    /** Switches the login screen's mode with a link, enters the e-mail and taps the button. */
    private void submit(int modeLink, String email) {
        m.findViewById(modeLink).performClick();
        ((EditText) m.findViewById(R.id.emailInp)).setText(email);
        m.findViewById(R.id.loginDoneBtn).performClick();
    }

    private void signIn(String email, String pw) {
        ((EditText) m.findViewById(R.id.emailInp)).setText(email);
        ((EditText) m.findViewById(R.id.pwInp)).setText(pw);
        m.findViewById(R.id.loginDoneBtn).performClick();
    }

    /** Waits for the dialog that has buttons (the server's answer, not the wait dialog) and gives its text. */
    private String awaitAnswer() throws InterruptedException {
        // The wait dialog uses the same "dialog" fragment tag; only the answer shows its positive
        // button, so polling for text alone would stop too early.
        h.until("the answer dialog", () -> h.dialogText() != null && dialogView(R.id.positiveBtn).getVisibility() == View.VISIBLE);
        return h.dialogText();
    }

    private View dialogView(int id) {
        return ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(id);
    }

    private String dialog(int title, int msg) {
        return h.text(title) + "|" + h.text(msg);
    }

    private String tagName() {
        TextView v = m.findViewById(R.id.tagName);
        return v == null ? null : v.getText().toString();
    }

    private String serverTagName(String email) {
        // yokyList is the server's tag list for the account; the first tag's name is returned, or
        // null when the list is empty.
        JSONArray tags = h.server.account(email).optJSONArray("yokyList");
        return tags.length() > 0 ? tags.optJSONObject(0).optString("name") : null;
    }

    /** An account made by the server's own posts (newUser, then saveYokyData with one tag); returns its password. */
    private String seed(String email, String tagName) throws Exception {
        // Goes around the app: the newUser answer carries gidaUserId and userToken, which
        // saveYokyData needs.
        JSONObject acc = post(new JSONObject().put("fun", "newUser").put("email", email).put("androidId", "seed"));
        if (tagName != null)
            post(new JSONObject().put("fun", "saveYokyData").put("gidaUserId", acc.get("gidaUserId"))
                    .put("userToken", acc.get("userToken")).put("yokyList", new JSONArray().put(new JSONObject()
                            .put("name", tagName).put("tagId", 7).put("userToken", acc.get("userToken")))));
        // The first mail in the outbox is the account's password.
        return h.server.outbox(email).get(0);
    }

    /**
     * Sends body as a raw POST to the server's single URL and parses the reply as JSON.
     */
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
