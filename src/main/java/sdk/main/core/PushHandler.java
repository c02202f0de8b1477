/*
 * Registers the push provider and a periodic background job, records token changes as system
 * events, and turns decoded push data into notifications. init stores the provider choice in
 * SharedPref and enqueues PushAmpWorker every 15 minutes under one unique name. onTokenRefresh
 * needs the core to be initialized first, and it also rewrites the stored provider. displayMessage
 * records the channel it uses as the latest push channel. It then either hands a timer push to
 * TimerNotificationService as a foreground service or builds and posts a NotificationCompat
 * notification itself.
 */
package sdk.main.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import sdk.main.core.pushmessaging.CountDownType;
import sdk.main.core.pushmessaging.MessageType;
import sdk.main.core.pushmessaging.NotificationUtils;
import sdk.main.core.pushmessaging.PushMessage;
import sdk.main.core.pushmessaging.PushMessageImpl;
import sdk.main.core.pushmessaging.TimerNotificationService;
import sdk.main.core.pushmessaging.TimerTemplate;

/**
 * Push work behind CoreProxy: token, provider, decoding, display, and the push-amp schedule.
 */
public class PushHandler
{
    public static final String DEFAULT_PUSH_ICON_META = "sdk.main.core.push.default_icon";
    /**
     * Extra keys shared with PushTrampolineActivity, which reads the wrapped intent, the message
     * bundle and the action index under these names.
     */
    public static final String EXTRA_INTENT = "sdk.main.core.push.EXTRA_INTENT";
    public static final String EXTRA_MESSAGE = "sdk.main.core.push.EXTRA_MESSAGE";
    public static final String EXTRA_ACTION_INDEX = "sdk.main.core.push.EXTRA_ACTION_INDEX";
    /**
     * Holds the provider's enum name; getLastMessagingMethod reads it back.
     */
    static final String MESSAGING_METHOD_PREF = "sdk.main.core.push.messaging_method";
    /**
     * Unique work name, so the periodic job is enqueued at most once per app.
     */
    static final String PUSH_AMP_WORK = "sdk.main.core.push_amp";

    // When set, the trampoline refuses a wrapped intent that resolves to another app.
    public static boolean useAdditionalIntentRedirectionChecks = false;

    /**
     * The provider is saved before scheduling, so getLastMessagingMethod reports it even before
     * any token arrives.
     */
    public static void init(Application app, CoreProxy.MessagingProvider provider)
    {
        setMessagingMethod(app, provider);
        init(app);
    }

    public static void init(Application app)
    {
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PushAmpWorker.class, 15, TimeUnit.MINUTES).build();
        // KEEP leaves an already enqueued job and its timing alone, so calling init at every start
        // does not reset the schedule.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(PUSH_AMP_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void onTokenRefresh(String token)
    {
        // Without a provider the token is taken as an FCM token.
        onTokenRefresh(token, CoreProxy.MessagingProvider.FCM);
    }

    public static void onTokenRefresh(String token, CoreProxy.MessagingProvider provider)
    {
        CoreInternal core = CoreInternal.sharedInstance();
        // A token that arrives before init is logged as an error and not recorded.
        if (!core.isInitialized()) {
            core.L.e("[PushHandler] init must be called before onTokenRefresh");
            return;
        }
        // The provider that delivered the latest token becomes the stored messaging method.
        setMessagingMethod(core.context_, provider);
        Map<String, Object> segmentation = new HashMap<>();
        segmentation.put("token", token);
        segmentation.put("provider", provider.name());
        // The token and the provider's enum name, e.g. FCM, go out as segmentation of a PUSH_TOKEN
        // system event.
        core.events().recordSystemEvent("PUSH_TOKEN", segmentation);
    }

    /**
     * The provider's ordinal, or -1 when none was given yet.
     */
    public static int getLastMessagingMethod(Context context)
    {
        String method = new SharedPref(context, CoreInternal.sharedInstance().L).getPreference(MESSAGING_METHOD_PREF);
        // Returns the ordinal of the stored name, so the number follows the enum's declaration
        // order. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return method == null ? -1 : CoreProxy.MessagingProvider.valueOf(method).ordinal();
    }

    private static void setMessagingMethod(Context context, CoreProxy.MessagingProvider provider)
    {
        new SharedPref(context, CoreInternal.sharedInstance().L).setPreference(MESSAGING_METHOD_PREF, provider.name());
    }

    public static PushMessage decodeMessage(Map<String, String> data)
    {
        return new PushMessageImpl(data);
    }

    /**
     * Returns false for a silent push, and true after posting the notification or starting the
     * timer service.
     */
    public static Boolean displayMessage(Context context, PushMessage msg, String channelId, int smallIcon, Intent notificationIntent)
    {
        // A silent push (no title, no message) shows nothing.
        if (msg.getTitle().isEmpty() && (msg.getMessage() == null || msg.getMessage().isEmpty())) return false;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. A missing channel is created with its id also as its
        // visible name, and an existing one is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }
        SharedPref.setLatestPushChannel(context, channelId);
        // A message id gives a stable notification id, so a repeat of the same message replaces
        // the earlier notification. Without an id, the current time in ms, cut to int, is used.
        int notificationId = msg.getId() != null ? msg.getId().hashCode() : (int) UtilsTime.currentTimestampMs();

        if (msg.getType() == MessageType.TIMER) {
            // The countdown length in ms is computed once here and passed as both the timer and
            // the progress duration.
            long duration = timerDuration(msg.getTimerTemplate());
            Intent service = new Intent(context, TimerNotificationService.class)
                    .putExtra(TimerNotificationService.EXTRA_NOTIFICATION, msg)
                    .putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId)
                    .putExtra(TimerNotificationService.EXTRA_NOTIFICATION_INTENT, notificationIntent)
                    .putExtra(TimerNotificationService.EXTRA_SMALL_ICON, smallIcon)
                    .putExtra(TimerNotificationService.EXTRA_CHANNEL_ID, channelId)
                    .putExtra(TimerNotificationService.EXTRA_TIMER_DURATION, duration)
                    .putExtra(TimerNotificationService.EXTRA_PROGRESS_DURATION, duration);
            // From API 26 a service started this way must post its own notification soon after it
            // starts; this method posts none for a timer push.
            ContextCompat.startForegroundService(context, service);
            return true;
        }

        // A sticky message is posted as ongoing; autoCancel removes the notification when its
        // content is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true)
                .setSmallIcon(smallIcon)
                .setTicker(msg.getMessage())
                .setContentTitle(msg.getTitle())
                .setContentText(msg.getMessage())
                .setOngoing(msg.getSticky());
        if (msg.getBadge() != null) builder.setNumber(msg.getBadge());
        // setTimeoutAfter takes milliseconds and only has an effect from API 26.
        if (msg.getAutoDismissDuration() != null) builder.setTimeoutAfter(msg.getAutoDismissDuration());
        if (msg.getSound() != null) {
            // The literal "default" selects the system notification sound, and any other text is
            // parsed as a sound URI. From API 26 the channel's sound applies instead.
            builder.setSound("default".equals(msg.getSound()) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(msg.getSound()));
        }
        if (msg.getMedia() != null) {
            // Fetched on the caller's thread; without it the notification shows as text.
            try (InputStream in = msg.getMedia().openStream()) {
                // decodeStream returns null for image data it cannot decode rather than throwing.
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(BitmapFactory.decodeStream(in)));
            } catch (Exception e) {
                CoreInternal.sharedInstance().L.w("[PushHandler] push media not loaded, " + e.getMessage());
            }
        }
        // Buttons are added before the click action, and both get the same id and intent that the
        // posted notification uses.
        NotificationUtils.INSTANCE.setNotificationButtons(context, builder, msg, notificationId, notificationIntent);
        NotificationUtils.INSTANCE.setNotificationClickAction(context, builder, msg, notificationId, notificationIntent);
        // Posting under an id that is already shown replaces that notification.
        manager.notify(notificationId, builder.build());
        return true;
    }

    /**
     * DURATION counts down its duration (ms), END_TIME the time left until endTime (epoch ms).
     */
    static long timerDuration(TimerTemplate template)
    {
        // No template means a zero-length countdown.
        if (template == null) return 0;
        if (template.getCountDownType() == CountDownType.END_TIME) {
            // An endTime 60000 ms after now gives 60000. An endTime already past gives 0 through
            // max, and a non-numeric one gives 0 through the catch.
            try { return Math.max(0, Long.parseLong(template.getEndTime()) - UtilsTime.currentTimestampMs()); }
            catch (NumberFormatException e) { return 0; }
        }
        // DURATION, and any type other than END_TIME, uses the stored duration, or 0 when it is
        // absent.
        return template.getDuration() == null ? 0 : template.getDuration();
    }
}
