/*
 * Holds a cached push message with its data, a shown flag and an expiry date, serialized under the
 * given field names. Each constructor defaults the expiry to 28 days after creation.
 */
package sdk.main.core

import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.Date

data class PushAmpCacheMessage(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("showed")
    var showed: Boolean = false,
    @SerializedName("expDate")
    var expDate: Date = Date().getAfterTTL(),
    @SerializedName("data")
    var data: Map<String, String>?,
) {
    constructor(
        id: String,
        showed: Boolean,
        data: Map<String, String>
    ) : this(id, showed, Date().getAfterTTL(), data)

    constructor(id: String, showed: Boolean) : this(id, showed, Date().getAfterTTL(), null)

    /**
     * Expired only once the current time is past expDate; for example, a message created on 1
     * January expires on 29 January.
     */
    fun isExpired() = expDate.before(Date())

}

// Returns the current time plus 28 days.
internal fun Date.getAfterTTL() : Date {
    val expDate = Calendar.getInstance()
    expDate.time = Date()
    expDate.add(Calendar.DATE, 28)
    return expDate.time
}
