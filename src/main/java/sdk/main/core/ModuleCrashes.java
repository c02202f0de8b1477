/*
 * Turns a throwable into a CRASH system event. It renders the full stack trace as text and lets
 * the optional crash filter drop it. Otherwise it records error and nonfatal segmentation through
 * ModuleEvents, which stores the event and queues it for sending.
 */
package sdk.main.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports exceptions to the backend as "CRASH" events with their stack trace, unless the host's
 * crash filter drops them.
 */
class ModuleCrashes extends ModuleBase {
    ModuleCrashes(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void recordHandledException(Throwable exception) {
        recordException(exception, false);
    }

    void recordUnhandledException(Throwable exception) {
        recordException(exception, true);
    }

    private void recordException(Throwable exception, boolean unhandled) {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        CrashFilterCallback filter = _int.config_.crashFilterCallback;
        // The filter sees the whole trace text and returns true to drop the crash; with no filter
        // set, every crash is recorded.
        if (filter != null && filter.filterCrash(trace.toString())) {
            _int.L.d("[ModuleCrashes] crash dropped by the crash filter");
            return;
        }
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("error", trace.toString());
        // nonfatal is the inverse of unhandled: a handled exception is reported with nonfatal
        // true.
        segmentation.put("nonfatal", !unhandled);
        _int.events().recordSystemEvent("CRASH", segmentation);
    }
}
