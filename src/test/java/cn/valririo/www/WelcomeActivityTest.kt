/*
 * Checks the start screen's two ways in. A saved account sends the user straight to
 * TvBrandActivity and finishes. The sign-in form refuses a form with the password empty; once
 * filled, it saves server, account and password and opens the board. Each test builds
 * WelcomeActivity with Robolectric and reads the outcome from preferences, toasts and the next
 * started intent.
 */
package cn.valririo.www

import android.widget.EditText
import android.widget.TextView
import cn.valririo.www.showScreen.R
import cn.valririo.www.showScreen.ValririoApp
import cn.valririo.www.showScreen.WelcomeActivity
import cn.valririo.www.tvBrand.TvBrandActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    /**
     * A getter, so each test sees the application that Robolectric creates for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ValririoApp

    @Test
    fun savedAccountOpensTheBoard() {
        app.saveToSp("account", "shop")
        // setup runs the lifecycle through to resumed, and the saved account triggers the jump
        // during it.
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(TvBrandActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signInFormSavesOnlyAFilledForm() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val fields = listOf(R.id.server_et, R.id.account_et, R.id.password_et).map { activity.findViewById<EditText>(it) }
        fields[0].setText("http://127.0.0.1:8090")
        fields[1].setText("shop")
        activity.findViewById<TextView>(R.id.login_btn).performClick()
        // With the password empty, the click only toasts: nothing is saved and no activity starts.
        assertEquals(activity.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast())
        assertNull(app.readSp("account"))
        assertNull(shadowOf(activity).nextStartedActivity)

        fields[2].setText("123")
        activity.findViewById<TextView>(R.id.login_btn).performClick()
        // The three fields land under pcc_domain_url, account and password, in form order.
        assertEquals(listOf("http://127.0.0.1:8090", "shop", "123"), listOf("pcc_domain_url", "account", "password").map(app::readSp))
        assertEquals(TvBrandActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
