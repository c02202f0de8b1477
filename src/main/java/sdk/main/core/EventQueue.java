package sdk.main.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage for events to be sent to the server.
 * Purpose of this class is to hide internal realization of queue; events are kept in {@link SharedPref}.
 */
class EventQueue {

    /**
     * Holds no events itself. Every call reads from or writes to the given SharedPref.
     */
    EventQueue(final SharedPref sharedPref) {
        this.sharedPref = sharedPref;
    }

    /**
     * Gets total number of events in queue
     * @return current number of events in the queue.
     */
    int size() {
        return this.sharedPref.events().length;
    }

    /**
     * Takes all queued events out of storage.
     * @return URL-encoded JSON array of the queued events
     */
    String events() {

        // Read events from storage
        final List<Event> events = sharedPref.eventsList();

        final JSONArray eventsJsonArray = new JSONArray();
        for (final Event e : events) {
            eventsJsonArray.put(e.toJSON());
        }

        String json = eventsJsonArray.toString();

        sharedPref.removeEvents(events);

        try {
            json = URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        return json;
    }

    /**
     * Record event with the given parameters into local storage.
     * A null instant means the current time.
     */
    void recordEvent(String key, Map<String, String> segmentation, Map<String, Integer> segmentationInt, Map<String, Double> segmentationDouble, Map<String, Long> segmentationLong, Map<String, Boolean> segmentationBoolean, Map<String, JSONObject> segmentationObjects, Map<String, JSONArray> segmentationArrays, final UserDetails user, UtilsTime.Instant instant) {
        // The timestamp is taken at recording time, not when the event is sent.
        if(instant == null) {
            instant = UtilsTime.getCurrentInstant();
        }

        sharedPref.addEvent(key, segmentation, segmentationInt, segmentationDouble, segmentationLong, segmentationBoolean,segmentationObjects, segmentationArrays, user, instant.timestampMs);
    }

    void recordEvent(final Event event) {
        sharedPref.addEvent(event);
    }

    /**
     * Returns connection queue sharedpref
     * @return {@link SharedPref}
     */
    SharedPref getSharedPref() {
        return sharedPref;
    }

    // Const fields
    private final SharedPref sharedPref;

}
