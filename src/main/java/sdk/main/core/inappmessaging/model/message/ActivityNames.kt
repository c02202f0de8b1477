package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ScreenUnion
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction.*

/**
 * Terms on the screen title, joined by one conjunction.
 */
data class ActivityNames(
    var conjunction: Conjunction? = null,
    var terms: ArrayList<Terms>? = null
)

/**
 * No condition accepts every screen; otherwise the conjunction rules of CustomEvent apply.
 */
fun ActivityNames?.accepts(screen: ScreenUnion): Boolean = this == null || when (conjunction) {
    // The rules match ActivityData: no conjunction or null terms reject, and empty terms accept
    // under AND and reject under OR.
    null -> false
    AND -> terms?.all { it.doesScreenCompliesTo(screen) } ?: false
    OR -> terms?.any { it.doesScreenCompliesTo(screen) } ?: false
}
