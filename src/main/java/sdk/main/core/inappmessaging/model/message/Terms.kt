package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Conjunction
import sdk.main.core.inappmessaging.model.message.enumeration.Operator

/**
 * A term matches when its operator accepts the tested value; a null operator never matches, though
 * negate then turns that false into true.
 */
data class Terms(
    var term: String? = null,
    var negate: Boolean = false,
    var operator: Operator? = null,
    var value: String? = null,
    var dataType: String? = null,
    var predicatesConjunction: Conjunction? = null,
    var predicates: ArrayList<Predicates> = arrayListOf(),
)
