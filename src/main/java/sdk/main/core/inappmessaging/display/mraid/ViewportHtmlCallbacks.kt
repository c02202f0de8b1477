package sdk.main.core.inappmessaging.display.mraid

import sdk.main.core.inappmessaging.display.MraidErrors

/**
 * Interface to handle callbacks for HTML-based MRAID ad views.
 *
 * This interface provides callback methods to handle various MRAID viewport-related events,
 * such as WebView loading, dismissal, clicks, and error handling.
 */
interface ViewportHtmlCallbacks {
    /**
     * Called when the WebView has finished loading its content.
     */
    fun onWebViewLoaded()

    /**
     * Called when the MRAID viewport is dismissed.
     */
    fun onDismiss()

    /**
     * Called when an ad or interactive element in the viewport is clicked.
     *
     * @param url the URL associated with the click, or `null` if no URL is available.
     */
    fun onClicked(url: String?)

    /**
     * Called when an error occurs while displaying the viewport.
     *
     * @param reason the error code describing the type of failure.
     * @param message a human-readable message describing the error.
     */
    fun onViewFailed(reason: MraidErrors, message: String?)
}
