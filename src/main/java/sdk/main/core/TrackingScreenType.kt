/*
 * Kind of screen reported by ScreenUnion, chosen by which source it wraps.
 */
package sdk.main.core

enum class TrackingScreenType {
    Activity,
    Fragment,
    NamedScreen
}
