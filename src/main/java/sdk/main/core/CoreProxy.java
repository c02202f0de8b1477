/*
 * Static entry point that forwards SDK calls to the CoreInternal singleton, PushHandler and
 * CustomChannelHandler. Most methods wrap the forwarded call in try/catch, log the exception
 * through the singleton's logger and fall back to a default such as false, an empty string, 0 or
 * -1. The screen-data calls and several getters call through without that guard. The longest path
 * is displayMessage. It sends delivery diagnostics, then builds a Base64 message id from stored
 * user and app-key data when only a tracking id is present. It hands in-app payloads to the IAM
 * module, and otherwise checks the cached push list for an already-shown id before decoding and
 * showing a notification.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.pushmessaging.PushMessage;

public class CoreProxy
{
    public static void init(Config config)
    {
        // A failing init is only logged and never reaches the caller.
        try { CoreInternal.sharedInstance().init(config); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in initialization, " + e.getMessage()); }
    }

    public static long getCurrentTimeMs()
    {
        return CoreInternal.sharedInstance().getCurrentTimeMs();
    }

    public static boolean isCoppaEnabled()
    {
        // Hard-coded to false; no configuration is consulted.
        return false;
    }

    public static boolean isTrackingLimitedEnabled()
    {
        // Hard-coded to false, like isCoppaEnabled.
        return false;
    }

    public static boolean isInitialized()
    {
        try { return CoreInternal.sharedInstance().isInitialized(); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in getting initialization status " + e.getMessage()); }
        // Reached only when the core threw, so an error in the status check reports not
        // initialized.
        return false;
    }

    /**
     * Which of the messaging providers to use.
     */
    public enum MessagingProvider {
        FCM, HMS
    }

    public static void initNotificationService(Application app, CoreProxy.MessagingProvider messagingProvider)
    {
        // Turns on PushHandler's extra intent redirection checks before initialising it with the
        // chosen provider; initPush calls init without touching this flag.
        try { PushHandler.useAdditionalIntentRedirectionChecks = true; PushHandler.init(app, messagingProvider); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in notification service initialization, " + e.getMessage()); }
    }

    public static void recordEvent(String key)
    {
        // An empty map is passed instead of null, so this overload hands the events module a
        // segmentation map in every case.
        try { CoreInternal.sharedInstance().events().recordEvent(key, new HashMap<>()); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + e.getMessage()); }
    }
    public static void recordEvent(String key, Map<String, Object> segmentation)
    {
        try { CoreInternal.sharedInstance().events().recordEvent(key, segmentation); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recording event, " + e.getMessage()); }
    }

    public static void recordLogin(UserDetails userDetails)
    {
        try { CoreInternal.sharedInstance().sessions().recordLogin(userDetails); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recording login, " + e.getMessage()); }
    }

    public static void recordLogout()
    {
        try { CoreInternal.sharedInstance().sessions().recordLogout(); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recording logout, " + e.getMessage()); }
    }

    public static void recordCustomChannelDelivery(Context context, String trackingId)
    {
        // Both custom-channel methods share one handler and differ only in the EventType passed,
        // DELIVERY here and CLICK in the next method.
        try { CustomChannelHandler.recordEvent(context, trackingId, CustomChannelHandler.EventType.DELIVERY); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelDelivery, " + e.getMessage()); }
    }

    public static void recordCustomChannelClick(Context context, String trackingId)
    {
        try { CustomChannelHandler.recordEvent(context, trackingId, CustomChannelHandler.EventType.CLICK); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recording CustomChannelClick, " + e.getMessage()); }
    }

    public static void recordHandledException(Exception exception)
    {
        try { CoreInternal.sharedInstance().crashes().recordHandledException(exception); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage()); }
    }

    /**
     * Overloads are resolved at compile time: a static Exception argument binds to the Exception
     * version, and any other Throwable lands here.
     */
    public static void recordHandledException(Throwable exception)
    {
        try { CoreInternal.sharedInstance().crashes().recordHandledException(exception); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recordHandledException, " + e.getMessage()); }
    }

    public static void recordUnhandledException(Exception exception)
    {
        try { CoreInternal.sharedInstance().crashes().recordUnhandledException(exception); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage()); }
    }

    public static void recordUnhandledException(Throwable exception)
    {
        try { CoreInternal.sharedInstance().crashes().recordUnhandledException(exception); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in recordUnhandledException, " + e.getMessage()); }
    }

    public static void customNavigatedTo(String customScreen)
    {
        // Unlike most methods here, the navigation and screen-data calls have no try/catch, so
        // exceptions from the IAM module reach the caller.
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(customScreen);
    }

    public static void customNavigatedTo(String customScreen, Map<String, Object> screenData)
    {
        CoreInternal.sharedInstance().iamModule().customNavigatedTo(customScreen, screenData);
    }

    public static void updateScreenData(String customScreen, Map<String, Object> screenData)
    {
        CoreInternal.sharedInstance().iamModule().updateScreenData(customScreen, screenData);
    }

    public static void updateScreenData(Activity activity, Map<String, Object> screenData)
    {
        CoreInternal.sharedInstance().iamModule().updateScreenData(activity, screenData);
    }

    public static void updateScreenData(Fragment fragment, Map<String, Object> screenData)
    {
        CoreInternal.sharedInstance().iamModule().updateScreenData(fragment, screenData);
    }

    public static void updateProfile(UserDetails userDetails)
    {
        try { CoreInternal.sharedInstance().sessions().updateProfile(userDetails); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in updating profile, " + e.getMessage()); }
    }

    public static String getUserId()
    {
        try { return CoreInternal.sharedInstance().getUserId(); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in getting user id, " + e.getMessage()); }
        // An empty string signals that the core threw while reading the user id.
        return "";
    }

    public static String getDeviceId()
    {
        try { return CoreInternal.sharedInstance().getDeviceID(); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in getting device id, " + e.getMessage()); }
        return "";
    }

    /**
     * Call from FCM messaging service to manually refresh token
     * @param token
     */
    public static void onTokenRefresh(String token)
    {
        try { PushHandler.onTokenRefresh(token); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + e.getMessage()); }
    }

    public static void onTokenRefresh(String token, MessagingProvider provider)
    {
        try { PushHandler.onTokenRefresh(token, provider); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in refreshing token, " + e.getMessage()); }
    }

    /**
     * Returns true when an in-app payload went to the IAM module or PushHandler reports the
     * notification shown, and false for an already-shown id or any exception; data must be mutable
     * because a built id is written back into it.
     */
    public static Boolean displayMessage(Context context, Map<String, String> data, String channelId, int iconSmall, Intent notificationIntent)
    {
        try
        {
            // A payload with its own id skips id building below; this id is also the key for the
            // shown-message cache.
            String messageID = data.get("id");
            final String tracking_id = data.get("trackingId");

            // silent push message start
            sendPushDeliveryLog(data);
            // silent push message end

            if(messageID == null && tracking_id != null)
            {
                // This block runs only when the payload has a tracking id but no id; starting at 0
                // lets the loop below build the value from the app key bytes alone.
                int productId = 0;
                SharedPref sp;
                // Without init there is no config, so a SharedPref is built from the given context
                // with its own logger, letting a push be handled even before init.
                if (CoreInternal.sharedInstance().isInitialized()) {
                    sp = CoreInternal.sharedInstance().config_.sharedPref;
                } else {
                    ModuleLog L = new ModuleLog();
                    sp = new SharedPref(context, L);
                }

                JSONObject message_id = new JSONObject();
                try {
                    message_id.put("id", tracking_id);
                    String userId = sp.getPreference("intrack.user_id");
                    String anonymousId = sp.getPreference("ir.[Intrack].android.api.DeviceId.id");
                    byte[] decodedAppKey = Base64.decode(sp.getPreference("ir.[Intrack].android.api.appkey"), Base64.DEFAULT);
                    // the decoded app key bytes form the big-endian product id
                    for (byte b : decodedAppKey) {
                        // Each byte is masked to 0..255 and shifted in; for bytes 0x01, 0x02 the
                        // value goes 0, then 1, then 258. Being an int, only the last four bytes
                        // remain when the key is longer.
                        productId = (productId << 8) + (b & 0xFF);
                    }
                    message_id.put("productId", productId);
                    message_id.put("timestamp", UtilsTime.currentTimestampMs());
                    // A stored user id takes precedence; otherwise the anonymous device id
                    // identifies the recipient.
                    if (userId != null)
                        message_id.put("userId", userId);
                    else
                        message_id.put("anonymousId", anonymousId);

                    byte[] messageByte;
                    // StandardCharsets exists from API 19; older devices look up UTF-8 by name, so
                    // both branches give the same bytes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        messageByte = message_id.toString().getBytes(StandardCharsets.UTF_8);
                    } else {
                        messageByte = message_id.toString().getBytes(Charset.forName("UTF-8"));
                    }
                    // With Base64.DEFAULT the output is line-wrapped and ends in a newline, and
                    // that exact string becomes the cache key.
                    messageID = Base64.encodeToString(messageByte, Base64.DEFAULT);

                } catch (JSONException e) {
                    // A JSON failure leaves messageID null, so null is stored as the id and the
                    // cache check below is skipped.
                    e.printStackTrace();
                }
                data.put("id", messageID);
            }
            // If pushtype is InApp.
            if(data.containsKey("pushType") && Objects.equals(data.get("pushType"), "IN_APP")){
                CoreInternal.sharedInstance().moduleIAM.updateMessages(data.get("messages"));
                return true;
            }
            else{
                // Skip push message if they are already shown.
                if (messageID != null)
                {
                    // Looks the id up in the persisted push cache; an entry flagged as shown makes
                    // the method return false without displaying.
                    PushAmpCacheMessage cacheMessage = SharedPref.getCachedPushMessage(messageID, context);
                    boolean showed = (cacheMessage != null && cacheMessage.getShowed());
                    // The id is marked shown before display is attempted, so a later failure in
                    // decoding or display still blocks the same id next time.
                    if (showed) { return false; }
                    else { SharedPref.addCachedPushMessage(new PushAmpCacheMessage(messageID, true), context, true); }
                }

                // The flat data map is turned into a PushMessage, which PushHandler renders with
                // the given channel, icon and intent.
                PushMessage message = PushHandler.decodeMessage(data);
                return PushHandler.displayMessage(context, message, channelId, iconSmall, notificationIntent);
            }
        }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in displaying message, " + e.getMessage()); }
        // Reached after any exception above, including a put into an immutable data map.
        return false;
    }


    public static void initPush(Application app)
    {
        try { PushHandler.init(app); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in initializing push, " + e.getMessage()); }
    }


    public static int getLastMessagingMethod(Context cnx)
    {
        try { return PushHandler.getLastMessagingMethod(cnx); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in getting last messaging method, " + e.getMessage()); }
        // 0 is returned when PushHandler throws.
        return 0;
    }

    public static void onStart(Activity activity)
    {
        try { CoreInternal.sharedInstance().onStart(activity); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in onStart, " + e.getMessage()); }
    }

    public static void onStop()
    {
        try { CoreInternal.sharedInstance().onStop(); }
        catch (Exception e) { CoreInternal.sharedInstance().L.e("Exception occurred in onStop, " + e.getMessage()); }
    }

    /**
     * Diagnostics only: any Exception from the two checks is swallowed so delivery logging cannot
     * stop the message from being handled.
     */
    private static void sendPushDeliveryLog(Map<String, String> data) {
        try {
            CoreInternal.sharedInstance().L.v("[Delivery Log] checking source for delivery log sending.");
            // The two checks are independent; a payload can trigger both, one or neither.
            sendLogOnSilentPushInTrack(data);
            sendLogOnDebugFieldInBody(data);
        } catch (Exception e) {
        }
    }// sendPushDeliveryLog

    private static void sendLogOnSilentPushInTrack(Map<String, String> data) {
        // Utils decides from the payload whether it is a silent push; only then is a remote log
        // sent.
        if (Utils.isSilentPushFromInTrack(data)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] Silent Push From InTrack Detected");
            CoreInternal.sharedInstance().L.sendLog("Silent Push message received");
            CoreInternal.sharedInstance().L.v("[Delivery Log] delivery Log sent");
        } else {
            CoreInternal.sharedInstance().L.v("[Delivery Log] message is not Silent Push From InTrack");
        }
    }// sendLogOnSilentPushInTrack

    private static void sendLogOnDebugFieldInBody(Map<String, String> data) {
        if (Utils.isMessageDebugActive(data)) {
            CoreInternal.sharedInstance().L.v("[Delivery Log] debug key found and is true");
            // When the payload's debug flag is active, the whole shown-message cache is summarised
            // and sent, using the context held by the core singleton.
            final Map<String, PushAmpCacheMessage> cached_messages = SharedPref.getCachedPushMessages(CoreInternal.sharedInstance().context_);
            final String extracted_tracking_ids = Utils.adaptCacheMessage4Log(cached_messages);
            CoreInternal.sharedInstance().L.v("[Delivery Log] cached push IDs: " + extracted_tracking_ids);
            CoreInternal.sharedInstance().L.sendLog("cached push IDs: " + extracted_tracking_ids);
        } else {
            CoreInternal.sharedInstance().L.v("[Delivery Log] data does not contain `debug` or `debug: true`");
        }
    }// sendLogOnDebugFieldInBody

    public static String getAuthKey()
    {
        // No try/catch here or in getAppKey; both read the config that init set.
        return CoreInternal.sharedInstance().config_.authKey;
    }

    public static String getAppKey() { return CoreInternal.sharedInstance().config_.appKey; }

    public static String getSdkName()
    {
        return "java-native-android";
    }

    public static String getPackageName()
    {
        // Any exception yields an empty string instead.
        try { return DeviceInfo.getAppId(CoreInternal.sharedInstance().context_); }
        catch (Exception e)
        {
            return "";
        }
    }
    public static long getSDKVersionCode()
    {
        // Any exception yields -1 instead.
        try { return DeviceInfo.getSdkVersionCode(CoreInternal.sharedInstance().context_); }
        catch (Exception e)
        {
            return -1;
        }
    }

    public static String getOS()
    {
        return DeviceInfo.getOS();
    }

    public static String getOSVersion()
    {
        return DeviceInfo.getOSVersion();
    }

    public static long getOSVersionCode()
    {
        return DeviceInfo.getOSVersionCode();
    }

    public static String getSdkVersion()
    {
        return "3.0.2";
    }

    public static String getIFA()
    {
        // Returns the same value as getDeviceId but without its exception guard.
        return CoreInternal.sharedInstance().getDeviceID();
    }

    /**
     * Constant feature keys; starRating's value is hyphenated, unlike its field name.
     */
    public static class SdkFeatureNames
    {
        public static final String sessions = "sessions";
        public static final String events = "events";
        public static final String location = "location";
        public static final String crashes = "crashes";
        public static final String attribution = "attribution";
        public static final String users = "users";
        public static final String push = "push";
        public static final String starRating = "star-rating";//star ratings, review

        public static final String apm = "apm";
        public static final String feedback = "feedback";
        public static final String iam = "iam";//in app messaging
    }
}
