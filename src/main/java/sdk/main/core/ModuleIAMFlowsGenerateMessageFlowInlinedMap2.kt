package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions

/**
 * The 2nd inlined map (2nd map).
 */
public class ModuleIAMFlowsGenerateMessageFlowInlinedMap2(
    private val `$this_unsafeFlow`: Flow<Map<ScreenUnion, ScreenData>>,
    private val conditions: WhenAndWhereConditions,
    private val `this$0`: ModuleIAMFlows,
    private val message: IAMMessage,
) : Flow<List<Map.Entry<ScreenUnion, ScreenData>>> {
    /**
     * Each collect subscribes upstream anew; conditions, `this$0` and message go to the collector
     * that filters every emitted map.
     */
    override suspend fun collect(collector: FlowCollector<List<Map.Entry<ScreenUnion, ScreenData>>>) {
        `$this_unsafeFlow`.collect(
            ModuleIAMFlowsGenerateMessageFlowInlinedMap2Collector(
                collector,
                conditions,
                `this$0`,
                message
            )
        )
    }
}
