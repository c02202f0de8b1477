package sdk.main.core

import android.app.Application

import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Stateless; each topic message gets its own MqttControllerMessageHandler.
 */
internal object InAppServicesImpl {
    fun getInAppServices() = this

    // in-app messages arriving on the MQTT topic
    fun onTopicMessageCallback(app: Application, message: IAMMessage) = MqttControllerMessageHandler(message)
}
