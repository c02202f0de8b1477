// Stand-in for the courier MQTT library over Paho: client configuration and logger.
package com.gojek.mqtt.client.config.v3

import android.util.Log
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.pingsender.MqttPingSender

object MqttAndroidLogger {
    fun d(tag: String, msg: String) { Log.d(tag, msg) }
}

// pingSender/mqttPingSender and mqttInterceptorList/plugins: two spellings of the same options
class MqttV3Configuration(
    val logger: MqttAndroidLogger,
    val authenticator: Authenticator,
    val eventHandler: EventHandler,
    pingSender: MqttPingSender? = null,
    val mqttPingSender: MqttPingSender? = pingSender,
    mqttInterceptorList: List<Any> = emptyList(),
    plugins: List<Any> = mqttInterceptorList,
    persistenceOptions: PersistenceOptions.PahoPersistenceOptions,
    experimentConfigs: ExperimentConfigs? = null,
)
