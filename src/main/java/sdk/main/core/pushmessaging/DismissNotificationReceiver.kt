package sdk.main.core.pushmessaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * Delete intent and timer dismiss button. The stop request goes out for every id: the service
 * ignores ids without a countdown and stops itself when none remain.
 */
class DismissNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without the extra the id is -1; the stop request and the cancel still run with it.
        val notificationId = intent.getIntExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, -1)
        context.startService(
            Intent(context, TimerNotificationService::class.java).setAction(TimerNotificationService.ACTION_STOP_TIMER)
                .putExtra(TimerNotificationService.EXTRA_NOTIFICATION_ID, notificationId)
        )
        // Cancelled here as well, because pressing a notification action does not remove the
        // notification by itself.
        NotificationManagerCompat.from(context).cancel(notificationId)
    }
}
