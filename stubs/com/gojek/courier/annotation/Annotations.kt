// Stand-in for the courier MQTT library over Paho: annotations of a courier service interface.
package com.gojek.courier.annotation

import com.gojek.courier.QoS

annotation class Subscribe(val topic: String, val qos: QoS = QoS.ZERO)

annotation class Unsubscribe(val topics: Array<String>)

annotation class Path(val value: String)
