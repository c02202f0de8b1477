/*
 * Holds the process-wide SDK instance. init builds everything in a fixed order: logging, storage
 * and the app key, the connection queue with the device id, then the five modules. It makes
 * ModuleIAM an event listener and forwards activity lifecycle callbacks to the modules in list
 * order. Finally it calls initFinished on each module and triggers a send. halt reverses this by
 * halting the modules, unregistering the callbacks and clearing the singleton, so a later
 * sharedInstance builds a fresh one.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's single instance behind {@link CoreProxy}: it holds the config, storage, connection
 * queue and modules, and passes the host's activity lifecycle on to every module.
 */
public class CoreInternal {
    /**
     * ConnectionQueue reads the same key for the user_id parameter, so storing a user id here
     * changes every later request.
     */
    static final String USER_ID_PREFERENCE = "intrack.user_id";
    static final String APP_KEY_PREFERENCE = "ir.[Intrack].android.api.appkey";
    private static CoreInternal sharedInstance;

    public final ModuleLog L = new ModuleLog();
    Config config_;
    Context context_;
    ConnectionQueue connectionQueue_;
    ModuleEvents moduleEvents;
    ModuleSessions moduleSessions;
    ModuleCrashes moduleCrashes;
    ModuleDynamicConfig moduleDynamicConfig;
    ModuleIAM moduleIAM;
    /**
     * The list order (events, sessions, crashes, dynamic config, IAM) is the order in which every
     * forwarded hook runs.
     */
    final List<ModuleBase> modules = new ArrayList<>();
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * The instance is created lazily under the class lock; halt clears it under the same lock.
     */
    public static synchronized CoreInternal sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CoreInternal();
        }
        return sharedInstance;
    }

    public Config getConfig() {
        return config_;
    }

    public synchronized void init(Config config) {
        // Logging is configured before any check, so the null-context error and the repeat-init
        // warning can be reported.
        L.configure(config.loggingEnabled, config.logCallback);
        if (config.context == null) {
            L.e("[Init] Can't init the SDK with a null context");
            return;
        }
        // A second init is ignored even if it carries a different Config; the first one stays in
        // force.
        if (isInitialized()) {
            L.w("[Init] SDK already initialized, ignoring");
            return;
        }
        L.d("[Init] Initializing the SDK");
        // Only the application context is kept, so the context that was passed in, such as an
        // Activity, is not retained.
        context_ = config.context.getApplicationContext();
        // When no application is given, it is taken from the application context; e.g. passing an
        // Activity still fills it in, because its application context is the Application.
        if (config.application == null && context_ instanceof Application) {
            config.application = (Application) context_;
        }
        config.sharedPref = new SharedPref(context_, L);
        config.sharedPref.setPreference(APP_KEY_PREFERENCE, config.appKey);
        connectionQueue_ = new ConnectionQueue(config, config.sharedPref, new DeviceId(config.sharedPref, L), L);
        // config_ is set before the modules are built, so isInitialized is true from here on and
        // anything that reads config_ during module construction sees it.
        config_ = config;

        moduleEvents = new ModuleEvents(this, config);
        moduleSessions = new ModuleSessions(this);
        moduleCrashes = new ModuleCrashes(this);
        moduleDynamicConfig = new ModuleDynamicConfig(this, config);
        moduleIAM = new ModuleIAM(this, config);
        modules.add(moduleEvents);
        modules.add(moduleSessions);
        modules.add(moduleCrashes);
        modules.add(moduleDynamicConfig);
        modules.add(moduleIAM);
        // ModuleIAM receives every recorded event, user or system, and can react to it.
        moduleEvents.listeners.add(moduleIAM);

        // Without an application no lifecycle callbacks are registered, so the modules get no
        // automatic activity events.
        if (config.application != null) {
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    for (ModuleBase module : modules) module.callbackOnActivityCreated(activity, bundle);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    for (ModuleBase module : modules) module.callbackOnActivityStarted(activity);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    for (ModuleBase module : modules) module.callbackOnActivityResumed(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    for (ModuleBase module : modules) module.callbackOnActivityPaused(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    for (ModuleBase module : modules) module.callbackOnActivityStopped(activity);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    for (ModuleBase module : modules) module.callbackOnActivitySaveInstanceState(activity, bundle);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    for (ModuleBase module : modules) module.callbackOnActivityDestroyed(activity);
                }
            };
            config.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // initFinished runs only after every module exists and the callbacks are registered, so a
        // module may rely on its siblings here.
        for (ModuleBase module : modules) {
            module.initFinished(config);
        }
        // requests left from an earlier run go out now
        connectionQueue_.tick();
    }

    public boolean isInitialized() {
        return config_ != null;
    }

    public long getCurrentTimeMs() {
        return UtilsTime.currentTimestampMs();
    }

    public ModuleEvents events() {
        return moduleEvents;
    }

    ModuleSessions sessions() {
        return moduleSessions;
    }

    ModuleCrashes crashes() {
        return moduleCrashes;
    }

    public ModuleIAM iamModule() {
        return moduleIAM;
    }

    /**
     * This requires a completed init, since config_ is read; it returns null until a user id has
     * been stored.
     */
    public String getUserId() {
        return config_.sharedPref.getPreference(USER_ID_PREFERENCE);
    }

    public String getDeviceID() {
        return connectionQueue_.getDeviceId().getId();
    }

    /**
     * These manual hooks call the onActivity* methods, which differ from the callbackOnActivity*
     * methods fed by the registered lifecycle callbacks.
     */
    public void onStart(Activity activity) {
        for (ModuleBase module : modules) {
            module.onActivityStarted(activity);
        }
    }

    public void onStop() {
        for (ModuleBase module : modules) {
            module.onActivityStopped();
        }
    }

    /**
     * Halts every module and forgets this instance, so the next {@link #sharedInstance()} starts
     * anew.
     */
    synchronized void halt() {
        // Modules are halted first, then the callbacks are unregistered, and only then is the
        // singleton cleared. Clearing takes the class lock that sharedInstance also uses.
        for (ModuleBase module : modules) {
            module.halt();
        }
        if (lifecycleCallbacks != null) {
            config_.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        synchronized (CoreInternal.class) {
            sharedInstance = null;
        }
    }
}
