/*
 * Robolectric tests of ShowScreenActivityPie, which shows an H5 page in a WebView. They check
 * which URL and cache mode it loads, how the page's camera, microphone and location requests
 * follow the app's runtime permissions and the page's origin, the speech bridge backed by
 * TextToSpeech, the replacement of a WebView whose renderer died, and the crash-report user data
 * set when a page finishes.
 */
package cn.valririo.www

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebSettings
import android.webkit.WebView
import cn.valririo.www.showScreen.R
import cn.valririo.www.showScreen.ShowScreenActivityPie
import com.tencent.bugly.crashreport.CrashReport
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShowScreenActivityPieTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A null url starts the activity with no URL extra, so the activity has to pick its page
     * itself.
     */
    private fun start(url: String? = "https://screen.example/h5"): ActivityController<ShowScreenActivityPie> {
        val intent = Intent(app, ShowScreenActivityPie::class.java)
        url?.let { intent.putExtra("URL", it) }
        return Robolectric.buildActivity(ShowScreenActivityPie::class.java, intent).setup()
    }

    private fun webview(activity: ShowScreenActivityPie): WebView = activity.findViewById(R.id.webview)

    /**
     * Records whether the activity granted the request, and which resources, or denied it; the
     * origin defaults to the page's own origin.
     */
    private class Request(private vararg val wanted: String, private val origin: String = "https://screen.example/") : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /** The user's answer to the activity's last permission request, handed back as the system does. */
    private fun answer(activity: ShowScreenActivityPie, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions) else shadowOf(app).denyPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        // Delivers the result through the activity's result path with the request code and extras
        // that the platform's permission dialog returns, so onRequestPermissionsResult runs as it
        // would on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    @Test
    fun pageLoadsTheGivenOrOrientationUrl() {
        val activity = start().get()
        assertEquals("https://screen.example/h5", shadowOf(webview(activity)).lastLoadedUrl)
        // With a network present, the page loads without the cache.
        assertEquals(WebSettings.LOAD_NO_CACHE, webview(activity).settings.cacheMode)
        val loading = activity.findViewById<View>(R.id.loading_rl)
        assertEquals(View.VISIBLE, loading.visibility)
        // The loading overlay stays visible until onPageFinished hides it.
        shadowOf(webview(activity)).webViewClient.onPageFinished(webview(activity), "https://screen.example/h5")
        assertEquals(View.GONE, loading.visibility)

        // With no active network, the activity uses cached content first.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val controller = start(null)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webview(controller.get()).settings.cacheMode)
        assertEquals(app.getString(R.string.portrait_url), shadowOf(webview(controller.get())).lastLoadedUrl)
        RuntimeEnvironment.setQualifiers("+land")
        // After the rotation, the URL from the landscape resource is the one loaded.
        controller.configurationChange()
        assertEquals(app.getString(R.string.landscape_url), shadowOf(webview(controller.get())).lastLoadedUrl)
    }

    @Test
    fun pagePermissionsFollowTheRuntimePermissions() {
        val activity = start().get()
        // Refuses the request the activity made at start, so no permission is held when the page
        // asks.
        answer(activity, false)
        val chrome = shadowOf(webview(activity)).webChromeClient

        val asked = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // The app lacks the camera, so the activity asks the system for CAMERA and holds the
        // page's request until the answer arrives.
        chrome.onPermissionRequest(asked)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answer(activity, true)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), asked.granted)
        val held = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Once CAMERA is held, a second request from the same origin is granted at once, with no
        // system prompt.
        chrome.onPermissionRequest(held)
        assertNotNull(held.granted)
        val elsewhere = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE, origin = "https://other.example/")
        // A page from another origin is denied even though CAMERA is held.
        chrome.onPermissionRequest(elsewhere)
        assertTrue(elsewhere.denied)
        assertNull(elsewhere.granted)

        val refused = Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(refused)
        // Refusing the system prompt denies the page's microphone request.
        answer(activity, false)
        assertTrue(refused.denied)
        val other = Request(PermissionRequest.RESOURCE_MIDI_SYSEX)
        // A resource with no runtime permission behind it, such as MIDI sysex, is denied outright.
        chrome.onPermissionRequest(other)
        assertTrue(other.denied)

        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) }
        // Geolocation follows the same rules: a refused prompt answers false, a granted one true,
        // a later ask from the same origin true without a prompt, and another origin false.
        chrome.onGeolocationPermissionsShowPrompt("https://screen.example", callback)
        answer(activity, false)
        chrome.onGeolocationPermissionsShowPrompt("https://screen.example", callback)
        answer(activity, true)
        chrome.onGeolocationPermissionsShowPrompt("https://screen.example", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", callback)
        assertEquals(listOf(false, true, true, false), answers)
    }

    @Test
    fun speechBridgeSpeaksThroughTextToSpeech() {
        val activity = start().get()
        // The bridge is the object the activity registered with the page under
        // ValririoKdsSpeechBridge; its methods are looked up by name and opened with reflection.
        val bridge = shadowOf(webview(activity)).getJavascriptInterface("ValririoKdsSpeechBridge")
        val method = { name: String -> bridge.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true } }
        method("speak").invoke(bridge, "A12 请取餐")
        method("speak").invoke(bridge, "  ")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken before the engine reports that it is ready, and blank text is never
        // spoken.
        assertNull(tts.lastSpokenText)
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
        // Reporting success with Chinese available lets the waiting text be spoken once the looper
        // runs.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("A12 请取餐"), tts.spokenTextList)
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertNotNull(audio.lastAudioFocusRequest)

        method("cancel").invoke(bridge)
        // cancel stops the speech and gives the audio focus back.
        assertTrue(tts.isStopped)
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun goneRendererIsReplacedAndReloadsAfterOneSecond() {
        val activity = start().get()
        val old = webview(activity)
        val parent = old.parent as ViewGroup
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_IMPORTANT
        }
        // Returning true tells WebView that the app handled the loss, so the app's process is not
        // killed.
        assertTrue(shadowOf(old).webViewClient.onRenderProcessGone(old, detail))
        val replaced = webview(activity)
        assertNotSame(old, replaced)
        // The new WebView takes the old one's place as the parent's first child.
        assertEquals(0, parent.indexOfChild(replaced))
        // Nothing loads at once; the same URL loads one second later.
        assertNull(shadowOf(replaced).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("https://screen.example/h5", shadowOf(replaced).lastLoadedUrl)
        assertEquals("true", CrashReport.getUserData(app, "webview_render_gone"))
    }

    @Test
    fun pageLoadReportsTheCrashContextToBugly() {
        val activity = start().get()
        shadowOf(webview(activity)).webViewClient.onPageFinished(webview(activity), "https://screen.example/h5#board")
        // The keys and values the activity must set when a page finishes, read back one by one.
        val expected = mapOf("h5_url" to "https://screen.example/h5#board", "h5_scene" to "tVKdsBoard", "app_package" to app.packageName, "webview_layer" to "default")
        assertEquals(expected, expected.mapValues { CrashReport.getUserData(app, it.key) })
    }
}
