/*
 * Runs a background MQTT inbox listener for push messages and decides whether to show each one as
 * a notification or cache it with an expiry. doWork starts a thread that first retries one cached
 * message, then builds a client id and inbox topic from the app key and the user or device
 * identity, connects, subscribes and listens until a time window closes. displayMessage makes the
 * show-or-cache choice using a per-run flag and a do-not-disturb hour range read from dynamic
 * config. The worker thread, the listener and eventHandler share startTimeMark and ttl, which
 * bound how long the connection stays open. doWork reports success as soon as the thread starts,
 * not when it ends.
 */
package sdk.main.core

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.mqtt.pingsender.MqttPingSender
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

class PushAmpWorker(context: Context?, workerParams: WorkerParameters?) : Worker(context!!, workerParams!!) {

    /**
     * Created and started inside doWork, which returns while this thread is still running.
     */
    private lateinit var workerThread : Thread
    /**
     * Start of the connection window; reset when the thread begins running, and moved later by
     * eventHandler.
     */
    private var startTimeMark: TimeSource.Monotonic.ValueTimeMark =  TimeSource.Monotonic.markNow()
    /**
     * Length of the connection window, 180 s, measured from startTimeMark by the wait loop after
     * subscribing.
     */
    val ttl: Duration = 180.toDuration(DurationUnit.SECONDS)

    /**
     * Assigned only inside the worker thread, and only when both an app key and a device id exist.
     */
    private lateinit var mqttClient: MqttClient

    /**
     * Built at construction and passed to the MQTT configuration as its ping sender.
     */
    private val pingSender: MqttPingSender = WorkPingSenderFactory.createMqttPingSender(
        applicationContext,
        WorkManagerPingSenderConfig(100)
    )

    /**
     * Set to true right after the thread starts; nothing shown here sets it back to false.
     */
    var threadIsRunning: Boolean = false

    /**
     * Returns true when do-not-disturb applies. With from = 8 and to = 22, hours 9 to 21 allow
     * display, while hours 8 and 22 count as DND.
     */
    private fun isInDND() : Boolean {
        return try{
            // The cast throws if the value is missing or not an Int, which lands in the catch
            // below.
            val pushAmpDDFrom = CoreInternal.sharedInstance().moduleDynamicConfig.getValue("pushAmpDDFrom") as Int
            val pushAmpDDTo = CoreInternal.sharedInstance().moduleDynamicConfig.getValue("pushAmpDDTo") as Int

            val calendar: Calendar = Calendar.getInstance()
            val hourOfDay = calendar[Calendar.HOUR_OF_DAY] //gets hour in 24h format

            CoreInternal.sharedInstance()?.L?.d("[PUSH_AMP] DnD from ${pushAmpDDFrom}, DnDTo  ${pushAmpDDTo}, hourOfDay ${hourOfDay}, DND APPLIED? ${!((pushAmpDDFrom + 1) <= hourOfDay && hourOfDay < pushAmpDDTo)}")

            // DND applies outside the hours from pushAmpDDFrom + 1 up to pushAmpDDTo
            ! ((pushAmpDDFrom + 1) <= hourOfDay && hourOfDay < pushAmpDDTo)
        }catch (e: Exception){
            // A failed config read counts as DND, so the message is cached instead of shown.
            true
        }
    }

    /**
     * Returns true only when the notification call reports success. The cache branch always
     * returns false. ttl is a number of seconds, expected as a Double because Gson parses JSON
     * numbers that way.
     */
    internal fun displayMessage(data: MutableMap<String,String>, ttl: Any?, messageDisplayedInThisSession: Boolean, app: Context
    ):Boolean{
        // display the message unless messageDisplayedInThisSession is set or DND is active, otherwise store it in the cache

        val messageShouldDisplayedAt = Calendar.getInstance()
        messageShouldDisplayedAt.time = Date()
        // calculate when the message should be displayed, if not possible, by default display after 28 days
        try{
            // A null ttl gives an expiry 28 days ahead. A ttl of 3600.0 gives now plus one hour. A
            // non-Double ttl throws before adding anything, so the catch also ends up at 28 days.
            if (ttl == null) {
                messageShouldDisplayedAt.add(Calendar.DAY_OF_MONTH, 28);
            } else {
                // The messageShouldDisplayedAt is going to be NOW + TTL (time to live)
                messageShouldDisplayedAt.add(Calendar.SECOND, (ttl as Double).toInt())
            }
        }catch (ignored: Exception){
            // Put the message 28 days in the future.
            messageShouldDisplayedAt.add(Calendar.DAY_OF_MONTH, 28);
        }

        // Shows the message only if nothing was shown yet in this run and DND is off; otherwise it
        // goes to the cache.
        val pushAMPDisplayed =
            if(!(messageDisplayedInThisSession) && !isInDND()){
                // Defaults to the app icon and is overridden by the
                // PushHandler.DEFAULT_PUSH_ICON_META meta-data entry when present.
                var appIconId = app.applicationInfo.icon;
                try {
                    app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)?.let {
                        val bundle = it.metaData
                        // If the bundle lookup throws, the exception is swallowed and the app icon
                        // is kept.
                        appIconId = bundle.getInt(PushHandler.DEFAULT_PUSH_ICON_META, app.applicationInfo.icon);
                    }
                } catch (_: Exception) {
                }

                // Uses the most recently stored push channel, or the fixed channel id below when
                // none is stored.
                var channelID = SharedPref.getLatestPushChannel(app)
                if(channelID == null){
                    channelID = "INT_TMP_MARKETING_AMPLIFIER"
                }

                // The result of this call becomes the return value of displayMessage.
                CoreProxy.displayMessage(app, data, channelID, appIconId, null)
            }else{
            //   add to cache if the message should not be displayed in the current session
                SharedPref.addCachedPushMessage(data["id"]?.let {
                    // The cache entry is keyed by data["id"]; without an id, null is handed to the
                    // cache instead of an entry.
                    PushAmpCacheMessage(
                        id = it,
                        showed = false,
                        expDate = messageShouldDisplayedAt.time,
                        data = data
                    )
                }, app, false)
                // A cached message counts as not displayed.
                false
            }

        return pushAMPDisplayed
    }

    override fun doWork(): Result {

       // Shared by the cached retry and the listener callback; once it is true, later messages go
       // to the cache rather than being shown.
       var messageDisplayedInThisSession = false
        val app = applicationContext
       CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER is starting")
      workerThread = Thread {
                   try {
                       // The window restarts when the thread actually runs, not when doWork was
                       // called.
                       startTimeMark = TimeSource.Monotonic.markNow()
                       CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER check with backend")

                       // Check if there is a message that should be displayed at the current time (current time is indicated with messageDisplayedInThisSession)
                          SharedPref.getACachedPushMessage(app)
                              ?.let {
                                  // A cached message is retried first. The flag becomes the
                                  // display result. It stays false when the cached entry has no
                                  // data.
                                  messageDisplayedInThisSession = it.data?.let { data ->
                                      displayMessage(data.toMutableMap(), null, messageDisplayedInThisSession, app)
                                  } ?: false
                              }

                       // identities used for the MQTT client id and the inbox topic
                       val inboxIdentity = CoreInternal.sharedInstance()?.getUserId()
                       // The device id is needed for the client id below; the user id only affects
                       // the topic.
                       val inboxAnonIdentity = CoreInternal.sharedInstance()?.getDeviceID()

                       // Supplies the broker host, port, username and password used below.
                       val mqttConf = MqttConfig()
                       // create the inbox id and topic
                       val inboxId: String?

                       // get the inbox id, based on identity
                       if (inboxIdentity != null) {
                           // A prefix marks the identity kind: user "42" gives "U42", device "abc"
                           // gives "Aabc". In the connect branch the device id is set, so inboxId
                           // is never null there.
                           inboxId = "U" + inboxIdentity
                       } else if(inboxAnonIdentity != null){
                           inboxId = "A" + inboxAnonIdentity
                       }else{
                           inboxId = null
                       }

                       val appKey = CoreInternal.sharedInstance()?.config?.appKey
                       // calculate productID by base64 decoding with algo
                       val bytes =  Base64.decode(appKey,Base64.DEFAULT)
                       var productId = 0L
                       for (byte in bytes) {
                           // Bytes 0x01, 0x02 give 1 * 256 + 2 = 258. Beyond 8 bytes, earlier
                           // bytes are shifted out of the Long.
                           productId = (productId shl 8) + (byte.toInt() and 0xff)
                       }

                       // The device id is required for the client id. inboxId, which may carry
                       // the user id, only names the topic.
                       if (appKey != null && inboxAnonIdentity != null) {
                               // For example, productId 258 and device "abc" give client
                               // "ANDROID_258_abc" and topic "IN_BOX/258/Uuser" or
                               // "IN_BOX/258/Aabc".
                               val clientId = "ANDROID_$productId" + "_" + inboxAnonIdentity
                               val topic = "IN_BOX/$productId/${inboxId}"

                               val persistenceOptions = PersistenceOptions.PahoPersistenceOptions(100, false)
                               val mqttV3Configuration = MqttV3Configuration(
                                   logger = MqttAndroidLogger,
                                   authenticator = object : Authenticator {
                                       // Each authentication reuses the given options and sets the
                                       // configured password on them.
                                       override fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean): MqttConnectOptions {
                                           return connectOptions.newBuilder().password(mqttConf.password).build()
                                       }
                                   },
                                   eventHandler = eventHandler,
                                   mqttPingSender = pingSender,
                                   plugins = emptyList(),
                                   persistenceOptions = persistenceOptions
                               )

                               mqttClient = MqttClientFactory.create(
                                   context = app,
                                   config = mqttV3Configuration
                               )

                               // The scheme is ssl only for port 8883 and tcp otherwise, and a
                               // null host becomes an empty string. cleanSession(false) asks the
                               // broker to keep session state between connects.
                               val connectOptions = MqttConnectOptions.Builder()
                                   .serverUris(listOf(ServerUri(mqttConf.host ?: "", mqttConf.port ,if(mqttConf.port == 8883) "ssl" else "tcp")))
                                   .clientId(clientId)
                                   .userName(mqttConf.username)
                                   .password(mqttConf.password)
                                   .cleanSession(false)
                                   .keepAlive(
                                       keepAlive = KeepAlive(30)
                                   )
                                   .build()

                               // Connects before subscribing and attaching the listener for the
                               // inbox topic.
                               mqttClient.connect(connectOptions)

                               CoreInternal.sharedInstance()?.L?.i("[PUSH_AMP] Worker subscribe  TOPIC: $topic with deviceId $clientId")
                               // QoS 2 is MQTT's exactly-once delivery level.
                               mqttClient.subscribe(topic to QoS.TWO)
                               mqttClient.addMessageListener(topic, object: MessageListener{
                                   override fun onMessageReceived(mqttMessage: MqttMessage) {

                                       try {
                                           // A payload that is not a byte message fails the cast
                                           // and is only logged by the catch.
                                           val message = mqttMessage.message as Message.Bytes
                                           val payload = String(message.value)
                                           val gson = Gson()
                                           val collectionType = object : TypeToken<Map<String, Any>>() {}.type
                                           val dataMap = gson.fromJson<Map<String, Any>>(payload, collectionType)

                                           // The "data" field must be a JSON object; a missing or
                                           // differently shaped field fails here and is logged.
                                           val data: MutableMap<String, String> = dataMap["data"] as MutableMap<String, String>
                                           val ttl = dataMap["time_to_live"]

                                           CoreInternal.sharedInstance().L.d("[PUSH_AMP] received an inbox message with payload: $payload")

                                           // Messages without an id are ignored.
                                           if(data["id"] != null){
                                               // schedule push message if it should not be displayed
                                               messageDisplayedInThisSession = displayMessage(data, ttl, messageDisplayedInThisSession, app) || messageDisplayedInThisSession
                                               CoreInternal.sharedInstance().L.sendLog("[PUSH_AMP] displayed a message (${messageDisplayedInThisSession}) with id: ${data["id"]}")
                                           }
                                       }catch (ex: Exception){
                                           // message processing crashed
                                           CoreInternal.sharedInstance().L.e("[PUSH_AMP] parsing message failed: ${ex.message}")
                                       }
                                   }
                               })

                               // The connection is kept until ttl has passed since startTimeMark,
                               // then released with its pings.
                               while (startTimeMark.elapsedNow() < ttl) Thread.sleep(1000)
                               // The loop above polls once a second. Each client event moves
                               // startTimeMark 180 s later, which extends the wait, so the
                               // disconnect happens only after 180 s pass with no further events.
                               mqttClient.disconnect()
                       }

                   }catch (ex: Exception){
                       // Any failure here ends the thread, including a failed connect or a missing
                       // config value.
                       CoreInternal.sharedInstance().L.e("[PUSH_AMP] the whole things goes wrong${ex.message}")
                   }
        }


        // Starts the thread only after its body is defined; doWork does not wait for it.
        workerThread.start()
        threadIsRunning = true
        CoreInternal.sharedInstance().L.i("[PUSH_AMP] WORKER Thread started ${workerThread.id}")

        // Success is reported right away, even though the thread may still be connected or may
        // fail later.
        return Result.success()
    }

    /**
     * On every MQTT event, the window start moves ttl later. With the start at t0 and an event at
     * t0 + 100 s, the mark becomes t0 + 180 s, so the loop now ends at t0 + 360 s.
     */
    private val eventHandler = object: EventHandler {
         override fun onEvent(mqttEvent: MqttEvent) {
             startTimeMark += ttl
         }
     }

}
