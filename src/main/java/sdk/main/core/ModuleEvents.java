/*
 * Records user and system events. recordEventInternal sorts each segmentation value by type and
 * stores the typed maps in the EventQueue. It then passes one processed map to every listener and
 * hands what the queue's events() returns to ConnectionQueue.recordEvents, which stores a request
 * and triggers a send. Because the method is synchronized, concurrent recordings store, notify and
 * enqueue one at a time.
 */
package sdk.main.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records events: each is stored by the {@link EventQueue}, raised to every listener and then
 * handed, with whatever else is queued, to the connection queue.
 */
public class ModuleEvents extends ModuleBase {
    interface InTrackEventListener {
        /**
         * Listeners receive the processed segmentation, in which any value of an unrecognised type
         * has already become its string.
         */
        void onEventRaised(String key, Map<String, Object> segmentation, UserDetails userDetails, UtilsTime.Instant instant, boolean processedSegmentation, boolean isSystemEvent);
    }

    final EventQueue eventQueue;
    /**
     * CoreInternal adds ModuleIAM here; listeners are called synchronously on the recording thread
     * while the lock is held.
     */
    final List<InTrackEventListener> listeners = new ArrayList<>();

    ModuleEvents(CoreInternal coreInternal, Config config) {
        super(coreInternal);
        eventQueue = new EventQueue(config.sharedPref);
    }

    public void recordEvent(String key, Map<String, Object> segmentation) {
        recordEventInternal(key, segmentation, null, false);
    }

    /**
     * A system event differs only in the isSystemEvent flag that listeners receive.
     */
    public void recordSystemEvent(String key, Map<String, ?> segmentation) {
        recordEventInternal(key, segmentation, null, true);
    }

    /**
     * Splits the segmentation by value type; values of any other type are kept as their text.
     */
    synchronized void recordEventInternal(String key, Map<String, ?> segmentation, UserDetails user, boolean isSystemEvent) {
        Map<String, String> strings = new HashMap<>();
        Map<String, Integer> ints = new HashMap<>();
        Map<String, Double> doubles = new HashMap<>();
        Map<String, Long> longs = new HashMap<>();
        Map<String, Boolean> booleans = new HashMap<>();
        Map<String, JSONObject> objects = new HashMap<>();
        Map<String, JSONArray> arrays = new HashMap<>();
        Map<String, Object> processed = new HashMap<>();
        // A null segmentation leaves every map empty, and the event is still stored, raised and
        // sent.
        if (segmentation != null) {
            for (Map.Entry<String, ?> entry : segmentation.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                // Only these exact boxed types stay typed; a Kotlin Int boxes to Integer, while
                // for example a Float 1.5f or a Short goes to the text branch.
                if (v instanceof Integer) {
                    ints.put(k, (Integer) v);
                } else if (v instanceof Double) {
                    doubles.put(k, (Double) v);
                } else if (v instanceof Long) {
                    longs.put(k, (Long) v);
                } else if (v instanceof Boolean) {
                    booleans.put(k, (Boolean) v);
                } else if (v instanceof JSONObject) {
                    objects.put(k, (JSONObject) v);
                } else if (v instanceof JSONArray) {
                    arrays.put(k, (JSONArray) v);
                } else {
                    // The value is replaced by its text, so processed holds that text too; a null
                    // value becomes the string "null".
                    v = String.valueOf(v);
                    strings.put(k, (String) v);
                }
                processed.put(k, v);
            }
        }
        // The same instant is used for storing the event and for notifying the listeners.
        UtilsTime.Instant instant = UtilsTime.getCurrentInstant();
        eventQueue.recordEvent(key, strings, ints, doubles, longs, booleans, objects, arrays, user, instant);
        for (InTrackEventListener listener : listeners) {
            listener.onEventRaised(key, processed, user, instant, true, isSystemEvent);
        }
        // Each recording sends along whatever events() returns at that moment, as the URL-encoded
        // JSON array ConnectionQueue expects.
        _int.connectionQueue_.recordEvents(eventQueue.events());
    }
}
