/*
 * Keeps the in-app messages for the current user in an insertion-ordered map keyed by message id,
 * loads them from shared preferences at init and on a user change, merges incoming batches given
 * as JSON or as lists, and writes the map back after each change. Screen, event and activity
 * lifecycle calls are forwarded to a ModuleIAMFlows instance, and every forwarding method does
 * nothing until initFinished has set isEnabled. displayProperMessage hands one message at a time
 * to the display. The display's callbacks record system events, lower or clear show counts, save
 * the map and free the display for the next message.
 */
package sdk.main.core;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;
import sdk.main.core.inappmessaging.display.InAppMessagingDisplay;
import sdk.main.core.inappmessaging.model.MessageType;
import sdk.main.core.inappmessaging.model.message.IAMMessage;

public class ModuleIAM extends ModuleBase implements ModuleEvents.InTrackEventListener {
    /**
     * Names of the system events recorded for a message: impression, click, dismissal, display
     * failure, and the first time an id is merged in.
     */
    final static String IMPRESSION_EVENT_KEY = "IN_APP_DELIVERED";
    final static String CLICK_EVENT_KEY = "IN_APP_CLICK";
    final static String DISMISS_EVENT_KEY = "IN_APP_CLOSED";
    final static String FAILED_EVENT_KEY = "IN_APP_VIEW_FAILED";
    final static String RECEIVED_EVENT_KEY = "IN_APP_RECEIVED";
    final private Gson gson = new Gson();
    /**
     * Logger taken from the core in the constructor.
     */
    ModuleLog L;
    /**
     * Last activity seen started, resumed or paused; displayProperMessage shows messages on it.
     */
    private Activity currentlyBoundActivity;
    // The activity a message is on screen on, null while none is: the display takes one message at a time.
    private Activity messageActivity;
    private InAppMessagingDisplay inAppMessagingDisplay;
    private ModuleIAMFlows flows;
    /**
     * Set only at the end of a successful initFinished; while false, the forwarding methods return
     * before touching flows, which may not exist yet.
     */
    boolean isEnabled = false;
    //in-app message related properties
    LinkedHashMap<String, IAMMessage> parsedMessages = new LinkedHashMap<>();

    ModuleIAM(CoreInternal coreInternal, Config config) {
        super(coreInternal);
        L = coreInternal.L;
        // We init the interaction class
        iamInterface = new IAM();
    }

    final IAM iamInterface;

    public static class IAM {
    }

    @NonNull
    public Map<String, IAMMessage> getParsedMessages() {
        return parsedMessages;
    }

    /**
     * Rebuilds parsedMessages from the slot stored under the user id, or under the device id when
     * there is no user id. Example: stored A (end date an hour ago) and B (no end date) leave only
     * B. Any exception is logged at debug level and leaves whatever was copied so far.
     */
    private void processStoredMessages() {
        try {
            String uid = _int.getUserId() == null ? _int.getDeviceID() : _int.getUserId();
            assert _int.config_.sharedPref != null;
            LinkedHashMap<String, IAMMessage> messagesList = _int.config_.sharedPref.getIAMessages(uid);
            // Replaced before the null check, so when nothing is stored for this id the earlier
            // messages are cleared and processMessages is not run.
            parsedMessages = new LinkedHashMap<>();
            if (messagesList != null) {
                L.d("[ModuleIAM] we have totally" + messagesList.size() + "messages");
                long now = CoreProxy.getCurrentTimeMs();
                for (Map.Entry<String, IAMMessage> entry : messagesList.entrySet()) {
                    String msgId = entry.getKey();
                    IAMMessage msg = entry.getValue();
                    // Stored messages whose end date is at or before now are dropped here; one
                    // with no end date is kept. Incoming messages in updateMessages are only
                    // dropped when the end date is strictly before now, so the two rules differ at
                    // exactly now.
                    if (msg.getEndDate() != null && msg.getEndDate().getTime() <= now) {
                        continue;
                    }
                    parsedMessages.put(msgId, msg);
                }
                // The flows reprocess only after the map is fully rebuilt.
                processMessages();
                L.d("[ModuleIAM] we have " + parsedMessages.size() + " stored message");
            }
        } catch (Exception e) {
            L.d("[ModuleIAM] processStoredMessages faced with error : " + e.getMessage());
        }
    }

    public void customNavigatedTo(String customScreen) {
        if (!isEnabled) {
            return;
        }
        flows.customNavigatedTo(customScreen);
    }

    public void customNavigatedTo(String customScreen, Map<String, Object> screenData) {
        if (!isEnabled) {
            return;
        }
        flows.customNavigatedTo(customScreen, screenData);
    }

    public void updateScreenData(String customScreen, Map<String, Object> screenData) {
        if (!isEnabled) {
            return;
        }
        flows.updateScreenData(customScreen, screenData);
    }

    public void updateScreenData(Activity activity, Map<String, Object> screenData) {
        if (!isEnabled) {
            return;
        }
        flows.updateScreenData(activity, screenData);
    }

    public void updateScreenData(Fragment fragment, Map<String, Object> screenData) {
        if (!isEnabled) {
            return;
        }
        flows.updateScreenData(fragment, screenData);
    }

    /**
     * Points MQTT at the new user, then swaps parsedMessages for the slot stored under that id;
     * the earlier slot stays in storage under its own key.
     */
    synchronized void updateUserId(String userId){
        MqttController.INSTANCE.updateUserId(userId);
        processStoredMessages();
    }
    /**
     * Parses a JSON array of message objects with Gson and merges it through the list overload.
     * Null or empty input is rejected before parsing, and malformed JSON is logged and ignored.
     */
    synchronized void updateMessages(String _messages) {
        if (!_int.isInitialized()) {
            L.e("[Intrack].init must be called before updateMessages");
            return;
        }
        if (_messages == null || _messages.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            ArrayList<IAMMessage> newMessages = gson.fromJson(_messages, new TypeToken<ArrayList<IAMMessage>>() {
            }.getType());
            updateMessages(newMessages);
        } catch (Exception e) {
            L.e("[ModuleIAM] updating inApp Messages failed " + e.getMessage());
        }
    }

    /**
     * Merges a batch into parsedMessages. Example: the map holds {a}; the batch is [a with show
     * count 0, b, c already ended], so a is removed, c is skipped and b is added with a received
     * event, leaving {b}. The result is then saved and reprocessed.
     */
    synchronized void updateMessages(List<IAMMessage> newMessages) {
        if (!_int.isInitialized()) {
            L.e("Intrack].init must be called before updateMessages");
            return;
        }
        if (newMessages == null || newMessages.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            if (L.logEnabled()) {
                L.d("[ModuleIAM] receive [" + newMessages.size() + "] new messages");
            }

            long now = CoreProxy.getCurrentTimeMs();
            Map<String, Object> eventData;
            String msgId;
            for (IAMMessage message : newMessages) {
                if (message == null) {
                    continue;
                }
                msgId = message.getId();
                // An id-less message gets the current time in milliseconds as its id. Two such
                // messages in the same millisecond share an id, and the second is then seen as
                // already present.
                if (msgId == null) {
                    msgId = String.valueOf(CoreProxy.getCurrentTimeMs());
                    message.setId(msgId);
                }
                // An ended message, or one with a show count of exactly zero, is dropped along
                // with any copy already held under its id.
                if ((message.getEndDate() != null && message.getEndDate().getTime() < now) || message.getShowCount() == 0) {
                    parsedMessages.remove(msgId);
                    continue;
                }
                // Only unknown ids fire the received event and are added; a known id keeps its
                // current entry and show count, so resending a message does not reset it.
                if (!parsedMessages.containsKey(msgId)) {
                    //new message, we need to report message retrieved.
                    eventData = new HashMap<>();
                    eventData.put("id", msgId);
                    _int.events().recordSystemEvent(RECEIVED_EVENT_KEY, eventData);

                    parsedMessages.put(msgId, message);
                }
            }
            L.d("[ModuleIAM] we have totally " + parsedMessages.size() + " message");

            // Saved before processing, so storage matches the map the flows work on.
            storeMessages();
            processMessages();
        } catch (Exception e) {
            L.e("[ModuleIAM] updating inApp Messages failed " + e.getMessage());
        }
    }

    /**
     * Writes to the same slot processStoredMessages reads: the user id if set, else the device id.
     */
    protected void storeMessages() {
        String id = _int.getUserId() == null ? _int.getDeviceID() : _int.getUserId();
        assert _int.config_.sharedPref != null;
        _int.config_.sharedPref.setIAMessages(parsedMessages, id);
    }

    private void processMessages() {
        flows.processMessages();
    }

    @Override
    void deviceIdChanged() {
        // Only MQTT learns the new device id; parsedMessages stays as loaded.
        MqttController.INSTANCE.updateDeviceId(_int.getDeviceID());
    }

    @Override
    public void initFinished(Config config) {
        // Nothing is set up while a temporary device id is in use, below API 21, or when in-app
        // messaging is off; isEnabled then stays false and the module stays inert.
        if (_int.connectionQueue_.getDeviceId().temporaryIdModeEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT < 21 || !config.enableInAppMessaging) {
            return;
        }

        L.v("[ModuleIAM] Initialising");
        if (config.autoTrackingUseShortName) {
            L.d("[ModuleIAM] Enabling automatic view tracking short names");
        }
        // Created before the application check, so flows exists even when isEnabled later stays
        // false.
        flows = new ModuleIAMFlows(this);
        if (config.application != null && config.enableInAppMessaging) {
            inAppMessagingDisplay = new InAppMessagingDisplay();
            if (config.inAppListener != null) {
                inAppMessagingDisplay.setListener(config.inAppListener);
            }
            // Stored messages are loaded after flows exists, since loading ends by asking the
            // flows to process them.
            processStoredMessages();
            //initialize mqtt module
            assert config.context != null;
            MqttController.INSTANCE.init(config.context.getApplicationContext());
            MqttController.INSTANCE.initIAM();
            // Set before the start page below, because customNavigatedTo returns early while
            // isEnabled is false.
            isEnabled = true;

            if (!config.inAppMessagingActivityAndFragmentAutoTracking) {
                L.d("[ModuleIAMFlows] screenTracking is off, so we add a starting page");
                // Without automatic activity and fragment tracking no screen is known until the
                // app reports one, so a fixed start page is reported here.
                customNavigatedTo("[INT]_START_PAGE", null);
            }
        }
    }

    @Override
    public void callbackOnActivityCreated(Activity activity, Bundle bundle) {
        if (!isEnabled) {
            return;
        }
        flows.onActivityCreated(activity, bundle);
    }

    @Override
    public void callbackOnActivityStarted(Activity activity) {
        if (!isEnabled) {
            return;
        }
        flows.onActivityStarted(activity);
    }

    @Override
    public void callbackOnActivityResumed(Activity activity) {
        if (!isEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if (activity != null) {
                // Bound before the flows and the display hear of the resume, so a message shown
                // during that handling targets this activity.
                currentlyBoundActivity = activity;
                flows.onActivityResumed(activity);
            }
            if (inAppMessagingDisplay != null) {
                inAppMessagingDisplay.onActivityResumed(activity);
            }

            MqttController.INSTANCE.onActivityResume();
        }
    }

    @Override
    public void callbackOnActivityPaused(Activity activity) {
        if (!isEnabled) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if (activity != null) {
                // A paused activity also becomes the bound one and stays so until another activity
                // starts or resumes.
                currentlyBoundActivity = activity;
                flows.onActivityPaused(activity);
            }
            if (inAppMessagingDisplay != null) {
                inAppMessagingDisplay.onActivityPaused(activity);
            }
            MqttController.INSTANCE.onActivityPaused();
        }
    }

    @Override
    public void callbackOnActivityStopped(Activity activity) {
        if (!isEnabled) {
            return;
        }
        flows.onActivityStopped(activity);
    }

    @Override
    public void callbackOnActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (!isEnabled) {
            return;
        }
        flows.onActivitySaveInstanceState(activity, bundle);
    }

    @Override
    public void callbackOnActivityDestroyed(Activity activity) {
        if (!isEnabled) {
            return;
        }
        // If the activity holding the current message goes away, the display is freed so that
        // waiting messages can be shown elsewhere.
        if (activity == messageActivity) {
            messageClosed();
        }
        flows.onActivityDestroyed(activity);
    }

    @Override
    void onActivityStarted(Activity activity) {
        // Unlike the resume and pause callbacks, a null activity is ignored here before anything
        // is changed.
        if (!isEnabled || activity == null) {
            return;
        }
        currentlyBoundActivity = activity;
    }

    /**
     * Frees the display and, once the closing message's own callbacks have run, gives the messages
     * that matched meanwhile their turn.
     */
    private void messageClosed() {
        messageActivity = null;
        // Posted to the main looper rather than called directly, so processMessages runs only
        // after the current callback has returned.
        new Handler(Looper.getMainLooper()).post(this::processMessages);
    }

    /**
     * Shows a message on the last bound activity and wires its outcome callbacks. Any error thrown
     * while starting the display is logged and swallowed. Returns false when the message was not
     * handed to the display, as while another message is on screen.
     */
    boolean displayProperMessage(IAMMessage message) {
        try {
            // A message is refused when it is null, when no activity is bound, or while another
            // message holds the display.
            if (message == null || currentlyBoundActivity == null || messageActivity != null) {
                return false;
            }

            // Each callback looks the message up by its id, which updateMessages fills in for
            // id-less messages. The entry it changes is the one in parsedMessages, which may be a
            // different object from the displayed one after a reload.
            inAppMessagingDisplay.displayMessage(currentlyBoundActivity, message, new InAppMessagingDisplayCallbacks() {
                @Override
                public void impressionDetected() {
                    String msgId;
                    assert message.getId() != null;
                    msgId = message.getId();
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("id", msgId);
                    _int.events().recordSystemEvent(IMPRESSION_EVENT_KEY, eventData);

                    IAMMessage msg;
                    msg = parsedMessages.get(msgId);
                    if (msg != null) {
                        try {
                            // Example: a show count of 2 becomes 1 and the message is kept and
                            // saved; the next impression takes it to 0 and removes it. An
                            // impression does not free the display.
                            msg.decreaseShowCount();
                            int showCount = msg.getShowCount();//it is already decreased
                            L.i("[ModuleIAM] impressionDetected on message with message data:" + msg);
                            if (showCount <= 0) {
                                parsedMessages.remove(msgId);
                            } else {
                                parsedMessages.put(msgId, msg);
                            }
                            storeMessages();
                        } catch (Exception e) {
                            L.e("[ModuleIAM] impressionDetected couldn't remove from parsedMessage" + e.getMessage());
                        }
                    } else {
                        L.w("[ModuleIAM] impressionDetected with id" + msgId + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                    }
                }


                @Override
                public void messageDismissed(InAppMessagingDismissType dismissType) {
                    IAMMessage msg;
                    String msgId;
                    assert message.getId() != null;
                    msgId = message.getId();
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("id", msgId);
                    eventData.put("dismissType", dismissType);
                    _int.events().recordSystemEvent(DISMISS_EVENT_KEY, eventData);
                    msg = parsedMessages.get(msgId);
                    if (msg != null) {
                        try {
                            msg.setShowCount(0);
                            L.i("[ModuleIAM] try to remove message on messageDismissed event with message data:" + msg + "from parsedMessages");
                            parsedMessages.remove(msgId);
                            storeMessages();
                        } catch (Exception e) {
                            L.e("[ModuleIAM] messageDismissed couldn't remove from parsedMessage" + e.getMessage());
                        }
                    } else {
                        L.w("[ModuleIAM] messageDismissed with id" + msgId + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                    }
                    messageClosed();
                }

                @Override
                public void messageClicked(@Nullable String actionUrl) {
                    IAMMessage msg;
                    String msgId;
                    assert message.getId() != null;
                    msgId = message.getId();
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("id", msgId);
                    // The action URL is recorded only when it is non-empty.
                    if (actionUrl != null && !actionUrl.isEmpty()) {
                        eventData.put("actionUrl", actionUrl);
                    }
                    _int.events().recordSystemEvent(CLICK_EVENT_KEY, eventData);
                    msg = parsedMessages.get(msgId);
                    if (msg != null) {
                        try {
                            msg.setShowCount(0);
                            L.i("[ModuleIAM] try to remove message on messageClicked event with message data:" + msg + "from parsedMessages");
                            parsedMessages.remove(msgId);
                            storeMessages();
                        } catch (Exception exception) {
                            L.e("[ModuleIAM] messageClicked couldn't remove from parsedMessage" + exception.getMessage());
                        }
                    } else {
                        L.w("[ModuleIAM] messageClicked with id" + msgId + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                    }
                }

                @Override
                public void displayErrorEncountered(InAppMessageListener.ErrorMessageReason inAppMessagingErrorReason) {
                    IAMMessage msg;
                    String msgId;
                    assert message.getId() != null;
                    msgId = message.getId();
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("id", msgId);
                    eventData.put("reason", inAppMessagingErrorReason);
                    _int.events().recordSystemEvent(FAILED_EVENT_KEY, eventData);

                    msg = parsedMessages.get(msgId);
                    if (msg != null) {
                        try {
                            msg.setShowCount(0);
                            parsedMessages.remove(msgId);
                            storeMessages();
                        } catch (Exception e) {
                            L.e("[ModuleIAM] displayErrorEncountered couldn't remove from parsedMessage" + e.getMessage());
                        }
                    } else {
                        L.w("[ModuleIAM] displayErrorEncountered with id" + msgId + " but not found in parsedMessage (" + parsedMessages.size() + " message)");
                    }
                    messageClosed();
                }
            });
            // An unsupported layout is only reported: nothing is drawn.
            if (message.getLayout() != MessageType.UNSUPPORTED) {
                messageActivity = currentlyBoundActivity;
            }
            return true;
        } catch (Exception e) {
            L.e("[ModuleIAM] displaying message(" + message + ")  got error" + e.getMessage());
            return false;
        }
    }

    @Override
    public void onEventRaised(@NonNull String key, @Nullable Map<String, Object> segmentation, @Nullable UserDetails userDetails, @NonNull UtilsTime.Instant instant, boolean processedSegmentation, boolean isSystemEvent) {
        if (!isEnabled) {
            return;
        }
        flows.onEventRaised(key, segmentation, userDetails, instant, processedSegmentation, isSystemEvent);
    }
}
