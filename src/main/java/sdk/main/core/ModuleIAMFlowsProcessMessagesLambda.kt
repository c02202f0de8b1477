package sdk.main.core

import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Process messages lambda.
 */
internal class ModuleIAMFlowsProcessMessagesLambda(
    private val `this$0`: ModuleIAMFlows,
) {
    suspend fun invoke(it: IAMMessage?) {
        // A null message is dropped silently.
        if (it != null) {
            CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] GoingToShow $it")
            try {
                // A message the display does not take now stays pending.
                if (!this.`this$0`.iamModule.displayProperMessage(it)) return

                // Recorded only once the display took it; a missing id is stored as the text "null".
                this.`this$0`.shownMessageIds.add(it.id ?: "null")
                CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] shownMessageIds ${this.`this$0`.shownMessageIds}")
            } catch (e: Exception) {
                val eventParams = HashMap<String, String>()
                eventParams["id"] = it.id ?: ""
                eventParams["reason"] = e.message ?: ""
                CoreInternal.sharedInstance().events().recordSystemEvent("IN_APP_VIEW_FAILED", eventParams)
                CoreInternal.sharedInstance()?.L?.e("[ModuleIAMFlows] displayProperMessage Error $e")
                // On failure the message is removed from the parsed messages, and that removal is
                // then persisted.
                this.`this$0`.iamModule.parsedMessages.remove(it.id)

                this.`this$0`.iamModule.storeMessages()
            }
        }
    }
}
