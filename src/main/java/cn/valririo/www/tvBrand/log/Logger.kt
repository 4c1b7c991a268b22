/*
 * Writes each message to logcat and appends it, with a millisecond timestamp, to app.log under the
 * app's files folder.
 */
package cn.valririo.www.tvBrand.log

import android.util.Log
import cn.valririo.www.showScreen.ValririoApp
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    private const val TAG = "Logger"
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA)

    /** The app's log file, which ManagerLog exports. */
    val logFile: File
        get() = File(ValririoApp.instance.filesDir, "log/app.log")

    /**
     * Synchronized so that lines from different threads never interleave and the shared
     * SimpleDateFormat, which keeps state while formatting, is used by one thread at a time.
     */
    @Synchronized
    fun info(message: String) {
        Log.i(TAG, message)
        try {
            logFile.parentFile?.mkdirs()
            logFile.appendText("${timeFormat.format(Date())} $message\n")
        } catch (e: IOException) {
            Log.w(TAG, "write log file failed", e)
        }
    }
}
