package sdk.main.core

import android.app.Activity
import android.content.ClipboardManager
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.main.core.inappmessaging.display.*
import sdk.main.core.inappmessaging.display.mraid.MraidListener
import sdk.main.core.inappmessaging.display.mraid.ViewportWebView
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * The theme is set before super.onCreate because AppCompat needs an AppCompat theme at that point.
 * The back press test uses this activity.
 */
class CompatActivity : AppCompatActivity() {
    override fun onCreate(b: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(b)
    }
}

@RunWith(RobolectricTestRunner::class)
class InAppDisplayTest : SdkTest() {
    /**
     * The listener records each callback here as "<callback> <message id or reason>".
     */
    private val calls = mutableListOf<String>()
    private val js = mutableListOf<String>()
    private lateinit var activity: Activity
    /**
     * The page links mraid.min.js. Without that script the message fails with
     * MRAID_JS_NOT_FOUND_IN_HTML, as shown in the last test.
     */
    private val html = "<html><head><script src='https://x/mraid.min.js'></script></head><body>Hi</body></html>"
    private fun dp(v: Float) = Dimension(v, UnitType.DP)

    private fun start(cls: Class<out Activity> = ComponentActivity::class.java) {
        init {
            enableInAppMessaging = true
            inAppListener = object : InAppMessageListener {
                override fun onMessageDismiss(details: IAMMessage?) { calls += "dismiss ${details?.id}" }
                override fun onMessageClick(details: IAMMessage?) { calls += "click ${details?.id}" }
                override fun onMessageTrigger(details: IAMMessage?) { calls += "trigger ${details?.id}" }
                override fun onError(reason: InAppMessageListener.ErrorMessageReason?, message: String?) { calls += "error $reason" }
            }
        }
        activity = Robolectric.buildActivity(cls).setup().get()
    }

    /**
     * Returns null when no web view was attached. The replacement listener passes every call to
     * the original except onInjectJavaScript, whose uri is added to js.
     */
    private fun show(id: String, config: Configuration = Configuration(), body: String = html): ViewportWebView? {
        val msg = IAMMessage(id = id, showCount = 2, theme = null, html = body, config = config)
        CoreInternal.sharedInstance().moduleIAM.parsedMessages[id] = msg
        CoreInternal.sharedInstance().moduleIAM.displayProperMessage(msg)
        idle()
        val w = find(activity.window.decorView) ?: return null
        val original = w.mraidListener!!
        w.mraidListener = object : MraidListener by original {
            override fun onInjectJavaScript(uri: String) { js += uri }
        }
        return w
    }

    private fun find(v: View): ViewportWebView? = webViews(v).firstOrNull()

    /**
     * Advances the main looper by the given time, 50 ms by default, so posted UI work runs.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // Compose lays out changed content while drawing, which Robolectric's frames do not do.
    private fun draw() = activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    /**
     * Feeds the URL to the web view client as if the page had navigated to it.
     */
    private fun mraid(w: ViewportWebView, call: String) = shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, "mraid://$call")
    /**
     * The bridge is enabled first and then the page is finished, so load runs the same steps as a
     * real page.
     */
    private fun load(w: ViewportWebView) { mraid(w, "enable"); shadowOf(w).webViewClient.onPageFinished(w, "about:blank") }
    /**
     * Waits until an event with this key has arrived. A missing field reads as "".
     */
    private fun event(key: String, field: String): String {
        waitFor { backend.event(key) != null }
        return backend.event(key)!!.getJSONObject("segmentation").optString(field)
    }

    /**
     * After half a second the web view must be gone and destroyed, and the dismiss callback must
     * have run. An IN_APP_CLOSED event for this id must also reach the backend.
     */
    private fun assertClosed(w: ViewportWebView, id: String) {
        idle(500)
        assertNull(find(activity.window.decorView))
        assertTrue(shadowOf(w).wasDestroyCalled())
        assertTrue("dismiss $id" in calls)
        waitFor { backend.events().any { it.getString("key") == "IN_APP_CLOSED" && it.getJSONObject("segmentation").optString("id") == id } }
    }

    @Test
    fun showsPlacedHtmlAndReportsImpressionOnLoad() {
        start()
        // The message is placed 10 dp from the top and 20 dp from the start, at 200×100 dp.
        val metric = ViewportMetrics(top = dp(10f), start = dp(20f), width = dp(200f), height = dp(100f))
        val w = show("m1", Configuration(ViewportPosition.TOP_START, metric))!!
        assertEquals(html, shadowOf(w).lastLoadDataWithBaseURL.data)
        // Robolectric's WebView keeps no frame of its own: its AndroidView holder is what is placed.
        val holder = w.parent as View
        val at = IntArray(2).also { holder.getLocationInWindow(it) }
        val content = IntArray(2).also { activity.findViewById<View>(android.R.id.content)!!.getLocationInWindow(it) }
        val density = activity.resources.displayMetrics.density
        assertEquals(listOf(200 * density, 100 * density), listOf(holder.width.toFloat(), holder.height.toFloat()))
        assertEquals(20 * density, (at[0] - content[0]).toFloat())
        // Only a lower bound is checked for the top offset.
        assertTrue(at[1] - content[1] >= 10 * density)
        // No callback runs before the page has loaded.
        assertTrue(calls.isEmpty())

        load(w)
        assertTrue(shadowOf(w).lastEvaluatedJavascript.startsWith("javascript:window.mraid.util.setConfiguration("))
        assertEquals("m1", event("IN_APP_DELIVERED", "id"))
        // The impression lowers showCount from 2 to 1.
        assertEquals(1, CoreInternal.sharedInstance().moduleIAM.parsedMessages["m1"]!!.showCount)
        assertEquals(listOf("trigger m1"), calls)
        for (f in listOf("MRAID_ENV = ", "util.setMessage(", "util.setConfiguration(", "util.readyEvent()"))
            assertTrue(f, js.any { f in it })
    }

    @Test
    fun messagesThatMatchAtOnceShowOneAfterTheOther() {
        start(FragmentActivity::class.java)
        // Both messages match a screen named exactly "Promo".
        val promo = """"whenAndWhereConditions":{"activityNames":{"conjunction":"AND","terms":[{"operator":"EQUAL_TO","value":"Promo"}]}}"""
        // Each page replaces "Hi" with its own id, so the loaded HTML shows which message is on
        // screen.
        val msg = { id: String -> """{"id":"$id","showCount":1,"html":"${html.replace("Hi", id)}","config":{},$promo}""" }
        CoreInternal.sharedInstance().moduleIAM.updateMessages("[${msg("first")},${msg("second")}]")
        CoreProxy.customNavigatedTo("Promo")
        // Only one web view may be attached at a time. The second message appears after the first
        // is closed.
        for (id in listOf("first", "second")) {
            idle()
            val on = webViews(activity.window.decorView)
            assertEquals(1, on.size)
            assertTrue(id in shadowOf(on[0]).lastLoadDataWithBaseURL.data)
            load(on[0])
            mraid(on[0], "close")
        }
        assertEquals(listOf("trigger first", "dismiss first", "trigger second", "dismiss second"), calls)
    }

    @Test
    fun closeBackAndOverlayTapDismiss() {
        start(CompatActivity::class.java)
        var w = show("c1")!!
        load(w)
        mraid(w, "close")
        assertClosed(w, "c1")
        // Once closed, the message is removed from parsedMessages.
        assertNull(CoreInternal.sharedInstance().moduleIAM.parsedMessages["c1"])

        w = show("c2")!!
        // Before enable, close has no effect and the view stays attached.
        mraid(w, "close") // ignored until the bridge is enabled
        assertTrue(w.isAttachedToWindow)
        load(w)
        (activity as AppCompatActivity).onBackPressedDispatcher.onBackPressed()
        // Back does not close the message itself. It asks the page, through window.mraid.close().
        assertTrue(js.last().endsWith("window.mraid.close()"))
        mraid(w, "close") // what the bridge does with it
        assertClosed(w, "c2")

        val small = ViewportMetrics(width = dp(50f), height = dp(50f))
        w = show("c3", Configuration(ViewportPosition.CENTER, small, overlay = Overlay("#ff0000", 0.5f, true)))!!
        idle()
        // The last child of the content view is the message's overlay host.
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) }
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A tap at (5,5) is in the top-left corner, away from the centred 50 dp message. It
            // closes the message with dismissType CLICK.
            compose.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 5f, 5f, 0))
        assertClosed(w, "c3")
        assertEquals("CLICK", event("IN_APP_CLOSED", "dismissType"))
    }

    @Test
    fun clicksOpenLinksAndCommandsDoTheirWork() {
        start()
        val w = show("k1")!!
        load(w)
        // The URL is encoded so that its own query survives inside the url parameter.
        mraid(w, "open?url=" + Uri.encode("https://example.com/a?b=1"))
        assertEquals("https://example.com/a?b=1", event("IN_APP_CLICK", "actionUrl"))
        assertEquals(Uri.parse("https://example.com/a?b=1"), shadowOf(app).nextStartedActivity.data)
        assertEquals(listOf("trigger k1", "click k1"), calls)
        mraid(w, "deeplink?uri=" + Uri.encode("app://deal/1"))
        assertEquals(Uri.parse("app://deal/1"), shadowOf(app).nextStartedActivity.data)
        mraid(w, "recordNativeClickEvent?url=" + Uri.encode("https://c.example"))
        waitFor { backend.events().map { it.getJSONObject("segmentation").optString("actionUrl") }.containsAll(listOf("app://deal/1", "https://c.example")) }
        // recordNativeClickEvent records the click but starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        mraid(w, "recordNativeEvent?key=promo&segmentation=" + Uri.encode("{\"n\":2,\"s\":\"x\"}"))
        assertEquals("x", event("promo", "s"))
        // The number arrives as 2.0, because the segmentation is read as JSON.
        assertEquals(2.0, backend.event("promo")!!.getJSONObject("segmentation").getDouble("n"), 0.0)

        mraid(w, "copyToClipboard?text=CODE42")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("CODE42", clip.getItemAt(0).text.toString())

        mraid(w, "setOrientationProperties?orientation=landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        val moved = Configuration(ViewportPosition.BOTTOM_END, ViewportMetrics(width = dp(60f), height = dp(40f)))
        // The configuration travels as its string form and is parsed again by the bridge.
        mraid(w, "setConfiguration?configuration=" + Uri.encode(moved.toString()))
        idle()
        // Compose needs a draw to lay out the moved content.
        draw()
        assertEquals(ViewportPosition.BOTTOM_END, w.currentConfiguration.position)
        val density = activity.resources.displayMetrics.density
        val holder = w.parent as View
        assertEquals(60 * density, holder.width.toFloat())
        val content = activity.findViewById<View>(android.R.id.content)!!
        val at = IntArray(2).also { holder.getLocationInWindow(it) }
        val c = IntArray(2).also { content.getLocationInWindow(it) }
        // BOTTOM_END puts the holder's right edge within 60 dp of the content's right edge, and
        // never past it.
        assertTrue(at[0] - c[0] + holder.width <= content.width && at[0] - c[0] + holder.width > content.width - 60 * density)
        // With no parameter, the message's own configuration comes back, which here is CENTER.
        mraid(w, "setConfiguration")
        idle()
        assertEquals(ViewportPosition.CENTER, w.currentConfiguration.position)
    }

    @Test
    fun failuresReportErrorsAndDrawNothing() {
        start(Activity::class.java)
        val w = show("f1")!!
        // Error -2 with a host lookup message stands for a page that failed to load.
        shadowOf(w).webViewClient.onReceivedError(w, -2, "host lookup", "https://x")
        idle(500)
        assertEquals("HTML_LOAD_FAILED", event("IN_APP_VIEW_FAILED", "reason"))
        assertEquals(listOf("error HTML_LOAD_FAILED"), calls)
        assertNull(find(activity.window.decorView))
        // A failed message is removed and nothing stays on screen.
        assertNull(CoreInternal.sharedInstance().moduleIAM.parsedMessages["f1"])

        assertNull(show("f2", body = "<html>no bridge</html>"))
        assertEquals("error MRAID_JS_NOT_FOUND_IN_HTML", calls.last())

        calls.clear()
        val before = activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount
        // The CAROUSEL layout is not supported here. It reports an error and adds no view, but the
        // message stays in parsedMessages.
        CoreInternal.sharedInstance().moduleIAM.updateMessages("""[{"id":"u1","showCount":1,"layout":"CAROUSEL","html":"$html","config":{}}]""")
        idle()
        assertEquals(listOf("error MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR"), calls)
        assertEquals(before, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        assertTrue(CoreInternal.sharedInstance().moduleIAM.parsedMessages.containsKey("u1"))
    }
}
