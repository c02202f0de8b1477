/*
 * Wraps one screen source and derives an identity, a title and a type from it. The source is an
 * Activity or Fragment held through a weak reference, or a plain name string. Every derived value
 * goes through fromAll, which hands the stored source to the matching lambda. Once a weakly held
 * screen is collected, each getter falls back: filledItem gives null, screenTitle an empty string,
 * and trackingScreenType Activity.
 */
package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import sdk.main.core.inappmessaging.CustomScreenTitle

class ScreenUnion {
    @Deprecated ("Don't use activity directly, use fromAll instead")
    private var activity: WeakReference<Activity>? = null

    @Deprecated ("Don't use fragment directly, use fromAll instead")
    private var fragment: WeakReference<Fragment>? = null

    @Deprecated ("Don't use customScreen directly, use fromAll instead")
    private var customScreen: String? = null

    /**
     * Each public constructor delegates here and then sets only its own field, so exactly one
     * source is ever stored.
     */
    private constructor()

    constructor (activity: Activity) : this() {
        this.activity = WeakReference (activity)
    }

    constructor (fragment: Fragment) : this() {
        this.fragment = WeakReference (fragment)
    }

    constructor (customScreen: String) : this() {
        this.customScreen = customScreen
    }

    // Tries activity, then fragment, then custom screen; moves on while the result is null.
    private fun <T> fromAll (
        fromActivity: (Activity) -> T?,
        fromFragment: (Fragment) -> T?,
        fromCustomScreen: (String) -> T?
    ): T? {
        // A cleared weak reference gives null and moves on, but since only one field is set, the
        // later steps also give null.
        activity?.get()?.let { fromActivity (it) }?.let { return it }
        fragment?.get()?.let { fromFragment (it) }?.let { return it }
        return customScreen?.let { fromCustomScreen (it) }
    }

    val filledItem: Any?
        get() = fromAll ({ act -> act }, { fragment -> fragment }, { customScreen -> customScreen })

    override fun toString (): String {
        return "ScreenUnion{" + fromAll (
            fromActivity = { act -> "Activity=" + act },
            fromFragment = { fragment -> "Fragment=" + fragment },
            fromCustomScreen = { customScreen -> "CustomScreen=$customScreen" }
        ) + '}'
    }

    override fun equals (other: Any?): Boolean {
        if (other == null || other !is ScreenUnion) return false
        // Compares the wrapped objects, so two unions over the same Activity are equal, and two
        // whose referents were collected both compare equal through null.
        return filledItem == other.filledItem
    }

    override fun hashCode (): Int = filledItem?.hashCode () ?: 0

    private val shouldUseShortNames: Boolean
        get() = CoreInternal.sharedInstance()?.config?.autoTrackingUseShortName ?: false

    val screenTitle: String
        get() = fromAll (
            { act ->
                if (act is CustomScreenTitle)
                    // A non-null custom title wins; otherwise, with short names on, class a.b.Main
                    // gives Main, and a.b.Main without them.
                    act.customScreenTitle
                        ?: if (shouldUseShortNames) act.javaClass.simpleName else act.javaClass.name
                else
                    if (shouldUseShortNames) act.javaClass.simpleName else act.javaClass.name
            },
            { fragment ->
                if (fragment is CustomScreenTitle)
                    fragment.customScreenTitle
                        ?: if (shouldUseShortNames) fragment.javaClass.simpleName else fragment.javaClass.name
                else
                    if (shouldUseShortNames) fragment.javaClass.simpleName else fragment.javaClass.name
            },
            { customScreen -> customScreen }
        ) ?: ""

    val trackingScreenType: TrackingScreenType
        get() = fromAll (
            fromActivity = { TrackingScreenType.Activity },
            fromFragment = { TrackingScreenType.Fragment },
            fromCustomScreen = { TrackingScreenType.NamedScreen }
        ) ?: TrackingScreenType.Activity
}
