/*
 * Decodes a push from its string data map into typed properties, once, when the object is built.
 * Parcelling writes only the map, and rebuilding runs the same decoding again. KEYS lists the keys
 * this class reads, and every other key is exposed as customData. Actions, for the body or a
 * button, go through recordPushAction.
 */
package sdk.main.core.pushmessaging

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import sdk.main.core.CoreInternal
import java.net.URL

/**
 * A push decoded from its data map. Only the map is parcelled; reading it back decodes it again.
 * "buttons" is a JSON array of {title, link, icon}; the timer fields are read for TIMER messages
 * ("duration" in ms, "endTime" as epoch ms); keys not read here go to customData.
 */
class PushMessageImpl(private val data: Map<String, String?>) : PushMessage {
    override val id = data["id"]
    override val title = data["title"] ?: ""
    override val titleColor = data["titleColor"]
    override val message = data["message"]
    override val messageColor = data["messageColor"]
    override val sound = data["sound"]
    override val badge = data["badge"]?.toIntOrNull()
    /**
     * An empty link counts as none.
     */
    override val link = data["link"]?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
    /**
     * A value that is not a valid URL gives null instead of an exception.
     */
    override val media = data["media"]?.let { runCatching { URL(it) }.getOrNull() }
    /**
     * Buttons are numbered from 1 because index 0 is the message body. Each button carries the
     * message id so it can record its own action.
     */
    override val buttons: List<PushMessageButton> = data["buttons"]?.let { JSONArray(it) }?.let { array ->
        List(array.length()) { i ->
            val b = array.getJSONObject(i)
            // optString gives "" for a missing title or link, and optInt gives 0 for a missing
            // icon.
            PushMessageButtonImpl(id, i + 1, b.optString("title"), Uri.parse(b.optString("link")), b.optInt("icon"))
        }
    } ?: emptyList()
    override val dataKeys: Set<String> = data.keys
    /**
     * Example: {"id":"1","promo":"x"} gives {"promo":"x"}. A key read above but left out of KEYS
     * would appear here as well.
     */
    override val customData: Map<String, Any?> = data - KEYS
    /**
     * A missing or unrecognised type falls back to TEXT.
     */
    override val type = MessageType.fromString(data["type"]) ?: MessageType.TEXT
    override val timerTemplate = if (type != MessageType.TIMER) null else TimerTemplate(
        TimerType.fromString(data["timerType"]), CountDownType.fromString(data["countDownType"]),
        data["duration"]?.toLongOrNull(), data["endTime"], data["timeColor"], data["progressBarColor"],
    )
    /**
     * True only for "true" in any letter case. Null or any other text gives false.
     */
    override val sticky = data["sticky"].toBoolean()
    override val autoDismissDuration = data["autoDismissDuration"]?.toLongOrNull()
    override val dismissLabel = data["dismissLabel"]

    override fun has(key: String) = data.containsKey(key)
    override fun data(key: String) = data[key]
    override fun recordAction(context: Context) = recordAction(context, 0)
    override fun recordAction(context: Context, buttonIndex: Int) = recordPushAction(id, buttonIndex)

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The entry count comes first and each key is followed by its value. createFromParcel
        // depends on exactly this layout.
        dest.writeInt(data.size)
        data.forEach { (k, v) -> dest.writeString(k); dest.writeString(v) }
    }

    companion object {
        private val KEYS = setOf(
            "id", "title", "titleColor", "message", "messageColor", "sound", "badge", "link", "media", "buttons", "type",
            "timerType", "countDownType", "duration", "endTime", "timeColor", "progressBarColor",
            "sticky", "autoDismissDuration", "dismissLabel",
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<PushMessageImpl> {
            override fun createFromParcel(source: Parcel) =
                PushMessageImpl(HashMap<String, String?>().apply { repeat(source.readInt()) { put(source.readString()!!, source.readString()) } })
            override fun newArray(size: Int) = arrayOfNulls<PushMessageImpl>(size)
        }
    }
}

/**
 * Sends PUSH_ACTION with the message id and the action index (0 body, buttons from 1).
 */
internal fun recordPushAction(id: String?, index: Int) {
    val core = CoreInternal.sharedInstance()
    // Before init the action is dropped, and only an error is logged.
    if (!core.isInitialized) return core.L.e("[PushMessage] init must be called before recording an action")
    core.events().recordSystemEvent("PUSH_ACTION", hashMapOf<String, Any?>("id" to id, "index" to index))
}
