/*
 * Callbacks for MRAID web content events: initialization, HTML loading and errors, console
 * messages, clicks, closing and unloading, configuration updates and script injection.
 */
package sdk.main.core.inappmessaging.display.mraid

import android.webkit.ConsoleMessage

import sdk.main.core.inappmessaging.display.Configuration

interface MraidListener {
    fun onInitFinished()
    fun onClose()
    fun onStartLoadingHtml()
    fun onHtmlLoaded()
    fun onHtmlError(errorCode: Int? = null, message: String?)
    fun onJSConsole(consoleMessage: ConsoleMessage?): Boolean
    fun onClicked(url: String?)
    fun onUnload(shouldSendCloseEvent: Boolean)
    fun onConfigurationUpdated(newConfig: Configuration)
    fun onInjectJavaScript(uri: String)
}
