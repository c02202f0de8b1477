package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction.*

/**
 * Terms on the screen data, each naming a key of it, joined by one conjunction.
 */
data class ActivityData(
    var conjunction: Conjunction? = null,
    var terms: ArrayList<Terms>? = null
)

/**
 * A missing condition accepts any data; otherwise the conjunction rules of CustomEvent apply.
 */
@Suppress("UNCHECKED_CAST")
fun ActivityData?.accepts(screenData: Map<String, Any>?): Boolean = this == null || when (conjunction) {
    // A condition with no conjunction, or with null terms, never matches. An empty term list
    // passes under AND and fails under OR.
    null -> false
    AND -> terms?.all { it.accepts(screenData as Map<String?, Any?>?) } ?: false
    OR -> terms?.any { it.accepts(screenData as Map<String?, Any?>?) } ?: false
}
