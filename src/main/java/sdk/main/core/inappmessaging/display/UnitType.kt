/*
 * Lists the units a Dimension is built with, as in ViewportMetrics' defaults.
 */
package sdk.main.core.inappmessaging.display

enum class UnitType { PX, DP, PERCENT }
