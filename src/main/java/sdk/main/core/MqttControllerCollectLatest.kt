/*
 * Collects the flow so that each new value cancels the handler still running for the previous
 * value.
 */
package sdk.main.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectLatestFlow(
    flow: Flow<Any>,
    function: suspend (Any) -> Unit
) {
    flow.collectLatest(function)
}
