package sdk.main.core;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the host app: the id used after login and the profile that login and profile updates
 * send.
 */
public class UserDetails<T> {
    public String userId;
    public Map<String, T> profile;

    public UserDetails(String userId) {
        this(userId, null);
    }

    public UserDetails(String userId, Map<String, T> profile) {
        this.userId = userId;
        this.profile = profile;
    }

    /**
     * A null profile leaves the "profile" key out entirely rather than writing a JSON null.
     */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        if (profile != null) {
            json.put("profile", new JSONObject(profile));
        }
        return json;
    }

    static UserDetails<Object> fromJSON(JSONObject json) throws JSONException {
        JSONObject profile = json.optJSONObject("profile");
        // A missing userId reads back as null, not as an empty string, and a missing profile stays
        // null.
        return new UserDetails<>(json.optString("userId", null), profile == null ? null : Event.toMap(profile));
    }
}
