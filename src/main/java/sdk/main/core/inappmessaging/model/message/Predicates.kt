/*
 * Describes one event condition and tests an event by reading the term's entry from its
 * segmentation, then passing it with the expected value to the operator's check.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.Operator
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

data class Predicates(
    var term: String? = null,
    var negate: Boolean = false,
    var operator: Operator? = null,
    var value: String? = null,
    var dataType: String? = null,
)

fun Predicates.accepts(event: EventModel): Boolean {
    return withNegate(negate) {
        // A null operator yields false inside the block passed to withNegate.
        operator?.accepts(
            acceptableValue = value,
            obj = event.segmentation[term]
        ) ?: false
    }
}
