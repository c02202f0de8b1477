package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction.*

/**
 * A group of terms joined by one conjunction.
 */
data class CustomEvent(
    var conjunction: Conjunction? = null,
    var terms: ArrayList<Terms>? = null
)

/**
 * Returns [true] if the event matches conditions and [false] if not
 */
fun CustomEvent.accepts(event: EventModel) = when (conjunction) {
    // Without a conjunction the event is never accepted, whatever the terms are.
    null -> false
    AND -> {
        // An empty terms list is accepted by AND but rejected by OR.
        terms?.all { it.accepts(event) } ?: false
    }

    OR -> terms?.any { it.accepts(event) } ?: false
}
