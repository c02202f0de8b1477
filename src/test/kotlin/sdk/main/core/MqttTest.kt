package sdk.main.core

import android.app.NotificationManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * MqttController is a process-wide object started by the first SDK init (needs its own test JVM):
 * every test starts the SDK on device "d1", so that client is ANDROID_258_d1 throughout.
 */
@RunWith(RobolectricTestRunner::class)
class MqttTest : SdkTest() {
    companion object {
        // a broker whose log shows client ids, subscriptions and acknowledgements
        val log = File(System.getProperty("java.io.tmpdir"), "mosquitto-${ProcessHandle.current().pid()}.log").apply { delete() }
        val port: Int by lazy {
            // Picks a free port; the socket is closed so the broker can bind it.
            val port = ServerSocket(0).use { it.localPort }
            val conf = File.createTempFile("mosquitto", ".conf").apply {
                // Loopback only and full logging to the file that logged() and deliver() read.
                writeText("listener $port 127.0.0.1\nallow_anonymous true\nlog_type all\nlog_dest file $log\n")
            }
            val process = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); log.delete(); conf.delete() })
            // The port is handed out only after the broker logs that it is running.
            waitFor { log.exists() && logged(" running") }
            port
        }
        val publisher by lazy { MqttClient("tcp://127.0.0.1:$port", "test", MemoryPersistence()).apply { connect() } }
        fun logged(line: String) = log.readText().contains(line)
    }

    private val iam get() = CoreInternal.sharedInstance().moduleIAM
    private val config get() = CoreInternal.sharedInstance().moduleDynamicConfig.dynamicConfigInterface.getAllValues()
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size

    private fun start(device: String = "d1", inApp: Boolean = false) {
        // The device id set before init gives the client id ANDROID_258_<device>.
        SharedPref(app, ModuleLog()).setPreference(DeviceId.PREFERENCE_KEY, device)
        init { mqttHost = "127.0.0.1"; mqttPort = port; enableInAppMessaging = inApp }
    }

    /** Also moves the main looper's clock, for the controller's 100 ms topic debounce. */
    private fun until(condition: () -> Boolean) = waitFor { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); condition() }

    /**
     * QoS 1, not retained: a message published before the client subscribes is lost.
     */
    private fun publish(topic: String, text: String) = publisher.publish(topic, text.toByteArray(), 1, false)

    /** Publishes and waits until [client] has acknowledged it, i.e. its listener has run. */
    private fun deliver(client: String, topic: String, text: String) {
        publish(topic, text) // returns once the broker has passed it on
        val lines = log.readLines()
        // The broker's line for this publish carries the message id that the client's PUBACK
        // repeats.
        val at = lines.indexOfLast { it.contains("Sending PUBLISH to $client ") }
        val mid = Regex(" m(\\d+), ").find(lines[at])!!.groupValues[1]
        // Only lines from that point on are searched, so an earlier acknowledgement with the same
        // id cannot match.
        until { log.readLines().drop(at).any { it.contains("Received PUBACK from $client (Mid: $mid,") } }
    }

    private fun iamMessage(id: String) = """{"id":"$id","showCount":1,"endDate":"2100-01-01T00:00:00Z","whenAndWhereConditions":{}}"""

    @After
    fun drain() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

    @Test
    fun inAppTopicFollowsDeviceThenUserAndFeedsModuleIAM() {
        start(inApp = true)
        until { logged(" as ANDROID_258_d1 (") }
        // both of the controller's flows (re)subscribe as they settle: publish until one gets through
        until { iam.parsedMessages.containsKey("m1") || run { publish("IN_APP/258/Ad1", iamMessage("m1")); false } }

        CoreProxy.recordLogin(UserDetails<Any>("u7"))
        until { logged("ANDROID_258_d1 2 IN_APP/258/Uu7\n") } // sent after the device topic's unsubscribe
        // sent before m2, so it would arrive first were the device topic still subscribed
        publish("IN_APP/258/Ad1", iamMessage("old"))
        publish("IN_APP/258/Uu7", iamMessage("m2"))
        until { iam.parsedMessages.containsKey("m2") }
        // "old" went to the device topic, so it never arriving shows that topic is unsubscribed.
        assertFalse(iam.parsedMessages.containsKey("old"))
    }

    @Test
    fun appConfigTopicReplacesDynamicConfigAndIgnoresInvalidJson() {
        start()
        until { logged("ANDROID_258_d1 2 APP_CONFIG/258\n") }
        publish("APP_CONFIG/258", """{"a":1,"b":"x"}""")
        until { config == mapOf("a" to 1, "b" to "x") }
        publish("APP_CONFIG/258", """{"b":"y"}""")
        // A new config replaces the whole map, so "a" is gone.
        until { config == mapOf("b" to "y") }
        // Waiting for the acknowledgement proves the invalid JSON was handled before config is
        // checked.
        deliver("ANDROID_258_d1", "APP_CONFIG/258", "not json")
        assertEquals(mapOf("b" to "y"), config)
    }

    @Test
    fun pushAmpWorkerShowsInboxMessagesOrCachesThemForTheNextRun() {
        // the worker's client id is device-based like the in-app client's: keep them apart
        start()
        CoreInternal.sharedInstance().halt()
        start("d2")
        fun dnd(on: Boolean) = CoreInternal.sharedInstance().moduleDynamicConfig.updateDynamicConfigValues(
            JSONObject(if (on) """{"pushAmpDDFrom":0,"pushAmpDDTo":0}""" else """{"pushAmpDDFrom":-1,"pushAmpDDTo":24}"""), false)
        fun push(id: String) = """{"data":{"id":"$id","title":"T","message":"M"},"time_to_live":3600}"""
        fun cached(id: String) = SharedPref.getCachedPushMessage(id, app)
        fun run() = assertTrue(TestListenableWorkerBuilder.from(app, PushAmpWorker::class.java).build().doWork() is androidx.work.ListenableWorker.Result.Success)

        dnd(true)
        run()
        until { logged(" as ANDROID_258_d2 (") && logged("ANDROID_258_d2 2 IN_BOX/258/Ad2\n") }
        publish("IN_BOX/258/Ad2", push("p1"))
        until { cached("p1") != null }
        val expiry = cached("p1")!!.expDate.time - System.currentTimeMillis()
        // time_to_live is 3600 s, i.e. 3_600_000 ms; the range allows up to 100 s to pass.
        assertTrue("$expiry", expiry in 3_500_000..3_600_000)
        // While dnd(true) is set, messages are cached and not shown.
        assertEquals(0, shown)

        dnd(false)
        publish("IN_BOX/258/Ad2", push("p2"))
        until { shown == 1 }
        for (id in listOf("p3", "p4")) deliver("ANDROID_258_d2", "IN_BOX/258/Ad2", push(id))
        // Once one message is shown, p3 and p4 are only cached.
        assertEquals(1, shown)
        assertEquals(listOf(false, false, false), listOf("p1", "p3", "p4").map { cached(it)!!.showed })

        // a run that shows a cached message shows no other: the inbox's next one is cached
        CoreInternal.sharedInstance().halt()
        start("d3")
        dnd(false)
        // This run shows one cached message, taking the count to 2.
        run()
        until { shown == 2 && logged("ANDROID_258_d3 2 IN_BOX/258/Ad3\n") }
        // One of p1, p3 and p4 was shown, so two stay unshown.
        assertEquals(2, SharedPref.getCachedPushMessages(app).values.count { !it.showed })
        deliver("ANDROID_258_d3", "IN_BOX/258/Ad3", push("p5"))
        assertEquals(listOf(2, false), listOf(shown, cached("p5")!!.showed))
    }
}
