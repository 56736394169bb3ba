/*
 * Details of a tag shared by another user: the tag's name and id plus the sharer's user id, email,
 * name and token. The two parsers read the same keys and differ only in how tagId is read. toJson
 * writes the keys fromJson reads, with tagId as a number.
 */
package io.renlatra.tag.model2;

import org.json.JSONObject;

public class SharedTag {
    public String tagName;
    public int tagId;
    public String sharerUserId;
    public String sharerEmail;
    public String sharerName;
    public String sharerToken;

    /**
     * Every key is required, and any missing one makes the result null.
     */
    public static SharedTag fromJson(JSONObject stdata) {
        SharedTag stag = null;

        try {
            stag = new SharedTag();

            stag.sharerUserId = stdata.getString("sharedByGidaUserId");
            stag.sharerEmail = stdata.getString("sharedByEmail");
            stag.sharerToken = stdata.getString("sharedByUserToken");
            stag.tagName = stdata.getString("sharedTagName");
            stag.sharerName = stdata.getString("sharedByName");
            stag.tagId = stdata.getInt("tagId");
        } catch (Exception ex) {
            stag = null;
        }

        return stag;
    }

    public static SharedTag fromJsonStringId(JSONObject stdata) {
        SharedTag stag = null;

        try {
            stag = new SharedTag();

            stag.sharerUserId = stdata.getString("sharedByGidaUserId");
            stag.sharerToken = stdata.getString("sharedByUserToken");
            // tagId is read as text and parsed, so a value that is not a whole number makes the
            // result null.
            stag.tagId = Integer.parseInt(stdata.getString("tagId"));
            stag.sharerEmail = stdata.getString("sharedByEmail");
            stag.sharerName = stdata.getString("sharedByName");
            stag.tagName = stdata.getString("sharedTagName");
        } catch (Exception ex) {
            stag = null;
        }

        return stag;
    }

    public JSONObject toJson() {
        // Returns null if any put fails.
        JSONObject stdata = null;

        try {
            stdata = new JSONObject();

            stdata.put("sharedByGidaUserId", sharerUserId);
            stdata.put("sharedByEmail", sharerEmail);
            stdata.put("sharedByUserToken", sharerToken);
            stdata.put("sharedTagName", tagName);
            stdata.put("sharedByName", sharerName);
            stdata.put("tagId", tagId);
        } catch (Exception ex) {
            stdata = null;
        }

        return stdata;
    }
}
