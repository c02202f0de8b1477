/*
 * Turns each list of matched screens from the upstream flow into the same message, emitted once
 * per list received.
 */
package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Maps each list of matched screens to the message.
 */
class ModuleIAMFlowsMatchToMessage(
    private val upstream: Flow<List<Map.Entry<ScreenUnion, ScreenData>>>,
    private val message: IAMMessage,
) : Flow<IAMMessage> {
    override suspend fun collect(collector: FlowCollector<IAMMessage>) {
        // Nothing runs until collected; each collect starts a fresh upstream collection.
        upstream.collect(
            ModuleIAMFlowsMatchToMessageCollector(
                collector,
                message
            )
        )
    }
}
