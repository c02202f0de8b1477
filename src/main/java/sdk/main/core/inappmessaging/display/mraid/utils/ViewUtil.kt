/*
 * Detaches a view from its parent ViewGroup, if it has one.
 */
package sdk.main.core.inappmessaging.display.mraid.utils

import android.view.View
import android.view.ViewGroup

object ViewUtil {
    fun removeChildFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }
}
