/*
 * Mirrors a StateFlow into a MutableStateFlow that remembers its previous value; withHistory feeds
 * the copy from a collector launched in the given scope.
 */
package sdk.main.core.ext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

open class HistoryStateFlow<T> private constructor(private val delegate: MutableStateFlow<T>) :
  MutableStateFlow<T> by delegate {

  constructor(initialValue: T) : this(MutableStateFlow(initialValue))

  open var oldValue: T? = null

  override var value: T
    get() = delegate.value
    set(newValue) {
      // Equal assignments are skipped and leave oldValue untouched; oldValue stays null until the
      // first change.
      if (value != newValue) {
        oldValue = delegate.value
        delegate.value = newValue
      }
    }
}

fun <T> StateFlow<T>.withHistory(scope: CoroutineScope): HistoryStateFlow<T> =
  HistoryStateFlow(value).also { hist -> scope.launch { collectLatest { hist.value = it } } }
