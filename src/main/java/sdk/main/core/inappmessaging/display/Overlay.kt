/*
 * Holds an overlay's raw color, opacity and dismiss flag and exposes them only through getters
 * that fill in defaults, so equality and hashing compare those normalized values.
 */
package sdk.main.core.inappmessaging.display

data class Overlay(
    private val color: String?,
    private val opacity: Float?,
    private val dismissible: Boolean? = true,
) {
    fun getColor(): String = when {
        color.isNullOrEmpty() -> "#000000"
        color.startsWith("#") -> color
        else -> "#$color"
    }

    /**
     * Opacity outside 0..1, such as 1.5, falls back to 0.3, the same as null.
     */
    fun getOpacity(): Float = opacity?.takeIf { it in 0f..1f } ?: 0.3f

    val isDismissible: Boolean get() = dismissible ?: true

    // Compares the normalized values rather than the raw ones.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Overlay) return false
        return getColor() == other.getColor() &&
            getOpacity() == other.getOpacity() &&
            isDismissible == other.isDismissible
    }

    /**
     * Hashes the same normalized values that equals uses, so "ff0000" and "#ff0000" hash alike.
     */
    override fun hashCode(): Int {
        var result = getColor().hashCode()
        result = result * 31 + getOpacity().hashCode()
        result = result * 31 + isDismissible.hashCode()
        return result
    }
}
