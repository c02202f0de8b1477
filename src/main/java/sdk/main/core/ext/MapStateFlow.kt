/*
 * Exposes one mutable map both as a MutableMap and as a MutableStateFlow of maps. Each mutating
 * call goes to the delegated map, then passes this wrapper to onDataChanged; by default the flow
 * starts out holding that same map instance.
 */
package sdk.main.core.ext

import android.os.Build
import androidx.annotation.RequiresApi
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Map implementation with StateFlow
 */
class MapStateFlow<K, V> constructor(
  private val delegatedMap: MutableMap<K, V>,
  private val stateFlow: MutableStateFlow<Map<K, V>> = MutableStateFlow(delegatedMap),
  private val onDataChanged: (MapStateFlow<K, V>) -> Unit = {},
) : MutableStateFlow<Map<K, V>> by stateFlow, MutableMap<K, V> by delegatedMap {
  override var value: Map<K, V>
    get() = stateFlow.value
    set(value) {
      stateFlow.value = value
    }

  val mapData get() = delegatedMap

  fun changed() = onDataChanged(this)

  override fun put(key: K, value: V) = delegatedMap.put(key, value).also { changed() }

  // changed() runs even when the key was absent and nothing was removed.
  override fun remove(key: K) = delegatedMap.remove(key).also { changed() }

  @RequiresApi(Build.VERSION_CODES.N)
  override fun remove(key: K, value: V) = delegatedMap.remove(key, value).also { changed() }

  override fun putAll(from: Map<out K, V>) = delegatedMap.putAll(from).also { changed() }

  override fun clear() = delegatedMap.clear().also { changed() }
}
