/*
 * Parses a count-down kind ignoring case; null gives null, and any unknown name falls back to
 * END_TIME.
 */
package sdk.main.core.pushmessaging

enum class CountDownType {
    DURATION,
    END_TIME;
    companion object {
        fun fromString(type: String?): CountDownType? {
            return try {
                CountDownType.valueOf(type?.uppercase() ?: return null)
            } catch (e: IllegalArgumentException) {
                END_TIME
            }
        }
    }
}
