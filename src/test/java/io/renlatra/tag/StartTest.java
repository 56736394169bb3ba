/*
 * Checks the first screens of a fresh app: launch shows the splash and Get Started leads to the
 * login form, a saved account goes straight to the tag pages, and the login form rejects a
 * malformed e-mail and then a short password with their dialogs. Each test builds a new AppHarness
 * and stops it afterwards.
 */
package io.renlatra.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1 start, and the sign-in checks that need no server (J4). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    AppHarness h;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void launchShowsSplashAndGetStartedShowsLogin() {
        Main m = h.start();
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("splash"));
        // The splash runs for five seconds before Get Started is tapped.
        h.idle(5000);
        m.findViewById(R.id.getStarted).performClick();
        h.idle(1000);
        assertNotNull(m.getSupportFragmentManager().findFragmentByTag("login"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.loginDoneBtn).getVisibility());
    }

    @Test
    public void savedAccountGoesStraightToTheTagPages() throws Exception {
        JSONObject tag = new JSONObject().put("name", "Keys").put("tagId", 7).put("userToken", "5");
        JSONObject acc = new JSONObject().put("name", "Ann").put("email", "a@x.io").put("gidaUserId", "1")
                .put("userToken", "5").put("deviceNum", 9).put("yokyList", new JSONArray().put(tag));
        // A "user" entry in the app's preferences is the saved account that lets Main skip the
        // splash.
        h.app.getSharedPreferences("io.renlatra.tag.sferp", 0).edit().putString("user", acc.toString()).commit();
        Main m = h.start();
        assertNull(m.getSupportFragmentManager().findFragmentByTag("splash"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.pager).getVisibility());
        // The page shows the name of the only saved tag.
        assertEquals("Keys", ((android.widget.TextView) m.findViewById(R.id.tagName)).getText().toString());
    }

    @Test
    public void signInChecksEmailAndPasswordFirst() {
        Main m = h.start();
        h.idle(5000);
        m.findViewById(R.id.getStarted).performClick();
        h.idle(1000);
        ((EditText) m.findViewById(R.id.emailInp)).setText("not-an-email");
        ((EditText) m.findViewById(R.id.pwInp)).setText("longenough");
        m.findViewById(R.id.loginDoneBtn).performClick();
        h.idle(500);
        assertEquals(h.text(R.string.invalid_email_tit) + "|" + h.text(R.string.invalid_email_msg), h.dialogText());
        h.tapDialog(R.id.positiveBtn);
        // Tapping the positive button closes the dialog.
        assertNull(h.dialogText());

        ((EditText) m.findViewById(R.id.emailInp)).setText("ann@example.org");
        ((EditText) m.findViewById(R.id.pwInp)).setText("short");
        m.findViewById(R.id.loginDoneBtn).performClick();
        h.idle(500);
        assertEquals(h.text(R.string.invalid_pw_tit) + "|" + h.text(R.string.invalid_pw_msg), h.dialogText());
    }
}
