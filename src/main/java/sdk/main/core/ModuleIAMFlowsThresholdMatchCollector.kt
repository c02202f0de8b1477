/*
 * Narrows the screens that passed the screen match to those whose thresholds are met, and emits
 * the survivors as a list of entries, possibly empty, for each incoming map. A screen passes only
 * when activityViews accepts the view count, its own timeSpentOn reaches timeSpentOnActivity, and
 * the session's total time reaches timeSpentOnApp.
 */
package sdk.main.core

import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions
import sdk.main.core.inappmessaging.model.message.accepts

/**
 * Collector of [ModuleIAMFlowsThresholdMatch].
 */
class ModuleIAMFlowsThresholdMatchCollector(
    private val downstream: FlowCollector<List<Map.Entry<ScreenUnion, ScreenData>>>,
    private val conditions: WhenAndWhereConditions,
    private val flows: ModuleIAMFlows,
    private val message: IAMMessage,
) : FlowCollector<Map<ScreenUnion, ScreenData>> {
    override suspend fun emit(value: Map<ScreenUnion, ScreenData>) {
        val matchedScreens: MutableList<Map.Entry<ScreenUnion, ScreenData>> = ArrayList()
        for (element in value) {
            // The count comes from campaign prefs for this message, not for the screen key.
            val currentScreenViewCount: Int = this.flows.campaignDataPrefs.screenViewCount(this.message)
            val viewsAccepted: Boolean = this.conditions.activityViews.accepts(currentScreenViewCount)
            // Both time checks use >=, so with timeSpentOnActivity 5000 a screen at 4999 is
            // dropped and one at 5000 is kept.
            val timeOnScreenReached: Boolean = element.value.timeSpentOn.toLong() >= this.conditions.timeSpentOnActivity
            val timeOnAppReached: Boolean = this.flows.sessionTotalTime.value >= this.conditions.timeSpentOnApp
            if (viewsAccepted && timeOnScreenReached && timeOnAppReached) {
                matchedScreens.add(element)
            }
        }
        // An empty input map still emits an empty list, so downstream hears that no screen
        // qualifies.
        this.downstream.emit(matchedScreens)
    }
}
