/*
 * Rebuilds the MQTT connect options with the password currently held in MqttController's config,
 * keeping every other option; forceRefresh is not consulted.
 */
package sdk.main.core

import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.model.MqttConnectOptions

internal class MqttControllerAuthenticator : Authenticator {

    override fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean): MqttConnectOptions {
        return connectOptions.newBuilder()
            .password(MqttController.mqttConfig.value.password)
            .build()
    }
}
