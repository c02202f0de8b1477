package sdk.main.core

import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions
import sdk.main.core.inappmessaging.model.message.accepts

/**
 * Collector of [ModuleIAMFlowsScreenMatch].
 */
class ModuleIAMFlowsScreenMatchCollector(
    private val downstream: FlowCollector<Map<ScreenUnion, ScreenData>>,
    private val conditions: WhenAndWhereConditions,
) : FlowCollector<Pair<ScreenUnion, ScreenData>?> {
    /**
     * Keeps the current screen when its title passes activityNames and its data passes
     * activityData; emits an empty map otherwise, and for no current screen.
     */
    override suspend fun emit(value: Pair<ScreenUnion, ScreenData>?) {
        // A fresh map for each value, so a map already emitted is never changed later; it holds at
        // most one entry.
        val matchedScreens = LinkedHashMap<ScreenUnion, ScreenData>()
        // The checks short-circuit: no check runs for null, and the data is tested only once the
        // title passed.
        if (value != null && conditions.activityNames.accepts(value.first) && conditions.activityData.accepts(value.second.screenData)) {
            matchedScreens[value.first] = value.second
        }
        this.downstream.emit(matchedScreens)
    }
}
