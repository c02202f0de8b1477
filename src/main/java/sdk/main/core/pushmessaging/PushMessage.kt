/*
 * Declares the parcelable contract for a received push message: display fields, buttons, custom
 * data looked up by key, timer and dismissal settings, and recordAction hooks for the message
 * itself or for a button index.
 */
package sdk.main.core.pushmessaging

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import java.net.URL

interface PushMessage : Parcelable {
    val id: String?
    val title: String
    val titleColor: String?
    val message: String?
    val messageColor: String?
    val sound: String?
    val badge: Int?
    val link: Uri?
    val media: URL?
    val buttons: List<PushMessageButton>
    val dataKeys: Set<String>
    val customData: Map<String, Any?>
    val type: MessageType
    val timerTemplate: TimerTemplate?
    val sticky: Boolean
    val autoDismissDuration: Long?
    val dismissLabel: String?
    fun has(key: String): Boolean
    fun data(key: String): String?
    fun recordAction(context: Context)
    fun recordAction(context: Context, buttonIndex: Int)
}
