/*
 * Builds an in-app message overlay: a ComposeView added over the activity's content that hosts a
 * ViewportWebView and places it by the message's Configuration. The web view's MraidListener
 * drives what happens next. Load and error reports go to the callbacks, and a Configuration update
 * is written to Compose state, so the layout recomposes. Close, unload, HTML error and an overlay
 * tap all go through one finish function. That function acts only once: it removes the view,
 * destroys the web view and reports a dismissal only when asked to.
 */
package sdk.main.core.inappmessaging.display

import android.app.Activity
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import sdk.main.core.inappmessaging.display.internal.Logging
import sdk.main.core.inappmessaging.display.mraid.MraidCommands
import sdk.main.core.inappmessaging.display.mraid.MraidListener
import sdk.main.core.inappmessaging.display.mraid.ViewportHtmlCallbacks
import sdk.main.core.inappmessaging.display.mraid.ViewportWebView
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Shows the message's HTML in a ViewportWebView over the activity's content, placed by the
 * message's Configuration (and by later ones the creative sets). Closing removes the view and
 * destroys the web view.
 */
fun viewportHtml(activity: Activity, message: IAMMessage, callbacks: ViewportHtmlCallbacks) {
    val html = message.html
    // Checked before any view is built, so a bad message reports failure and leaves the activity
    // untouched.
    if (html == null || message.config == null)
        return callbacks.onViewFailed(MraidErrors.InvalidData, "Message ${message.id} has no html or config")
    // Without the bridge the creative could never close itself.
    if (!html.contains(MraidCommands.MRAID_MINIFIED_FILE_NAME))
        return callbacks.onViewFailed(MraidErrors.MraidJSNotFoundInHtml, "Message ${message.id}")
    // With no content root, no overlay is shown and no callback is made.
    val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
    val webView = ViewportWebView(activity, message)
    // Writing this state from onConfigurationUpdated recomposes Viewport with the new placement.
    val configuration = mutableStateOf(webView.currentConfiguration)
    val view = ComposeView(activity)
    // Guards finish, so close, unload, error and overlay tap between them remove the view and call
    // onDismiss at most once.
    var shown = true
    // dismissed decides whether onDismiss fires; an HTML error, or an unload without a close
    // event, finishes without it.
    val finish = { dismissed: Boolean ->
        if (shown) {
            shown = false
            root.removeView(view)
            webView.destroy()
            if (dismissed) callbacks.onDismiss()
        }
    }
    webView.mraidListener = object : MraidListener {
        override fun onInitFinished() {}
        override fun onClose() = finish(true)
        override fun onStartLoadingHtml() {}
        override fun onHtmlLoaded() {
            // A load that completes after closing is not reported.
            if (shown) callbacks.onWebViewLoaded()
        }

        override fun onHtmlError(errorCode: Int?, message: String?) {
            // The failure is reported while shown is still true. finish(false) then removes the
            // view without calling onDismiss.
            if (shown) callbacks.onViewFailed(MraidErrors.HtmlNotLoaded, message)
            finish(false)
        }

        override fun onJSConsole(consoleMessage: ConsoleMessage?): Boolean {
            Logging.logd("MRAID-console", "${consoleMessage?.message()}")
            // Returning true marks the console message as handled.
            return true
        }

        override fun onClicked(url: String?) = callbacks.onClicked(url)
        override fun onUnload(shouldSendCloseEvent: Boolean) = finish(shouldSendCloseEvent)
        override fun onConfigurationUpdated(newConfig: Configuration) {
            configuration.value = newConfig
        }

        override fun onInjectJavaScript(uri: String) {}
    }
    // A ComposeView needs lifecycle and saved-state owners in its view tree, which a plain
    // Activity (or a ComponentActivity without setContentView) does not put there.
    if (root.findViewTreeLifecycleOwner() == null) {
        // A ComponentActivity serves as its own owner; any other Activity gets a new HostOwner.
        val owner: SavedStateRegistryOwner = activity as? ComponentActivity ?: HostOwner()
        view.setViewTreeLifecycleOwner(owner)
        view.setViewTreeSavedStateRegistryOwner(owner)
    }
    view.setContent {
        // Posted to the view's queue, so the view is removed after the current pointer event has
        // been handled rather than during it.
        Viewport(activity, webView, configuration.value) { view.post { finish(true) } }
    }
    // Added last, so it lies above the existing content and fills the root.
    root.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

@Composable
private fun Viewport(activity: Activity, webView: ViewportWebView, configuration: Configuration, onDismiss: () -> Unit) {
    val metrics = activity.resources.displayMetrics
    val windowWidth = Dimension(LocalConfiguration.current.screenWidthDp.toFloat(), UnitType.DP)
    // getFinalViewportMetric receives the window width in dp and the display metrics; a null
    // result falls back to a default ViewportMetrics.
    val metric = configuration.getFinalViewportMetric(windowWidth, metrics) ?: ViewportMetrics()
    val overlay = configuration.overlay
    Box(Modifier.fillMaxSize()) {
        // A sibling under the web view, so only taps outside the web view reach it; it also keeps
        // them from the activity below.
        if (overlay != null) {
            // The opacity replaces the parsed color's alpha. parseColor throws
            // IllegalArgumentException on a color string it cannot read.
            val color = Color(android.graphics.Color.parseColor(overlay.getColor())).copy(alpha = overlay.getOpacity())
            Box(Modifier.fillMaxSize().drawBehind { drawRect(color) }.pointerInput(overlay) {
                awaitPointerEventScope {
                    // The loop waits on every pointer event and consumes none. Only a release on a
                    // dismissible overlay calls onDismiss.
                    while (true) if (awaitPointerEvent().type == PointerEventType.Release && overlay.isDismissible) onDismiss()
                }
            })
        }
        Box(Modifier.fillMaxSize().safeInsetsPadding(activity, metrics)) {
            // No position means centered. Margins absent from the metric are 0 dp; top and bottom
            // convert with isWidth = false, start and end with the default.
            var placement = Modifier.align((configuration.position ?: ViewportPosition.CENTER).alignment).padding(
                start = metric.start?.toDp(metrics) ?: 0.dp,
                top = metric.top?.toDp(metrics, isWidth = false) ?: 0.dp,
                end = metric.end?.toDp(metrics) ?: 0.dp,
                bottom = metric.bottom?.toDp(metrics, isWidth = false) ?: 0.dp,
            )
            // A width or height absent from the metric leaves that side unconstrained by it.
            metric.width?.let { placement = placement.width(it.toDp(metrics)) }
            metric.height?.let { placement = placement.height(it.toDp(metrics, isWidth = false)) }
            // The factory returns the existing webView, so the listener set above stays attached.
            AndroidView(factory = { webView }, modifier = placement)
        }
    }
}

/**
 * Owners for hosts that have none: resumed for as long as the view lives.
 */
private class HostOwner : SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val controller = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry get() = controller.savedStateRegistry

    init {
        // Restored with no saved state before the lifecycle moves, because the controller accepts
        // a restore only early in the lifecycle.
        controller.performRestore(null)
        // Set straight to RESUMED, so the Compose content runs as it would on an active screen.
        registry.currentState = Lifecycle.State.RESUMED
    }
}
