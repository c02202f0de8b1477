package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions

/**
 * Maps the matched screens to those that also pass the view count and time conditions.
 */
class ModuleIAMFlowsThresholdMatch(
    private val upstream: Flow<Map<ScreenUnion, ScreenData>>,
    private val conditions: WhenAndWhereConditions,
    private val flows: ModuleIAMFlows,
    private val message: IAMMessage,
) : Flow<List<Map.Entry<ScreenUnion, ScreenData>>> {
    /**
     * Each collect subscribes upstream anew; conditions, flows and message go to the collector
     * that filters every emitted map.
     */
    override suspend fun collect(collector: FlowCollector<List<Map.Entry<ScreenUnion, ScreenData>>>) {
        // Each collection builds its own collector; the message decides which view count the
        // collector reads.
        upstream.collect(
            ModuleIAMFlowsThresholdMatchCollector(
                collector,
                conditions,
                flows,
                message
            )
        )
    }
}
