package sdk.main.core.inappmessaging.model

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Layout of an in-app message; Gson reads it by name, an unknown name reads as UNSUPPORTED and a
 * missing one as null.
 */
@JsonAdapter(MessageType.ByName::class)
enum class MessageType {
    HTML, UNSUPPORTED;

    class ByName : TypeAdapter<MessageType>() {
        override fun write(writer: JsonWriter, value: MessageType) {
            writer.value(value.name)
        }

        /**
         * The match is exact and case-sensitive, so "html" reads as UNSUPPORTED. A number token
         * such as 1 does too.
         */
        override fun read(reader: JsonReader) = reader.nextString().let { name -> entries.find { it.name == name } ?: UNSUPPORTED }
    }
}
