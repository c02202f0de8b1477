package sdk.main.core.ext

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import kotlin.BuilderInference

/**
 * Same as setOrPostValue; called with no argument, both set the value to null.
 */
@OptIn(kotlin.experimental.ExperimentalTypeInference::class)
@BuilderInference
fun <T> MutableLiveData<T>.emit(t: T? = null) = setOrPostValue(t)

/**
 * Set the value of the LiveData object or post it to the main thread depending on the current thread
 * @param t The value to set
 */
fun <T> MutableLiveData<T>.setOrPostValue(t: T? = null) {
  // Main thread sets synchronously; other threads post, so observers see it later and rapid posts
  // may collapse.
  if (Looper.myLooper() == Looper.getMainLooper()) {
    value = t
  } else {
    postValue(t)
  }
}
