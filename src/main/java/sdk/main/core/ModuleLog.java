package sdk.main.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's log. Lines are written only while logging is enabled, and then also handed to the
 * host's {@link LogCallback} when one is set.
 */
public class ModuleLog {
    /**
     * Tag for every logcat line, also passed to the callback.
     */
    static final String TAG = "sdk.main.core";
    private boolean enabled = false;
    private LogCallback logCallback;

    /**
     * Both settings are replaced together; a null callback stops forwarding, while logcat output
     * still follows the enabled flag.
     */
    void configure(boolean enabled, LogCallback logCallback) {
        this.enabled = enabled;
        this.logCallback = logCallback;
    }

    public boolean logEnabled() {
        return enabled;
    }

    public void v(String msg) {
        log(Log.VERBOSE, msg, null);
    }

    public void d(String msg) {
        log(Log.DEBUG, msg, null);
    }

    public void i(String msg) {
        log(Log.INFO, msg, null);
    }

    public void w(String msg) {
        log(Log.WARN, msg, null);
    }

    public void e(String msg) {
        log(Log.ERROR, msg, null);
    }

    public void e(String msg, Throwable t) {
        log(Log.ERROR, msg, t);
    }

    private void log(int level, String msg, Throwable t) {
        if (!enabled) {
            return;
        }
        // The stack trace goes to logcat only; the callback gets the bare message without it.
        Log.println(level, TAG, t == null ? msg : msg + "\n" + Log.getStackTraceString(t));
        if (logCallback != null) {
            logCallback.LogHappened(TAG, msg);
        }
    }

    /**
     * Reports the text to the backend as a "LOG" event; dropped while the SDK is not initialized.
     */
    public void sendLog(String text) {
        CoreInternal core = CoreInternal.sharedInstance();
        if (!core.isInitialized()) {
            // This warning is itself visible only while logging is enabled.
            w("[ModuleLog] sendLog before init, dropped: " + text);
            return;
        }
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("message", text);
        core.events().recordSystemEvent("LOG", segmentation);
    }
}
