package sdk.main.core

import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * The 3rd inlined map collector (3rd map collector).
 */
public class ModuleIAMFlowsGenerateMessageFlowInlinedMap3Collector(
    private val `$downstream`: FlowCollector<IAMMessage>,
    private val message: IAMMessage,
) : FlowCollector<List<Map.Entry<ScreenUnion, ScreenData>>> {
    override suspend fun emit(`value`: List<Map.Entry<ScreenUnion, ScreenData>>) {
        // The list is ignored: an empty list still emits the message.
        this.`$downstream`.emit(this.message)
    }
}
