/*
 * Robolectric tests of the event path, from CoreProxy calls to what the backend receives.
 * recordEvent raises listeners at once and stores the event. It is then posted with its
 * segmentation and the app key, device id and user id of the request. When the server is down,
 * requests stay stored and go out in order later. Login and logout switch the user id on later
 * requests and the in-app message store. Crashes, custom channel reports and log lines arrive as
 * events with their own keys.
 */
package sdk.main.core

import backend.BackendStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.main.core.inappmessaging.model.message.IAMMessage

@RunWith(RobolectricTestRunner::class)
class EventsTest : SdkTest() {
    private val core get() = CoreInternal.sharedInstance()

    @Test
    fun eventsAreStoredRaisedAndPostedWithTheirSegmentation() {
        init()
        val raised = mutableListOf<String>()
        // Each raised event is recorded as "key [segmentation keys] system flag". The other
        // listener arguments are ignored.
        core.events().listeners += ModuleEvents.InTrackEventListener { key, segmentation, _, _, _, system -> raised += "$key ${segmentation.keys} $system" }
        CoreProxy.recordEvent("opened")
        CoreProxy.recordEvent("purchase", mapOf("s" to "text", "i" to 3, "d" to 2.5, "l" to (1L shl 40), "b" to true,
            "o" to JSONObject("""{"a":1}"""), "arr" to JSONArray("[1,2]")))
        // A plain recordEvent is not a system event and has an empty segmentation.
        assertEquals("opened [] false", raised[0])
        // Map key order is not fixed, so the keys are compared as a set.
        assertEquals(setOf("s", "i", "d", "l", "b", "o", "arr"), raised[1].substringAfter('[').substringBefore(']').split(", ").toSet())

        waitFor { backend.event("purchase") != null }
        val sent = backend.event("purchase")!!
        val segmentation = sent.getJSONObject("segmentation")
        // Each type must survive the trip. 1 shl 40 is 1099511627776, beyond Int range, so it
        // checks that a Long stays a Long. The nested JSONObject and JSONArray must arrive as
        // JSON, not as strings.
        assertEquals("text 3 2.5 ${1L shl 40} true 1 [1,2]", listOf(segmentation.getString("s"), segmentation.getInt("i"),
            segmentation.getDouble("d"), segmentation.getLong("l"), segmentation.getBoolean("b"),
            segmentation.getJSONObject("o").getInt("a"), segmentation.getJSONArray("arr")).joinToString(" "))
        assertEquals(APP_KEY, sent.getJSONObject("request").getString("app_key"))
        assertEquals(CoreProxy.getDeviceId(), sent.getJSONObject("request").getString("device_id"))
        // After sending, nothing is left in the event queue.
        assertEquals(0, core.events().eventQueue.size()) // the queue was handed on
    }

    @Test
    fun requestsWaitWhileTheServerIsDownAndGoOutInOrder() {
        init()
        // The port is the text after the last ':' of the backend URL, for example "…:8080" gives
        // 8080. The backend is restarted on that port below.
        val port = backend.url().substringAfterLast(':').toInt()
        backend.stop()
        CoreProxy.recordEvent("first")
        Thread.sleep(500)
        // With the server stopped, the first request must still be stored as one pending
        // connection after half a second.
        assertEquals(1, core.config_.sharedPref.connections().size)
        val restarted = BackendStandIn(port)
        try {
            CoreProxy.recordEvent("second")
            waitFor { restarted.events().size == 2 }
            // The stored request must go out before the newer one.
            assertEquals(listOf("first", "second"), restarted.events().map { it.getString("key") })
        } finally {
            restarted.stop()
        }
    }

    @Test
    fun loginProfileAndLogoutFollowTheUserAndSwitchInAppStores() {
        init { enableInAppMessaging = true }
        // Valid for an hour, so it is not dropped as expired while the test runs.
        val message = IAMMessage(id = "m1", showCount = 1, theme = null, endDate = java.util.Date(System.currentTimeMillis() + 3_600_000))
        core.moduleIAM.updateMessages(listOf(message))
        assertTrue(core.moduleIAM.parsedMessages.containsKey("m1"))

        CoreProxy.recordLogin(UserDetails("u7", mapOf("name" to "Ada")))
        assertEquals("u7", CoreProxy.getUserId())
        // After login the module reads the user's own store, which does not hold m1.
        assertFalse(core.moduleIAM.parsedMessages.containsKey("m1")) // the user's own store
        CoreProxy.updateProfile(UserDetails("u7", mapOf("city" to "Oslo")))
        CoreProxy.recordLogout()
        assertNull(CoreProxy.getUserId())
        assertTrue(core.moduleIAM.parsedMessages.containsKey("m1")) // back to the device's store

        // LOGOUT is sent last, so once it arrives the earlier login and profile events are
        // expected to be there too.
        waitFor { backend.event("LOGOUT") != null }
        val login = backend.event("LOGIN")!!
        assertEquals("Ada", login.getJSONObject("user").getJSONObject("profile").getString("name"))
        assertEquals("u7", login.getJSONObject("request").getString("user_id"))
        assertEquals("Oslo", backend.event("PROFILE_UPDATE")!!.getJSONObject("user").getJSONObject("profile").getString("city"))
        assertEquals("u7", backend.event("LOGOUT")!!.getJSONObject("request").getString("user_id"))
    }

    @Test
    fun crashesCustomChannelAndLogsReachTheServer() {
        init()
        CoreProxy.recordHandledException(IllegalStateException("handled one"))
        CoreProxy.recordUnhandledException(Error("unhandled one") as Throwable)
        // The filter is set after the first two reports and drops the crash whose text contains
        // "secret". That leaves exactly two CRASH events.
        core.config_.crashFilterCallback = CrashFilterCallback { it.contains("secret") }
        CoreProxy.recordHandledException(Exception("secret"))
        CoreProxy.recordCustomChannelDelivery(app, "t-1")
        CoreProxy.recordCustomChannelClick(app, "t-2")
        core.L.sendLog("a log line")

        // The log line is sent last, so waiting for it covers the crash and custom channel events.
        waitFor { backend.event("LOG") != null }
        val crashes = backend.events().filter { it.getString("key") == "CRASH" }.map { it.getJSONObject("segmentation") }
        assertEquals(2, crashes.size)
        assertTrue(crashes[0].getString("error").startsWith("java.lang.IllegalStateException: handled one"))
        assertTrue(crashes[0].getBoolean("nonfatal"))
        assertTrue(crashes[1].getString("error").contains("unhandled one"))
        assertFalse(crashes[1].getBoolean("nonfatal"))
        // Delivery and click each carry their tracking id, in the order they were recorded.
        assertEquals(listOf("t-1 DELIVERY", "t-2 CLICK"), backend.events().filter { it.getString("key") == "CUSTOM_CHANNEL" }
            .map { it.getJSONObject("segmentation").let { s -> s.getString("trackingId") + " " + s.getString("type") } })
        assertEquals("a log line", backend.event("LOG")!!.getJSONObject("segmentation").getString("message"))
    }
}
