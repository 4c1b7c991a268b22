/*
 * Drives the whole app under Robolectric in one loop that runs every 50 ms. It starts whichever
 * activity the app last launched, fills the sign-in form from system properties, and acts as the
 * WebView host: it fires onPageFinished once for each new URL and prints each new script the page
 * is given. Real sleeps between looper steps let network and socket threads make progress.
 */
package cn.valririo.www

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import cn.valririo.www.showScreen.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * Starts the app as a device would, with Robolectric as the device (not a test: run it with
 * `mvn test -Dtest=AppLauncher -Daccount= -Dpassword= -Dserver= -Dseconds=`). It opens the
 * launcher activity, follows each activity that the app starts, signs in when the form shows,
 * plays any media, tells the WebViewClient that each page it loads has finished, prints the
 * app's log and what the page is given, and keeps the main looper running for the given seconds.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppLauncher {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Every media source reports a length of 3000 ms with no preparation delay, so playback
        // finishes in looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        var finishedUrl: String? = null
        var shownJs: String? = null
        // A missing or non-numeric seconds property means 60 seconds.
        val end = System.currentTimeMillis() + (System.getProperty("seconds")?.toLongOrNull() ?: 60) * 1000
        while (System.currentTimeMillis() < end) {
            next?.takeIf { it.component == null }?.let { println("AppLauncher: no activity here for $it") }
            next?.takeIf { it.component != null }?.let { intent ->
                println("AppLauncher: starting ${intent.component?.className}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                // setup takes the new activity through create, start, resume and visible; the
                // previous activity is left as it is.
                activity = Robolectric.buildActivity(type, intent).setup().get()
                // A new activity has a new WebView, so its first page must be finished again even
                // when the URL repeats.
                finishedUrl = null
                // The form is filled only when the current activity has the account field.
                activity!!.findViewById<EditText>(R.id.account_et)?.let { signIn(activity!!) }
            }
            activity?.findViewById<WebView>(R.id.webview)?.let { webview ->
                val url = shadowOf(webview).lastLoadedUrl
                if (url != null && url != finishedUrl) {
                    finishedUrl = url
                    // Robolectric's WebView loads nothing, so the client is told the page
                    // finished, which lets the app's page-finished handling run.
                    shadowOf(webview).webViewClient.onPageFinished(webview, url)
                }
                shadowOf(webview).lastEvaluatedJavascript?.takeIf { it != shownJs }?.let {
                    shownJs = it
                    println("AppLauncher: page <- $it")
                }
            }
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            // Null unless the app has started another activity since the last pass; each call
            // takes one intent off the queue.
            next = shadowOf(app).nextStartedActivity
        }
    }

    private fun signIn(activity: Activity) {
        // A missing property leaves its field empty, which WelcomeActivity rejects with a toast.
        mapOf(R.id.server_et to "server", R.id.account_et to "account", R.id.password_et to "password").forEach { (id, key) ->
            activity.findViewById<EditText>(id).setText(System.getProperty(key).orEmpty())
        }
        println("AppLauncher: signing in as ${System.getProperty("account")}")
        activity.findViewById<android.view.View>(R.id.login_btn).performClick()
    }
}
