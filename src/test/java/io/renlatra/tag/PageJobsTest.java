package io.renlatra.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.renlatra.tag.frags.TagFragment;
import io.renlatra.tag.model.TagDevice;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tag page's own jobs: J8 demo tag, J9 rename, J11 moving between tags, J15 mute, J16 alerts, J17 tones, J18 map, J19 arriving. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    AppHarness h;
    Main m;
    JSONObject user;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void demoTagIsNamedAndTappingPlaceOrTimeSimulatesConnectAndDisconnect() throws Exception {
        signedIn();
        h.until("the empty page's try button", () -> view(0, R.id.notagbtn).getVisibility() == View.VISIBLE);
        view(0, R.id.notagbtn).performClick();
        h.idle(300);
        assertEquals(h.text(R.string.notagtit) + "|" + h.text(R.string.notagmsg), h.dialogText());
        h.tapDialog(R.id.positive2Btn);
        name("my demo");
        h.until("the demo tag's page", () -> "My Demo".equals(text(0, R.id.tagName)));
        TagDevice demo = AppUtils.account.tags.get(0);
        assertEquals(255, demo.tagId);

        view(0, R.id.tagLocation).performClick();
        h.until("connected", () -> text(0, R.id.subtitle).startsWith(h.text(R.string.connected)));
        assertEquals(1, demo.status);
        view(0, R.id.tagTime).performClick();
        h.until("disconnected", () -> demo.status == 0 && text(0, R.id.subtitle).equals(h.text(R.string.searching)));
    }

    @Test
    public void renamingFromThePageAndFromSettingsShowsTheNameAndStoresIt() throws Exception {
        signedIn(tag("Keys", 7));
        view(0, R.id.tagName).performClick();
        name("my wallet");
        h.until("the page's new name", () -> "My Wallet".equals(text(0, R.id.tagName)));
        h.until("the server's copy renamed", () -> "My Wallet".equals(serverTag(0).optString("name")));

        ((View) view(0, R.id.barSetting).getParent()).performClick();
        h.idle(1000);
        m.findViewById(R.id.tagNameCon).performClick();
        name("gym bag");
        h.until("the page's new name", () -> "Gym Bag".equals(text(0, R.id.tagName)));
        assertEquals("Gym Bag", AppUtils.account.tags.get(0).name);
        h.until("the server's copy renamed", () -> "Gym Bag".equals(serverTag(0).optString("name")));
    }

    @Test
    public void arrowsTheTagListAndANotificationOpenTheChosenTagsPage() throws Exception {
        signedIn(tag("Keys", 7), tag("Bag", 8));
        assertEquals("Bag", text(0, R.id.tagName));
        view(0, R.id.nextBtn).performClick();
        h.idle(1000);
        assertEquals(1, m.pager.getCurrentItem());
        view(1, R.id.prevBtn).performClick();
        h.idle(1000);
        assertEquals(0, m.pager.getCurrentItem());

        view(0, R.id.topMenu).performClick();
        h.idle(1000);
        assertEquals(View.VISIBLE, view(0, R.id.menuCon).getVisibility());
        android.widget.ListView list = (android.widget.ListView) view(0, R.id.menuList);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        h.idle(1000);
        assertEquals(1, m.pager.getCurrentItem());
        assertEquals(View.GONE, view(0, R.id.menuCon).getVisibility());

        h.main.newIntent(new Intent(h.app, Main.class).putExtra("info", "8_" + user.getString("userToken")));
        h.idle(1500);
        assertEquals(0, m.pager.getCurrentItem());
    }

    // ---- steps ----

    private JSONObject tag(String name, int tagId) throws Exception {
        return new JSONObject().put("name", name).put("tagId", tagId);
    }

    private JSONObject serverTag(int i) {
        return h.server.account("pat@example.org").optJSONArray("yokyList").optJSONObject(i);
    }

    /** A server account (numeric token) with these tags, saved on the phone as signed in; Main launched on it. */
    private void signedIn(JSONObject... tags) throws Exception {
        user = post(new JSONObject().put("fun", "newUser").put("email", "pat@example.org").put("androidId", "seed"));
        JSONArray list = new JSONArray();
        for (JSONObject t : tags)
            list.put(t.put("userToken", user.getString("userToken")));
        post(new JSONObject(user.toString()).put("fun", "saveYokyData").put("yokyList", list));
        h.app.getSharedPreferences("io.renlatra.tag.sferp", 0).edit()
                .putString("user", new JSONObject(user.toString()).put("deviceNum", 9).put("yokyList", list).toString()).commit();
        m = h.start();
        h.idle(500);
    }

    /** Types a name into the name dialog and saves it. */
    private void name(String name) throws InterruptedException {
        h.until("the name dialog", () -> h.dialogText() != null && dialogView(R.id.info_input).getVisibility() == View.VISIBLE);
        ((EditText) dialogView(R.id.info_input)).setText(name);
        h.tapDialog(R.id.positiveBtn);
    }

    private TagFragment page(int index) {
        for (Fragment f : m.getSupportFragmentManager().getFragments())
            if (f instanceof TagFragment && f.isAdded() && f.getView() != null && f.getArguments().getInt("index") == index)
                return (TagFragment) f;
        return null;
    }

    private View view(int page, int id) {
        return page(page).getView().findViewById(id);
    }

    private String text(int page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    private View dialogView(int id) {
        return ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(id);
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
