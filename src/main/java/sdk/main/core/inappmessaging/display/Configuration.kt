/*
 * Holds the layout settings of an in-app message display, read from JSON with Gson, and picks the
 * viewport metrics that fit the current window width. Callers parse with fromString and then ask
 * getFinalViewportMetric for the metric to lay out with, which falls back to fallbackMetric when
 * no responsive breakpoint fits. copy and isEqual give a field-by-field duplicate and comparison.
 */
package sdk.main.core.inappmessaging.display

import android.util.DisplayMetrics

import com.google.gson.Gson

data class Configuration(
    var position: ViewportPosition? = ViewportPosition.CENTER,
    var fallbackMetric: ViewportMetrics? = ViewportMetrics(),
    var responsiveMetrics: MutableList<ViewportMetrics>? = mutableListOf(),
    var overlay: Overlay? = null
) {
    companion object {
        /**
         * Blank input and any parse failure both give null, so callers must handle a missing
         * configuration rather than an exception.
         */
        fun fromString(jsonString: String): Configuration? {
            return try {
                if (jsonString.isBlank()) null else Gson().fromJson(
                    jsonString,
                    Configuration::class.java
                )
            } catch (ignored: Exception) {
                null
            }
        }
    }

    fun getFinalViewportMetric(
        windowWidth: Dimension,
        metrics: DisplayMetrics
    ): ViewportMetrics? {
        // Takes the first entry in list order whose breakpoint is at least the window width;
        // nothing sorts the list, so its order decides. E.g. breakpoints 600dp then 900dp with a
        // 700dp window: 600 compares as 1 and is skipped, 900 compares as -1 and wins. A null list
        // returns fallbackMetric through the elvis, since forEach itself never yields null.
        responsiveMetrics?.forEach { currentMetric ->
            val currentBreakpoint = currentMetric.breakpointWidth
            // A breakpoint with a null value compares below any sized window and is skipped, while
            // a window with a null value matches any breakpoint.
            if (currentBreakpoint != null &&
                0 >= windowWidth.compareTo(currentBreakpoint, metrics, isWidth = true)
            ) return currentMetric
        } ?: return fallbackMetric
        // Reached when no breakpoint fits, including for an empty list.
        return fallbackMetric
    }

    /**
     * The overlay is rebuilt from its getters and the list is a new list holding the same
     * ViewportMetrics elements, so adding or removing entries on the copy leaves the original list
     * alone.
     */
    fun copy(): Configuration {
        return Configuration(
            position = this.position,
            fallbackMetric = this.fallbackMetric?.copy(),
            responsiveMetrics = this.responsiveMetrics?.toMutableList(),
            overlay = this.overlay?.let { Overlay(it.getColor(), it.getOpacity(), it.isDismissible) }
        )
    }

    /**
     * Compares the four fields with ==; a NullPointerException thrown by those comparisons is
     * reported as not equal.
     */
    fun isEqual(other: Any?): Boolean = try {
        this === other ||
                (other is Configuration
                        && this.position == other.position
                        && this.overlay == other.overlay
                        && this.fallbackMetric == other.fallbackMetric
                        && this.responsiveMetrics == other.responsiveMetrics)
    } catch (ignored: NullPointerException) {
        false
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    fun shouldShowOverlay(): Boolean {
        return overlay != null
    }

}
