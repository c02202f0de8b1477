package sdk.main.core.inappmessaging.display.mraid

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface

/**
 * Represents the possible orientations of a device or MRAID player.
 *
 * This enum defines the various orientation states and provides utilities for converting
 * between string representations and Android-specific orientation constants.
 *
 * @property label the string representation of the orientation.
 * @property androidOrientation the corresponding Android orientation constant.
 */
enum class Orientation(val label: String, val androidOrientation: Int) {
    /**
     * Represents the portrait orientation.
     */
    Portrait("PORTRAIT", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),

    /**
     * Represents the reverse portrait orientation.
     */
    PortraitReverse("PORTRAIT_REVERSE", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),

    /**
     * Represents the landscape orientation.
     */
    Landscape("LANDSCAPE", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),

    /**
     * Represents the reverse landscape orientation.
     */
    LandscapeReverse("LANDSCAPE_REVERSE", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),

    /**
     * Represents the unspecified orientation.
     *
     * This is used when the orientation cannot be determined or is not explicitly defined.
     */
    Unspecified("UNSPECIFIED", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    companion object {
        /**
         * Converts a string value to its corresponding [Orientation].
         *
         * @param value the string representation of the orientation (case-insensitive).
         * @return the matching [Orientation], or [Unspecified] if no match is found.
         */
        fun fromString(value: String?): Orientation {
            // Unlike MraidState.fromString, this never returns null. Null, blank and unknown input
            // all map to Unspecified, so callers need no null check.
            if (value == null || value.isBlank()) return Unspecified
            // Matching ignores case, so "portrait" and "Portrait" both give Portrait. Underscores
            // are kept as written, so "portraitreverse" falls back to Unspecified.
            return entries.firstOrNull { it.label.equals(value, ignoreCase = true) } ?: Unspecified
        }

        /**
         * Determines the orientation of an Android [Activity] based on its current configuration.
         *
         * @param activity the Android [Activity] whose orientation is to be determined.
         * @return the corresponding [Orientation], or [Unspecified] if the orientation cannot be determined.
         */
        @Suppress("DEPRECATION")
        fun fromAndroidActivity(activity: Activity): Orientation {
            // The display rotation alone cannot tell portrait from landscape, because the natural
            // orientation differs per device. It is read together with the configuration below.
            val display = activity.windowManager.defaultDisplay
            val rotation = display.rotation

            // The two checks must agree: a portrait configuration seen at 90 or 270 degrees, or a
            // landscape one at 0 or 180, yields Unspecified rather than a guess. Devices whose
            // natural orientation is landscape report landscape at rotation 0, so on them this
            // returns Unspecified.
            return when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> when (rotation) {
                    Surface.ROTATION_0 -> Portrait
                    Surface.ROTATION_180 -> PortraitReverse
                    else -> Unspecified
                }
                Configuration.ORIENTATION_LANDSCAPE -> when (rotation) {
                    Surface.ROTATION_90 -> Landscape
                    Surface.ROTATION_270 -> LandscapeReverse
                    else -> Unspecified
                }
                else -> Unspecified
            }
        }
    }
}
