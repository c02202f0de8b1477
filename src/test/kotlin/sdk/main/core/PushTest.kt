/*
 * Robolectric tests of push display and tap handling. Data maps go through
 * CoreProxy.displayMessage, and the resulting notifications are read back from the shadow
 * NotificationManager by the hash of their id. Taps are replayed by sending each pending intent's
 * saved intent through a parcel into PushTrampolineActivity, and the next activity the app started
 * is then inspected. Backend events named PUSH_ACTION, PUSH_TOKEN and LOG confirm what was
 * recorded. Further tests drive the dismiss receiver, TimerNotificationService, WorkManager
 * scheduling and provider selection.
 */
package sdk.main.core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.util.Base64
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import ir.intrack.android.sdk.R
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.main.core.pushmessaging.DismissNotificationReceiver
import sdk.main.core.pushmessaging.PushMessage
import sdk.main.core.pushmessaging.TimerNotificationService

@RunWith(RobolectricTestRunner::class)
class PushTest : SdkTest() {
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * "host.Main" is only a class name for the trampoline to forward to. Tests check that it
     * reaches the started intent.
     */
    private val appIntent get() = Intent(Intent.ACTION_MAIN).setClassName(app.packageName, "host.Main")
    private val icon = android.R.drawable.ic_dialog_info

    /**
     * The result is a nullable Boolean: true when a notification or in-app hand-off happened,
     * false for a repeated id or a silent message.
     */
    private fun push(vararg pairs: Pair<String, String>, intent: Intent? = appIntent) =
        CoreProxy.displayMessage(app, mutableMapOf(*pairs), "offers", icon, intent)

    /**
     * Notifications are looked up with the id's hashCode, matching the key they were posted under.
     */
    private fun shown(id: String): Notification? = nm.getNotification(id.hashCode())

    /** Sends the pending intent's intent through a parcel, as the system does, to the trampoline. */
    private fun tap(pending: PendingIntent): Intent? {
        val parcel = Parcel.obtain()
        shadowOf(pending).savedIntent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Copying through a parcel drops anything that would not survive the system's delivery.
        // The trampoline must finish at once, and the result is null when it started nothing.
        val activity = Robolectric.buildActivity(PushTrampolineActivity::class.java, Intent.CREATOR.createFromParcel(parcel)).create().get()
        parcel.recycle()
        assertTrue(activity.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun actions() = backend.events().filter { it.getString("key") == "PUSH_ACTION" }.map { it.getJSONObject("segmentation") }

    @After
    fun resetChecks() { PushHandler.useAdditionalIntentRedirectionChecks = false }

    @Test
    fun messageWithButtonsIsShownOnceAndItsTapsOpenLinksAndRecordActions() {
        init()
        val data = arrayOf("id" to "m1", "title" to "Sale", "message" to "50% off", "link" to "https://shop.test/body",
            "buttons" to """[{"title":"Buy","link":"https://shop.test/buy"},{"title":"Later"}]""")
        assertTrue(push(*data)!!)
        // Sending the same id a second time returns false and adds no notification.
        assertFalse(push(*data)!!)
        assertEquals(1, nm.size())
        val n = shown("m1")!!
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Buy", "Later"), n.actions.map { it.title.toString() })
        assertEquals("offers", SharedPref.getLatestPushChannel(app))

        // Tapping the body opens its link and also removes the notification.
        assertEquals("https://shop.test/body", tap(n.contentIntent)!!.dataString)
        assertEquals(0, nm.size())
        val buy = tap(n.actions[0].actionIntent)!!
        assertEquals(Intent.ACTION_VIEW, buy.action)
        assertEquals("https://shop.test/buy", buy.dataString)
        val later = tap(n.actions[1].actionIntent)!!
        // The button with no link opens the app intent. Its action index is 2 because the body
        // counts as 0 and the buttons as 1 and 2.
        assertEquals("host.Main 2", "${later.component!!.className} ${later.getIntExtra(PushHandler.EXTRA_ACTION_INDEX, -1)}")
        waitFor { actions().size == 3 }
        // One action event is recorded per tap, in tap order.
        assertEquals(listOf("m1 0", "m1 1", "m1 2"), actions().map { "${it.getString("id")} ${it.getInt("index")}" })
    }

    @Test
    fun withoutLinkTheWrappedIntentOpensUnlessChecksFindAnotherApp() {
        init()
        push("id" to "w1", "title" to "Hi", "promo" to "X1")
        val w1 = shown("w1")!!.contentIntent
        val opened = tap(w1)!!
        assertEquals("host.Main", opened.component!!.className)
        assertEquals(0, opened.getIntExtra(PushHandler.EXTRA_ACTION_INDEX, -1))
        val message = opened.getBundleExtra(PushHandler.EXTRA_MESSAGE)!!.getParcelable<PushMessage>(PushHandler.EXTRA_MESSAGE)!!
        // Keys that are not among the message fields, like "promo", arrive as customData.
        assertEquals(mapOf("promo" to "X1"), message.customData)

        PushHandler.useAdditionalIntentRedirectionChecks = true
        push("id" to "w2", "title" to "Hi", intent = Intent().setClassName("other.app", "other.app.Steal"))
        // With checks on, an explicit class in another package is not started.
        assertNull(tap(shown("w2")!!.contentIntent))
        push("id" to "w3", "title" to "Hi", intent = Intent(Intent.ACTION_VIEW).setPackage("other.app"))
        // A VIEW intent restricted to another package is also refused, while w1, which targets
        // this app, still opens.
        assertNull(tap(shown("w3")!!.contentIntent))
        assertNotNull(tap(w1))
        // All four taps are recorded as actions, including the two that were refused.
        waitFor { actions().size == 4 }
    }

    @Test
    fun trackingIdOnlyGetsABuiltId() {
        init()
        val data = mutableMapOf("trackingId" to "tr-9", "title" to "T")
        // Without an id, displayMessage writes one back into the data map: Base64 of JSON holding
        // the tracking id, productId 258 and the device id. The notification is posted under that
        // built id.
        assertTrue(CoreProxy.displayMessage(app, data, "offers", icon, null))
        val built = JSONObject(String(Base64.decode(data["id"], Base64.DEFAULT)))
        assertEquals("tr-9 258 ${CoreInternal.sharedInstance().getDeviceID()}",
            "${built.getString("id")} ${built.getInt("productId")} ${built.getString("anonymousId")}")
        assertNotNull(shown(data["id"]!!))
    }

    @Test
    fun inAppPushHandsItsMessagesToTheInAppModule() {
        init()
        assertTrue(push("id" to "p1", "pushType" to "IN_APP", "messages" to """[{"id":"iam1","showCount":1}]""")!!)
        assertTrue(CoreInternal.sharedInstance().moduleIAM.parsedMessages.containsKey("iam1"))
        // An IN_APP push returns true but posts no notification.
        assertEquals(0, nm.size())
    }

    @Test
    fun dismissCancelsTheNotificationAndStopsItsCountdown() {
        init()
        push("id" to "d1", "title" to "Hi", "sticky" to "true", "badge" to "3")
        val n = shown("d1")!!
        assertEquals(3, n.number)
        // "sticky" becomes the ongoing flag and "badge" becomes the notification number.
        assertTrue((n.flags and Notification.FLAG_ONGOING_EVENT) != 0)
        DismissNotificationReceiver().onReceive(app, shadowOf(n.deleteIntent).savedIntent)
        assertEquals(0, nm.size())
        // Dismissing also sends the timer service its stop action, even though this message has no
        // timer.
        assertEquals(TimerNotificationService.ACTION_STOP_TIMER, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun timerRunsInItsServiceWithItsLayoutAndStopsWhenTapped() {
        init()
        assertTrue(push("id" to "t1", "title" to "Flash", "message" to "ends soon", "type" to "timer", "timerType" to "progress_bar",
            "countDownType" to "DURATION", "duration" to "5400000", "dismissLabel" to "Close")!!)
        val start = shadowOf(app).nextStartedService
        // 5400000 ms is 90 minutes. The duration is passed to the service, which builds the
        // notification itself.
        assertEquals(5_400_000L, start.getLongExtra(TimerNotificationService.EXTRA_TIMER_DURATION, 0))
        val controller = Robolectric.buildService(TimerNotificationService::class.java, start).create().startCommand(0, 1)
        val n = shown("t1")!!
        assertEquals(R.layout.layout_timer_progress, n.contentView.layoutId)
        val views = n.contentView.apply(app, FrameLayout(app))
        assertTrue(views.findViewById<Chronometer>(R.id.chronometer)!!.isCountDown)
        assertNotNull(views.findViewById<ProgressBar>(R.id.notification_progressBar))
        assertEquals("Close", n.actions.last().title.toString())
        // each second's update is as large as the first
        val size = { Parcel.obtain().run { shown("t1")!!.contentView.writeToParcel(this, 0); dataSize().also { recycle() } } }
        idle(2)
        // Sizes are compared at 2 s and again 60 s later.
        val first = size()
        idle(60)
        assertEquals(first, size())

        // Tapping the timer opens the app, removes its notification and then starts the service
        // with a stop intent.
        assertEquals("host.Main", tap(n.contentIntent)!!.component!!.className)
        assertNull(shown("t1"))
        val stop = shadowOf(app).nextStartedService
        controller.withIntent(stop).startCommand(0, 2)
        // Delivering that intent as the second command makes the service stop itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)

        val end = System.currentTimeMillis() + 60_000
        push("id" to "t2", "title" to "Flash", "type" to "TIMER", "timerType" to "progress_bar", "countDownType" to "END_TIME", "endTime" to "$end")
        val t2 = shadowOf(app).nextStartedService
        // END_TIME is turned into a duration from now. An end 60000 ms ahead gives 50000 to 60000
        // after elapsed time, and the upper-case "TIMER" is accepted.
        assertTrue(t2.getLongExtra(TimerNotificationService.EXTRA_TIMER_DURATION, 0) in 50_000..60_000)
        // started without a progress duration, it counts down with an empty bar
        Robolectric.buildService(TimerNotificationService::class.java, t2.apply { removeExtra(TimerNotificationService.EXTRA_PROGRESS_DURATION) }).create().startCommand(0, 1)
        idle(2)
        assertEquals(0, shown("t2")!!.contentView.apply(app, FrameLayout(app)).findViewById<ProgressBar>(R.id.notification_progressBar)!!.progress)
    }

    @Test
    fun initRemembersTheProviderSchedulesPushAmpAndTokensReachTheBackend() {
        // The test WorkManager must exist before init so that scheduling uses it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        init()
        val works = WorkManager.getInstance(app)
        val enqueued = { works.getWorkInfosForUniqueWork(PushHandler.PUSH_AMP_WORK).get().filter { it.state == WorkInfo.State.ENQUEUED } }
        // The value -1 means no messaging method has been recorded yet.
        assertEquals(-1, CoreProxy.getLastMessagingMethod(app))
        CoreProxy.initNotificationService(app, CoreProxy.MessagingProvider.HMS)
        // Choosing HMS records 1, turns redirection checks on and enqueues one push-amp work.
        assertEquals(1, CoreProxy.getLastMessagingMethod(app))
        assertTrue(PushHandler.useAdditionalIntentRedirectionChecks)
        assertEquals(1, enqueued().size)
        works.cancelUniqueWork(PushHandler.PUSH_AMP_WORK).result.get()
        CoreProxy.initPush(app)
        // initPush enqueues the cancelled work again and leaves the recorded method as it was.
        assertEquals(1, enqueued().size)
        assertEquals(1, CoreProxy.getLastMessagingMethod(app))

        CoreProxy.onTokenRefresh("tok-1")
        // A token refresh switches the method to 0 and reports the token with provider FCM.
        assertEquals(0, CoreProxy.getLastMessagingMethod(app))
        waitFor { backend.event("PUSH_TOKEN") != null }
        assertEquals("tok-1 FCM", backend.event("PUSH_TOKEN")!!.getJSONObject("segmentation").let { "${it.getString("token")} ${it.getString("provider")}" })
    }

    @Test
    fun silentAndDebugPushesSendDeliveryLogs() {
        init()
        // A message without a title is silent: it returns false, shows nothing and logs its
        // receipt.
        assertFalse(push("id" to "s1")!!)
        assertTrue(push("id" to "g1", "title" to "T", "debug" to "true")!!)
        assertEquals(1, nm.size())
        waitFor { backend.events().count { it.getString("key") == "LOG" } == 2 }
        // The debug message's log lists the cached push ids, which here are only s1.
        assertEquals(listOf("Silent Push message received", "cached push IDs: s1"),
            backend.events().filter { it.getString("key") == "LOG" }.map { it.getJSONObject("segmentation").getString("message") })
    }
}
