// Stand-in for the courier MQTT library over Paho: client options (adaptive keep-alive and the experiments are accepted and not used).
package com.gojek.mqtt.client.config

import com.gojek.mqtt.model.AdaptiveKeepAliveConfig

class PersistenceOptions {
    // Paho keeps in-flight messages in memory
    class PahoPersistenceOptions(bufferCapacity: Int, isPersistenceEnabled: Boolean)
}

class ExperimentConfigs(
    adaptiveKeepAliveConfig: AdaptiveKeepAliveConfig? = null,
    activityCheckIntervalSeconds: Int = 0,
    inactivityTimeoutSeconds: Int = 0,
    incomingMessagesTTLSecs: Long = 0,
    incomingMessagesCleanupIntervalSecs: Long = 0,
)
