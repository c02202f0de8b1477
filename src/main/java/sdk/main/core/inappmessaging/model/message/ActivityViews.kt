package sdk.main.core.inappmessaging.model.message

import sdk.main.core.inappmessaging.model.message.enumeration.Operator

/**
 * Condition on a view count; the operator and value say how the count is compared, and negate
 * inverts the result.
 */
data class ActivityViews(
    var negate: Boolean = false,
    var operator: Operator? = null,
    var value: String? = null,
    var dataType: String? = null
)
