package sdk.main.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Deliveries and clicks of messages sent through the host's own channels, reported as
 * "CUSTOM_CHANNEL" events.
 */
class CustomChannelHandler {
    enum EventType {
        DELIVERY, CLICK
    }

    static void recordEvent(Context context, String trackingId, EventType eventType) {
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("trackingId", trackingId);
        // The enum name, so "DELIVERY" or "CLICK".
        segmentation.put("type", eventType.name());
        // Needs an initialised SDK; before init events() is null.
        CoreInternal.sharedInstance().events().recordSystemEvent("CUSTOM_CHANNEL", segmentation);
    }
}
