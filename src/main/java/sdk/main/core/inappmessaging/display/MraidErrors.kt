/*
 * Failure reasons for an HTML message view, each mapped to one listener error.
 */
package sdk.main.core.inappmessaging.display

enum class MraidErrors {
    HtmlNotLoaded,
    MraidJSNotFoundInHtml,
    InvalidData;
}
