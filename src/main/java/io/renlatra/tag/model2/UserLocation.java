/*
 * A named place with coordinates, an id and the Wi-Fi network names linked to it, converted to and
 * from JSON. fromJson merges the wifiNames array with a single wifiName key. toJson writes only
 * the array, so a stored single name comes back inside the list.
 */
package io.renlatra.tag.model2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLocation {
    public String locName;
    public Double locLat;
    public Double locLng;
    public int locId;
    public ArrayList<String> wifiNames;

    /**
     * Leaves wifiNames null; fromJson fills it.
     */
    public UserLocation() {
        // Empty constructor
    }

    public UserLocation(String name, Double lat, Double lng, int id) {
        locName = name;
        locLat = lat;
        locLng = lng;
        locId = id;
        wifiNames = new ArrayList<>();
    }

    public static UserLocation fromJson(JSONObject locationData) {
        UserLocation ul = null;

        try {
            ul = new UserLocation();

            // Name, coordinates and id are required, and any missing one makes the result null.
            ul.locName = locationData.getString("locName");
            ul.locLat = locationData.getDouble("locLat");
            ul.locLng = locationData.getDouble("locLng");
            ul.locId = locationData.getInt("locId");
            ul.wifiNames = new ArrayList<>();

            if (locationData.has("wifiNames")) {
                JSONArray wifiNameList = locationData.getJSONArray("wifiNames");
                for (int i = 0; i < wifiNameList.length(); i++) {
                    ul.wifiNames.add(wifiNameList.getString(i));
                }
            }

            // The single name is added only when it is not already listed, so a name present under
            // both keys appears once.
            if (locationData.has("wifiName") && !ul.wifiNames.contains(locationData.getString("wifiName"))) {
                ul.wifiNames.add(locationData.getString("wifiName"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ul = null;
        }

        return ul;
    }

    public JSONObject toJson() {
        JSONObject ul = new JSONObject();

        // Exceptions are ignored, so the keys put before a failure are still returned.
        try {
            ul.put("locName", this.locName);
            ul.put("locLat", this.locLat);
            ul.put("locLng", this.locLng);
            ul.put("locId", this.locId);
            JSONArray wifiNameList = new JSONArray();
            for (int i=0; i<wifiNames.size(); i++) {
                wifiNameList.put(wifiNames.get(i));
            }
            ul.put("wifiNames", wifiNameList);
        } catch (Exception ex) {
        }

        return ul;
    }
}
