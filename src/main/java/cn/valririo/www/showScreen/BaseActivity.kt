/*
 * Base for the app's activities: a flag that is true only while the activity is resumed, at most
 * one loading dialog at a time, and short toasts. Adds a call to any Activity that logs its
 * display metrics through D.
 */
package cn.valririo.www.showScreen

import android.app.Activity
import android.app.ProgressDialog
import android.widget.Toast
import cn.valririo.www.debug.D

open class BaseActivity : Activity() {

    /** True from onResume to onPause. */
    var isActive = false
        private set

    private var loadingDialog: ProgressDialog? = null

    override fun onResume() {
        super.onResume()
        isActive = true
    }

    override fun onPause() {
        isActive = false
        super.onPause()
    }

    fun showLoading(message: String) {
        // Any dialog still showing is closed first, so a second call never leaves the first one
        // open without a reference.
        dismissLoading()
        // Indeterminate and not cancelable, so only dismissLoading closes it.
        loadingDialog = ProgressDialog.show(this, null, message, true, false)
    }

    fun dismissLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    fun showToast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

fun Activity.showDisplayInfo() {
    val metrics = resources.displayMetrics
    D.out("display ${metrics.widthPixels}x${metrics.heightPixels}, density ${metrics.density} (${metrics.densityDpi} dpi), orientation ${resources.configuration.orientation}")
}
