// A short host app, run under Robolectric by example/run: its Activity initialises the SDK against
// the loopback broker and backend stand-in, records an event and logs in; a campaign server then
// sends one in-app message over MQTT, which the SDK receives and shows.
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.main.core.Config
import sdk.main.core.CoreProxy
import sdk.main.core.InAppMessageListener
import sdk.main.core.UserDetails
import sdk.main.core.inappmessaging.display.mraid.ViewportWebView
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * RobolectricTestRunner shadows the Activity, the main looper and WebView, so the SDK's lifecycle
 * hooks and its in-app display run inside a plain JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * The broker port comes from the example.broker system property; a missing or non-numeric
     * value fails the test as soon as the class is constructed.
     */
    private val brokerPort = System.getProperty("example.broker").toInt()

    class MainActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The Config gets the application as its context; CoreInternal.init then takes
            // config.application from that context's application context and needs it to register
            // its activity lifecycle callbacks.
            CoreProxy.init(Config(application, "AQI=", "example-auth").apply {
                serverURL = "http://127.0.0.1:" + System.getProperty("example.backend")
                mqttHost = "127.0.0.1"
                // This replaces Config's default port of 1883 with the same broker port the
                // campaign server publishes to below.
                mqttPort = System.getProperty("example.broker").toInt()
                enableInAppMessaging = true
                inAppListener = object : InAppMessageListener {
                    // The listener only prints; details may be null, so the id is read with a safe
                    // call.
                    override fun onMessageDismiss(details: IAMMessage?) = println("app: message ${details?.id} dismissed")
                    override fun onMessageClick(details: IAMMessage?) = println("app: message ${details?.id} clicked")
                    override fun onMessageTrigger(details: IAMMessage?) = println("app: message ${details?.id} shown")
                    override fun onError(reason: InAppMessageListener.ErrorMessageReason?, message: String?) = println("app: error $reason $message")
                }
            })
            // "launches" is a Kotlin Int, which boxes to Integer, so ModuleEvents keeps it numeric
            // while "main" is stored as a string.
            CoreProxy.recordEvent("app_opened", mapOf("screen" to "main", "launches" to 1))
            CoreProxy.recordLogin(UserDetails("user-7", mapOf("name" to "Ada")))
            println("app: SDK initialised, device ${CoreProxy.getDeviceId()}, user ${CoreProxy.getUserId()}")
        }
    }

    @Test
    fun run() {
        // setup() drives the activity through create, start and resume, so onCreate initialises
        // the SDK and the later steps reach the lifecycle callbacks registered during init.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The campaign server: one in-app message for this user, retained so that it waits for the subscription.
        val topic = "IN_APP/258/U${CoreProxy.getUserId()}"
        // This is the message JSON the SDK parses; its id, welcome, is what the listener callbacks
        // print.
        val message = """{"id":"welcome","layout":"HTML","showCount":1,"endDate":"2099-01-01T00:00:00Z","config":{},
            "html":"<html><script src='mraid.min.js'></script><body>Welcome, Ada!</body></html>"}"""
        MqttClient("tcp://127.0.0.1:$brokerPort", "campaign-server", MemoryPersistence()).apply {
            connect()
            publish(topic, MqttMessage(message.toByteArray()).apply { isRetained = true })
            println("campaign server: sent message 'welcome' on $topic")
            disconnect()
        }
        // Each pass has a 20-second overall deadline. It advances the shadowed main looper by 100
        // ms so posted coroutines and ticks run, searches the view tree, and then sleeps 100 ms of
        // real time so the MQTT and sender threads can progress.
        val end = System.currentTimeMillis() + 20_000
        var webView: ViewportWebView? = null
        while (webView == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            webView = find(activity.window.decorView)
            Thread.sleep(100)
        }
        // check throws IllegalStateException with this text when no ViewportWebView appeared
        // before the deadline.
        check(webView != null) { "the in-app message did not arrive" }
        // The shadow records the HTML last handed to loadDataWithBaseURL, which shows what the SDK
        // put on screen.
        println("app: in-app message on screen: " + shadowOf(webView).lastLoadDataWithBaseURL.data)
        Thread.sleep(1000) // lets the backend print the last requests
    }

    /**
     * This is a depth-first search that returns the first ViewportWebView in child order, or null
     * when the subtree holds none.
     */
    private fun find(view: View): ViewportWebView? = view as? ViewportWebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}
