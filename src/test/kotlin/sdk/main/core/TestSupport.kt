package sdk.main.core

import android.app.Application
import android.view.View
import android.view.ViewGroup
import backend.BackendStandIn
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import sdk.main.core.inappmessaging.display.mraid.ViewportWebView

/** Base64 of the bytes 01 02: the app id (product id) is 258. */
const val APP_KEY = "AQI="

/** Idles the main looper until [condition] holds, failing after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The check runs before any idling, so a condition that already holds returns at once.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Idling is only possible from the main thread. Work on other threads just needs the
        // sleep.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** The events the backend received, each with the request's other fields under "request". */
fun BackendStandIn.events(): List<JSONObject> = received.flatMap { form ->
    val events = JSONArray(URLDecoder.decode(form["events"] ?: "%5B%5D", "UTF-8"))
    (0 until events.length()).map { events.getJSONObject(it).put("request", JSONObject(form - "events")) }
}

/**
 * This is the latest event with that key, or null if there is none.
 */
fun BackendStandIn.event(key: String): JSONObject? = events().lastOrNull { it.getString("key") == key }

/** The in-app messages' web views under [v]. */
fun webViews(v: View): List<ViewportWebView> = (v as? ViewportWebView)?.let { listOf(it) }
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } } ?: emptyList()

/**
 * Starts the backend stand-in and initialises the SDK; the SDK is halted after each test.
 */
abstract class SdkTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    // Port 0 gives each test instance its own free port.
    val backend = BackendStandIn(0)

    // configure runs after serverURL is set, so it can override it before init.
    fun init(configure: Config.() -> Unit = {}): Config = Config(app, APP_KEY, "auth-key").apply {
        serverURL = backend.url()
        configure()
        CoreProxy.init(this)
    }

    @After
    fun haltSdk() {
        // The shared instance is halted so that the next test's init does not inherit its state.
        CoreInternal.sharedInstance().halt()
        backend.stop()
    }
}
