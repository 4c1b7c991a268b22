/*
 * Opens the board at once when an account is already saved. Otherwise it shows a form for server,
 * account and password; once all three are filled in, it saves them and opens the board.
 */
package cn.valririo.www.showScreen

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import cn.valririo.www.tvBrand.TvBrandActivity

class WelcomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any non-empty saved account skips the form; the saved server and password are not looked
        // at here.
        if (!TextUtils.isEmpty(ValririoApp.instance.readSp("account"))) {
            openBoard()
            return
        }
        setContentView(R.layout.activity_welcome)
        findViewById<TextView>(R.id.login_btn).setOnClickListener {
            // The keys are the SharedPreferences names the fields are saved under; each text is
            // trimmed, so a field of only spaces counts as empty.
            val values = mapOf(
                "pcc_domain_url" to R.id.server_et,
                "account" to R.id.account_et,
                "password" to R.id.password_et
            ).mapValues { findViewById<EditText>(it.value).text.toString().trim() }
            if (values.values.any { it.isEmpty() }) {
                showToast(getString(R.string.login_empty))
                return@setOnClickListener
            }
            // No sign-in server exists to check the account against: the form is only saved.
            values.forEach { (key, value) -> ValririoApp.instance.saveToSp(key, value) }
            openBoard()
        }
    }

    private fun openBoard() {
        startActivity(Intent(this, TvBrandActivity::class.java))
        // Finishing removes this screen, so Back from the board does not return to the form.
        finish()
    }
}
