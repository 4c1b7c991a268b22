/*
 * Holds the app's one SharedPreferences file and exposes the running Application through instance.
 * Other code reads and writes settings through ValririoApp.instance, which is set in onCreate
 * before any activity is created.
 */
package cn.valririo.www.showScreen

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

class ValririoApp : Application() {

    val sp: SharedPreferences
        get() = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * Null when the key was never saved or has been removed.
     */
    fun readSp(key: String): String? = sp.getString(key, null)

    /**
     * A null value removes the key. Written at once, because sign-out ends the process right after.
     */
    fun saveToSp(key: String, value: String?) {
        val editor = sp.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.commit()
    }

    companion object {
        private const val SP_NAME = "valririo"

        /**
         * Reading it before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: ValririoApp
            private set
    }
}
