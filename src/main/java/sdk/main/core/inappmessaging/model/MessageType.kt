package sdk.main.core.inappmessaging.model

/**
 * Layout of an in-app message; Gson reads it by name, and an unknown name reads as null.
 */
enum class MessageType { HTML, UNSUPPORTED }
