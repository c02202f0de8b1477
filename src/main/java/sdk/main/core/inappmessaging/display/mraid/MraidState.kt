package sdk.main.core.inappmessaging.display.mraid

/**
 * Represents the various states of an MRAID player.
 *
 * This enum defines the states that an MRAID player can be in during its lifecycle.
 *
 * @property label the string representation of the MRAID state.
 */
enum class MraidState(val label: String) {
    /**
     * Represents the state where the MRAID player is in the process of loading content.
     */
    Loading("loading"),

    /**
     * Represents the default state of the MRAID player.
     */
    Default("default"),

    /**
     * Represents the state where the MRAID player is resized.
     */
    Resized("resized"),

    /**
     * Represents the state where the MRAID player is in an expanded view.
     */
    Expanded("expanded"),

    /**
     * Represents the state where the MRAID player is hidden or not visible.
     */
    Hidden("hidden");

    companion object {
        /**
         * Converts a string value to its corresponding MRAID state.
         *
         * @param value the string representation of the MRAID state (case-insensitive).
         * @return the matching MRAID state, or `null` if no match is found.
         */
        fun fromString(value: String?): MraidState? {
            // Null and empty input both return null, the same result as an unknown label. Callers
            // cannot tell them apart.
            if (value.isNullOrEmpty()) return null
            // The comparison ignores case, so "Expanded" matches Expanded. Surrounding whitespace
            // is not trimmed, so " default" yields null.
            return entries.firstOrNull { it.label.equals(value, ignoreCase = true) }
        }
    }
}
