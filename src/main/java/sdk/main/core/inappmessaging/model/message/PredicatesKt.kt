@file:JvmName("PredicatesKt")

package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

/**
 * An operator that is null, or that returns null, counts as false before negate is applied. A term
 * missing from segmentation passes null as state.
 */
fun Predicates.accepts(event: EventModel): Boolean {
    return withNegate(negate) {
        operator?.accepts(
            acceptableValue = value,
            obj = event.segmentation[term]
        ) ?: false
    }
}
