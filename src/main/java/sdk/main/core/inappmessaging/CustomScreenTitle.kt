/*
 * Exposes an optional screen title that an implementer may supply, or null.
 */
package sdk.main.core.inappmessaging

interface CustomScreenTitle {
    val customScreenTitle: String?
}
