package sdk.main.core.inappmessaging.display.internal

import sdk.main.core.CoreInternal

/**
 * In-app display logs, through the SDK's log (so they follow its switch and callback).
 */
object Logging {
    private val log get() = CoreInternal.sharedInstance().L

    fun logd(msg: String) = log.d("[InAppDisplay] $msg")

    fun logd(tag: String, msg: String) = log.d("[$tag] $msg")

    fun logi(msg: String) = log.i("[InAppDisplay] $msg")

    fun loge(msg: String) = log.e("[InAppDisplay] $msg")

    fun loge(msg: String, t: Throwable) = log.e("[InAppDisplay] $msg", t)
}
