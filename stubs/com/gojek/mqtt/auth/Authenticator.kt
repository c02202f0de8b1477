// Stand-in for the courier MQTT library over Paho: applied to the connect options before connecting.
package com.gojek.mqtt.auth

import com.gojek.mqtt.model.MqttConnectOptions

interface Authenticator {
    fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean): MqttConnectOptions
}
