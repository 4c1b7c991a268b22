/*
 * Hosts a full-screen WebView board page and links it to native Android services: runtime
 * permissions, crash-report context and text-to-speech. onCreate picks the page URL from the
 * intent or the orientation, configures the WebView, then loads the page with a cache mode chosen
 * from network state. Camera, microphone and location requests from the page go through pending
 * fields, and onRequestPermissionsResult settles them later. Page JavaScript calls a bridge object
 * that sends text to a TextToSpeech engine. The engine holds transient audio focus while an
 * utterance plays. If the renderer process dies, a new WebView replaces the old one in the same
 * slot and reloads.
 */
package cn.valririo.www.showScreen

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import com.tencent.bugly.crashreport.CrashReport

import java.util.ArrayDeque
import java.util.Locale

/**
 * Subclasses can hook page completion through onPageFinished and addLog; webview is protected so
 * they can reach the current instance, which is replaced after a renderer crash.
 */
open class ShowScreenActivityPie : BaseActivity() {
    protected lateinit var webview: WebView
    private lateinit var loading_rl: RelativeLayout
    private lateinit var url: String
    private lateinit var settings: WebSettings

    /**
     * Created by initNativeTextToSpeech; becomes usable only once the init callback sets
     * textToSpeechReady.
     */
    var textToSpeech: TextToSpeech? = null
    private var textToSpeechReady = false
    /**
     * Set when engine init or language setup fails, so the next speak request or audio setup
     * retries init instead of waiting forever.
     */
    private var textToSpeechInitFailed = false
    /**
     * Holds at most one text, the latest one requested before the engine was ready; older waiting
     * texts are dropped.
     */
    private val pendingSpeechTexts = ArrayDeque<String>()
    private val speechBridge = KdsSpeechBridge()
    private var audioManager: AudioManager? = null
    /**
     * Typed Any? and cast back to AudioFocusRequest only on API 26+; built on first focus request
     * and reused for abandoning focus.
     */
    private var audioFocusRequest: Any? = null
    private var hasAudioFocus = false
    /**
     * A page permission request that is waiting on a system permission dialog; only one is kept at
     * a time.
     */
    private var pendingPermissionRequest: PermissionRequest? = null
    private var pendingGeolocationOrigin: String? = null
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    /**
     * True while a system permission dialog started here is open; further permission requests are
     * skipped until onRequestPermissionsResult clears it.
     */
    private var requestingH5Permissions = false
    /**
     * Focus changes are only recorded as crash-report data; playback is not paused or ducked here.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        putBuglyUserData("kds_audio_focus", focusChange.toString())
    }

    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_screen_pie)

        webview = findViewById(R.id.webview)
        loading_rl = findViewById(R.id.loading_rl)
        // Must run before the lines below, because url is lateinit and configureWebView, the crash
        // report and loadCurrentUrl all read it.
        updateUrl()

        println("webview..." + webview)
        println("ShowScreenActivityPie url..." + url)

        applyTvKdsBoardKeepScreenOn()
        configureWebView(url)
        // Startup permissions are requested before the first load, so a page that asks for camera
        // or location soon after load may already find them granted.
        requestKdsStartupPermissions()
        loadCurrentUrl()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(currentUrl: String) {
        // Layer type and crash context are set before any settings, so the crash report records
        // the layer actually in use.
        applyKdsBoardWebViewCompat(currentUrl)
        // These interface names are removed on every configure call, including on a WebView
        // rebuilt after a renderer crash.
        webview.removeJavascriptInterface("searchBoxJavaBridge_")
        webview.removeJavascriptInterface("accessibility")
        webview.removeJavascriptInterface("accessibilityTraversal")

        // Settings are cached in a field because loadCurrentUrl later changes the cache mode on
        // the same object.
        settings = webview.settings
        settings.setSupportZoom(true)
        settings.setUseWideViewPort(true)
        settings.setLoadWithOverviewMode(true)
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.setSupportZoom(true)
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setGeolocationEnabled(true)
        settings.allowFileAccess = true
        // The file access flags and app cache set here are reset to false by
        // applyKdsBoardWebSettingsCompat below, so the later call decides the final values.
        settings.allowFileAccessFromFileURLs = true
        settings.setAppCacheEnabled(true)
        settings.setAppCacheMaxSize((32 * 1024 * 1024).toLong())
        settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        settings.mediaPlaybackRequiresUserGesture = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        applyKdsBoardWebSettingsCompat()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }
        // On API 26+ the renderer is kept at important priority even when the WebView is not
        // visible (false), so the board keeps rendering in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isTvKdsBoardFlavor()) {
            webview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }
        // Adds the speech bridge before the clients are attached and before any URL is loaded, so
        // page scripts can find the bridge name on first load.
        setupKdsBoardAudioCompat()

        webview.webChromeClient = createWebChromeClient()
        webview.webViewClient = createWebViewClient()
    }

    private fun createWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                handleGeolocationPermission(origin, callback)
            }

            /**
             * Each request is granted, denied or parked as pending by handleWebPermissionRequest.
             */
            override fun onPermissionRequest(request: PermissionRequest) {
                handleWebPermissionRequest(request)
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // Clears the pending slot only when it holds this exact request, so a later
                // request stored in its place is left alone.
                if (pendingPermissionRequest === request) {
                    pendingPermissionRequest = null
                }
                super.onPermissionRequestCanceled(request)
            }

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                Log.d("互动屏 222", "${cm.message()} -- From line ${cm.lineNumber()} of ${cm.sourceId()}")
                // Returning true marks the message as handled; it is only logged here.
                return true
            }

            override fun onReachedMaxAppCacheSize(
                spaceNeeded: Long,
                totalUsedQuota: Long,
                quotaUpdater: WebStorage.QuotaUpdater
            ) {
                // Asks for double the needed size each time; for example spaceNeeded of 5 MB sets
                // the quota to 10 MB.
                quotaUpdater.updateQuota(spaceNeeded * 2)
            }
        }
    }

    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                println("url..." + url)
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                reportKdsBoardCrashContext(url)
                // The loading overlay hides only when a page finishes; after a renderer crash it
                // is shown again until the new WebView finishes loading.
                loading_rl.visibility = View.GONE
                this@ShowScreenActivityPie.onPageFinished()
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                reportKdsBoardCrashContext(url)
            }

            /**
             * On API 26+ the crash is reported and the view replaced, and true tells the system
             * the app handled it so the process is not killed; older versions fall back to the
             * default.
             */
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    reportKdsBoardRendererGone(detail)
                    recreateWebViewAfterRendererGone(view)
                    return true
                }
                return super.onRenderProcessGone(view, detail)
            }
        }
    }

    private fun loadCurrentUrl() {
        // With a usable network the page always comes fresh; without one, cached copies are served
        // first so the board can still show something offline.
        if (isInternetAvailable(this)) {
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
        } else {
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        webview.loadUrl(url)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result for this code ends the in-flight flag first, so the resolve calls below and
        // any later request can proceed; both pending slots are settled with the current grant
        // state.
        if (requestCode == REQUEST_H5_PERMISSIONS) {
            requestingH5Permissions = false
            resolvePendingWebPermissionRequest()
            resolvePendingGeolocationPermission()
        }
    }

    /**
     * Empty hook run after each page load; subclasses may override it.
     */
    open fun onPageFinished() {
    }

    fun onTitleLeftClick(view: View?) {
        go2Next()
    }

    private fun go2Next() {
    }

    override fun onResume() {
        super.onResume()
        // The guard covers lifecycle calls that arrive before onCreate has assigned webview.
        if (this::webview.isInitialized) {
            webview.onResume()
        }
    }

    override fun onPause() {
        if (this::webview.isInitialized) {
            webview.onPause()
        }
        // Stops any utterance and drops queued text so speech does not continue while the activity
        // is paused.
        stopNativeSpeech()
        super.onPause()
    }

    @SuppressLint("RestrictedApi")
    override fun onDestroy() {
        // Tear-down order: drop the bridge, stop loading, detach clients, remove from the parent,
        // then destroy, so no callback reaches this activity after destroy.
        if (this::webview.isInitialized) {
            if (isTvKdsBoardFlavor()) {
                webview.removeJavascriptInterface(KDS_SPEECH_BRIDGE_NAME)
            }
            webview.stopLoading()
            webview.webChromeClient = null
            webview.webViewClient = WebViewClient()
            (webview.parent as? ViewGroup)?.removeView(webview)
            webview.removeAllViews()
            webview.destroy()
        }
        // Audio is released after the WebView is gone, so the bridge can no longer start new
        // speech while TextToSpeech shuts down.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        releaseKdsBoardAudioCompat()
        super.onDestroy()
    }

    open fun addLog(log: String) {
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is swallowed so the screen can't be left
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun applyTvKdsBoardKeepScreenOn() {
        if (isTvKdsBoardFlavor()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun requestKdsStartupPermissions() {
        if (isTvKdsBoardFlavor()) {
            requestMissingRuntimePermissions(TV_KDS_BOARD_STARTUP_PERMISSIONS)
        }
    }

    private fun applyKdsBoardWebSettingsCompat() {
        if (!isTvKdsBoardFlavor()) {
            return
        }

        // Runs after configureWebView has turned these on, so file access and app cache end up
        // disabled for the board.
        settings.allowFileAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.setAppCacheEnabled(false)
    }

    private fun applyKdsBoardWebViewCompat(currentUrl: String) {
        if (isTvKdsBoardFlavor()) {
            // The board always uses the default layer type; otherwise only a software layer is
            // switched back to default.
            webview.setLayerType(View.LAYER_TYPE_NONE, null)
            reportKdsBoardCrashContext(currentUrl)
        } else if (webview.layerType == View.LAYER_TYPE_SOFTWARE) {
            webview.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }

    private fun recreateWebViewAfterRendererGone(crashedWebView: WebView) {
        // Pending page permission requests belong to the crashed renderer, so they are denied or
        // dropped before the view is replaced.
        pendingPermissionRequest?.deny()
        pendingPermissionRequest = null
        pendingGeolocationOrigin = null
        pendingGeolocationCallback = null

        val parent = crashedWebView.parent as? ViewGroup ?: return
        // indexOfChild gives -1 when the view is not a child; that case inserts at 0, so a crash
        // in an unexpected state still adds the new view.
        val index = parent.indexOfChild(crashedWebView).takeIf { it >= 0 } ?: 0
        val layoutParams = crashedWebView.layoutParams
        parent.removeView(crashedWebView)
        // destroy on a WebView whose renderer has died may throw; the error is logged and the
        // rebuild continues.
        try {
            crashedWebView.destroy()
        } catch (e: Exception) {
            Log.w("ShowScreenActivityPie", "destroy crashed WebView failed", e)
        }

        // Reuses the old id and layout params so the layout and findViewById calls see the new
        // view in the same place as the old one.
        val newWebView = WebView(this).apply {
            id = R.id.webview
            setLayoutParams(layoutParams)
        }
        parent.addView(newWebView, index)
        webview = newWebView
        loading_rl.visibility = View.VISIBLE
        configureWebView(url)
        // The reload waits 1 second and is skipped if the activity is finishing or destroyed by
        // then, so no load starts on a dead screen.
        webview.postDelayed({
            if (!isFinishing && !isActivityDestroyed()) {
                loadCurrentUrl()
            }
        }, 1000L)
    }

    private fun reportKdsBoardRendererGone(detail: RenderProcessGoneDetail) {
        // Renderer details are read from RenderProcessGoneDetail methods that exist only on API
        // 26+, hence the version check.
        if (!isTvKdsBoardFlavor() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        putBuglyUserData("webview_render_gone", "true")
        putBuglyUserData("webview_render_crash", detail.didCrash().toString())
        putBuglyUserData("webview_render_priority", detail.rendererPriorityAtExit().toString())
        // Falls back to the configured url when the WebView no longer reports one.
        reportKdsBoardCrashContext(webview.url ?: url)
    }

    /**
     * Each key is overwritten on every call, so a crash report carries the context from the most
     * recent page load or history change.
     */
    private fun reportKdsBoardCrashContext(currentUrl: String) {
        if (!isTvKdsBoardFlavor()) {
            return
        }
        val webViewPackage = getWebViewPackageInfo()
        putBuglyUserData("h5_scene", "tVKdsBoard")
        putBuglyUserData("h5_url", currentUrl)
        putBuglyUserData("app_flavor", "tVKdsBoard")
        putBuglyUserData("app_package", packageName)
        putBuglyUserData("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
        putBuglyUserData("android_api", "${Build.VERSION.SDK_INT} (${Build.VERSION.RELEASE})")
        putBuglyUserData("webview_pkg", webViewPackage?.packageName ?: "unknown")
        putBuglyUserData("webview_ver", webViewPackage?.versionName ?: "unknown")
        // Anything other than a software layer, including hardware, is reported as default.
        putBuglyUserData("webview_layer", if (webview.layerType == View.LAYER_TYPE_SOFTWARE) "software" else "default")
        putBuglyUserData("webview_fix", "default_layer_recreate")
    }

    private fun getWebViewPackageInfo(): PackageInfo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                WebView.getCurrentWebViewPackage()
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    private fun putBuglyUserData(key: String, value: String?) {
        // A null value becomes an empty string and long values are cut to 200 characters; a
        // 350-character URL is stored as its first 200.
        CrashReport.putUserData(this, key, value.orEmpty().take(BUGLY_USER_DATA_VALUE_MAX_LENGTH))
    }

    private fun isActivityDestroyed(): Boolean {
        // isDestroyed exists from API 17; below that this returns false and only isFinishing
        // guards the delayed reload.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed
    }

    private fun handleWebPermissionRequest(request: PermissionRequest) {
        // The origin and requested resources are recorded before the decision, so denied requests
        // show up in crash reports too.
        putBuglyUserData("h5_permission_origin", request.origin.toString())
        putBuglyUserData("h5_permission_resources", request.resources.joinToString(","))
        if (!isTvKdsBoardFlavor() || !isBoardPageOrigin(request.origin)) {
            request.deny()
            return
        }

        // Only camera and microphone can be granted; a request for just protected media, for
        // example, leaves this empty and is denied.
        val grantableResources = getGrantableWebResources(request.resources)
        if (grantableResources.isEmpty()) {
            request.deny()
            return
        }

        // When the system permissions are already granted the page gets its resources at once,
        // with no dialog.
        if (hasPermissionsForWebResources(grantableResources)) {
            request.grant(grantableResources)
            return
        }

        // A newer request replaces an older pending one, which is denied so the page is not left
        // waiting.
        pendingPermissionRequest?.deny()
        pendingPermissionRequest = request
        // If a dialog is already open this call does nothing, but the request stays pending and is
        // settled when that dialog's result arrives.
        requestMissingRuntimePermissions(getRequiredPermissionsForWebResources(grantableResources))
    }

    private fun resolvePendingWebPermissionRequest() {
        // The slot is cleared before granting or denying, so each request is answered once.
        val request = pendingPermissionRequest ?: return
        pendingPermissionRequest = null

        val grantableResources = getGrantableWebResources(request.resources)
        if (grantableResources.isNotEmpty() && hasPermissionsForWebResources(grantableResources)) {
            request.grant(grantableResources)
        } else {
            request.deny()
        }
    }

    private fun handleGeolocationPermission(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        putBuglyUserData("h5_geo_origin", origin)
        // The origin string is parsed into a Uri so the same scheme, host and port check as for
        // media requests applies.
        if (!isTvKdsBoardFlavor() || !isBoardPageOrigin(Uri.parse(origin))) {
            callback.invoke(origin, false, false)
            return
        }

        if (hasLocationPermission()) {
            callback.invoke(origin, true, false)
            return
        }

        // Only one geolocation prompt is kept; a new one overwrites the stored origin and callback
        // without answering the earlier callback.
        pendingGeolocationOrigin = origin
        pendingGeolocationCallback = callback
        requestMissingRuntimePermissions(TV_KDS_BOARD_LOCATION_PERMISSIONS)
    }

    private fun resolvePendingGeolocationPermission() {
        // Returns early unless both origin and callback are stored.
        val origin = pendingGeolocationOrigin ?: return
        val callback = pendingGeolocationCallback ?: return
        pendingGeolocationOrigin = null
        pendingGeolocationCallback = null

        // The last argument false means the answer is not remembered by the WebView, so each
        // prompt comes back here.
        val allow = isTvKdsBoardFlavor() && hasLocationPermission()
        callback.invoke(origin, allow, false)
    }

    /** Only the board page's own origin (scheme, host and port of [url]) is given capture or location. */
    private fun isBoardPageOrigin(origin: Uri): Boolean {
        val page = Uri.parse(url)
        return origin.scheme.equals(page.scheme, ignoreCase = true) &&
                origin.host.equals(page.host, ignoreCase = true) && origin.port == page.port
    }

    private fun getGrantableWebResources(resources: Array<out String>): Array<String> {
        if (!isTvKdsBoardFlavor()) {
            return emptyArray()
        }
        // Keeps only video and audio capture, in their original order.
        return resources.filter { resource ->
            resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                    resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }.toTypedArray()
    }

    /**
     * Maps capture resources to Android permissions: video needs CAMERA and audio needs
     * RECORD_AUDIO; an empty input gives an empty array.
     */
    private fun getRequiredPermissionsForWebResources(resources: Array<out String>): Array<String> {
        val permissions = mutableListOf<String>()
        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }
        return permissions.toTypedArray()
    }

    private fun hasPermissionsForWebResources(resources: Array<out String>): Boolean {
        // With an empty resource array all returns true, so callers check for emptiness first.
        return getRequiredPermissionsForWebResources(resources).all(::hasRuntimePermission)
    }

    private fun hasLocationPermission(): Boolean {
        return hasRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasRuntimePermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun hasRuntimePermission(permission: String): Boolean {
        // Below API 23 permissions are granted at install time, so they count as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestMissingRuntimePermissions(permissions: Array<String>) {
        // Skips the request when runtime permissions don't exist or a dialog is already pending,
        // so only one request with this code is open at a time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || requestingH5Permissions) {
            return
        }

        // Only permissions not yet granted are asked for; if all are held no dialog opens and the
        // in-flight flag stays false.
        val missingPermissions = permissions.filterNot(::hasRuntimePermission)
        if (missingPermissions.isEmpty()) {
            return
        }

        requestingH5Permissions = true
        requestPermissions(missingPermissions.toTypedArray(), REQUEST_H5_PERMISSIONS)
    }

    private fun isTvKdsBoardFlavor(): Boolean {
        // Compares two equal literals, so this returns true and every board-only branch runs.
        return "tVKdsBoard".equals("tVKdsBoard", ignoreCase = true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val oldUrl = url
        updateUrl()
        // The page reloads only when the chosen URL changes, which happens when no URL extra is
        // set and the orientation flips between landscape and portrait URLs.
        if (url != oldUrl) {
            applyTvKdsBoardKeepScreenOn()
            // The board-specific setup is repeated for the new URL; the WebView and its clients
            // are kept and only the URL is reloaded.
            applyKdsBoardWebViewCompat(url)
            applyKdsBoardWebSettingsCompat()
            setupKdsBoardAudioCompat()
            requestKdsStartupPermissions()
            webview.loadUrl(url)
        }
    }

    private fun updateUrl() {
        // An explicit URL extra always wins over the orientation-based resource URLs.
        val url = intent.getStringExtra("URL")

        if (url != null) {
            this.url = url
        } else {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                println("ORIENTATION_LANDSCAPE")
                this.url = resources.getString(R.string.landscape_url)
            } else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                println("ORIENTATION_PORTRAIT")
                this.url = resources.getString(R.string.portrait_url)
            }
        }
    }

    private fun setupKdsBoardAudioCompat() {
        if (!isTvKdsBoardFlavor()) {
            return
        }

        volumeControlStream = AudioManager.STREAM_MUSIC
        if (audioManager == null) {
            audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        }
        // TextToSpeech is created once and re-created only after a failed init; a successful
        // engine is reused across configuration changes.
        if (textToSpeech == null || textToSpeechInitFailed) {
            initNativeTextToSpeech()
        }
        // Adding under the same name again on a later call replaces the earlier binding with the
        // same bridge object.
        webview.addJavascriptInterface(speechBridge, KDS_SPEECH_BRIDGE_NAME)
        putBuglyUserData("kds_speech_bridge", "ready")
    }

    private fun initNativeTextToSpeech() {
        textToSpeechInitFailed = false
        textToSpeechReady = false
        // Any previous engine is shut down before the new one is created, so two engines never run
        // at once.
        textToSpeech?.shutdown()

        // The init callback can come on another thread, so all state changes are posted to the UI
        // thread where speak requests also run.
        textToSpeech = TextToSpeech(this) { status ->
            runOnUiThread {
                val tts = textToSpeech
                putBuglyUserData("kds_tts_status", status.toString())
                putBuglyUserData("kds_tts_engine", tts?.defaultEngine)
                // On failure the waiting text is discarded rather than spoken later; the next
                // speak call retries init.
                if (status != TextToSpeech.SUCCESS || tts == null) {
                    textToSpeechInitFailed = true
                    pendingSpeechTexts.clear()
                    return@runOnUiThread
                }

                val languageResult = tts.setLanguage(Locale.CHINA)
                putBuglyUserData("kds_tts_language", languageResult.toString())
                // setLanguage returns LANG_AVAILABLE (0) or higher when the language can be used;
                // negative results such as missing data or unsupported count as failure.
                textToSpeechReady = languageResult >= TextToSpeech.LANG_AVAILABLE
                if (!textToSpeechReady) {
                    textToSpeechInitFailed = true
                    pendingSpeechTexts.clear()
                    return@runOnUiThread
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tts.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                }
                tts.setSpeechRate(1.0f)
                tts.setPitch(1.0f)
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        putBuglyUserData("kds_tts_utterance", "start")
                    }

                    override fun onDone(utteranceId: String?) {
                        // Progress callbacks come from the engine's thread; focus is released on
                        // the UI thread to match where it was requested.
                        runOnUiThread {
                            putBuglyUserData("kds_tts_utterance", "done")
                            abandonKdsAudioFocus()
                        }
                    }

                    override fun onError(utteranceId: String?) {
                        runOnUiThread {
                            putBuglyUserData("kds_tts_utterance", "error")
                            abandonKdsAudioFocus()
                        }
                    }
                })

                putBuglyUserData("kds_tts_ready", textToSpeechReady.toString())
                // Speaks the one text that arrived while the engine was starting, now that ready
                // is true.
                flushPendingNativeSpeech()
            }
        }
    }

    fun speakTextByNativeTts(text: String) {
        // Trims and cuts text to 120 characters; for example "  hello  " becomes "hello", and 300
        // characters become the first 120.
        val speechText = text.trim().take(KDS_SPEECH_MAX_LENGTH)
        if (speechText.isEmpty()) {
            return
        }

        // Before the engine is ready only the newest text is kept, replacing any earlier waiting
        // text, and init is restarted if it had failed.
        if (!textToSpeechReady) {
            pendingSpeechTexts.clear()
            pendingSpeechTexts.offer(speechText)
            if (textToSpeech == null || textToSpeechInitFailed) {
                initNativeTextToSpeech()
            }
            return
        }

        // Focus is requested before speaking; the result is stored but speech is attempted whether
        // or not focus was granted.
        requestKdsAudioFocus()
        // The id comes from the current time in milliseconds, for example kds_1700000000000;
        // QUEUE_FLUSH cuts off any utterance still playing.
        val utteranceId = "kds_${System.currentTimeMillis()}"
        val speakResult = textToSpeech?.speak(
            speechText,
            TextToSpeech.QUEUE_FLUSH,
            null,
            utteranceId
        ) ?: TextToSpeech.ERROR
        putBuglyUserData("kds_tts_last_text", speechText)
        putBuglyUserData("kds_tts_speak_result", speakResult.toString())
    }

    fun flushPendingNativeSpeech() {
        // Takes the head text and clears the rest, so at most one waiting text is spoken.
        val text = pendingSpeechTexts.poll() ?: return
        pendingSpeechTexts.clear()
        speakTextByNativeTts(text)
    }

    fun stopNativeSpeech() {
        // Waiting text is dropped first so a later engine-ready callback has nothing to speak
        // after a stop.
        pendingSpeechTexts.clear()
        textToSpeech?.stop()
        abandonKdsAudioFocus()
    }

    private fun releaseKdsBoardAudioCompat() {
        stopNativeSpeech()
        // After shutdown the flags are reset, so the next setup creates a fresh engine.
        textToSpeech?.shutdown()
        textToSpeech = null
        textToSpeechReady = false
        textToSpeechInitFailed = false
    }

    private fun requestKdsAudioFocus() {
        val manager = audioManager ?: return
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The focus request is built once with transient focus and media-speech attributes,
            // then cached for later abandon calls.
            val request = (audioFocusRequest as? AudioFocusRequest) ?: AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build()
                .also { audioFocusRequest = it }
            manager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            manager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }

        // hasAudioFocus tracks only a granted result, so abandonKdsAudioFocus does nothing after a
        // denied or delayed request.
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        putBuglyUserData("kds_audio_focus_result", result.toString())
        putBuglyUserData(
            "kds_music_volume",
            "${manager.getStreamVolume(AudioManager.STREAM_MUSIC)}/${manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}"
        )
    }

    fun abandonKdsAudioFocus() {
        // Returns early when no focus is held, so repeated calls from stop, done and error are
        // harmless.
        if (!hasAudioFocus) {
            return
        }
        val manager = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = audioFocusRequest as? AudioFocusRequest
            if (request != null) {
                manager.abandonAudioFocusRequest(request)
            }
        } else {
            @Suppress("DEPRECATION")
            manager.abandonAudioFocus(audioFocusChangeListener)
        }
        hasAudioFocus = false
    }

    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23+ a network counts only if its capabilities show Wi-Fi, cellular or Ethernet
        // transport; on older versions the active network type is checked the same way.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork
            activeNetwork != null &&
                    connectivityManager.getNetworkCapabilities(activeNetwork)?.let { capabilities ->
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    } == true
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            activeNetworkInfo != null &&
                    (activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE ||
                            activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI ||
                            activeNetworkInfo.type == ConnectivityManager.TYPE_ETHERNET)
        }
    }

    companion object {
        /**
         * Request code shared by every runtime permission request here; onRequestPermissionsResult
         * settles pending page requests only for this code.
         */
        private const val REQUEST_H5_PERMISSIONS = 3001
        private const val BUGLY_USER_DATA_VALUE_MAX_LENGTH = 200
        private const val KDS_SPEECH_BRIDGE_NAME = "ValririoKdsSpeechBridge"
        /**
         * Longest text passed to TextToSpeech; longer texts are cut, not split.
         */
        private const val KDS_SPEECH_MAX_LENGTH = 120
        /**
         * Asked for at startup on the board, so later camera, microphone and location requests
         * from the page usually need no dialog.
         */
        private val TV_KDS_BOARD_STARTUP_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        private val TV_KDS_BOARD_LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    /**
     * Exposed to page JavaScript under KDS_SPEECH_BRIDGE_NAME; its methods run on a WebView
     * background thread, so each one posts its work to the UI thread.
     */
    private inner class KdsSpeechBridge {
        @JavascriptInterface
        fun speak(text: String?) {
            // Null, empty or blank text is dropped here before a UI-thread task is posted.
            val speechText = text?.trim()
            if (speechText.isNullOrEmpty()) {
                return
            }
            runOnUiThread {
                speakTextByNativeTts(speechText)
            }
        }

        @JavascriptInterface
        fun cancel() {
            runOnUiThread {
                stopNativeSpeech()
            }
        }
    }
}
