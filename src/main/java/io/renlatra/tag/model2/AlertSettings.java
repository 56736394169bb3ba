/*
 * Alert preferences tied to one saved location by its id: flags for alerting on the tag and on the
 * phone, plus duration and volume. An instance is either seeded from a tag's own duration and
 * volume with both alerts off, or read from JSON, and toJson always writes the flat locId form.
 */
package io.renlatra.tag.model2;

import io.renlatra.tag.model.TagDevice;

import org.json.JSONObject;

public class AlertSettings {
    public int locId;
    public int tagAlert;
    public int phoneAlert;
    public int alertDuration;
    public int alertVolume;

    public AlertSettings() {
        // Empty constructor
    }

    public AlertSettings(TagDevice tag, int newLocId) {
        tagAlert = 0;
        phoneAlert = 0;
        alertDuration = tag.alertDuration;
        alertVolume = tag.alertVolume;
        locId = newLocId;
    }

    public static AlertSettings fromJson(JSONObject alertData) {
        AlertSettings as = null;

        try {
            as = new AlertSettings();

            // A nested userLocation must parse fully or the result is null; otherwise a plain
            // locId is used, and with neither key null is returned.
            if (alertData.has("userLocation")) {
                UserLocation ul = UserLocation.fromJson(alertData.getJSONObject("userLocation"));

                if (ul == null) return null;

                as.locId = ul.locId;
            } else if (alertData.has("locId")) {
                as.locId = alertData.getInt("locId");
            } else {
                return null;
            }

            // All four alert fields are required.
            as.tagAlert = alertData.getInt("tagAlert");
            as.phoneAlert = alertData.getInt("phoneAlert");
            as.alertDuration = alertData.getInt("alertDuration");
            as.alertVolume = alertData.getInt("alertVolume");
        } catch (Exception ex) {
            as = null;
        }

        return as;
    }

    public JSONObject toJson() {
        JSONObject as = new JSONObject();

        // Errors are ignored, so the object is returned even if a put fails.
        try {
            as.put("locId", locId);
            as.put("tagAlert", tagAlert);
            as.put("phoneAlert", phoneAlert);
            as.put("alertDuration", alertDuration);
            as.put("alertVolume", alertVolume);
        } catch (Exception ex) {
        }

        return as;
    }
}
