package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions

/**
 * Maps the current screen to the screens that pass the names and data conditions.
 */
class ModuleIAMFlowsScreenMatch(
    private val upstream: Flow<Pair<ScreenUnion, ScreenData>?>,
    private val conditions: WhenAndWhereConditions,
) : Flow<Map<ScreenUnion, ScreenData>> {
    /**
     * Each collect subscribes to upstream anew and wraps the downstream collector
     * together with the conditions, so nothing is shared between collections.
     */
    override suspend fun collect(collector: FlowCollector<Map<ScreenUnion, ScreenData>>) {
        // Every upstream value, null included, gives exactly one map downstream, so a screen that
        // stops matching shows up as an empty map.
        upstream.collect(
            ModuleIAMFlowsScreenMatchCollector(
                collector,
                conditions
            )
        )
    }
}
