package sdk.main.core;

/**
 * Callback for Feedback rating widget.
 */
interface FeedbackRatingCallback {
    /**
     * Function that is called, when rating widget is finished.
     *
     * @param error error description, or null if there was none
     */
    void callback(final String error);
}
