package sdk.main.core

import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions
import sdk.main.core.inappmessaging.model.message.accepts

/**
 * The 2nd inlined map collector (2nd map collector).
 */
public class ModuleIAMFlowsGenerateMessageFlowInlinedMap2Collector(
    private val `$downstream`: FlowCollector<List<Map.Entry<ScreenUnion, ScreenData>>>,
    private val conditions: WhenAndWhereConditions,
    private val `this$0`: ModuleIAMFlows,
    private val message: IAMMessage,
) : FlowCollector<Map<ScreenUnion, ScreenData>> {
    /**
     * Keeps only the entries that pass all three checks, keeping map iteration order.
     */
    override suspend fun emit(`value`: Map<ScreenUnion, ScreenData>) {
        val matchedScreens: MutableList<Map.Entry<ScreenUnion, ScreenData>> = ArrayList()
        for (element in value) {
            val atPlace: ScreenData = element.value
            // Screens without a key count as never viewed
            val currentScreenViewCount: Int = element.key?.let {
                // The count comes from campaign prefs for this message, not for the screen key;
                // the key only decides whether the count is looked up.
                this.`this$0`.campaignDataPrefs.screenViewCount(this.message)
            } ?: 0
            val viewsAccepted: Boolean = this.conditions.activityViews.accepts(currentScreenViewCount)
            val timeSpentOnAtPlace: Long = atPlace.timeSpentOn.toLong()
            val conditionTimeActivity: Long = this.conditions.timeSpentOnActivity
            // Thresholds are inclusive: 5000 spent against a condition of 5000 passes.
            val timeOnScreenReached: Boolean = timeSpentOnAtPlace >= conditionTimeActivity
            val sessionTimeValue: Long = this.`this$0`.sessionTotalTime.`value`
            val timeSpentOnApp: Long = this.conditions.timeSpentOnApp
            // Uses the current session total when the map arrives, so the same map can pass later
            // as time grows.
            val timeOnAppReached: Boolean = sessionTimeValue >= timeSpentOnApp
            if (viewsAccepted && timeOnScreenReached && timeOnAppReached) {
                matchedScreens.add(element)
            }
        }
        // Emits even when nothing matched, so downstream sees an empty list for every upstream
        // map.
        this.`$downstream`.emit(matchedScreens)
    }
}
