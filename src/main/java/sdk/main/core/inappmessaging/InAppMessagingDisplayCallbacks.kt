/*
 * Declares the events a displayed in-app message reports back: an impression, a dismissal with how
 * it happened, a click with its action URL, and a display error with its reason.
 */
package sdk.main.core.inappmessaging

import sdk.main.core.InAppMessageListener

interface InAppMessagingDisplayCallbacks {
    fun impressionDetected()
    fun messageDismissed(dismissType: InAppMessagingDismissType?)
    fun messageClicked(actionUrl: String?)
    fun displayErrorEncountered(inAppMessagingErrorReason: InAppMessageListener.ErrorMessageReason?)

    enum class InAppMessagingDismissType {
        UNKNOWN_DISMISS_TYPE,
        AUTO,
        CLICK,
        SWIPE
    }
}
