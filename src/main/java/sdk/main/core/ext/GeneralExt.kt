package sdk.main.core.ext

import sdk.main.core.CoreProxy

/**
 * Get current time in ms
 * @see [CoreProxy.getCurrentTimeMs]
 */
val nowMs get() = CoreProxy.getCurrentTimeMs()

/**
 * Invert the result of [block] when [negate] is true
 */
fun withNegate(
  negate: Boolean?,
  block: () -> Boolean
) = if (negate == true) !block() else block()
