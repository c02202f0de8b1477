/*
 * Checks a view count against a rule made of an operator and a string value, passing the outcome
 * through withNegate with the rule's negate flag.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.Operator
import sdk.main.core.inappmessaging.model.message.enumeration.Operator.*

data class ActivityViews(
    var negate: Boolean = false,
    var operator: Operator? = null,
    var value: String? = null,
    var dataType: String? = null
)

fun ActivityViews?.accepts(viewCount: Int) = withNegate(this?.negate) {
    val objStr = viewCount.toString()
    // A null rule or a null operator accepts every count.
    when (this?.operator) {
        null -> true
        // When value is not an integer, EQUAL_TO rejects and NOT_EQUAL_TO accepts.
        EQUAL_TO -> this?.value?.toIntOrNull()?.let { it == viewCount } ?: false
        NOT_EQUAL_TO -> this?.value?.toIntOrNull()?.let { it != viewCount } ?: true
        IS_NOT_EMPTY -> true
        // Parts are split on commas without trimming, so "3, 5" matches 3 but not 5.
        ONE_OF -> this?.value?.split(",")?.contains(objStr) ?: false
        NONE_OF -> !(this?.value?.split(",")?.contains(objStr) ?: false)
        STARTS_WITH -> false
        ENDS_WITH -> false
        MATCHES_REGEX -> false
        CONTAINS -> this?.value?.split(",")?.contains(objStr) ?: false
        // The ordering comparisons accept any count when value is not an integer.
        LESS_THAN -> this?.value?.toIntOrNull()?.let { viewCount < it } ?: true
        LESS_THAN_OR_EQUAL_TO -> this?.value?.toIntOrNull()?.let { viewCount <= it } ?: true
        GREATER_THAN -> this?.value?.toIntOrNull()?.let { viewCount > it } ?: true
        GREATER_THAN_OR_EQUAL_TO -> this?.value?.toIntOrNull()?.let { viewCount >= it } ?: true
        // The range is inclusive: "40,100" matches both 40 and 100, while "100,40" matches
        // nothing, so NOT_BETWEEN then accepts.
        BETWEEN -> getToIntRange(this?.value)?.contains(viewCount) ?: false
        NOT_BETWEEN -> !(getToIntRange(this?.value)?.contains(viewCount) ?: false)
    }
}

/**
 * Utility function for accepting value such as 40,100
 */
private fun getToIntRange(value: String?): IntRange? {
    if (value == null) return null
    val parts = value.split(",")
    if (parts.size != 2) return null
    val start = parts[0].toIntOrNull() ?: return null
    val end = parts[1].toIntOrNull() ?: return null
    return IntRange(start, end)
}
