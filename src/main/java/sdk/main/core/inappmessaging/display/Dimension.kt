package sdk.main.core.inappmessaging.display

import android.util.DisplayMetrics

import androidx.compose.ui.unit.dp
import java.util.Objects

data class Dimension(val value: Float?, val unit: UnitType?) {
    /**
     * A null value or an unrecognised unit yields 0dp. Percentages resolve against width or height
     * depending on isWidth.
     */
    fun toDp(metrics: DisplayMetrics, isWidth: Boolean = true) = when (value) {
        null -> 0.dp
        else -> when (unit) {
            UnitType.PX -> value.pxToDp(metrics)
            UnitType.DP -> value.dp
            UnitType.PERCENT -> value.percentToPx(metrics, isWidth).pxToDp(metrics)
            else -> 0.dp
        }
    }

    fun compareTo(
        other: Dimension,
        metrics: DisplayMetrics,
        isWidth: Boolean
    ): Int {
        return when {
            // A null value sorts below any set value. Two set values are compared after conversion
            // to dp.
            value == null && other.value == null -> 0
            value == null -> -1
            other.value == null -> 1
            else -> this.toDp(metrics, isWidth).compareTo(other.toDp(metrics, isWidth))
        }
    }

    override fun hashCode(): Int {
        return Objects.hash(value, unit)
    }
}
