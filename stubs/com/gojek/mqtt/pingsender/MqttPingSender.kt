// Stand-in for the courier MQTT library over Paho: the ping sender is Paho's own.
package com.gojek.mqtt.pingsender

typealias MqttPingSender = org.eclipse.paho.client.mqttv3.MqttPingSender
