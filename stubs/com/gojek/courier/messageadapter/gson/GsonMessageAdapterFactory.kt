// Stand-in for the courier MQTT library over Paho: payload bytes to the element type, with Gson.
package com.gojek.courier.messageadapter.gson

import com.gojek.courier.Message
import com.google.gson.Gson
import java.lang.reflect.Type

class GsonMessageAdapterFactory(private val gson: Gson = Gson()) {
    fun fromMessage(message: Message, type: Type): Any = gson.fromJson(String((message as Message.Bytes).value), type)
}
