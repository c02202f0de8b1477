package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * The 3rd inlined map (3rd map).
 */
public class ModuleIAMFlowsGenerateMessageFlowInlinedMap3(
    private val `$this_unsafeFlow`: Flow<List<Map.Entry<ScreenUnion, ScreenData>>>,
    private val message: IAMMessage,
) : Flow<IAMMessage> {
    /**
     * Each collect subscribes upstream anew and turns every emitted list into this message.
     */
    override suspend fun collect(collector: FlowCollector<IAMMessage>) {
        `$this_unsafeFlow`.collect(
            ModuleIAMFlowsGenerateMessageFlowInlinedMap3Collector(
                collector,
                message
            )
        )
    }
}
