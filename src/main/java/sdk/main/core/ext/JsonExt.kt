/*
 * Serializes objects to JSON and parses JSON back, returning null when parsing throws.
 */
package sdk.main.core.ext

import com.google.gson.Gson
import java.lang.reflect.Type

val gson get() = Gson()

val Any.json: String get() = gson.toJson(this)

fun <T> String.fromJson(cls: Type): T? = try {
  gson.fromJson<T>(this, cls)
} catch (e: Exception) {
  null
}
