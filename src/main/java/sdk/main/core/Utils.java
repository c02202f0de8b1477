package sdk.main.core;

import android.text.TextUtils;

import java.util.Map;

/**
 * Helpers for the push delivery logs in CoreProxy.
 */
class Utils {
    /**
     * A silent push carries nothing to show: no title and no message.
     */
    static boolean isSilentPushFromInTrack(Map<String, String> data) {
        // Both must be null or empty; a push with only a title or only a message is not silent.
        return TextUtils.isEmpty(data.get("title")) && TextUtils.isEmpty(data.get("message"));
    }

    static boolean isMessageDebugActive(Map<String, String> data) {
        // Only the exact lowercase string "true" turns this on; "TRUE" or "1" does not.
        return "true".equals(data.get("debug"));
    }

    /**
     * The cached message ids as one comma separated line.
     */
    static String adaptCacheMessage4Log(Map<String, PushAmpCacheMessage> cachedMessages) {
        // An empty map gives an empty string.
        return TextUtils.join(",", cachedMessages.keySet());
    }
}
