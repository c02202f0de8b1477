// Stand-in for the courier MQTT library over Paho: typed subscriptions through a dynamic proxy.
package com.gojek.courier

import com.gojek.courier.annotation.Path
import com.gojek.courier.annotation.Subscribe
import com.gojek.courier.annotation.Unsubscribe
import com.gojek.courier.messageadapter.gson.GsonMessageAdapterFactory
import com.gojek.courier.streamadapter.rxjava2.RxJava2StreamAdapterFactory
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy

/**
 * Each service method fills its topic by replacing {name} with its Path-annotated argument.
 * Subscribe returns an Observable that subscribes to the topic when observed and unsubscribes on
 * dispose, while Unsubscribe unsubscribes directly. Any other method returns null in this stub,
 * unlike the courier library, which also handles Send.
 */
enum class QoS { ZERO, ONE, TWO }

sealed class Message {
    class Bytes(val value: ByteArray) : Message()
}

class Courier(private val configuration: Configuration) {
    class Configuration(
        val client: MqttClient,
        val streamAdapterFactories: List<RxJava2StreamAdapterFactory>,
        val messageAdapterFactories: List<GsonMessageAdapterFactory>,
        val logger: MqttAndroidLogger
    )

    inline fun <reified T : Any> create(): T = create(T::class.java)

    fun <T : Any> create(service: Class<T>): T = service.cast(Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
        val paths = method.parameterAnnotations.mapIndexedNotNull { i, a -> a.filterIsInstance<Path>().firstOrNull()?.let { "{${it.value}}" to args[i].toString() } }
        fun String.path() = paths.fold(this) { s, (k, v) -> s.replace(k, v) }
        val client = configuration.client
        method.getAnnotation(Subscribe::class.java)?.let { sub ->
            val topic = sub.topic.path()
            val type = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
            configuration.streamAdapterFactories.first().adapt<Any> { emit ->
                val listener = MessageListener { m ->
                    emit(if (type == MqttMessage::class.java) m else configuration.messageAdapterFactories.first().fromMessage(m.message, type))
                }
                client.addMessageListener(topic, listener)
                client.subscribe(topic to sub.qos)
                return@adapt { client.removeMessageListener(topic, listener); client.unsubscribe(topic) }
            }
        } ?: method.getAnnotation(Unsubscribe::class.java)?.let { client.unsubscribe(*it.topics.map { t -> t.path() }.toTypedArray()) }
    })
}
