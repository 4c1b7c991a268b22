/*
 * Shared setup for tests of TvBrandActivity. Saving an account before each test makes the board
 * the screen the app opens. Helpers start the board, read the page's last script, decode the
 * operate passed to setTvData, run the main looper and catch calls to System.exit. Subclasses call
 * startBoard inside a test, and endBoard tears down only what startBoard built.
 */
package cn.valririo.www

import android.os.Looper
import android.webkit.WebView
import cn.valririo.www.showScreen.R
import cn.valririo.www.showScreen.ValririoApp
import cn.valririo.www.tvBrand.TvBrandActivity
import cn.valririo.www.util.GsonUtil
import cn.valririo.www.vo.TvOperate
import org.json.JSONTokener
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.Permission
import java.time.Duration

/** Signs in, starts the board and ends it after each test, so its port is free again. */
@RunWith(RobolectricTestRunner::class)
abstract class BoardTestBase {
    val app: ValririoApp get() = RuntimeEnvironment.getApplication() as ValririoApp
    private var controller: ActivityController<TvBrandActivity>? = null

    @Before
    fun signIn() {
        // Any non-empty account makes WelcomeActivity go straight to the board.
        app.saveToSp("account", "shop")
        app.saveToSp("password", "123")
    }

    @After
    fun endBoard() {
        // Pause, stop, then destroy, in lifecycle order; nothing happens when the test never
        // started the board.
        controller?.pause()?.stop()?.destroy()
    }

    fun startBoard(): TvBrandActivity =
        Robolectric.buildActivity(TvBrandActivity::class.java).setup().also { controller = it }.get()

    fun webview(activity: TvBrandActivity): WebView = activity.findViewById(R.id.webview)

    fun lastJs(activity: TvBrandActivity): String? = shadowOf(webview(activity)).lastEvaluatedJavascript

    /** The operate that the last setTvData("...") handed to the page. */
    fun sentOperate(activity: TvBrandActivity): TvOperate {
        // Example: javascript:setTvData("{\"numberName\":\"A12\"}") leaves the quoted string,
        // which JSONTokener unescapes before Gson parses it.
        val quoted = lastJs(activity)!!.removePrefix("javascript:setTvData(").removeSuffix(")")
        return GsonUtil.getInstance().fromJson(JSONTokener(quoted).nextValue() as String, TvOperate::class.java)
    }

    /**
     * Runs the main-looper tasks that come due within millis of looper time; 0 runs only what is
     * due now.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms of real time and runs due looper tasks in between, so results that
        // background threads post to the main looper get delivered; fails after 10 seconds.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            idle()
        }
    }

    /** Runs the block and returns the status that it passed to System.exit, or null. */
    fun trapExit(block: () -> Unit): Int? {
        class Exit(val status: Int) : SecurityException()
        // checkPermission allows everything, so only exit is intercepted while the block runs.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            /**
             * Throwing from checkExit stops the exit, and the status travels in the exception.
             */
            override fun checkExit(status: Int) = throw Exit(status)
        })
        return try {
            block()
            null
        } catch (e: Exit) {
            e.status
        } finally {
            // Removed even when the block throws, so later tests run without it.
            System.setSecurityManager(null)
        }
    }
}
