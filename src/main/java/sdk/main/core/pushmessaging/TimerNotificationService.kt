/*
 * Shows push messages as notifications with a live countdown, running one CountDownTimer per
 * notification id inside a foreground service. Each start intent is unpacked in handleIntent, and
 * createAndStartTimer builds a notification builder and a countdown, then keeps both in
 * activeTimers under the id. Every tick and the finish rebuild the custom views from the message,
 * attach them to the stored builder, and repost through showNotification. A stop intent, the last
 * countdown finishing, or onDestroy cancels timers and empties the map, and the service stops
 * itself once the map is empty.
 */
package sdk.main.core.pushmessaging

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.intrack.android.sdk.R

/**
 * Keeps activeTimers as the only shared state: every path that starts, updates or stops a
 * countdown goes through it, keyed by notification id.
 */
internal class TimerNotificationService : Service() {
    /**
     * Holds what a countdown needs to post updates: the shared builder, which each tick gives
     * fresh views.
     */
    private data class TimerNotification(
        val timer: CountDownTimer,
        val builder: NotificationCompat.Builder,
        val message: PushMessage,
    )

    private val activeTimers = mutableMapOf<Int, TimerNotification>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ) = when (intent?.action) {
        ACTION_STOP_TIMER -> {
            // A missing id reads as -1, and the stop request is then ignored.
            val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
            if (notificationId != -1) {
                // Cancel comes before removal so the countdown posts no further updates for this
                // id.
                activeTimers[notificationId]?.timer?.cancel()
                activeTimers.remove(notificationId)
                if (activeTimers.isEmpty()) {
                    stopSelf()
                }
            }
            START_NOT_STICKY
        }
        else -> {
            intent?.let { handleIntent(it) }
            // START_STICKY lets the system restart the service with a null intent, which the let
            // skips; with no countdown left to run, the service stops.
            if (activeTimers.isEmpty()) {
                stopSelf()
            }
            START_STICKY
        }
    }

    private fun handleIntent(intent: Intent) {
        val notification =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent
                    .getParcelableExtra(EXTRA_NOTIFICATION, PushMessage::class.java)
            } else {
                intent.getParcelableExtra<PushMessage>(EXTRA_NOTIFICATION)
            }

        val notificationIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(EXTRA_NOTIFICATION_INTENT, Intent::class.java)
            } else {
                intent.getParcelableExtra(EXTRA_NOTIFICATION_INTENT)
            }
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val smallIcon = intent.getIntExtra(EXTRA_SMALL_ICON, 0)
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)
        val timerDuration = intent.getLongExtra(EXTRA_TIMER_DURATION, 0L)
        val progressDuration = intent.getLongExtra(EXTRA_PROGRESS_DURATION, 0L)
        // Returns before touching activeTimers, so an intent without a message or channel leaves
        // any running countdown for this id as it was.
        if (notification == null || channelId == null) return

        // A new start for an id already counting down replaces the old countdown, and cancelling
        // it first stops the old timer from overwriting the new notification.
        activeTimers[notificationId]?.timer?.cancel()
        activeTimers.remove(notificationId)

        createAndStartTimer(
            notificationId = notificationId,
            pushMessage = notification,
            notificationIntent = notificationIntent,
            smallIcon = smallIcon,
            channelId = channelId,
            timerDuration = timerDuration,
            progressDuration = progressDuration,
        )
    }

    private fun createAndStartTimer(
        notificationId: Int,
        pushMessage: PushMessage,
        notificationIntent: Intent?,
        smallIcon: Int,
        channelId: String,
        timerDuration: Long,
        progressDuration: Long,
    ) {
        // Kept in activeTimers and built again on every update, so settings made here apply to
        // each repost.
        val builder =
            NotificationCompat
                .Builder(this, channelId)
                .setAutoCancel(true)
                .setSmallIcon(smallIcon)
                .setTicker(pushMessage.message)
                .setContentTitle(pushMessage.title)
                .setContentText(pushMessage.message)
                .setOngoing(pushMessage.sticky)

        val remoteViews = createRemoteViews(pushMessage, timerDuration)
        // From API 24 the custom view sits inside the system decoration; older versions replace
        // the whole content with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder
                .setCustomContentView(remoteViews)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
        } else {
            builder.setContent(remoteViews)
        }

        NotificationUtils.setNotificationButtons(
            this,
            builder,
            pushMessage,
            notificationId,
            notificationIntent,
        )
        NotificationUtils.setNotificationClickAction(
            this,
            builder,
            pushMessage,
            notificationId,
            notificationIntent,
        )

        // Fixed once at start in wall-clock time, so each tick measures progress against the same
        // end point; a progressDuration of 30000 started at time T ends at T + 30000.
        val progressBarEndTime = System.currentTimeMillis() + progressDuration

        val timer =
            createCountDownTimer(
                notificationId,
                timerDuration,
                progressDuration,
                progressBarEndTime,
                pushMessage,
            )

        // Registered before the first post, because showNotification and freshViews find the
        // builder only through this map.
        activeTimers[notificationId] =
            TimerNotification(
                timer = timer,
                builder = builder,
                message = pushMessage,
            )

        timer.start()
        showNotification(notificationId)
        // Uses the same id as the posted notification, so the foreground notification and the
        // per-second updates share one slot.
        startForeground(notificationId, builder.build())
    }

    /**
     * A message without a timer type gets the plain timer layout with no texts or colors set;
     * otherwise the type's layout is filled from the message, and the bar color is set only for
     * the progress-bar type.
     */
    private fun createRemoteViews(
        pushMessage: PushMessage,
        timerDuration: Long,
    ): RemoteViews =
        if (pushMessage.timerTemplate?.type == null) {
            RemoteViews(packageName, R.layout.layout_timer)
        } else {
            TimerRemoteViewBuilder(pushMessage.timerTemplate!!.type!!.timerLayoutResId)
                .setTitle(pushMessage.title)
                .setTitleColor(pushMessage.titleColor)
                .setMessage(pushMessage.message)
                .setMessageColor(pushMessage.messageColor)
                .setChronometerTextColor(
                    pushMessage.timerTemplate!!
                        .timeColor,
                ).setCountdownDuration(timerDuration)
                .apply {
                    if (pushMessage.timerTemplate!!.type == TimerType.PROGRESS_BAR) {
                        setProgressBarColor(pushMessage.timerTemplate!!.progressBarColor)
                    }
                }.build(applicationContext)
        }

    private fun createCountDownTimer(
        notificationId: Int,
        timerDuration: Long,
        progressDuration: Long,
        progressBarEndTime: Long,
        pushMessage: PushMessage,
    ) = object : CountDownTimer(timerDuration, 1000) {
        /**
         * Each update sets its changes on views built afresh: a RemoteViews keeps every change made
         * to it, so views reused each second would keep growing.
         */
        private fun freshViews() = createRemoteViews(pushMessage, timerDuration)
            .also { activeTimers[notificationId]?.builder?.setCustomContentView(it) }

        override fun onTick(millisUntilFinished: Long) {
            val remoteViews = freshViews()
            // The chronometer counts toward its base, so now plus the remaining time makes it show
            // exactly what is left.
            val baseTime = SystemClock.elapsedRealtime() + millisUntilFinished
            remoteViews.setChronometer(R.id.chronometer, baseTime, null, true)
            if (pushMessage.timerTemplate?.type == TimerType.PROGRESS_BAR) {
                // Progress shows the remaining share of the progress duration, in percent
                val remainingProgressTime = maxOf(0, progressBarEndTime - System.currentTimeMillis())
                // With 30000 ms set and 12000 ms left, progress is 12000 * 100 / 30000 = 40; with no
                // progress duration the bar stays empty.
                val progress = if (progressDuration > 0) ((remainingProgressTime * 100) / progressDuration).toInt() else 0
                remoteViews.setProgressBar(R.id.notification_progressBar, 100, progress, false)
            }

            // Integer division: 5400000 ms gives 1 hour and shows the hour label, while 3599000 ms
            // gives 0 and hides it.
            val hours = millisUntilFinished / (1000 * 60 * 60)
            remoteViews.setViewVisibility(R.id.hourLabel, if (hours < 1) View.GONE else View.VISIBLE)
            showNotification(notificationId)
        }

        override fun onFinish() {
            val remoteViews = freshViews()
            // Base set to now and stopped, so the chronometer rests at zero.
            remoteViews.setChronometer(R.id.chronometer, SystemClock.elapsedRealtime(), null, false)
            remoteViews.setViewVisibility(R.id.hourLabel, View.GONE)
            remoteViews.setProgressBar(R.id.notification_progressBar, 100, 0, false)
            showNotification(notificationId)
            // Removed only after the final post, since showNotification does nothing for an id
            // missing from the map.
            activeTimers.remove(notificationId)
            if (activeTimers.isEmpty()) {
                stopSelf()
            }
        }
    }

    @Suppress("MissingPermission")
    internal fun showNotification(notificationId: Int) {
        val timerNotification = activeTimers[notificationId] ?: return
        val notificationManager = NotificationManagerCompat.from(this)
        val notification =
            timerNotification.builder.build().apply {
                // ONLY_ALERT_ONCE keeps the per-second reposts from sounding or vibrating again
                // after the first post.
                flags = flags or Notification.FLAG_ONLY_ALERT_ONCE or Notification.FLAG_AUTO_CANCEL
            }
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Drops the foreground notification, then cancels every countdown so no tick reposts after the
     * service is gone.
     */
    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
        activeTimers.values.forEach { it.timer.cancel() }
        activeTimers.clear()
        super.onDestroy()
    }

    /**
     * Intent keys and actions shared with the code that starts or stops this service.
     */
    internal companion object {
        const val EXTRA_NOTIFICATION = "notification"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_NOTIFICATION_INTENT = "notification_intent"
        const val EXTRA_SMALL_ICON = "small_icon"
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_TIMER_DURATION = "timer_duration"
        const val EXTRA_PROGRESS_DURATION = "progress_duration"
        const val ACTION_STOP_TIMER = "action_stop_timer"
        const val ACTION_DISMISS_NOTIFICATION = "action_dismiss_notification_"
    }
}
