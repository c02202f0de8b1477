package sdk.main.core

import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Shows a matched message and records the outcome.
 */
internal class ModuleIAMFlowsShowMessage(
    private val flows: ModuleIAMFlows,
) {
    /**
     * Only Exception is caught below; an Error from the display passes up to the caller.
     */
    suspend fun invoke(message: IAMMessage?) {
        // A null message is dropped silently.
        if (message != null) {
            CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] GoingToShow $message")
            try {
                // A message the display does not take now stays pending.
                if (!this.flows.iamModule.displayProperMessage(message)) return

                // Recorded only once the display took it; a missing id is stored as the text "null".
                this.flows.shownMessageIds.add(message.id ?: "null")
                CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] shownMessageIds ${this.flows.shownMessageIds}")
            } catch (e: Exception) {
                // Empty strings stand in for a missing id or exception message, so the event
                // parameters hold no nulls.
                val eventParams = HashMap<String, String>()
                eventParams["id"] = message.id ?: ""
                eventParams["reason"] = e.message ?: ""
                CoreInternal.sharedInstance().events().recordSystemEvent("IN_APP_VIEW_FAILED", eventParams)
                CoreInternal.sharedInstance()?.L?.e("[ModuleIAMFlows] displayProperMessage Error $e")
                // On failure the message is removed from the parsed messages, and that removal is
                // then persisted.
                this.flows.iamModule.parsedMessages.remove(message.id)

                this.flows.iamModule.storeMessages()
            }
        }
    }
}
