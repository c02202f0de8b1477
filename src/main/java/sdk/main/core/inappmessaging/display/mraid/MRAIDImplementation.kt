/*
 * Runs the commands a page sends through the bridge and pushes its answers, sizes and events back
 * into the page. Each call arrives as a URI: its host picks the command and its query parameters
 * carry the arguments. After a page has loaded, webViewFinishedLoading sends the initial
 * properties and then the ready event. setCurrentPosition, checkOrientationChange and
 * fireExposureChangeEvent each keep the last value they sent in a field. They only inject an event
 * when the new value differs from it.
 */
package sdk.main.core.inappmessaging.display.mraid

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import sdk.main.core.CoreProxy
import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.display.internal.Logging
import sdk.main.core.inappmessaging.display.mraid.MraidCommands as C

/**
 * Native side of the bridge: runs the `mraid://<command>?<params>` calls that mraid.min.js sends
 * and pushes state, sizes and events back into the page.
 */
class MRAIDImplementation(private val webView: ViewportWebView) {
    /**
     * The orientation last sent to the page. webViewFinishedLoading sets it to null so that the
     * current orientation is always sent again.
     */
    private var orientation: Orientation? = null
    /**
     * The configuration last reported by sizeChangeEvent, or null before the first report and
     * after destroy.
     */
    private var lastPosition: Configuration? = null
    /**
     * The whole formatted exposure string last sent. Comparing the string covers the percentage
     * and the rectangle at once.
     */
    private var lastExposure: String? = null

    /**
     * Any host not listed below is only logged, and the page gets no answer.
     */
    fun dispatchMraidCall(url: String) {
        val uri = Uri.parse(url)
        val listener = webView.mraidListener
        when (uri.host) {
            C.ENABLE -> webView.fireMRAIDEnabled()
            C.CLOSE -> {
                // The Hidden state change is injected before the listener's onClose, so the page
                // hears of it before the host reacts.
                webView.injectJavaScript(C.stateChangeEvent(MraidState.Hidden))
                listener?.onClose()
            }
            // unload(null) counts as true, so the host is told the message was closed.
            C.UNLOAD -> unload(null)
            // OPEN reads the "url" parameter and DEEPLINK reads "uri". A missing parameter passes
            // null to both the web view and the listener.
            C.OPEN, C.DEEPLINK -> uri.getQueryParameter(if (uri.host == C.OPEN) C.URL else C.URI).let {
                webView.fireAdClicked(it)
                listener?.onClicked(it)
            }
            // Reaches only the listener, with no fireAdClicked call.
            C.RECORD_NATIVE_CLICK_EVENT -> listener?.onClicked(uri.getQueryParameter(C.URL))
            C.SET_ORIENTATION_PROPERTIES ->
                webView.setOrientationProperties(Orientation.fromString(uri.getQueryParameter(C.ORIENTATION)))
            // No (or no valid) configuration goes back to the message's own one.
            C.SET_CONFIGURATION -> Configuration.fromString(uri.getQueryParameter("configuration") ?: "")
                ?.let { webView.setConfiguration(it) } ?: webView.revertConfiguration()
            // If "text" is absent, the clip holds null text under the label "text".
            C.COPY_TO_CLIPBOARD -> (webView.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("text", uri.getQueryParameter("text")))
            // A missing segmentation reads as "{}", which gives an empty map. Gson reads JSON
            // numbers into Any as Double, so {"n":2} arrives as 2.0.
            C.RECORD_INTERNAL_EVENT -> CoreProxy.recordEvent(
                uri.getQueryParameter("key"),
                Gson().fromJson<HashMap<String, Any>>(
                    uri.getQueryParameter("segmentation") ?: "{}",
                    object : TypeToken<HashMap<String, Any>>() {}.type
                )
            )
            C.AUDIO_VOLUME_CHANGE -> {
                val am = webView.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // A maximum of 0 is raised to 1, which keeps the result away from NaN or Infinity.
                // Example: volume 7 of 15 gives 46.666…, sent as its string.
                val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                webView.injectJavaScript(C.audioVolumeChangeEvent("${100.0 * am.getStreamVolume(AudioManager.STREAM_MUSIC) / max}"))
            }
            // Each of these four commands answers by injecting the value the core returns.
            C.AUTH_KEY -> webView.injectJavaScript(C.getAuthKey(CoreProxy.getAuthKey()))
            C.APP_KEY -> webView.injectJavaScript(C.getAppKey(CoreProxy.getAppKey()))
            C.DEVICE_ID -> webView.injectJavaScript(C.getDeviceId(CoreProxy.getDeviceId()))
            C.USER_ID -> webView.injectJavaScript(C.getUserId(CoreProxy.getUserId()))
            else -> Logging.logd("MRAID", "Unsupported command: $url")
        }
    }

    /**
     * Screen sizes are sent in dp, for example 1080 px at density 2.625 gives 411.43. Ready is
     * injected last, so every property is set before the page reacts to it.
     */
    fun webViewFinishedLoading(webView: ViewportWebView, state: MraidState) {
        val metrics = webView.activity.resources.displayMetrics
        val width = metrics.widthPixels / metrics.density
        val height = metrics.heightPixels / metrics.density
        webView.injectJavaScript(C.setPlacementType("interstitial"))
        // Only inline (HTML5) video is played by the web view itself.
        for (feature in listOf(C.CREATE_CALENDAR_EVENT, C.PLAY_VIDEO, C.STORE_PICTURE, C.INLINE_VIDEO))
            webView.injectJavaScript(C.setSupports(feature, feature == C.INLINE_VIDEO))
        webView.injectJavaScript(C.setScreenSize(width, height, MraidDisplayMetrics(metrics)))
        webView.injectJavaScript(C.setMaxSize(width, height))
        // Clearing the orientation makes the check below always send it once per load.
        orientation = null
        checkOrientationChange()
        webView.injectJavaScript(C.stateChangeEvent(state))
        webView.injectJavaScript(C.readyEvent())
    }

    /**
     * Tells the page its placement whenever it differs from the last one told.
     */
    fun setCurrentPosition(configuration: Configuration) {
        if (configuration.isEqual(lastPosition)) return
        lastPosition = configuration.copy()
        webView.injectJavaScript(C.sizeChangeEvent(configuration))
    }

    fun checkOrientationChange() {
        val current = Orientation.fromAndroidActivity(webView.activity)
        if (current == orientation) return
        orientation = current
        webView.injectJavaScript(C.setCurrentAppOrientation(current))
    }

    /**
     * Sent only on change, as `percent, {x, y, width, height}` (or `null` when nothing is visible).
     */
    fun fireExposureChangeEvent(exposedPercentage: Double, visibleRect: Rect?) {
        // Example: a visible rect of 300×250 at (0,0) with 50% exposed gives "50.0,
        // {"x":0,"y":0,"width":300,"height":250}". With no rect it gives "50.0, null".
        val rect = visibleRect?.let {
            Gson().toJson(mapOf("x" to it.left, "y" to it.top, "width" to it.width(), "height" to it.height()))
        }
        val value = "$exposedPercentage, $rect"
        if (value == lastExposure) return
        lastExposure = value
        webView.injectJavaScript(C.exposureChangeEvent(value))
    }

    /**
     * A null flag counts as true: the host is told the message was closed.
     */
    fun unload(shouldSendCloseEvent: Boolean?) {
        webView.mraidListener?.onUnload(shouldSendCloseEvent ?: true)
    }

    /**
     * Nothing is held beyond the web view, which destroys itself.
     */
    fun destroy() {
        lastPosition = null
    }
}
