/*
 * Parses a message kind ignoring case, e.g. "carousel" gives CAROUSEL; null or unknown names give
 * null instead of throwing.
 */
package sdk.main.core.pushmessaging

enum class MessageType {
    TEXT,
    CAROUSEL,
    RATING,
    BANNER,
    TIMER;
    companion object {
        fun fromString(type: String?): MessageType? {
            return try {
                MessageType.valueOf(type?.uppercase() ?: return null)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}
