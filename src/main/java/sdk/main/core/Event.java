/*
 * Converts one stored event to and from JSON. toJSON writes the key, timestamp and segmentation,
 * and the user only when present. fromJSON reads these back and treats a missing user as null.
 * toMap rebuilds the segmentation in a LinkedHashMap, keeping the JSON key order.
 */
package sdk.main.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded event as kept in {@link SharedPref} until it is sent: its key, all segmentation
 * values in one map, the user it concerns (if any) and when it happened.
 */
class Event {
    final String key;
    final Map<String, Object> segmentation;
    final UserDetails user;
    final long timestamp;

    Event(String key, Map<String, Object> segmentation, UserDetails user, long timestamp) {
        this.key = key;
        this.segmentation = segmentation;
        this.user = user;
        this.timestamp = timestamp;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("timestamp", timestamp);
            // The segmentation map is wrapped in a JSONObject; values of unsupported types are
            // converted by org.json's own rules.
            json.put("segmentation", new JSONObject(segmentation));
            if (user != null) {
                json.put("user", user.toJSON());
            }
        } catch (JSONException e) {
            // On JSONException the error is logged and the partly filled object is returned, not
            // thrown.
            CoreInternal.sharedInstance().L.e("[Event] toJSON failed", e);
        }
        return json;
    }

    static Event fromJSON(JSONObject json) throws JSONException {
        JSONObject user = json.optJSONObject("user");
        // getString, getJSONObject and getLong throw when a key is missing or mistyped, so one
        // malformed stored event fails the whole call.
        return new Event(json.getString("key"), toMap(json.getJSONObject("segmentation")),
                user == null ? null : UserDetails.fromJSON(user), json.getLong("timestamp"));
    }

    static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String k = keys.next();
            // Nested JSONObject and JSONArray values are put into the map as they are, not
            // converted into maps or lists.
            map.put(k, json.get(k));
        }
        return map;
    }
}
