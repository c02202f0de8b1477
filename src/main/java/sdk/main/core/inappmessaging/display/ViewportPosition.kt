/*
 * Pairs each viewport placement with a View Gravity flag set and the matching Compose Alignment,
 * so one value can position content in either UI system.
 */
package sdk.main.core.inappmessaging.display

import android.view.Gravity
import androidx.compose.ui.Alignment

enum class ViewportPosition(
    val gravity: Int,
    val alignment: Alignment,
) {
    CENTER(Gravity.CENTER, Alignment.Center),
    /**
     * Gravity joins a vertical and a horizontal flag with bitwise or, and START and END flip in
     * right-to-left layouts, as the Start and End Alignments do.
     */
    CENTER_START(Gravity.CENTER_VERTICAL or Gravity.START, Alignment.CenterStart),
    CENTER_END(Gravity.CENTER_VERTICAL or Gravity.END, Alignment.CenterEnd),
    CENTER_TOP(Gravity.TOP or Gravity.CENTER_HORIZONTAL, Alignment.TopCenter),
    CENTER_BOTTOM(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, Alignment.BottomCenter),
    TOP_START(Gravity.TOP or Gravity.START, Alignment.TopStart),
    TOP_END(Gravity.TOP or Gravity.END, Alignment.TopEnd),
    BOTTOM_START(Gravity.BOTTOM or Gravity.START, Alignment.BottomStart),
    BOTTOM_END(Gravity.BOTTOM or Gravity.END, Alignment.BottomEnd);
}
