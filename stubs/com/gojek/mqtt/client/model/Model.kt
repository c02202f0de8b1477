// Stand-in for the courier MQTT library over Paho: connection state and received message.
package com.gojek.mqtt.client.model

import com.gojek.courier.Message

enum class ConnectionState { INITIALISED, CONNECTED, DISCONNECTED }

class MqttMessage(val topic: String, val message: Message)
