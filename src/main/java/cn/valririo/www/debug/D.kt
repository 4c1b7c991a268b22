/*
 * Sends debug-level messages to the Android log under the tag D.
 */
package cn.valririo.www.debug

import android.util.Log

object D {
    fun out(message: String) {
        Log.d("D", message)
    }
}
