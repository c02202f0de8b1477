// Stand-in for the courier MQTT library over Paho: one Paho async client, re-subscribing on every (re)connect.
package com.gojek.mqtt.client

import android.content.Context
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.MqttConnectOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.*
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.eclipse.paho.client.mqttv3.MqttConnectOptions as PahoOptions

/**
 * Wraps one Paho async client with automatic reconnect. Subscribe records each topic's QoS, and
 * connectComplete resends all of them, so topics survive reconnects. Arriving messages go only to
 * listeners registered for that exact topic string. A failed connect or a lost connection sets
 * DISCONNECTED and goes to the event handler. The context and the persistence options are not
 * used, and in-flight messages stay in memory.
 */
class MqttClient internal constructor(context: Context, private val config: MqttV3Configuration) : MqttCallbackExtended {
    @Volatile var currentState = ConnectionState.INITIALISED
        private set
    private var paho: MqttAsyncClient? = null
    private val topics = ConcurrentHashMap<String, QoS>()
    private val listeners = CopyOnWriteArrayList<Pair<String, MessageListener>>()

    fun connect(connectOptions: MqttConnectOptions) {
        try {
            val o = config.authenticator.authenticate(connectOptions, false)
            // Only the first server URI is used, and the authenticator is called once with
            // forceRefresh false.
            val uri = o.serverUris.first()
            val client = MqttAsyncClient("${uri.scheme}://${uri.host}:${uri.port}", o.clientId, MemoryPersistence(), config.mqttPingSender ?: TimerPingSender())
            paho = client
            client.setCallback(this)
            client.connect(PahoOptions().apply {
                userName = o.username
                o.password?.let { password = it.toCharArray() }
                isCleanSession = o.cleanSession
                keepAliveInterval = o.keepAlive.timeSeconds
                isAutomaticReconnect = true
            }, null, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken) {}
                override fun onFailure(token: IMqttToken?, e: Throwable) = update(ConnectionState.DISCONNECTED, MqttEvent.MqttConnectFailureEvent(e))
            })
        } catch (e: Exception) {
            update(ConnectionState.DISCONNECTED, MqttEvent.MqttConnectFailureEvent(e))
        }
    }

    // ends the connection, so no automatic reconnect follows, and releases the client
    fun disconnect() {
        runCatching { paho?.disconnect()?.waitForCompletion() }
        runCatching { paho?.close(true) }
    }

    // kept, and sent now if connected, else on the next (re)connect
    fun subscribe(vararg topicMap: Pair<String, QoS>) = topicMap.forEach { (topic, qos) ->
        topics[topic] = qos
        if (paho?.isConnected == true) send(topic, qos)
    }

    fun unsubscribe(vararg topicList: String) = topicList.forEach { topic ->
        topics.remove(topic)
        if (paho?.isConnected == true) runCatching { paho?.unsubscribe(topic) }
    }

    fun addMessageListener(topic: String, listener: MessageListener) { listeners.add(topic to listener) }

    fun removeMessageListener(topic: String, listener: MessageListener) { listeners.remove(topic to listener) }

    private fun send(topic: String, qos: QoS) = runCatching { paho?.subscribe(topic, qos.ordinal) }.onFailure { log("subscribe $topic: $it") }

    override fun connectComplete(reconnect: Boolean, serverURI: String) {
        update(ConnectionState.CONNECTED, MqttEvent.MqttConnectSuccessEvent(serverURI, reconnect))
        topics.forEach(::send)
    }

    override fun connectionLost(cause: Throwable?) = update(ConnectionState.DISCONNECTED, MqttEvent.MqttConnectionLostEvent(cause))

    override fun messageArrived(topic: String, message: org.eclipse.paho.client.mqttv3.MqttMessage) {
        val m = MqttMessage(topic, Message.Bytes(message.payload))
        listeners.filter { it.first == topic }.forEach { runCatching { it.second.onMessageReceived(m) }.onFailure { log("message on $topic dropped: $it") } }
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {}

    private fun update(state: ConnectionState, event: MqttEvent) {
        currentState = state
        log(event.toString())
        config.eventHandler.onEvent(event)
    }

    private fun log(msg: String) = config.logger.d("MqttClient", msg)
}
