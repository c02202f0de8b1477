/*
 * Keeps one MQTT connection for the SDK and routes its messages. init builds a Courier client,
 * connects with options taken from mqttConfig and subscribes to an app config topic whose JSON
 * updates the dynamic config. initIAM then watches two StateFlows: the debounced topic built from
 * userId and deviceId, and the connection state that eventHandler copies from the client on every
 * event. Whenever either changes while connected, the in-app topic is subscribed again and its
 * messages go to InAppServicesImpl. init must run before initIAM, because mqttClient,
 * courierService and app are lateinit and are set only there.
 */
package sdk.main.core

import android.app.Application
import android.content.Context
import android.util.Base64

import androidx.lifecycle.DefaultLifecycleObserver

import com.gojek.courier.Courier
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.courier.messageadapter.gson.GsonMessageAdapterFactory
import com.gojek.courier.streamadapter.rxjava2.RxJava2StreamAdapterFactory
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.ExperimentConfigs
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.ConnectionState
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.AdaptiveKeepAliveConfig
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory

import io.reactivex.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn

import org.json.JSONObject

import sdk.main.core.ext.HistoryStateFlow
import sdk.main.core.ext.withHistory

/**
 * The scope runs on the main thread. SupervisorJob keeps one failed collector from cancelling the
 * others launched by invoke.
 */
internal object MqttController : DefaultLifecycleObserver, CoroutineScope by CoroutineScope(Dispatchers.Main + SupervisorJob()) {
    /**
     * Set by the first init call; any later call returns early, so the client is created and
     * connected once per process.
     */
    private var inited = false
    private lateinit var app: Application

    /**
     * Read through mqttConnectOptions, which init calls once when it builds the connect options.
     */
    internal val mqttConfig = HistoryStateFlow(MqttConfig())

    private val isForeground = MutableStateFlow(false)

    private val userId = MutableStateFlow<String?>(null)
    private val deviceId = MutableStateFlow<String?>(null)
    private lateinit var mqttClient: MqttClient
    private lateinit var courierService: MqttCourierService

    /**
     * Debounce of 100 ms merges a userId and a deviceId update made close together into one topic.
     * stateIn with Eagerly starts collecting at once and begins at null.
     */
    private val topic = userId.combine(deviceId) { uId, dId ->
        generateTopic(uId, dId)
    }.debounce(100).stateIn(this,SharingStarted.Eagerly,null).withHistory(this)

    private val shouldConnectAndConfig = mqttConfig.combine(isForeground) { config, foreground ->
            config to foreground
    }

    /**
     * Starts at INITIALISED and changes only in eventHandler; initIAM collects it to trigger
     * resubscription.
     */
    private val mqttConnectionState = MutableStateFlow(ConnectionState.INITIALISED)

    /**
     * Every client event copies the client's current state, so CONNECTED and disconnected states
     * reach topicAndConnectionStateChanged. mqttClient is already set by the time events arrive,
     * since the client is created with this handler.
     */
    private val eventHandler = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: Received event: $mqttEvent")
            mqttConnectionState.value = mqttClient.currentState
            if (mqttEvent is MqttEvent.MqttConnectFailureEvent) {
                // connect failed
                mqttEvent.exception.printStackTrace()
            }
        }
    }

    private fun generateTopic() = generateTopic(userId.value, deviceId.value)
    /**
     * A user id takes precedence over a device id. With app id 7: userId "42" gives
     * "IN_APP/7/U42"; no user but deviceId "abc" gives "IN_APP/7/Aabc". The result is null if the
     * app key is missing or both ids are null.
     */
    private fun generateTopic(userId: String?, deviceId: String?): String? {
        val id = when {
            userId != null -> "U$userId"
            deviceId != null -> "A$deviceId"
            else -> null
        }
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.toAppId
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: TOPIC: IN_APP/$appId/$id")
        return if (appId != null && id != null) {
            "IN_APP/$appId/$id"
        } else null
    }

    private fun generateMqttDeviceId() = generateMqttDeviceId(deviceId.value)
    /**
     * With app id 7 and device "abc", the result is "ANDROID_7_abc", and it is null if either part
     * is missing.
     */
    private fun generateMqttDeviceId(deviceId: String?): String? {
        val appId = CoreInternal.sharedInstance()?.config?.appKey?.toAppId
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: DEVICE ID: ANDROID_${appId}_${deviceId}")
        return if (appId != null && deviceId != null) {
            "ANDROID_${appId}_${deviceId}"
        } else null
    }

    fun onActivityResume() {
        isForeground.value = true
    }

    fun onActivityPaused() {
        isForeground.value = false
    }

    fun updateMqttConfig(config: MqttConfig) {
        mqttConfig.value = config
    }

    fun updateUserId(userId: String?) {

        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedUserId: $userId")
        this.userId.value = userId
    }

    fun updateDeviceId(deviceId: String?) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: updatedDeviceId: $deviceId")
        this.deviceId.value = deviceId
    }

    /**
     * Each call launches a collector in this object's scope that runs until the scope is
     * cancelled, so calling it twice on the same flow gives two collectors.
     */
    private fun <T> Flow<T>.invoke(collector: suspend (T) -> Unit) {
        launch {
            collect { collector(it) }
        }
    }

    /**
     * Holds at most one in-app topic subscription, because topicAndConnectionStateChanged clears
     * it before adding a new one.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Sets mqttClient and courierService, which connect, subscribe and
     * topicAndConnectionStateChanged all need. The authenticator returns the options unchanged,
     * and pings are scheduled through WorkManager-based senders.
     */
    private fun initialiseCourier() {
        val mqttV3Configuration = MqttV3Configuration(
            logger = MqttAndroidLogger,
            authenticator = object : Authenticator {
                override fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean): MqttConnectOptions {
                    return connectOptions
                }
            },
            eventHandler = eventHandler,
            pingSender = WorkPingSenderFactory.createMqttPingSender(app, WorkManagerPingSenderConfig()),
            mqttInterceptorList = emptyList(),
            persistenceOptions = PersistenceOptions.PahoPersistenceOptions(100, false),
            experimentConfigs = ExperimentConfigs(
                adaptiveKeepAliveConfig = AdaptiveKeepAliveConfig(
                    1,
                    9,
                    2,
                    10,
                    WorkPingSenderFactory.createAdaptiveMqttPingSender(app, WorkManagerPingSenderConfig())
                ),
                activityCheckIntervalSeconds = 30,
                inactivityTimeoutSeconds = 45,
                incomingMessagesTTLSecs = 60,
                incomingMessagesCleanupIntervalSecs = 10,
            )
        )
        mqttClient = MqttClientFactory.create(
            app,
            mqttV3Configuration
        )
        val courier = Courier(
            Courier.Configuration(
                mqttClient,
                listOf(RxJava2StreamAdapterFactory()),
                listOf(GsonMessageAdapterFactory()),
                MqttAndroidLogger
            )
        )
        courierService = courier.create()
    }


    /**
     * Port 8883 selects the "ssl" scheme and any other port selects "tcp". A null host becomes an
     * empty string. cleanSession(false) asks the broker to keep the session across reconnects, and
     * keep-alive is 30 seconds.
     */
    private fun mqttConnectOptions(clientId: String) = mqttConfig.value.let { conf ->
        MqttConnectOptions.Builder()
            .serverUris(listOf(ServerUri(conf.host ?: "", conf.port, if (conf.port == 8883) "ssl" else "tcp")))
            .clientId(clientId)
            .userName(conf.username)
            .password(conf.password)
            .cleanSession(false)
            .keepAlive(keepAlive = KeepAlive(30))
            .build()
    }

    /**
     * The ids are seeded before the client is built so that generateMqttDeviceId can use the
     * device id. If that id cannot be formed, the literal "clientId" is used as the client id.
     */
    fun init(context: Context) {
        if (inited) {
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: initialized before!")
            return
        }
        inited = true
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: init connection ")
        app = context.applicationContext as Application
        updateUserId(CoreInternal.sharedInstance()?.userId)
        updateDeviceId(CoreInternal.sharedInstance()?.deviceID)

        initialiseCourier()
        val clientId = generateMqttDeviceId() ?: "clientId"
        val mqttConnectOptions = mqttConnectOptions(clientId)
        mqttClient.connect(mqttConnectOptions)

        // The config topic is subscribed at QoS 2 only when an app key is present. A payload that
        // is not Message.Bytes or not valid JSON throws inside the try and is only logged.
        CoreInternal.sharedInstance()?.config?.appKey?.toAppId?.let { appId ->
            // subscribe to the app config topic
            val configTopic = "APP_CONFIG/${appId}"
            CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: connect to config topic: ${configTopic}")
            mqttClient.subscribe(configTopic to QoS.TWO)
            mqttClient.addMessageListener(configTopic, object : MessageListener {
                override fun onMessageReceived(mqttMessage: MqttMessage) {
                    try {
                        val data = String((mqttMessage.message as Message.Bytes).value)
                        val json = JSONObject(data)
                        CoreInternal.sharedInstance().L.d("[MQTT_CONTROLLER] dynamic config received $json")
                        CoreInternal.sharedInstance().moduleDynamicConfig.updateDynamicConfigValues(json, false)
                    } catch (e: Exception) {
                        CoreInternal.sharedInstance().L.d("[MQTT_CONTROLLER] dynamic config failed to parse ... ")
                    }
                }
            })
        }
    }

    /**
     * Both flows are StateFlows, so each collector runs once immediately with the current value
     * and then on every change.
     */
    fun initIAM(){
        // start listen topic and connection state
        topic.invoke { topicAndConnectionStateChanged(true) }
        mqttConnectionState.invoke { topicAndConnectionStateChanged(false) }
    }

    /**
     * Acts only while CONNECTED. When topic is null the previous subscription stays in place,
     * because clear() is reached only through apply on a non-null topic. Errors thrown while
     * subscribing are printed and do not escape.
     */
    internal fun topicAndConnectionStateChanged(isFromTopic: Boolean) {
        CoreInternal.sharedInstance()?.L?.i("[MQTT_CONTROLLER] Connection: topicAndConnectionStateChanged....")
        if (mqttConnectionState.value == ConnectionState.CONNECTED) {
            try {
                topic.value?.apply {
                    compositeDisposable.clear()
                    compositeDisposable.add(
                        courierService.subscribe(this)
                            .subscribe {
                                InAppServicesImpl.getInAppServices().onTopicMessageCallback(app, it)
                            }
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}

// Interprets the Base64-decoded bytes as a big-endian number.
internal val String.toAppId: Long get() {
    // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input.
    val appKeyBytes = Base64.decode(this, Base64.DEFAULT)
    var result = 0L
    for (byte in appKeyBytes) {
        // Each byte is masked to 0–255 before being added after an 8-bit shift, so "AQI=" (bytes
        // 0x01, 0x02) gives 1·256 + 2 = 258. With more than eight bytes the earliest ones are
        // shifted out of the Long.
        result = (result shl 8) + (byte.toInt() and 0xFF)
    }
    return result
}
