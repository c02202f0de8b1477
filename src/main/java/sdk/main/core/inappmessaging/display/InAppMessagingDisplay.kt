package sdk.main.core.inappmessaging.display

import android.app.Activity
import android.view.View
import androidx.annotation.VisibleForTesting
import sdk.main.core.InAppMessageListener
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks
import sdk.main.core.inappmessaging.display.internal.Logging
import sdk.main.core.inappmessaging.display.mraid.ViewportHtmlCallbacks
import sdk.main.core.inappmessaging.model.MessageType
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Shows one HTML in-app message at a time on the current activity and forwards its events to the
 * callbacks and the listener.
 */
internal class InAppMessagingDisplay {

    private var inAppListener: InAppMessageListener? = null
    private var callbacks: InAppMessagingDisplayCallbacks? = null
    private lateinit var inAppMessage: IAMMessage
    @VisibleForTesting
    var currentlyBoundActivityName: String? = null

    /**
     * Called externally to display a message on top of current activity
     *
     * @param activity          The current activity
     * @param inAppMessage            The in-app message to be shown
     * @param callbacks The callbacks
     */
    fun displayMessage(
        activity: Activity,
        inAppMessage: IAMMessage,
        callbacks: InAppMessagingDisplayCallbacks?,
    ) {
        // displayMessage must run before anything that reads inAppMessage, since it is lateinit.
        this.inAppMessage = inAppMessage
        this.callbacks = callbacks
        // ModuleIAM hands over the next message only once this one has closed or failed.
        showActiveMessage(activity)
    }

    /**
     * setter for the in-app message listener object
     *
     * @param listener the in-app listener that will handle callbacks
     */
    fun setListener(listener: InAppMessageListener?) {
        inAppListener = listener
    }

    /**
     * clear the listener object to allow garbage collection
     */
    fun clearListener() {
        this.inAppListener = null
    }

    /**
     * Only records which activity is bound; the message itself is not shown again here.
     */
    fun onActivityResumed(activity: Activity) {
        bindMessageToActivity(activity)
    }

    fun onActivityPaused(activity: Activity) {
        unbindMessageFromActivity(activity)
    }

    /**
     * Bind the message to the activity that is resumed.
     *
     * @param activity the activity that is resumed
     */
    private fun bindMessageToActivity(activity: Activity) {
        // Only need to attempt to bind it if we haven't yet bound it to an activity
        if (currentlyBoundActivityName == null || currentlyBoundActivityName != activity.localClassName
        ) {
            Logging.logi("Binding to activity: " + activity.localClassName)
            // localClassName is the key, so two instances of the same activity class count as one
            // binding.
            currentlyBoundActivityName = activity.localClassName
        }
    }

    /**
     * Unbinding a message to activity that is paused.
     *
     * @param activity the activity that is paused
     */
    private fun unbindMessageFromActivity(activity: Activity) {
        // Can only unbind the message if the message was already bound to an activity.
        if (currentlyBoundActivityName != null && currentlyBoundActivityName == activity.localClassName) {
            Logging.logi("Unbinding from activity: " + activity.localClassName)
            // A pause of a different activity leaves the binding unchanged.
            currentlyBoundActivityName = null
        }
    }

    private fun showActiveMessage(activity: Activity) {
        // Unsupported messages report an error to the listener only; callbacks get nothing and
        // nothing is drawn.
        if (inAppMessage.layout == MessageType.UNSUPPORTED) {
            Logging.loge("The message being triggered is not supported by this version of the sdk.")
            inAppListener?.onError(
                InAppMessageListener.ErrorMessageReason.MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR,
                String.format(
                    "Message Type: %s, Message ID: %s",
                    inAppMessage.layout,
                    inAppMessage.id,
                )
            )
            return
        }

        // Defer rendering to the end of the main message queue
        activity.findViewById<View>(android.R.id.content)?.post {
            // Posting to the content view runs the render after the current main-thread work, once
            // the view is attached.
            showHtmlInAppMessage(activity)
        }
    }

    private fun showHtmlInAppMessage(activity: Activity) {
        viewportHtml(
            activity,
            inAppMessage,
            object : ViewportHtmlCallbacks {
                override fun onWebViewLoaded() {
                    // The impression is counted only after the WebView has loaded, not when
                    // display is requested.
                    callbacks?.impressionDetected()
                    inAppListener?.onMessageTrigger(inAppMessage)
                }

                override fun onDismiss() {
                    callbacks?.messageDismissed(InAppMessagingDisplayCallbacks.InAppMessagingDismissType.CLICK)
                    inAppListener?.onMessageDismiss(inAppMessage)

                    // Only callbacks are cleared; the listener still gets later dismiss events.
                    callbacks = null // prevent multiple dismiss callbacks
                }

                override fun onClicked(url: String?) {
                    callbacks?.messageClicked(url)
                    inAppListener?.onMessageClick(inAppMessage)
                }

                override fun onViewFailed(
                    reason: MraidErrors,
                    message: String?
                ) {
                    // Each error goes to both the callbacks and the listener with the same reason.
                    when (reason) {
                        MraidErrors.HtmlNotLoaded -> {
                            callbacks?.displayErrorEncountered(InAppMessageListener.ErrorMessageReason.HTML_LOAD_FAILED)
                            inAppListener?.onError(
                                InAppMessageListener.ErrorMessageReason.HTML_LOAD_FAILED,
                                message
                            )
                        }

                        MraidErrors.MraidJSNotFoundInHtml -> {
                            callbacks?.displayErrorEncountered(InAppMessageListener.ErrorMessageReason.MRAID_JS_NOT_FOUND_IN_HTML)
                            inAppListener?.onError(
                                InAppMessageListener.ErrorMessageReason.MRAID_JS_NOT_FOUND_IN_HTML,
                                message
                            )
                        }

                        MraidErrors.InvalidData -> {
                            callbacks?.displayErrorEncountered(InAppMessageListener.ErrorMessageReason.INVALID_DATA)
                            inAppListener?.onError(
                                InAppMessageListener.ErrorMessageReason.INVALID_DATA,
                                message
                            )
                        }
                    }
                }
            })
    }
}
