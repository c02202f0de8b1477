/*
 * Forwards the message given at construction downstream for each matched-screen list received.
 */
package sdk.main.core

import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Collector of [ModuleIAMFlowsMatchToMessage].
 */
class ModuleIAMFlowsMatchToMessageCollector(
    private val downstream: FlowCollector<IAMMessage>,
    private val message: IAMMessage,
) : FlowCollector<List<Map.Entry<ScreenUnion, ScreenData>>> {
    override suspend fun emit(value: List<Map.Entry<ScreenUnion, ScreenData>>) {
        // Contents are ignored: an empty list still emits the message.
        this.downstream.emit(this.message)
    }
}
