/*
 * Mutable sizing and offsets for a viewport, where edge offsets default to zero DP and breakpoint,
 * width and height stay null until set.
 */
package sdk.main.core.inappmessaging.display

data class ViewportMetrics(
    var breakpointWidth: Dimension? = null,
    var top: Dimension? = Dimension(0f, UnitType.DP),
    var bottom: Dimension? = Dimension(0f, UnitType.DP),
    var start: Dimension? = Dimension(0f, UnitType.DP),
    var end: Dimension? = Dimension(0f, UnitType.DP),
    var width: Dimension? = null,
    var height: Dimension? = null,
)
