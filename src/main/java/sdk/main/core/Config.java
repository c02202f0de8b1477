package sdk.main.core;

import android.app.Application;
import android.content.Context;

/**
 * Settings the host app passes to {@link CoreProxy#init(Config)}. Fields are read directly by the
 * modules; sharedPref is set by init.
 */
public class Config {
    /**
     * Must not be null: init logs an error and returns without initialising.
     */
    public Context context;
    /**
     * Needed for activity tracking and in-app messages; init takes it from context when null.
     */
    public Application application;
    public String appKey;
    public String authKey;
    /**
     * Backend base URL; events are posted to serverURL + "/i".
     */
    public String serverURL;
    public String mqttHost;
    /**
     * Defaults to 1883, the standard unencrypted MQTT port.
     */
    public int mqttPort = 1883;
    public String mqttUsername;
    public String mqttPassword;
    public boolean loggingEnabled = false;
    public LogCallback logCallback;
    public boolean enableInAppMessaging = false;
    public boolean inAppMessagingActivityAndFragmentAutoTracking = true;
    public boolean autoTrackingUseShortName = false;
    public InAppMessageListener inAppListener;
    /**
     * Package-private, so only code in sdk.main.core can set it; while it is null no crash is
     * filtered.
     */
    CrashFilterCallback crashFilterCallback;
    SharedPref sharedPref;

    public Config() {
    }

    public Config(Context context, String appKey, String authKey) {
        this.context = context;
        this.appKey = appKey;
        this.authKey = authKey;
    }
}
