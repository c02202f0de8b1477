/*
 * Wraps one private SharedPreferences file in which every value is a string. Event and request
 * lists are stored as JSON arrays of strings, while in-app messages and the push cache are stored
 * as Gson JSON. Each synchronized list method reads, changes and writes the list while holding
 * this object's lock. The push-cache methods are static, take a Context and lock on the class
 * instead, so they work without an instance. Writes use apply, so they return before the file is
 * written.
 */
package sdk.main.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

/**
 * The SDK's storage, one private preferences file: plain preferences, queued events and requests,
 * in-app messages per identity, dynamic config and the push cache.
 */
public class SharedPref {
    private static final String PREFERENCES = "SDK_STORE";
    private static final String EVENTS = "EVENTS";
    private static final String CONNECTIONS = "CONNECTIONS";
    private static final String DYNAMIC_CONFIG = "DYNAMIC_CONFIG";
    /**
     * A prefix: the identity id is appended, giving one key per identity. For example, id 42 gives
     * IAM_MESSAGES_42, and a null id gives IAM_MESSAGES_null.
     */
    private static final String IAM_MESSAGES = "IAM_MESSAGES_";
    private static final String PUSH_CACHE = "PUSH_CACHE";
    private static final String PUSH_CHANNEL = "PUSH_CHANNEL";
    private static final Gson gson = new Gson();
    /**
     * The TypeToken keeps the generic type, so Gson builds PushAmpCacheMessage values inside a
     * LinkedHashMap that keeps insertion order.
     */
    private static final Type pushCacheType = new TypeToken<LinkedHashMap<String, PushAmpCacheMessage>>() {
    }.getType();

    private final SharedPreferences preferences;
    private final ModuleLog L;

    SharedPref(Context context, ModuleLog logModule) {
        preferences = preferences(context);
        L = logModule;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key was never set or has been removed.
     */
    String getPreference(String key) {
        return preferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    void setPreference(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            // apply writes to disk in the background, but a later read from these preferences sees
            // the new value at once.
            preferences.edit().putString(key, value).apply();
        }
    }

    /**
     * A missing key counts as an empty array. Unparsable content is logged, and the method returns
     * the entries read before the error, often none.
     */
    private List<String> list(String key) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            L.e("[SharedPref] stored " + key + " could not be read", e);
        }
        return list;
    }

    private void setList(String key, List<String> list) {
        // Rewrites the whole list as one JSON array string.
        preferences.edit().putString(key, new JSONArray(list).toString()).apply();
    }

    synchronized String[] events() {
        return list(EVENTS).toArray(new String[0]);
    }

    /**
     * An entry that does not parse as an event is logged and skipped, and it stays in storage.
     */
    synchronized List<Event> eventsList() {
        List<Event> events = new ArrayList<>();
        for (String stored : list(EVENTS)) {
            try {
                events.add(Event.fromJSON(new JSONObject(stored)));
            } catch (JSONException e) {
                L.e("[SharedPref] stored event could not be read", e);
            }
        }
        return events;
    }

    /**
     * Removes each event's stored entry; an event read back from storage gives the same JSON text.
     */
    synchronized void removeEvents(Collection<Event> events) {
        List<String> stored = list(EVENTS);
        for (Event event : events) {
            // List.remove(Object) drops only the first equal string, so two identical stored
            // events need two matching events to remove both.
            stored.remove(event.toJSON().toString());
        }
        setList(EVENTS, stored);
    }

    synchronized void addEvent(String key, Map<String, String> segmentation, Map<String, Integer> segmentationInt, Map<String, Double> segmentationDouble, Map<String, Long> segmentationLong, Map<String, Boolean> segmentationBoolean, Map<String, JSONObject> segmentationObjects, Map<String, JSONArray> segmentationArrays, UserDetails user, long timestampMs) {
        Map<String, Object> all = new LinkedHashMap<>();
        // Later maps win on a duplicate key: a key present in both segmentation and
        // segmentationInt keeps the Int value. Null maps are skipped.
        for (Map<String, ?> part : new Map[]{segmentation, segmentationInt, segmentationDouble, segmentationLong, segmentationBoolean, segmentationObjects, segmentationArrays}) {
            if (part != null) {
                all.putAll(part);
            }
        }
        addEvent(new Event(key, all, user, timestampMs));
    }

    synchronized void addEvent(Event event) {
        List<String> stored = list(EVENTS);
        // Appends to the end, so the stored order is the order in which events were added.
        stored.add(event.toJSON().toString());
        setList(EVENTS, stored);
    }

    synchronized String[] connections() {
        return list(CONNECTIONS).toArray(new String[0]);
    }

    /**
     * Requests are matched as plain strings. Adding the same text twice keeps two entries, and
     * removeConnection drops one of them.
     */
    synchronized void addConnection(String request) {
        List<String> stored = list(CONNECTIONS);
        stored.add(request);
        setList(CONNECTIONS, stored);
    }

    synchronized void removeConnection(String request) {
        List<String> stored = list(CONNECTIONS);
        stored.remove(request);
        setList(CONNECTIONS, stored);
    }

    /**
     * @return the messages stored for this identity, or null when none were stored
     */
    LinkedHashMap<String, IAMMessage> getIAMessages(String id) {
        String json = getPreference(IAM_MESSAGES + id);
        // Gson reads the stored JSON back into a LinkedHashMap, keeping the order in which it was
        // saved.
        return json == null ? null : gson.fromJson(json, new TypeToken<LinkedHashMap<String, IAMMessage>>() {
        }.getType());
    }

    void setIAMessages(Map<String, IAMMessage> messages, String id) {
        // The map replaces the identity's whole stored set; nothing is merged.
        setPreference(IAM_MESSAGES + id, gson.toJson(messages));
    }

    String getDynamicConfigValues() {
        return getPreference(DYNAMIC_CONFIG);
    }

    void setDynamicConfigValues(String values) {
        setPreference(DYNAMIC_CONFIG, values);
    }

    /**
     * The push cache, keyed by message id, without its expired entries.
     */
    private static Map<String, PushAmpCacheMessage> pushCache(Context context) {
        // A missing cache reads as "{}", an empty map. Expired entries are dropped only from the
        // returned map; storage keeps them until the next write.
        Map<String, PushAmpCacheMessage> cache = gson.fromJson(preferences(context).getString(PUSH_CACHE, "{}"), pushCacheType);
        for (Iterator<PushAmpCacheMessage> it = cache.values().iterator(); it.hasNext(); ) {
            if (it.next().isExpired()) {
                it.remove();
            }
        }
        return cache;
    }

    private static void setPushCache(Context context, Map<String, PushAmpCacheMessage> cache) {
        preferences(context).edit().putString(PUSH_CACHE, gson.toJson(cache)).apply();
    }

    static synchronized PushAmpCacheMessage getCachedPushMessage(String id, Context context) {
        return pushCache(context).get(id);
    }

    /**
     * A null message is ignored. The showed flag is set on the given object before it is stored,
     * and an entry with the same id is replaced.
     */
    static synchronized void addCachedPushMessage(PushAmpCacheMessage message, Context context, boolean showed) {
        if (message == null) {
            return;
        }
        message.setShowed(showed);
        Map<String, PushAmpCacheMessage> cache = pushCache(context);
        cache.put(message.getId(), message);
        setPushCache(context, cache);
    }

    /**
     * Returns the unexpired entries; changes to this map are not written back.
     */
    static synchronized Map<String, PushAmpCacheMessage> getCachedPushMessages(Context context) {
        return pushCache(context);
    }

    /**
     * Takes one unshown message out of the cache; displaying it stores it again as shown.
     */
    static synchronized PushAmpCacheMessage getACachedPushMessage(Context context) {
        // Takes the first unshown entry in stored order. Returning right after the removal keeps
        // the loop from going on over a changed map. The write also persists the removal of
        // expired entries.
        Map<String, PushAmpCacheMessage> cache = pushCache(context);
        for (PushAmpCacheMessage message : cache.values()) {
            if (!message.getShowed()) {
                cache.remove(message.getId());
                setPushCache(context, cache);
                return message;
            }
        }
        return null;
    }

    /**
     * The channel of the latest displayed push, set by PushHandler.displayMessage; null before
     * any.
     */
    static String getLatestPushChannel(Context context) {
        return preferences(context).getString(PUSH_CHANNEL, null);
    }

    static void setLatestPushChannel(Context context, String channelId) {
        preferences(context).edit().putString(PUSH_CHANNEL, channelId).apply();
    }
}
