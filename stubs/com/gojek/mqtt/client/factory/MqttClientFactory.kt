// Stand-in for the courier MQTT library over Paho: creates the client.
package com.gojek.mqtt.client.factory

import android.content.Context
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttV3Configuration

object MqttClientFactory {
    fun create(context: Context, config: MqttV3Configuration) = MqttClient(context, config)
}
