/*
 * Converts sizes given in px, dp or percent of the screen into Compose Dp, and reads system bar
 * sizes from Android's built-in dimension resources. Dimension.toDp is the core conversion;
 * compareTo builds on it to order two sizes, and the Resources helpers wrap raw pixel sizes in a
 * PX Dimension to reuse it. safeInsetsPadding pads content away from the system bars using one of
 * three strategies chosen by API level: the Compose safe-drawing inset, live window insets tracked
 * through a layout listener, or status and navigation bar sizes from resources combined with the
 * current orientation.
 */
package sdk.main.core.inappmessaging.display

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Objects
import sdk.main.core.inappmessaging.display.mraid.Orientation

data class Dimension(val value: Float?, val unit: UnitType?) {
    /**
     * A null value or an unknown unit gives 0.dp. E.g. with density 2.5 and a 1080px wide screen,
     * 50 PERCENT becomes 540px and then 216dp, and 100 PX becomes 40dp.
     */
    fun toDp(metrics: DisplayMetrics, isWidth: Boolean = true) = when (value) {
        null -> 0.dp
        else -> when (unit) {
            UnitType.PX -> value.pxToDp(metrics)
            UnitType.DP -> value.dp
            // Percent is taken of the screen width or height depending on isWidth, so the same
            // value resolves differently for each axis.
            UnitType.PERCENT -> value.percentToPx(metrics, isWidth).pxToDp(metrics)
            else -> 0.dp
        }
    }

    /**
     * Both sides are converted to Dp with the same metrics and axis, so units may differ; a null
     * value sorts before any sized one and two nulls are equal.
     */
    fun compareTo(
        other: Dimension,
        metrics: DisplayMetrics,
        isWidth: Boolean
    ): Int {
        return when {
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

/**
 * converts percent of dimension into px, for width/height as base
 */
internal fun Float.percentToPx(metrics: DisplayMetrics, isWidth: Boolean) =
    if (isWidth)
        (this / 100) * metrics.widthPixels // percent of screen width in px
    else
        (this / 100) * metrics.heightPixels // percent of screen height in px

/**
 * Divides by density, so 300px at density 3 is 100dp.
 */
internal fun Float.pxToDp(metrics: DisplayMetrics): Dp {
    val value = this / metrics.density
    return value.dp
}

/**
 * Looks up a dimension by name among Android's own resources; a missing name gives an id of 0 and
 * thus a size of 0 rather than an exception.
 */
internal fun Resources.getSizePx(key: String): Int {
    val resourceId = this.getIdentifier(key, "dimen", "android")
    return if (resourceId > 0) {
        this.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

/**
 * Routes the pixel size through a PX Dimension so the px-to-dp rule stays in one place.
 */
internal fun Resources.getSizeDp(key: String) =
    Dimension(getSizePx(key).toFloat(), UnitType.PX).toDp(displayMetrics)

/**
 * Heuristic to detect phone type device
 */
internal fun Resources.isSmartPhone() = configuration.smallestScreenWidthDp < 600

internal fun Resources.getStatusBarSizePx() = getSizePx("status_bar_height")

internal fun Resources.getStatusBarSizeDp() = getSizeDp("status_bar_height")

/**
 * On a phone in either landscape orientation the bar is measured by its width, otherwise by its
 * height.
 */
internal fun Resources.getNavigationBarSizePx(orientation: Orientation) =
    if (isSmartPhone() &&
        (orientation == Orientation.Landscape || orientation == Orientation.LandscapeReverse)
    )
        getSizePx("navigation_bar_width")
    else getSizePx("navigation_bar_height")

internal fun Resources.getNavigationBarSizeDp(orientation: Orientation) =
    if (isSmartPhone() &&
        (orientation == Orientation.Landscape || orientation == Orientation.LandscapeReverse)
    )
        getSizeDp("navigation_bar_width")
    else getSizeDp("navigation_bar_height")

/**
 * Pads the content so it stays clear of the system bars, choosing the approach by API level.
 */
@Composable
internal fun Modifier.safeInsetsPadding(activity: Activity, displayMetrics: DisplayMetrics) =
    if (Build.VERSION.SDK_INT > 30) { // Android APIs 31+
        // Above API 30 the Compose inset modifier tracks the system bars itself.
        safeDrawingPadding()
    } else if (Build.VERSION.SDK_INT > 23) { // Android APIs 24-30
        // rootWindowInsets can be null before the view is attached, in which case every side below
        // pads 0.
        val windowInsetsState =
            remember {
                mutableStateOf(
                    activity
                        .window
                        .decorView
                        .rootWindowInsets
                )
            }

        // Keyed on Unit, so the listener is added once when this composable enters composition and
        // removed when it leaves; each layout pass writes fresh insets into the state, which
        // triggers recomposition with the new padding.
        DisposableEffect(Unit) {
            val listener =
                ViewTreeObserver.OnGlobalLayoutListener {
                    windowInsetsState.value =
                        activity
                            .window
                            .decorView
                            .rootWindowInsets
                }

            activity
                .window
                .decorView
                .viewTreeObserver
                .addOnGlobalLayoutListener(listener)

            onDispose {
                activity
                    .window
                    .decorView
                    .viewTreeObserver
                    .removeOnGlobalLayoutListener(listener)
            }
        }

        val insets = windowInsetsState.value

        // Each raw pixel inset is turned into dp through a PX Dimension before padding that side.
        padding(
            start = Dimension((insets?.systemWindowInsetLeft ?: 0).toFloat(), UnitType.PX)
                .toDp(displayMetrics),
            top = Dimension((insets?.systemWindowInsetTop ?: 0).toFloat(), UnitType.PX)
                .toDp(displayMetrics),
            end = Dimension((insets?.systemWindowInsetRight ?: 0).toFloat(), UnitType.PX)
                .toDp(displayMetrics),
            bottom = Dimension((insets?.systemWindowInsetBottom ?: 0).toFloat(), UnitType.PX)
                .toDp(displayMetrics),
        )
    } else { // Android APIs 23-
        // Below API 24 no live insets are read; padding is estimated from resource sizes and the
        // orientation.
        val orientation = Orientation.fromAndroidActivity(activity)
        val resources = activity.resources

        val statusBarHeight = resources.getStatusBarSizeDp()
        val navBarHeight = resources.getNavigationBarSizeDp(orientation)

        when (orientation) {
            // An unspecified orientation is padded like portrait, with the status bar on top and
            // the navigation bar at the bottom.
            Orientation.Portrait,
            Orientation.PortraitReverse,
            Orientation.Unspecified -> {
                padding(top = statusBarHeight, bottom = navBarHeight)
            }

            // In landscape the navigation bar size goes to the end edge on phones and to the
            // bottom edge on other devices, never both.
            Orientation.Landscape,
            Orientation.LandscapeReverse -> {
                // phones get no bottom padding, other devices keep the nav bar at the bottom
                val bottomPadding =
                    if (resources.isSmartPhone()) {
                        0.dp
                    } else
                    {
                        navBarHeight
                    }
                // phones have the nav bar on the side
                val endPadding = if (resources.isSmartPhone()) navBarHeight else 0.dp

                padding(
                    top = statusBarHeight,
                    end = endPadding,
                    bottom = bottomPadding,
                )
            }
        }
    }
