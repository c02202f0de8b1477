package sdk.main.core.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * collectLatest copies every upstream value into the history flow for as long as scope stays
 * active.
 */
fun <T> StateFlow<T>.withHistory(scope: CoroutineScope): HistoryStateFlow<T> =
  HistoryStateFlow(value).also { hist -> scope.launch { collectLatest { hist.value = it } } }
