/*
 * Tests a value against a rule's acceptable string: accepts picks a check by Operator and compares
 * the value's toString form as text, a comma-separated list, a regex, a number, or a numeric range
 * parsed by getToDoubleRange.
 */
package sdk.main.core.inappmessaging.model.message.enumeration

import sdk.main.core.inappmessaging.model.message.Terms

enum class Operator { EQUAL_TO, NOT_EQUAL_TO, IS_NOT_EMPTY, ONE_OF, NONE_OF, STARTS_WITH, ENDS_WITH, MATCHES_REGEX, CONTAINS, LESS_THAN, LESS_THAN_OR_EQUAL_TO, GREATER_THAN, GREATER_THAN_OR_EQUAL_TO, BETWEEN, NOT_BETWEEN }

/**
 * Parses "lo,hi" into a range; no comma, extra commas or a non-numeric side give null, e.g. "1,5"
 * gives 1.0..5.0 and "1,2,3" gives null.
 */
private fun getToDoubleRange(acceptableValue: String?): ClosedFloatingPointRange<Double>? {
    if (acceptableValue == null) return null
    val split = acceptableValue.split(",")
    if (split.size != 2) return null
    val first = split[0].toDoubleOrNull() ?: return null
    val second = split[1].toDoubleOrNull() ?: return null
    return first..second
}

fun Operator?.accepts(term: Terms, obj: Any?): Boolean {
    return this.accepts(term.value, obj)
}

fun Operator?.accepts(acceptableValue: String?, obj: Any?): Boolean {
	val string = obj?.toString()
	// A null operator acts as EQUAL_TO, and two nulls count as equal.
	return when (this ?: Operator.EQUAL_TO) {
		Operator.EQUAL_TO -> acceptableValue == string
		Operator.NOT_EQUAL_TO -> acceptableValue != string
		Operator.IS_NOT_EMPTY -> string != null && string.isNotEmpty()
		// List items are not trimmed, so "a, b" holds " b" rather than "b".
		Operator.ONE_OF -> if (acceptableValue != null) string in acceptableValue.split(",") else false
		Operator.NONE_OF -> if (acceptableValue != null) string !in acceptableValue.split(",") else true
		Operator.STARTS_WITH -> string?.startsWith(acceptableValue.orEmpty()) == true
		Operator.ENDS_WITH -> string?.endsWith(acceptableValue.orEmpty()) == true
		Operator.MATCHES_REGEX -> if (acceptableValue != null) Regex(acceptableValue).matches(string.orEmpty()) else false
		Operator.CONTAINS -> string?.contains(acceptableValue.orEmpty()) == true
		// A missing or non-numeric side makes the call return false; comparison is numeric, so "3"
		// < "10" is true.
		Operator.LESS_THAN -> (string?.toDoubleOrNull() ?: return false) < (acceptableValue?.toDoubleOrNull() ?: return false)
		Operator.LESS_THAN_OR_EQUAL_TO -> (string?.toDoubleOrNull() ?: return false) <= (acceptableValue?.toDoubleOrNull() ?: return false)
		Operator.GREATER_THAN -> (string?.toDoubleOrNull() ?: return false) > (acceptableValue?.toDoubleOrNull() ?: return false)
		Operator.GREATER_THAN_OR_EQUAL_TO -> (string?.toDoubleOrNull() ?: return false) >= (acceptableValue?.toDoubleOrNull() ?: return false)
		Operator.BETWEEN -> getToDoubleRange(acceptableValue)?.let { string?.toDoubleOrNull()?.let { num -> num in it } } == true
		// An unparsable range gives true, but a non-numeric value gives false.
		Operator.NOT_BETWEEN -> getToDoubleRange(acceptableValue)?.let {
            (string?.toDoubleOrNull() ?: return false) !in it
        } ?: true
	}
}
