/*
 * Checks under Robolectric that an account JSON holding one tag, one saved place and one pending
 * share request keeps its fields after UserAccount reads and writes it twice. The expected values
 * come from the input objects themselves, so only the keys named in the loops and the explicit
 * asserts are compared.
 */
package io.renlatra.tag.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J30 account sync rests on this: what the server sends comes back the same in saveYokyData. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    @Test
    public void accountSurvivesARoundTripThroughJson() throws Exception {
        // The tag, place and request are kept in their own variables so their values can later be
        // compared with the copies nested inside the output arrays.
        JSONObject tag = new JSONObject().put("name", "Keys").put("tagId", 7).put("mode", 2)
                .put("userToken", "tok").put("llLat", 51.5).put("llLng", -0.12).put("llAcc", 9.0)
                .put("tagAlert", 1).put("phoneAlert", 2);
        JSONObject loc = new JSONObject().put("locName", "Home").put("locLat", 51.4).put("locLng", -0.1).put("locId", 3)
                .put("wifiNames", new JSONArray().put("homenet"));
        JSONObject req = new JSONObject().put("sharedByGidaUserId", "12").put("sharedByEmail", "b@x.io")
                .put("sharedByUserToken", "t2").put("sharedTagName", "Bike").put("sharedByName", "Bob").put("tagId", 4);
        JSONObject in = new JSONObject().put("name", "Ann").put("email", "a@x.io").put("signInType", "email")
                .put("gidaUserId", "11").put("userToken", "tok").put("enableCGPS", 1).put("forceSound", 1)
                .put("yokyList", new JSONArray().put(tag)).put("locations", new JSONArray().put(loc))
                .put("shareRequests", new JSONArray().put(req));

        Context ctx = RuntimeEnvironment.getApplication();
        UserAccount.load(ctx, ctx.getSharedPreferences("io.renlatra.tag.sferp", 0)); // as Main does first: picks deviceNum
        // Reads the input, writes it, then reads and writes that output again, so the test also
        // fails if toJson gives something fromJson cannot read back.
        JSONObject out = UserAccount.fromJson(UserAccount.fromJson(in, ctx).toJson(), ctx).toJson();

        // Values are compared as strings, so the integer 7 and the text "7" count as equal, as do
        // 51.5 and "51.5"; the key serves as the assert message.
        for (String k : new String[] {"name", "email", "signInType", "gidaUserId", "userToken", "enableCGPS", "forceSound"})
            assertEquals(k, in.get(k).toString(), out.get(k).toString());
        // Only index 0 of each array is checked, matching the single entry put into each input
        // array.
        JSONObject t = out.getJSONArray("yokyList").getJSONObject(0);
        for (String k : new String[] {"name", "tagId", "mode", "llLat", "llLng", "tagAlert", "phoneAlert"})
            assertEquals(k, tag.get(k).toString(), t.get(k).toString());
        JSONObject l = out.getJSONArray("locations").getJSONObject(0);
        assertEquals("Home", l.getString("locName"));
        assertEquals(3, l.getInt("locId"));
        assertEquals("homenet", l.getJSONArray("wifiNames").getString(0));
        JSONObject r = out.getJSONArray("shareRequests").getJSONObject(0);
        assertEquals("Bob", r.getString("sharedByName"));
        assertEquals(4, r.getInt("tagId"));
    }
}
