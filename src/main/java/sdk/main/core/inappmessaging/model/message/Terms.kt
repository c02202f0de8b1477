/*
 * Holds one targeting term and tests it against a screen title, an event or a screen data map.
 * Each test asks the operator to compare the term with one value, treats a null operator as false,
 * and hands that result to withNegate with the negate flag.
 */
package sdk.main.core.inappmessaging.model.message

import sdk.main.core.ScreenUnion
import sdk.main.core.ext.withNegate
import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Operator
import sdk.main.core.inappmessaging.model.message.enumeration.accepts

data class Terms(
    var term: String? = null,
    var negate: Boolean = false,
    var operator: Operator? = null,
    var value: String? = null,
    var dataType: String? = null,
    var predicatesConjunction: Conjunction? = null,
    var predicates: ArrayList<Predicates> = arrayListOf(),
)

internal fun Terms.doesScreenCompliesTo(screenUnion: ScreenUnion) : Boolean = withNegate(negate) {
    operator?.accepts(this@doesScreenCompliesTo, screenUnion.screenTitle) ?: false
}

internal fun Terms.accepts(event: EventModel) : Boolean = withNegate(negate) {
    val keyAns = operator?.accepts(this@accepts, event.key) ?: false
    if (!keyAns) return@withNegate false
    // The key check must pass before any predicate runs. A null conjunction counts as AND. With no
    // predicates, AND yields true and OR yields false.
    when (predicatesConjunction ?: Conjunction.AND) {
        Conjunction.AND -> predicates.all { it.accepts(event) }
        Conjunction.OR -> predicates.any { it.accepts(event) }
    }
}

/**
 * Evaluates whether screen data meets the term's condition.
 */
internal fun Terms.accepts(screenData: Map<String?, Any?>?) : Boolean = withNegate(negate) {
    // A null map or an absent term key hands null to the operator.
    operator?.accepts(this@accepts, screenData?.get(term)) ?: false
}
