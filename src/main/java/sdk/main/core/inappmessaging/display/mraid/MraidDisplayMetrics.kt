/*
 * Copies density and pixel width and height out of Android DisplayMetrics. Gson's JSON form of
 * these values is embedded as an object in the setScreenSize script.
 */
package sdk.main.core.inappmessaging.display.mraid

import android.util.DisplayMetrics

import com.google.gson.Gson

data class MraidDisplayMetrics(val density: Float, val widthPixels: Int, val heightPixels: Int) {

    constructor(displayMetrics: DisplayMetrics) : this(
        density = displayMetrics.density,
        widthPixels = displayMetrics.widthPixels,
        heightPixels = displayMetrics.heightPixels
    )

    fun toJSON(): String = Gson().toJson(this)
}
