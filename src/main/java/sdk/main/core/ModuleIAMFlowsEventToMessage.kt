package sdk.main.core

import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Passes the message on for each event that meets the customEvent condition.
 */
internal class ModuleIAMFlowsEventToMessage {
    /**
     * Ignores the event and always returns the same message.
     */
    suspend fun invoke(event: EventModel, message: IAMMessage): IAMMessage {
        // Being suspend, it can be called directly from inside a flow operator's lambda.
        return message
    }
}
