package sdk.main.core

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle.State
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import sdk.main.core.ext.MapStateFlow
import sdk.main.core.ext.RefreshStateFlow
import sdk.main.core.ext.nowMs
import sdk.main.core.ext.refreshWith
import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions
import sdk.main.core.inappmessaging.model.message.accepts

var screenDataCounter = 0

/**
 * Tracks the screens seen, the current screen and the time spent on them and in the app, and shows
 * each parsed message once per process when its when-and-where conditions hold. Screen state is
 * kept on the main thread.
 */
class ModuleIAMFlows(val iamModule: ModuleIAM) {
    /**
     * Main.immediate runs work launched from the main thread at once; SupervisorJob keeps one
     * failed collector from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val campaignDataPrefs = CampaignDataPrefs(iamModule._int.context_)
    private val sessionTime = MutableStateFlow(0L)
    val sessionTotalTime: StateFlow<Long> get() = sessionTime
    /**
     * Wrapped because it is shared across threads; iterating it still needs a lock on the set.
     */
    val shownMessageIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    private val autoTracking = iamModule._int.config_?.inAppMessagingActivityAndFragmentAutoTracking ?: true
    private val screens = MapStateFlow<ScreenUnion, ScreenData>(LinkedHashMap())
    private var current: ScreenUnion? = null
    // The current screen, null while no activity is resumed
    private val currentScreen = MutableStateFlow<Pair<ScreenUnion, ScreenData>?>(null)
    private val refresh = RefreshStateFlow()
    /**
     * tryEmit never suspends: with no collector an event is lost, and with 64 waiting for a slow
     * collector it returns false and the event is dropped.
     */
    private val events = MutableSharedFlow<EventModel>(extraBufferCapacity = 64)
    private var resumedActivities = 0
    private var lastSessionCheck = nowMs
    private var ticker: Job? = null
    private var messagesJob: Job? = null
    @Volatile
    private var messages: List<IAMMessage> = emptyList()

    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) = track { move(ScreenUnion(f), State.CREATED) }
        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) = track { move(ScreenUnion(f), State.STARTED) }
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) = track { move(ScreenUnion(f), State.RESUMED) }
        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) = track { move(ScreenUnion(f), State.STARTED) }
        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) = track { move(ScreenUnion(f), State.CREATED) }
        override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) = track { move(ScreenUnion(f), State.DESTROYED) }
    }

    /**
     * Adds the time passed since the last check to the resumed screens and, while an activity is
     * resumed, to the session; then applies [change], publishes the current screen and wakes the
     * message flows. A tick repeats this every second while an activity is resumed.
     */
    private fun track(change: () -> Unit = {}) {
        val now = nowMs
        val foreground = resumedActivities > 0
        for (data in screens.values) {
            // Only resumed screens in the foreground gain time: lastTimeCheck 10_000 and now
            // 11_000 add 1000 ms.
            if (foreground && data.state == State.RESUMED) data.timeSpentOn += now - data.lastTimeCheck
            // Every screen's check moves, so time spent paused or in the background is never
            // credited later.
            data.lastTimeCheck = now
        }
        if (foreground) sessionTime.value += now - lastSessionCheck
        lastSessionCheck = now
        change()
        // Ticks only while an activity is resumed; a running ticker is not started twice.
        if (resumedActivities == 0) ticker?.cancel()
        else if (ticker?.isActive != true) ticker = scope.launch { while (true) { delay(TICK_MS); track() } }
        currentScreen.value = current?.takeIf { resumedActivities > 0 }?.let { union -> screens[union]?.let { union to it } }
        // currentScreen skips equal values, so the refresh is what wakes the flows when only times
        // or data changed.
        refresh.refresh()
    }

    /**
     * A resumed screen becomes the current one and counts as a view for the messages whose
     * activityNames it passes; when the current screen leaves, the latest resumed one takes over.
     */
    private fun move(union: ScreenUnion, state: State): ScreenData {
        val data = screens[union] ?: ScreenData().also { screens[union] = it }
        data.state = state
        if (state == State.RESUMED) {
            current = union
            // Each resume adds one view per matching message; messages is the list from the last
            // processMessages.
            messages.filter { it.whenAndWhereConditions?.activityNames.accepts(union) }.forEach { campaignDataPrefs.increaseScreenViewCount(it) }
        } else if (union == current) {
            current = screens.entries.filter { it.value.state == State.RESUMED }.maxByOrNull { it.value.count }?.key
        }
        // Removed after its state is set, so the lookup for a new current screen above already
        // skips it.
        if (state == State.DESTROYED) screens.remove(union)
        return data
    }

    /**
     * Public entry points may be called from any thread; their work runs on the main thread.
     */
    private fun onMain(block: () -> Unit) {
        scope.launch { block() }
    }

    @JvmOverloads
    fun customNavigatedTo(name: String, data: Map<String, Any>? = null) = onMain {
        track {
            for ((union, screen) in screens.entries) {
                // Only one named screen stays resumed: any earlier one goes back to CREATED.
                if (union.trackingScreenType == TrackingScreenType.NamedScreen && screen.state == State.RESUMED) screen.state = State.CREATED
            }
            move(ScreenUnion(name), State.RESUMED).screenData = data
        }
    }

    fun updateScreenData(name: String, data: Map<String, Any>?) = updateScreenData(ScreenUnion(name), data)

    fun updateScreenData(activity: Activity, data: Map<String, Any>?) = updateScreenData(ScreenUnion(activity), data)

    fun updateScreenData(fragment: Fragment, data: Map<String, Any>?) = updateScreenData(ScreenUnion(fragment), data)

    private fun updateScreenData(union: ScreenUnion, data: Map<String, Any>?) = onMain {
        track { (screens[union] ?: ScreenData().also { screens[union] = it }).screenData = data }
    }

    fun onActivityCreated(activity: Activity, bundle: Bundle?) = track {
        // Fragment callbacks are registered recursively, so nested fragments are tracked too.
        if (autoTracking) {
            move(ScreenUnion(activity), State.CREATED)
            (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(fragmentCallbacks, true)
        }
    }

    fun onActivityStarted(activity: Activity) = track { if (autoTracking) move(ScreenUnion(activity), State.STARTED) }

    fun onActivityResumed(activity: Activity) = track {
        // Counted even without auto tracking, so session time still accrues.
        resumedActivities++
        if (autoTracking) move(ScreenUnion(activity), State.RESUMED)
    }

    fun onActivityPaused(activity: Activity) = track {
        resumedActivities = maxOf(0, resumedActivities - 1)
        if (autoTracking) move(ScreenUnion(activity), State.STARTED)
    }

    fun onActivityStopped(activity: Activity) = track { if (autoTracking) move(ScreenUnion(activity), State.CREATED) }

    fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {}

    fun onActivityDestroyed(activity: Activity) = track { if (autoTracking) move(ScreenUnion(activity), State.DESTROYED) }

    fun onEventRaised(key: String, segmentation: Map<String, Any>?, userDetails: UserDetails<*>?, instant: UtilsTime.Instant?, processedSegmentation: Boolean, isSystemEvent: Boolean) {
        events.tryEmit(EventModel(key, segmentation ?: emptyMap(), userDetails))
    }

    /**
     * Replaces the collectors of the previous call with one per parsed message not shown yet;
     * each shows its message at most once, and only while it is still parsed (switching to an
     * identity with nothing stored does not call this).
     */
    fun processMessages() {
        // Copied, so later changes to parsedMessages do not change this list.
        messages = ArrayList(iamModule.parsedMessages.values)
        val pending = messages.filter { it.id !in shownMessageIds }
        // The previous collectors stop, so a message is not shown by two rounds.
        messagesJob?.cancel()
        messagesJob = scope.launch {
            val showMessage = ModuleIAMFlowsShowMessage(this@ModuleIAMFlows)
            for (message in pending) {
                // The filter rechecks at emit time that the message is still parsed; take(1) ends
                // the collector after one show.
                launch { collectLatestFlow(generateMessageFlow(message).filter { iamModule.parsedMessages.containsKey(it.id) }.take(1)) { showMessage.invoke(it as IAMMessage) } }
            }
        }
    }

    /**
     * Current screen -> names and data -> views and times -> a non-empty match, once per match ->
     * the message; a customEvent condition then waits for a matching event.
     */
    private fun generateMessageFlow(message: IAMMessage): Flow<IAMMessage> {
        val conditions = message.whenAndWhereConditions ?: WhenAndWhereConditions()
        // A match with the same key as the previous one is not emitted again.
        val matches = ModuleIAMFlowsMatchToMessage(
            ModuleIAMFlowsThresholdMatch(
                ModuleIAMFlowsScreenMatch(currentScreen.refreshWith(refresh), conditions),
                conditions, this, message
            ).filter { it.isNotEmpty() }.distinctUntilChangedBy(ModuleIAMFlowsMatchKey(message)),
            message
        )
        val customEvent = conditions.customEvent ?: return matches
        val eventToMessage = ModuleIAMFlowsEventToMessage()
        return flow {
            // Waits for one screen match, then emits the message for every matching event.
            matches.first()
            emitAll(events.filter { customEvent.accepts(it) }.map { eventToMessage.invoke(it, message) })
        }
    }

    private companion object {
        const val TICK_MS = 1000L
    }
}
