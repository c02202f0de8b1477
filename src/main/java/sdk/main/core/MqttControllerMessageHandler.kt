/*
 * Handles each in-app message received over MQTT: logs it, then passes it to the IAM module's
 * updateMessages as a one-element list.
 */
package sdk.main.core

import sdk.main.core.inappmessaging.model.message.IAMMessage

internal object MqttControllerMessageHandler : (IAMMessage) -> Unit {

    override fun invoke(message: IAMMessage) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: received: $message")
        updateMessages(listOf(message))
    }

    private fun updateMessages(messages: List<IAMMessage>) {
        CoreInternal.sharedInstance().moduleIAM.updateMessages(messages)
    }
}
