package sdk.main.core

/**
 * Broker settings; the defaults are the host's Config values.
 */
data class MqttConfig(
    val host: String? = CoreInternal.sharedInstance()?.config?.mqttHost,
    val port: Int = CoreInternal.sharedInstance()?.config?.mqttPort ?: 1883,
    val username: String? = CoreInternal.sharedInstance()?.config?.mqttUsername,
    val password: String? = CoreInternal.sharedInstance()?.config?.mqttPassword,
)
