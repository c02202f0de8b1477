package sdk.main.core

import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * When and where flow step that passes the message on for each event.
 */
internal class ModuleIAMFlowsGenerateMessageFlowWhenAndWhereFlow2 {
    /**
     * Ignores the event and always returns the same message.
     */
    suspend fun invoke(it: EventModel, message: IAMMessage): IAMMessage {
        return message
    }
}
