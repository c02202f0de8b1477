package sdk.main.core

import java.util.Calendar
import java.util.Date

// Returns the current time plus 28 days.
internal fun Date.getAfterTTL() : Date {
    // The receiver date is ignored; the result is always based on the current time.
    val expDate = Calendar.getInstance()
    expDate.time = Date()
    expDate.add(Calendar.DATE, 28)
    return expDate.time
}
