package sdk.main.core.inappmessaging.model.message

import com.google.gson.Gson
import java.util.Date
import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.model.MessageType

/**
 * Model of one in-app message. showCount is the remaining number of displays; decreaseShowCount
 * returns the value before decrementing, so a count of 1 yields 1 and leaves 0.
 */
data class IAMMessage(
    var id: String? = null,
    var communicationId: Int? = null,
    var layout: MessageType? = null,
    var title: String? = null,
    var description: String? = null,
    var image: String? = null,
    var backgroundImage: String? = null,
    var primaryButtonLabel: String? = null,
    var primaryButtonOnClick: String? = null,
    var secondaryButtonLabel: String? = null,
    var secondaryButtonOnClick: String? = null,
    var couponCode: String? = null,
    var showCount: Int = 0,
    var theme: Any?,
    var endDate: Date? = null,
    var whenAndWhereConditions: WhenAndWhereConditions? = WhenAndWhereConditions(),
    var html: String? = null,
    val config: Configuration? = Configuration(),
) {

    // Returns the count before it was decremented.
    fun decreaseShowCount(): Int = showCount--

    override fun toString(): String {
        // Serialises every field with a new Gson instance per call, so the text is JSON rather
        // than the default data-class form.
        return Gson().toJson(this)
    }

}
