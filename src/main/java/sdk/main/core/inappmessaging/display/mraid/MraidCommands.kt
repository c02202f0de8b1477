/*
 * Builds "javascript:" strings that call functions on window, window.mraid or window.mraid.util in
 * a web page. String arguments go through jsString, so quotes and backslashes are escaped into a
 * valid JS string literal. Enum labels, numbers and values preformatted as JSON are inserted as
 * they are. The public constants name MRAID commands, query keys, MIME types and the script file
 * name.
 */
package sdk.main.core.inappmessaging.display.mraid

import com.google.gson.Gson

import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.model.message.IAMMessage

object MraidCommands {
    // Core
    const val JS = "javascript:"
    private const val JS_INJECT_WINDOW_COMMAND = "javascript:window."
    private const val JS_INJECT_MRAID_COMMAND = "javascript:window.mraid."
    private const val JS_INJECT_MRAID_UTIL_COMMAND = "javascript:window.mraid.util."
    private const val UNDEFINED = "undefined"
    const val URL = "url"
    const val URI = "uri"
    const val SET_ORIENTATION_PROPERTIES = "setOrientationProperties"
    const val ORIENTATION = "orientation"
    const val MRAID_SCHEME = "mraid://"
    const val REGEX_SPLIT_BACK_SPLASH = "\\?"
    const val AUTH_KEY = "authKey"
    const val APP_KEY = "appKey"
    const val DEVICE_ID = "deviceId"
    const val USER_ID = "userId"
    const val CLOSE = "close"
    const val UNLOAD = "unload"
    const val CREATE_CALENDAR_EVENT = "createCalendarEvent"
    const val PLAY_VIDEO = "playVideo"
    const val STORE_PICTURE = "storePicture"
    const val INLINE_VIDEO = "inlineVideo"
    const val OPEN = "open"
    const val AUDIO_VOLUME_CHANGE = "audioVolumeChange"
    const val ENABLE = "enable"
    const val UTF_8 = "UTF-8"
    const val VIDEO_MP4 = "video/mp4"
    const val TEXT_HTML = "text/html"
    const val HTTP = "http"
    const val MRAID_MINIFIED_FILE_NAME = "mraid.min.js"
    const val TEXT_JS = "text/javascript"
    const val RECORD_INTERNAL_EVENT = "recordNativeEvent"
    const val COPY_TO_CLIPBOARD = "copyToClipboard"
    const val SET_CONFIGURATION = "setConfiguration"
    const val DEEPLINK = "deeplink"
    const val RECORD_NATIVE_CLICK_EVENT = "recordNativeClickEvent"

    /**
     * Gson encodes the value's toString() as a quoted JSON string, e.g. a"b becomes "a\"b".
     * Objects therefore reach JS as their string form, not as JSON objects.
     */
    private fun jsString(value: Any): String = Gson().toJson(value.toString())

    // Basic API
    fun close() = "${JS_INJECT_MRAID_COMMAND}${CLOSE}()"

    // Utils
    fun setPlacementType(placementType: String) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}setPlacementType(${jsString(placementType)})"

    /**
     * The label goes between single quotes without escaping, so it must not contain a single
     * quote.
     */
    fun stateChangeEvent(event: MraidState) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}stateChangeEvent('${event.label}')"

    fun readyEvent() = "${JS_INJECT_MRAID_UTIL_COMMAND}readyEvent()"

    fun setCurrentAppOrientation(orientation: Orientation) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}setCurrentAppOrientation('${orientation.label}')"

    fun setSupports(feature: String, value: Boolean) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}setSupports(${jsString(feature)},${value})"

    /**
     * exposureVal is inserted raw and must already be a valid JS expression, such as 50.0.
     */
    fun exposureChangeEvent(exposureVal: String) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}exposureChangeEvent(${exposureVal})"

    /**
     * The volume text is inserted unquoted, so it must be a valid JS expression.
     */
    fun audioVolumeChangeEvent(volume: String) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}audioVolumeChangeEvent(${volume})"

    /**
     * Through jsString, the configuration's toString() text arrives in JS as one string argument.
     */
    fun sizeChangeEvent(configuration: Configuration) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}sizeChangeEvent(${jsString(configuration)})"

    /**
     * The callback on window is set to undefined right after it runs, so the page can no longer
     * call it for the key.
     */
    fun getAuthKey(authKey: String) =
        "${JS_INJECT_WINDOW_COMMAND}getAuthKey(${jsString(authKey)}); window.getAuthKey = undefined;"

    fun getAppKey(appKey: String) =
        "${JS_INJECT_WINDOW_COMMAND}getAppKey(${jsString(appKey)}); window.getAppKey = undefined;"

    /**
     * A null id passes JS undefined rather than the string "null". Both branches clear
     * window.getDeviceId afterwards.
     */
    fun getDeviceId(deviceId: String?) =
        JS_INJECT_WINDOW_COMMAND + (if (deviceId == null) "getDeviceId($UNDEFINED); window.getDeviceId = $UNDEFINED;"
        else "getDeviceId(${jsString(deviceId)}); window.getDeviceId = $UNDEFINED;")

    /**
     * Same pattern as getDeviceId: null becomes undefined, and the callback is cleared after use.
     */
    fun getUserId(userId: String?) =
        JS_INJECT_WINDOW_COMMAND + (if (userId == null) "getUserId($UNDEFINED); window.getUserId = $UNDEFINED;"
        else "getUserId(${jsString(userId)}); window.getUserId = $UNDEFINED;")

    /**
     * Assigns the Gson JSON directly, so MRAID_ENV becomes an object literal rather than a string.
     */
    fun setEnvironment(env: MraidEnvironment) =
        "${JS_INJECT_WINDOW_COMMAND}MRAID_ENV = ${env.toJSON()}"

    /**
     * Floats use Kotlin's toString, so 320f is written as 320.0.
     */
    fun setMaxSize(maxWidth: Float, maxHeight: Float) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}setMaxSize(${maxWidth}, ${maxHeight})"

    /**
     * Display metrics are embedded as a JSON object after the two float sizes.
     */
    fun setScreenSize(screenWidth: Float, screenHeight: Float, displayMetrics: MraidDisplayMetrics) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}setScreenSize(${screenWidth}, ${screenHeight}, ${displayMetrics.toJSON()})"

    // Extensions
    fun pageFinished() = "${JS_INJECT_MRAID_UTIL_COMMAND}pageFinished()"

    /**
     * Like sizeChangeEvent, this passes the configuration's toString() as a JS string.
     */
    fun setConfiguration(configuration: Configuration) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}setConfiguration(${jsString(configuration)})"

    /**
     * The message is sent through jsString as its toString() text.
     */
    fun setMessage(message: IAMMessage) =
        "${JS_INJECT_MRAID_UTIL_COMMAND}setMessage(${jsString(message)})"
}
