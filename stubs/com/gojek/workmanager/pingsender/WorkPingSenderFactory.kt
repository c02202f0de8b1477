// Stand-in for the courier MQTT library over Paho: keep-alive pings from Paho's timer instead of WorkManager.
package com.gojek.workmanager.pingsender

import android.content.Context
import com.gojek.mqtt.pingsender.MqttPingSender
import org.eclipse.paho.client.mqttv3.TimerPingSender

class WorkManagerPingSenderConfig(val timeoutSeconds: Long = 30)

object WorkPingSenderFactory {
    fun createMqttPingSender(context: Context, config: WorkManagerPingSenderConfig): MqttPingSender = TimerPingSender()
    fun createAdaptiveMqttPingSender(context: Context, config: WorkManagerPingSenderConfig): MqttPingSender = TimerPingSender()
}
