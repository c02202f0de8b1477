/*
 * Contract for one push button: position, title, link, icon and action recording.
 */
package sdk.main.core.pushmessaging

import android.content.Context
import android.net.Uri

interface PushMessageButton {
    val index: Int
    val title: String
    val link: Uri
    val icon: Int
    fun recordAction(context: Context)
}
