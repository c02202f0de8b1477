/*
 * A push button that records its action under its message's id. It is parcelled as its five
 * fields.
 */
package sdk.main.core.pushmessaging

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class PushMessageButtonImpl(
    private val messageId: String?,
    override val index: Int,
    override val title: String,
    override val link: Uri,
    override val icon: Int,
) : PushMessageButton, Parcelable {
    override fun recordAction(context: Context) = recordPushAction(messageId, index)

    override fun describeContents() = 0
    /**
     * The fields are written in constructor order. createFromParcel reads them back in the same
     * order, so the two must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(messageId)
        dest.writeInt(index)
        dest.writeString(title)
        dest.writeString(link.toString())
        dest.writeInt(icon)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushMessageButtonImpl> {
            // The link travels as a string and is parsed again. The title must be non-null, as it
            // was written.
            override fun createFromParcel(s: Parcel) =
                PushMessageButtonImpl(s.readString(), s.readInt(), s.readString()!!, Uri.parse(s.readString()), s.readInt())
            override fun newArray(size: Int) = arrayOfNulls<PushMessageButtonImpl>(size)
        }
    }
}
