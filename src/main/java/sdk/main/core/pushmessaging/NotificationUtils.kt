/*
 * Wires a notification builder's body tap, buttons and dismissal to intents. Every tap goes to
 * PushTrampolineActivity, which carries in PushHandler.EXTRA_INTENT an app intent from
 * actionIntent holding the message and an action index: 0 for the body, 1 and up for buttons.
 * Request codes are notificationId for the body and delete intents and notificationId + i + 1 for
 * button i.
 */
package sdk.main.core.pushmessaging

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import sdk.main.core.PushHandler
import sdk.main.core.PushTrampolineActivity

object NotificationUtils {
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent; FLAG_IMMUTABLE is added
     * only from API 23, where it exists.
     */
    private val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

    fun setNotificationButtons(
        context: Context,
        builder: NotificationCompat.Builder,
        msg: PushMessage,
        notificationId: Int,
        notificationIntent: Intent? = null
    ) {
        for (i in msg.buttons.indices) {
            val button = msg.buttons[i]
            val intent = Intent(context, PushTrampolineActivity::class.java).apply {
                setPackage(context.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(PushHandler.EXTRA_INTENT, actionIntent(context, notificationIntent, msg, i + 1))

                if (msg.type == MessageType.TIMER) {
                    putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId)
                    // A data Uri specific to each notification keeps intents for different timer
                    // notifications from matching each other as PendingIntents.
                    data = "notification://$notificationId".toUri()
                }
            }

            // Offsets keep buttons apart from the body intent; for id 10, the buttons get 11, 12
            // and so on.
            val actionPendingIntent = PendingIntent.getActivity(
                context, notificationId + i + 1, intent, pendingIntentFlags
            )

            builder.addAction(button.icon, button.title, actionPendingIntent)
        }

        val dismissNotificationIntent =
            Intent(context, DismissNotificationReceiver::class.java).setAction(TimerNotificationService.ACTION_DISMISS_NOTIFICATION + notificationId)
                .putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId).setData("notification_dismiss://$notificationId".toUri())
        // Fires DismissNotificationReceiver when the notification is cleared; the action and data
        // include the id, so each notification has its own broadcast.
        val deleteIntent = PendingIntent.getBroadcast(context, notificationId, dismissNotificationIntent, pendingIntentFlags)
        builder.setDeleteIntent(deleteIntent)

        val dismissLabel = msg.dismissLabel
        if (msg.type == MessageType.TIMER && dismissLabel != null) {
            // For timer messages with a label, the same delete intent also backs a visible,
            // iconless dismiss button.
            builder.addAction(0, dismissLabel, deleteIntent).build()
        }
    }

    fun setNotificationClickAction(
        context: Context,
        builder: NotificationCompat.Builder,
        msg: PushMessage,
        notificationId: Int,
        notificationIntent: Intent?
    ) {
        val defaultIntent = Intent(context, PushTrampolineActivity::class.java).apply {
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId)

            if (msg.type == MessageType.TIMER) {
                data = "notification://$notificationId".toUri()
            }

            putExtra(PushHandler.EXTRA_INTENT, actionIntent(context, notificationIntent, msg, 0))
        }
        val clickPendingIntent = PendingIntent.getActivity(
            context, notificationId, defaultIntent, pendingIntentFlags
        )
        builder.setContentIntent(clickPendingIntent)
    }

    private fun actionIntent(context: Context, notificationIntent: Intent?, message: PushMessage, index: Int): Intent? {
        // Copies the given intent or falls back to the app's launch intent, which may be null; the
        // message is nested in a Bundle under EXTRA_MESSAGE.
        val action = notificationIntent?.clone() as? Intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
        val extras = Bundle().apply {
            putParcelable(PushHandler.EXTRA_MESSAGE, message)
        }
        action?.putExtra(PushHandler.EXTRA_MESSAGE, extras)
        action?.putExtra(PushHandler.EXTRA_ACTION_INDEX, index)
        return action
    }
}
