package sdk.main.core

import androidx.annotation.Keep

import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Kept whole so shrinking does not rename or strip these callbacks, which are invoked on app code.
 */
@Keep
interface InAppMessageListener {
    /**
     * Triggered when message is dismissed
     *
     * @param details the details of the message
     */
    fun onMessageDismiss(details: IAMMessage?)

    /**
     * Triggered when message is clicked
     *
     * @param details the details of the message
     */
    fun onMessageClick(details: IAMMessage?)

    /**
     * Triggered when message is shown
     *
     * @param details the details of the message
     */
    fun onMessageTrigger(details: IAMMessage?)

    /**
     * Triggered when message cannot be displayed
     *
     * @param reason message failure reason using [ErrorMessageReason]
     * @param message the error message
     */
    fun onError(reason: ErrorMessageReason?, message: String?)

    /**
     * Error messages
     */
    enum class ErrorMessageReason {
        MISSING_BINDING_ERROR,
        MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR,
        DEVICE_FAILED_TO_RESOLVE_INTENT_ERROR,
        UNSPECIFIED_IMAGE_RENDER_ERROR,
        IMAGE_FETCH_ERROR,
        IMAGE_DISPLAY_ERROR,
        IMAGE_UNSUPPORTED_FORMAT,
        MRAID_JS_NOT_FOUND_IN_HTML,
        HTML_LOAD_FAILED,
        INVALID_DATA
    }
}
