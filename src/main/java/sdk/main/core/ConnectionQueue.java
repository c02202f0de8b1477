/*
 * Posts recorded events to the backend. recordEvents builds a form-encoded request with the app
 * key, device id, optional user id, timestamp and events, stores it through SharedPref, and calls
 * tick. tick submits a drain task that walks the stored requests in the order connections()
 * returns them, removing each only after a 2xx answer and stopping at the first failure.
 * CoreInternal.init also calls tick, so requests stored by an earlier run go out at start.
 */
package sdk.main.core;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends what the SDK records to the backend. Requests are kept in {@link SharedPref} and posted in
 * order on one background thread; a request is dropped only after the server answered 2xx, so
 * while the server is down the requests wait for the next send.
 */
class ConnectionQueue {
    private final Config config;
    private final SharedPref sharedPref;
    private final DeviceId deviceId;
    private final ModuleLog L;
    /**
     * One worker thread means drain tasks never overlap; each tick queues another full pass over
     * whatever is stored when that pass starts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    ConnectionQueue(Config config, SharedPref sharedPref, DeviceId deviceId, ModuleLog L) {
        this.config = config;
        this.sharedPref = sharedPref;
        this.deviceId = deviceId;
        this.L = L;
    }

    DeviceId getDeviceId() {
        return deviceId;
    }

    SharedPref getSharedPref() {
        return sharedPref;
    }

    /**
     * @param events URL-encoded JSON array, as {@link EventQueue#events()} gives it
     */
    void recordEvents(String events) {
        // The user_id parameter is added only after a user id has been stored under the key
        // CoreInternal uses; before login it is left out.
        String userId = sharedPref.getPreference(CoreInternal.USER_ID_PREFERENCE);
        // The events argument arrives already URL-encoded and is appended as it is; only the other
        // values are encoded here.
        sharedPref.addConnection("app_key=" + encode(config.appKey)
                + "&device_id=" + encode(deviceId.getId())
                + (userId == null ? "" : "&user_id=" + encode(userId))
                + "&timestamp=" + UtilsTime.currentTimestampMs()
                + "&events=" + events);
        tick();
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the fallback that returns the raw value is not reached
            // in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return value;
        }
    }

    void tick() {
        executor.submit(() -> {
            // This snapshot is taken when the task starts; requests stored during the loop are
            // handled by the tick that stored them.
            String[] requests = sharedPref.connections();
            for (String request : requests) {
                // Stopping at the first failure keeps the failed request and all requests after it
                // stored, in the same order, for the next pass.
                if (!send(request)) {
                    return;
                }
                sharedPref.removeConnection(request);
            }
        });
    }

    private boolean send(String request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(config.serverURL + "/i").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            L.d("[ConnectionQueue] request sent, response " + code);
            // Only 200 to 299 counts as delivered; a redirect or an error status leaves the
            // request stored.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            // Any exception, including a connect or read timeout after 10 s, is treated like a
            // failed status: the request stays stored and the drain stops.
            L.w("[ConnectionQueue] request failed, kept for the next send: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
