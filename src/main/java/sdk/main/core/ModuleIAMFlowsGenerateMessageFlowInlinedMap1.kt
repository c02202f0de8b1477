package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions

/**
 * The 1st inlined map (1st map).
 */
public class ModuleIAMFlowsGenerateMessageFlowInlinedMap1(
    private val `$this_unsafeFlow`: Flow<Pair<ScreenUnion, ScreenData>?>,
    private val conditions: WhenAndWhereConditions,
) : Flow<Map<ScreenUnion, ScreenData>> {
    /**
     * Each collect subscribes to `$this_unsafeFlow` anew and wraps the downstream collector
     * together with the conditions, so nothing is shared between collections.
     */
    override suspend fun collect(collector: FlowCollector<Map<ScreenUnion, ScreenData>>) {
        `$this_unsafeFlow`.collect(
            ModuleIAMFlowsGenerateMessageFlowInlinedMap1Collector(
                collector,
                conditions
            )
        )
    }
}
