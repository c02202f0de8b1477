package sdk.main.core.inappmessaging.display.mraid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

import ir.intrack.android.sdk.R

import java.util.Locale

import sdk.main.core.inappmessaging.display.Configuration
import sdk.main.core.inappmessaging.display.internal.Logging
import sdk.main.core.inappmessaging.display.mraid.utils.ViewUtil
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Built on a MutableContextWrapper around the activity's base context so destroy can later swap
 * that base for the application context.
 */
@SuppressLint("ViewConstructor")
class ViewportWebView(
    val activity: Activity,
    message: IAMMessage
) : WebView(MutableContextWrapper(activity.baseContext)), ViewTreeObserver.OnGlobalLayoutListener,
    ViewTreeObserver.OnScrollChangedListener {

    /**
     * Runs on the activity's main looper; drives the repeating position check and the deferred
     * destroy.
     */
    private val handler: Handler =
        Handler(activity.mainLooper)
    /**
     * Passed to webViewFinishedLoading; this class never reassigns it.
     */
    private var initialMraidState = MraidState.Default
    private var isMRAIDEnabled = false
    private var implementation: MRAIDImplementation? = null
    /**
     * Makes the first-page injection in onPageFinished run only once even if the page finishes
     * again.
     */
    private var firstPageFinished = false
    /**
     * Lets a check that is already running stop rescheduling after stopChecking.
     */
    private var checkPaused = false
    /**
     * Starts at construction time, so a check within 200 ms of construction is skipped.
     */
    private var timeOfLastCheckPosition = System.currentTimeMillis()
    /**
     * Baseline used by isConfigurationChanged and revertConfiguration and injected into the page
     * on first load.
     */
    private val defaultConfiguration : Configuration
    /**
     * Assigned in init; afterwards only replaced through setConfiguration, which also notifies the
     * listener.
     */
    lateinit var currentConfiguration : Configuration
        private set
    private var mWebChromeClient: WebChromeClient? = null
    var mraidListener: MraidListener? = null
        set(value) {
            // The chrome client keeps the listener it was built with, so it is built again.
            field = value
            mWebChromeClient = WebChromeClient(value)
            setWebChromeClient(mWebChromeClient)
        }
    /**
     * Once set, shouldOverrideUrlLoading returns false without dispatching or opening anything.
     */
    private var isDestroyTriggered = false
    /**
     * Copy of the constructor's message, injected into the page by setMessage.
     */
    private val message : IAMMessage

    /**
     * Reschedules itself every 1000 ms until checkPaused is set; startChecking removes any pending
     * copy first, so only one chain runs.
     */
    private val checkRunnable: Runnable = object : Runnable {
        override fun run() {
            if (checkPaused) return
            checkPosition()
            handler.postDelayed(this, CHECK_POSITION_TIME_INTERVAL.toLong())
        }
    }

    /**
     * Enabled from creation, so while registered every back press is consumed and sent to the page
     * as an MRAID close command; removed in destroy.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            injectJavaScript(MraidCommands.close())
        }
    }

    /**
     * setup runs before loading so settings and clients apply to the load; onInitFinished is
     * posted, so it runs after the constructor returns and the caller has had a chance to assign
     * mraidListener.
     */
    init {
        setup()
        Handler(activity.mainLooper).post {
            mraidListener?.onInitFinished()
        }
        // A null html or config throws NullPointerException out of the constructor.
        val html : String = message.html!!

        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        // mraidListener is still null here, so this call sends no onConfigurationUpdated.
        setConfiguration(message.config!!)
        defaultConfiguration = message.config.copy()
        this.message = message.copy()
    }

    fun setConfiguration(configuration : Configuration){
        currentConfiguration = configuration
        mraidListener?.onConfigurationUpdated(configuration)
    }

    /**
     * Compares through Configuration.isEqual, not equals.
     */
    fun isConfigurationChanged():Boolean{
        return !currentConfiguration.isEqual(defaultConfiguration)
    }

    /**
     * Notifies the listener with the baseline; no script is injected into the page here.
     */
    fun revertConfiguration() {
        setConfiguration(defaultConfiguration)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupSettings() {

        // Make sure we can have the scripts run
        this.settings.javaScriptEnabled = true

        // We need to allow popups like "window.open" so the javascript can create other webviews
        this.settings.javaScriptCanOpenWindowsAutomatically = true

        // Tell webview we will be hiding the default javascript controls
        this.settings.builtInZoomControls = false

        // Prevent the Webview from resizing bigger than the View size
        this.settings.loadWithOverviewMode = true
        this.settings.loadsImagesAutomatically = true
        this.settings.setSupportZoom(false)
        this.settings.useWideViewPort = false
        this.settings.mediaPlaybackRequiresUserGesture = true
        // Lets HTTP resources load inside an HTTPS page.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // Attempt to update the WebView to be secure with new Android security policies.
        this.settings.allowFileAccess = false
        this.settings.setAllowContentAccess(false)
        this.settings.setAllowFileAccessFromFileURLs(false)
        this.settings.setAllowUniversalAccessFromFileURLs(false)

        // Cookie setup failure is only logged; loading continues.
        val cm : CookieManager? = CookieManager.getInstance()
        if (cm != null) {
            cm.setAcceptThirdPartyCookies(this, true)
        } else {
            Logging.logd("Failed to set Webview to accept 3rd party cookie")
        }

        // Hidden scrollbars and a transparent background let only the page content show.
        this.setHorizontalScrollbarOverlay(false)
        this.isHorizontalScrollBarEnabled = false
        this.setVerticalScrollbarOverlay(false)
        this.isVerticalScrollBarEnabled = false
        setBackgroundColor(Color.TRANSPARENT)
        scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setup() {
        setupSettings()
        // Created before the clients, which call into it from page callbacks.
        implementation = MRAIDImplementation(this)
        // create a new webchrome client.
        mWebChromeClient = WebChromeClient(mraidListener)
        setWebChromeClient(mWebChromeClient)
        setWebViewClient(AdWebViewClient())

        // Back handling is only registered for AppCompatActivity hosts.
        if (activity is AppCompatActivity) {
            activity.onBackPressedDispatcher.addCallback(onBackPressedCallback)
        }
    }

    /**
     * Rotation triggers a position check, still subject to the MRAID-enabled gate and the 200 ms
     * throttle.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        checkPosition()
    }

    /**
     * Opens the URL in an external activity as a new task; any failure, such as no activity able
     * to handle it, is swallowed.
     */
    fun fireAdClicked(url: String?) {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(i)
        } catch (e: Exception) {
        }
    }

    fun unload() {
        implementation?.unload(null)
    }

    /**
     * Ordering: the flag goes first so late URL loads are ignored, then the view is detached and
     * its context pointed at the application context so it stops holding the activity, then the
     * chrome client and implementation are torn down.
     */
    override fun destroy() {
        isDestroyTriggered = true
        onBackPressedCallback.remove()
        // The cast below holds because the constructor always wraps the context in a
        // MutableContextWrapper.
        ViewUtil.removeChildFromParent(this)
        // Restore original MutableContextWrapper's base context
        val context = this.context
        (context as MutableContextWrapper).baseContext =
            context.applicationContext
        // Stop chrome client
        if (mWebChromeClient != null) {
            mWebChromeClient!!.onHideCustomView()
            mWebChromeClient = null
            this.webChromeClient = null
        }
        if (implementation != null) implementation!!.destroy()
        // The real WebView destroy runs 300 ms later on the handler; an IllegalArgumentException
        // from it is logged.
        handler.postDelayed({
            try {
                super.destroy()
            } catch (e: IllegalArgumentException) {
                Logging.loge(context.resources.getString(R.string.apn_webview_failed_to_destroy) + e)
            }
        }, 300)
        removeAllViews()
        stopChecking()
    }

    /**
     * Idempotent; if the first page already finished, loading is reported and checking starts now,
     * otherwise onPageFinished does both.
     */
    fun fireMRAIDEnabled() {
        if (isMRAIDEnabled) return
        isMRAIDEnabled = true
        if (firstPageFinished) {
            if (implementation != null) implementation!!.webViewFinishedLoading(this, initialMraidState)
            startChecking()
        }
    }

    /**
     * Exposure is visible area over full area times 100, e.g. a 1000x500 view with a 1000x250
     * visible rect gives 250000 / 500000 * 100 = 50.0.
     */
    fun checkPosition() {
        if (!isMRAIDEnabled) return
        if (tooManyCheckPositionRequests()) return
        val viewRect: Rect = Rect()
        val visibleCurrentView = getGlobalVisibleRect(viewRect)

        // Get visible current view rectangle area
        val currentVisibleViewArea = (viewRect.height() * viewRect.width()).toDouble()

        // Get current view area
        val currentViewArea = (height * width).toDouble()

        // Calculate the visible current view percentage according to the display size of the
        // current view
        val exposedPercentage = currentVisibleViewArea / currentViewArea * 100
        // The reference position and size
        if (implementation != null) {
            // The position reported on every check comes from currentConfiguration, not from the
            // view's measured bounds.
            implementation!!.setCurrentPosition(currentConfiguration)
            implementation!!.checkOrientationChange()
            // When no part of the view is visible, exposure 0.0 is sent with no rect.
            if (visibleCurrentView) {
                // Overwrites viewRect with view-relative coordinates for the event; the percentage
                // was already computed from the global rect.
                getLocalVisibleRect(viewRect)
                implementation!!.fireExposureChangeEvent(exposedPercentage, viewRect)
            } else {
                implementation!!.fireExposureChangeEvent(0.0, null)
            }
        }
        // Updated whenever the throttle lets a check through, even if implementation is null.
        timeOfLastCheckPosition = System.currentTimeMillis()
    }

    // To avoid checkPosition too much, we add this check
    private fun tooManyCheckPositionRequests() : Boolean {
        val deltaT = System.currentTimeMillis() - timeOfLastCheckPosition
        return deltaT < MIN_MS_BETWEEN_CHECK_POSITION
    }

    private inner class AdWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (isDestroyTriggered) return false
            // Handle links both by launching native UI and tracking event
            Logging.logd("MRAID-toNative", "Loading URL: $url")
            // javascript: URLs are left to the WebView.
            if (url.startsWith("javascript:")) return false
            if (url.startsWith("mraid://")) {
                val uri = Uri.parse(url)
                val functionName = uri.host

                // Give first a chance to send "enable" even if mraid is not enabled yet...
                if (isMRAIDEnabled || "enable" == functionName || "open" == functionName) {
                    implementation?.dispatchMraidCall(url)
                }
                return true
            }
            // Every other URL is opened externally and never loads in this view.
            fireAdClicked(url)
            return true
        }

        /**
         * On the first finish only: inject pageFinished, report loading and start checking if
         * MRAID is already enabled, then inject environment, message and default configuration;
         * onHtmlLoaded fires on every finish.
         */
        override fun onPageFinished(view: WebView, url: String) {
            Logging.logd("WebView finished loading: $url")
            super.onPageFinished(view, url)
            if (!firstPageFinished) {
                injectJavaScript(MraidCommands.pageFinished())
                if (isMRAIDEnabled) {
                    if (implementation != null) implementation!!.webViewFinishedLoading(this@ViewportWebView, initialMraidState)
                    startChecking()
                }
                firstPageFinished = true

                setMraidEnvironment()
                setMessage()
                setDefaultMraidConfiguration()
            }
            // Let the listener know that the ad has loaded
            if (mraidListener != null) {
                mraidListener!!.onHtmlLoaded()
            }
        }

        /**
         * Returning true tells the framework the app handled the dead renderer, so the app process
         * is not killed; didCrash needs API 26.
         */
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail): Boolean {
            Logging.loge("WebView onRenderProcessGone: $detail")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (detail.didCrash()) Logging.loge("WebView crashed: $detail")
            }
            view?.destroy()
            return true
        }

        /**
         * For an http(s) resource matching the URL of the current hit-test result, loading is
         * stopped when that result is an anchor; any other resource loads normally.
         */
        override fun onLoadResource(view: WebView, url: String) {
            Logging.logd("WebView onLoadResource: $url")
            if (mraidListener != null) mraidListener!!.onStartLoadingHtml()
            if (url.startsWith("http")) {
                val result: HitTestResult
                try {
                    result = this@ViewportWebView.hitTestResult
                    if (result.extra == null || result.extra != url) return
                } catch (e: NullPointerException) {
                    return
                }
                when (result.type) {
                    HitTestResult.ANCHOR_TYPE, HitTestResult.SRC_ANCHOR_TYPE -> view.stopLoading()
                }
            }
        }

        /**
         * Any request whose URL contains mraid.min.js, case-insensitively, is answered from app
         * assets; if opening the asset fails it is logged and the request proceeds normally.
         */
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            Logging.logd("WebView shouldInterceptRequest: ${request.requestHeaders}")
            try {
                if(request.url.toString().lowercase(Locale.getDefault()).contains("mraid.min.js".lowercase(Locale.getDefault()))) {
                    return WebResourceResponse("text/javascript", "UTF-8",
                        activity.assets.open("mraid.min.js"))
                }
            }catch (e:Exception){
                Logging.loge("", e)
            }
            return super.shouldInterceptRequest(view, request)
        }

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingURL: String
        ) {
            // The error is sent to the listener as "failingURL -- description".
            if (mraidListener != null) mraidListener!!.onHtmlError(errorCode, "$failingURL -- $description")
            Logging.logi(context.resources.getString(R.string.webview_received_error, errorCode, description, failingURL))
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every SSL error cancels the load; it is never allowed to proceed.
            handler.cancel()
            try {
                Logging.logi(context.resources.getString(R.string.webclient_error, error.primaryError, error.toString()))
            } catch (npe: NullPointerException) {
            }

        }
    }

    // Checking position
    private fun startChecking() {
        // Removing pending callbacks before posting keeps repeated calls from stacking check
        // chains.
        checkPaused = false
        handler.removeCallbacks(checkRunnable)
        handler.post(checkRunnable)
    }

    private fun stopChecking() {
        checkPaused = true
        handler.removeCallbacks(checkRunnable)
    }

    override fun onDetachedFromWindow() {
        removeViewTreeObserverListeners()
        super.onDetachedFromWindow()
    }

    private fun removeViewTreeObserverListeners() {
        val viewTreeObserver = viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnScrollChangedListener(this)
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupViewTreeObserver()
    }

    /**
     * Removing before adding keeps a reattached view from registering its listeners twice.
     */
    private fun setupViewTreeObserver() {
        val viewTreeObserver = viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnScrollChangedListener(this)
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            viewTreeObserver.addOnScrollChangedListener(this)
            viewTreeObserver.addOnGlobalLayoutListener(this)
        }
    }

    override fun onGlobalLayout() {
        checkPosition()
    }

    override fun onScrollChanged() {
        checkPosition()
    }

    override fun scrollTo(x: Int, y: Int) {
        // stop MRAID creative from scrolling the webview
    }

    /**
     * Executes JavaScript on this web view.
     *
     * @param uri The JavaScript to be executed
     */
    fun injectJavaScript(uri: String) {
        // The listener sees each script before it runs; results are discarded and exceptions are
        // logged rather than thrown.
        try {
            if (mraidListener != null) mraidListener!!.onInjectJavaScript(uri)
            this.evaluateJavascript(
                uri,
                null
            )
    } catch (e: Exception) {
        Logging.loge("InAppWebView.injectJavaScript -- Caught EXCEPTION:$e")
    }
    }

    /**
     * injectJavaScript catches its own errors, so this catch covers building the command.
     */
    private fun setMessage(){
        try {
            injectJavaScript(MraidCommands.setMessage(this.message))
        }catch (e:Exception){
           Logging.loge(e.toString())
        }
    }

    private fun setMraidEnvironment() {
        try {
            injectJavaScript(MraidCommands.setEnvironment(MraidEnvironment()))
        } catch (e: Exception) {
            Logging.loge(e.toString())
        }
    }

    private fun setDefaultMraidConfiguration(){
        try {
            injectJavaScript(MraidCommands.setConfiguration(defaultConfiguration))
        }catch (e:Exception){
            Logging.loge(e.toString())
        }
    }

    /**
     * A null orientation maps to Unspecified; nothing changes once the activity is finishing.
     */
    fun setOrientationProperties(orientation: Orientation?) {
        if(activity.isFinishing) return
        activity.requestedOrientation = (orientation ?: Orientation.Unspecified).androidOrientation
    }

    companion object {
        // Time between a position check and the next one {ms}
        private const val CHECK_POSITION_TIME_INTERVAL = 1000

        // Allow to bunch checkPosition requests so that there's a decent delay between each of them
        private const val MIN_MS_BETWEEN_CHECK_POSITION = 200
    }
}
