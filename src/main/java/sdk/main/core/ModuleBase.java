/*
 * Base class for the SDK's modules. It holds the CoreInternal that created it and offers empty
 * hooks, which CoreInternal calls on each module in list order: initFinished once after init, halt
 * at shutdown, onActivityStarted and onActivityStopped from CoreInternal.onStart and onStop, and
 * the callbackOnActivity* set from the registered lifecycle callbacks. Subclasses override only
 * the hooks they need.
 */
package sdk.main.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the SDK created by {@link CoreInternal#init(Config)}; each hook does nothing unless the
 * module overrides it.
 */
abstract class ModuleBase {
    /**
     * Through this reference a module reaches config_, the connection queue, logging and the other
     * modules.
     */
    final CoreInternal _int;

    ModuleBase(CoreInternal coreInternal) {
        _int = coreInternal;
    }

    void initFinished(Config config) {
    }

    void halt() {
    }

    void deviceIdChanged() {
    }

    void onActivityStarted(Activity activity) {
    }

    void onActivityStopped() {
    }

    void callbackOnActivityCreated(Activity activity, Bundle bundle) {
    }

    void callbackOnActivityStarted(Activity activity) {
    }

    void callbackOnActivityResumed(Activity activity) {
    }

    void callbackOnActivityPaused(Activity activity) {
    }

    void callbackOnActivityStopped(Activity activity) {
    }

    void callbackOnActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    void callbackOnActivityDestroyed(Activity activity) {
    }
}
