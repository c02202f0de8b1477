// Stand-in for the courier MQTT library over Paho: connect options.
package com.gojek.mqtt.model

import com.gojek.mqtt.pingsender.MqttPingSender

/**
 * Immutable connect options: each Builder setter swaps in a copy, keep-alive defaults to 60
 * seconds and the scheme to tcp.
 */
data class ServerUri(val host: String, val port: Int, val scheme: String = "tcp")

data class KeepAlive(val timeSeconds: Int)

// accepted and not used: the keep-alive stays fixed
class AdaptiveKeepAliveConfig(lowerBoundMinutes: Int, upperBoundMinutes: Int, stepMinutes: Int, resetLimit: Int, pingSender: MqttPingSender)

data class MqttConnectOptions(
    val serverUris: List<ServerUri> = emptyList(),
    val clientId: String = "",
    val username: String? = null,
    val password: String? = null,
    val cleanSession: Boolean = true,
    val keepAlive: KeepAlive = KeepAlive(60),
) {
    fun newBuilder() = Builder(this)

    class Builder(private var options: MqttConnectOptions = MqttConnectOptions()) {
        fun serverUris(serverUris: List<ServerUri>) = apply { options = options.copy(serverUris = serverUris) }
        fun clientId(clientId: String) = apply { options = options.copy(clientId = clientId) }
        fun userName(username: String?) = apply { options = options.copy(username = username) }
        fun password(password: String?) = apply { options = options.copy(password = password) }
        fun cleanSession(cleanSession: Boolean) = apply { options = options.copy(cleanSession = cleanSession) }
        fun keepAlive(keepAlive: KeepAlive) = apply { options = options.copy(keepAlive = keepAlive) }
        fun build() = options
    }
}
