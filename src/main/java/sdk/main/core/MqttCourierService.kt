/*
 * Declares the MQTT operations that the Courier library implements from these annotations, filling
 * each {topic} placeholder from the topic argument. Both subscribe methods request QoS 2,
 * exactly-once delivery; one emits raw MQTT messages, the other emits payloads converted to
 * IAMMessage.
 */
package sdk.main.core

import com.gojek.courier.QoS
import com.gojek.courier.annotation.Path
import com.gojek.courier.annotation.Subscribe
import com.gojek.courier.annotation.Unsubscribe
import com.gojek.mqtt.client.model.MqttMessage

import io.reactivex.Observable

import sdk.main.core.inappmessaging.model.message.IAMMessage

interface MqttCourierService {

    @Subscribe(topic = "{topic}", qos = QoS.TWO)
    fun generalSubscribe(@Path("topic") topic: String): Observable<MqttMessage>

    @Subscribe(topic = "{topic}", qos = QoS.TWO)
    fun subscribe(@Path("topic") topic: String): Observable<IAMMessage>

    @Unsubscribe(topics = ["{topic}"])
    fun unsubscribe(@Path("topic") topic: String)
}
