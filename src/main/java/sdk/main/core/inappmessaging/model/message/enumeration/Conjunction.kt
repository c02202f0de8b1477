/*
 * Declares two ways of joining conditions, AND and OR; no logic is attached here.
 */
package sdk.main.core.inappmessaging.model.message.enumeration

enum class Conjunction { AND, OR }
