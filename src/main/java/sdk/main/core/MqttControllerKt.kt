package sdk.main.core

import android.util.Base64

// Interprets the Base64-decoded bytes as a big-endian number.
internal val String.toAppId: Long get() {
    // Only the last 8 bytes survive the shifts; for example, bytes 01 02 give 258.
    val postIdBytes = Base64.decode(this, Base64.DEFAULT)
    var result = 0L
    for (byte in postIdBytes) {
        result = (result shl 8) + (byte.toInt() and 0xFF)
    }
    return result
}
