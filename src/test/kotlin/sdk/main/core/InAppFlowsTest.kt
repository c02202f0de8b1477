/*
 * Robolectric tests of the in-app messaging flow from start to end. Each test starts the SDK with
 * in-app messaging on and feeds a JSON array of messages to moduleIAM.updateMessages. It then
 * opens activities, adds fragments, navigates to custom screens or records data and events, and
 * reads back which message ids were loaded into web views on an activity's window. The message
 * builders put together the condition JSON, and shown() records ids per activity in closedOn and
 * closes each one, so messages queued behind it come up on later calls.
 */
package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RConfig
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InAppFlowsTest : SdkTest() {
    /**
     * These empty types exist only to give distinct class names for activity-name and
     * fragment-name conditions.
     */
    class Home : FragmentActivity()
    class Other : FragmentActivity()
    class Page : Fragment()

    /**
     * This is the full nested name, ending in "$Home". A condition on the bare "Home" matches only
     * after a restart with autoTrackingUseShortName, as the activity-names test expects.
     */
    private val home = Home::class.java.name
    /**
     * The config block c runs after enableInAppMessaging is set, so a test can add to or override
     * that setting.
     */
    private fun start(c: Config.() -> Unit = {}) = init { enableInAppMessaging = true; c() }
    private fun send(vararg m: String) {
        CoreInternal.sharedInstance().moduleIAM.updateMessages("[${m.joinToString(",")}]")
        // Idling lets display work that was posted to the main looper finish before any assertion
        // reads the window.
        ShadowLooper.idleMainLooper()
    }
    private fun msg(id: String, cond: String = "", more: String = "") =
        """{"id":"$id","showCount":2,"endDate":"2100-01-01T00:00:00Z","html":"<script src='mraid.min.js'></script>$id","config":{},"whenAndWhereConditions":{$cond}$more}"""
    /**
     * The term key stays empty for name terms. For activityData it names the screen-data entry
     * being compared, e.g. "tier".
     */
    private fun terms(field: String, vararg t: String) = """"$field":{"conjunction":"AND","terms":[${t.joinToString(",")}]}"""
    private fun term(op: String, v: String, key: String = "") = """{"term":"$key","operator":"$op","value":"$v"}"""
    private fun names(op: String, v: String) = terms("activityNames", term(op, v))
    private fun <T : Activity> open(c: Class<T>): ActivityController<T> = Robolectric.buildActivity(c).setup()
    /**
     * Closed messages leave the view tree, so their ids are kept here to give each activity its
     * full history.
     */
    private val closedOn = mutableMapOf<Activity, MutableList<String>>()
    /**
     * The ids of the messages shown on [a] so far. The one on screen is then closed, as a person
     * would, so that the next may show, unless [close] is false.
     */
    private fun shown(a: Activity, close: Boolean = true): List<String> {
        ShadowLooper.idleMainLooper()
        val closed = closedOn.getOrPut(a) { mutableListOf() }
        val on = webViews(a.window.decorView)
        val ids = on.map { shadowOf(it).lastLoadDataWithBaseURL.data.substringAfter("</script>") }
        // With close = false the ids are not recorded, so a later call still sees them on screen
        // and does not count them twice.
        if (!close) return closed + ids
        closed += ids
        // Closing frees the display. A message queued behind it shows after the second idle but is
        // picked up only by the next call, so three queued messages need three calls.
        on.forEach { it.mraidListener!!.onClose() }
        ShadowLooper.idleMainLooper()
        return closed.toList()
    }
    /**
     * commitNow makes the fragment the current screen synchronously, before the next shown().
     */
    private fun page(a: FragmentActivity) = Page().also { a.supportFragmentManager.beginTransaction().add(it, "p").commitNow() }
    private fun restart(c: Config.() -> Unit = {}) {
        CoreInternal.sharedInstance().halt()
        start(c)
    }

    @Test
    fun messageWithoutConditionsShowsOnceOnResumedActivity() {
        start()
        send(msg("m1"))
        val c = open(Home::class.java)
        assertEquals(listOf("m1"), shown(c.get(), close = false))
        // Waiting for the receipt event makes sure the second send is a repeat of a message
        // already known.
        waitFor { backend.event("IN_APP_RECEIVED")?.toString()?.contains("m1") == true }
        send(msg("m1"))
        assertEquals(listOf("m1"), shown(c.get(), close = false))
        // Leaving the screen ends the message there and frees the display; m1 is still kept, yet
        // shows no more in this process
        c.pause().stop().destroy()
        send(msg("m2"))
        assertEquals(listOf("m2"), shown(open(Other::class.java).get()))
        // Two sends of m1 still produce exactly one receipt event.
        assertEquals(1, backend.events().count { it.getString("key") == "IN_APP_RECEIVED" && it.getJSONObject("segmentation").getString("id") == "m1" })
    }

    @Test
    fun activityNamesMatchActivityFragmentAndCustomScreen() {
        start()
        val c = open(Home::class.java)
        val a = c.get()
        // With Home resumed, only n1 matches at first. n2 waits for the fragment, n3 waits for the
        // custom screen Cart, and n4 needs short names.
        send(msg("n1", names("EQUAL_TO", home)), msg("n2", names("ENDS_WITH", "\$Page")),
            msg("n3", names("EQUAL_TO", "Cart")), msg("n4", names("EQUAL_TO", "Home")))
        assertEquals(listOf("n1"), shown(a))
        val p = page(a)
        assertEquals(listOf("n1", "n2"), shown(a))
        // When the current fragment leaves, the activity is the current screen again
        a.supportFragmentManager.beginTransaction().remove(p).commitNow()
        send(msg("n5", names("EQUAL_TO", home)))
        assertEquals(listOf("n1", "n2", "n5"), shown(a))
        CoreProxy.customNavigatedTo("Cart")
        assertEquals(listOf("n1", "n2", "n5", "n3"), shown(a))
        c.pause().stop().destroy()
        restart { autoTrackingUseShortName = true }
        // After the restart the screen name is "Home", so n4 matches and the full-name messages no
        // longer do.
        assertEquals(listOf("n4"), shown(open(Home::class.java).get()))
    }

    @Test
    fun conjunctionsAndNegation() {
        start()
        val a = open(Home::class.java).get()
        // o1 matches either name. a1 needs the prefix "Li" but not "List", so only "Lisa" matches
        // it. x1 has no conjunction and shows for neither screen.
        send(msg("o1", """"activityNames":{"conjunction":"OR","terms":[${term("EQUAL_TO", "Cart")},${term("EQUAL_TO", "List")}]}"""),
            msg("a1", """"activityNames":{"conjunction":"AND","terms":[${term("STARTS_WITH", "Li")},{"negate":true,"operator":"EQUAL_TO","value":"List"}]}"""),
            msg("x1", """"activityNames":{"terms":[${term("EQUAL_TO", "List")}]}"""))
        CoreProxy.customNavigatedTo("List")
        assertEquals(listOf("o1"), shown(a))
        CoreProxy.customNavigatedTo("Lisa")
        assertEquals(listOf("o1", "a1"), shown(a))
    }

    @Test
    fun activityDataFollowsUpdateScreenData() {
        start()
        val a = open(Home::class.java).get()
        send(msg("d1", names("EQUAL_TO", home) + "," + terms("activityData", term("EQUAL_TO", "gold", "tier"))),
            msg("d2", names("ENDS_WITH", "\$Page") + "," + terms("activityData", term("GREATER_THAN", "1", "step"))),
            msg("d3", names("EQUAL_TO", "Cart") + "," + terms("activityData", term("EQUAL_TO", "7", "sku"))))
        CoreProxy.updateScreenData(a, mapOf("tier" to "silver"))
        // The value "silver" fails d1's EQUAL_TO term, so nothing shows.
        assertEquals(listOf<String>(), shown(a))
        CoreProxy.updateScreenData(a, mapOf("tier" to "gold"))
        assertEquals(listOf("d1"), shown(a))
        // Data set on the fragment satisfies d2, because 2 is greater than 1.
        CoreProxy.updateScreenData(page(a), mapOf("step" to 2))
        assertEquals(listOf("d1", "d2"), shown(a))
        CoreProxy.customNavigatedTo("Cart", mapOf("sku" to 6))
        // Navigating with sku 6 fails d3. A later updateScreenData call on the same screen name
        // with sku 7 satisfies it.
        assertEquals(listOf("d1", "d2"), shown(a))
        CoreProxy.updateScreenData("Cart", mapOf("sku" to 7))
        assertEquals(listOf("d1", "d2", "d3"), shown(a))
    }

    // Instrumented so that the SDK's clock is Robolectric's.
    @Test
    @RConfig(instrumentedPackages = ["sdk.main.core"])
    fun timeOnScreenAndInAppGrowWhileResumed() {
        start()
        val c = open(Home::class.java)
        send(msg("t1", "\"timeSpentOnActivity\":4000"), msg("t2", "\"timeSpentOnApp\":9000"))
        idle(2500)
        c.pause()
        idle(3000)
        val b = open(Other::class.java).get()
        idle(2500)
        // Trace: Home is resumed for 2500 ms, then nothing is resumed for 3000 ms, then Other is
        // resumed for 2500 ms. Activity time is 2500 and app time is 5000, because the paused gap
        // does not count.
        assertEquals(listOf<String>(), shown(b) + shown(c.get()))
        idle(2000)
        // Other now has 4500 ms, which reaches t1's 4000. App time is 7000, still under 9000, even
        // though 10000 ms of clock have passed.
        assertEquals(listOf("t1"), shown(b))
        idle(5000)
        // App time reaches 12000, which is at least 9000, so t2 shows.
        assertEquals(listOf("t1", "t2"), shown(b))
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun activityViewsCountViewsOfMatchingScreens() {
        start()
        val a = open(Home::class.java).get()
        send(msg("v1", names("EQUAL_TO", "Cart") + ",\"activityViews\":{\"operator\":\"GREATER_THAN_OR_EQUAL_TO\",\"value\":\"3\"}"))
        // Two rounds make two Cart views, which is below the required 3.
        repeat(2) { CoreProxy.customNavigatedTo("Cart"); CoreProxy.customNavigatedTo("List") }
        assertEquals(listOf<String>(), shown(a))
        CoreProxy.customNavigatedTo("Cart")
        // The third Cart view reaches the minimum of 3.
        assertEquals(listOf("v1"), shown(a))
    }

    @Test
    fun customEventShowsOnlyAfterMatchingEvent() {
        start()
        val a = open(Home::class.java).get()
        val event = """{"operator":"EQUAL_TO","value":"purchase","predicates":[{"term":"amount","operator":"GREATER_THAN","value":"100"}]}"""
        send(msg("c1", terms("customEvent", event)))
        CoreProxy.recordEvent("purchase", mapOf("amount" to 50))
        CoreProxy.recordEvent("view", mapOf("amount" to 150))
        // The first event has the right name but an amount of 50, and the second has the right
        // amount but the wrong name, so neither matches.
        assertEquals(listOf<String>(), shown(a))
        CoreProxy.recordEvent("purchase", mapOf("amount" to 150))
        assertEquals(listOf("c1"), shown(a))
    }

    @Test
    fun expiredAndSpentMessagesAreDropped() {
        start()
        val a = open(Home::class.java).get()
        send(msg("z1", names("EQUAL_TO", "Cart")))
        // The resend sets showCount to 0 for z1 and a past endDate for e1. The assertions expect
        // both to be removed from parsedMessages, not kept hidden.
        send(msg("z1", more = ",\"showCount\":0"), msg("e1", more = ",\"endDate\":\"2000-01-01T00:00:00Z\""))
        CoreProxy.customNavigatedTo("Cart")
        assertEquals(listOf<String>(), shown(a))
        assertEquals(0, CoreInternal.sharedInstance().moduleIAM.parsedMessages.size)
    }

    @Test
    fun storedMessagesComeBackForTheSameIdentity() {
        start()
        // A null endDate is accepted, and the message is still stored when the SDK restarts.
        send(msg("r1", more = ",\"endDate\":null"))
        restart()
        CoreProxy.recordLogin(UserDetails<Any>("other"))
        val a = open(Home::class.java).get()
        // While logged in under another identity, the stored r1 does not show. After logout it
        // shows again.
        assertEquals(listOf<String>(), shown(a))
        CoreProxy.recordLogout()
        assertEquals(listOf("r1"), shown(a))
    }

    @Test
    fun withoutAutoTrackingTheStartPageIsCurrent() {
        start { inAppMessagingActivityAndFragmentAutoTracking = false }
        // With auto-tracking off, the current screen is the "[INT]_START_PAGE" string rather than
        // the activity, so s2 never matches.
        send(msg("s1", names("EQUAL_TO", "[INT]_START_PAGE")), msg("s2", names("EQUAL_TO", home)))
        assertEquals(listOf("s1"), shown(open(Home::class.java).get()))
    }
}
