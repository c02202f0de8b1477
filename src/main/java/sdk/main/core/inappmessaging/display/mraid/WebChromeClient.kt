/*
 * Forwards page console messages to the MRAID listener; a true from onJSConsole consumes them,
 * otherwise default handling applies.
 */
package sdk.main.core.inappmessaging.display.mraid

import android.webkit.ConsoleMessage

class WebChromeClient(private val mraidListener: MraidListener?) : android.webkit.WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        if (mraidListener != null && mraidListener.onJSConsole(consoleMessage)) return true
        return super.onConsoleMessage(consoleMessage)
    }
}
