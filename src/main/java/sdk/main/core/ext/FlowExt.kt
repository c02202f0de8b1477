package sdk.main.core.ext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Can trigger emission with [r]
 */
fun <V, T : Flow<V>> T.refreshWith(r: RefreshStateFlow) = combine(this, r) { t, _ -> t }

/**
 * Refresh flow with event from given [r] flow
 */
fun <T> Flow<T>.refreshWith(r: Flow<*>) = combine(this, r) { t, _ -> t }
