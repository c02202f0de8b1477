// Stand-in for the courier MQTT library over Paho: connection events.
package com.gojek.mqtt.event

interface EventHandler {
    fun onEvent(mqttEvent: MqttEvent)
}

sealed class MqttEvent {
    data class MqttConnectSuccessEvent(val serverUri: String, val reconnect: Boolean) : MqttEvent()
    data class MqttConnectFailureEvent(val exception: Throwable) : MqttEvent()
    data class MqttConnectionLostEvent(val exception: Throwable?) : MqttEvent()
}
