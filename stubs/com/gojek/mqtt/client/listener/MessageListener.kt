// Stand-in for the courier MQTT library over Paho: listener of one topic's messages.
package com.gojek.mqtt.client.listener

import com.gojek.mqtt.client.model.MqttMessage

fun interface MessageListener {
    fun onMessageReceived(mqttMessage: MqttMessage)
}
