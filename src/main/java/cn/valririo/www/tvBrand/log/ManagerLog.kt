/*
 * Gathers diagnostics in an upload folder under the app's files and sends them to the back-office
 * server. exportLog2Upload copies the log there and exportSP2Upload dumps the settings there;
 * uploadLogs then posts each file as text together with the device id. A file stays in place until
 * the server answers success, so a failed upload is sent again by the next uploadLogs call.
 */
package cn.valririo.www.tvBrand.log

import android.content.Context
import cn.valririo.www.http.ApiHelper
import cn.valririo.www.showScreen.ValririoApp
import cn.valririo.www.util.SystemUtil
import java.io.File

object ManagerLog {

    /**
     * Creates the folder on every call, so callers never have to check that it exists.
     */
    private fun uploadDir(context: Context) = File(context.filesDir, "upload").apply { mkdirs() }

    /** Copies Logger's log file into the upload folder. */
    fun exportLog2Upload() {
        val log = Logger.logFile
        if (log.exists()) {
            log.copyTo(File(uploadDir(ValririoApp.instance), "app.log"), overwrite = true)
        }
    }

    /** Writes each SharedPreferences entry as a key=value line into the upload folder. */
    fun exportSP2Upload() {
        val app = ValririoApp.instance
        val lines = app.sp.all.entries.joinToString("") { "${it.key}=${it.value}\n" }
        File(uploadDir(app), "sp.txt").writeText(lines)
    }

    /** Posts each file of the upload folder; a file is deleted once the server took it. */
    fun uploadLogs(context: Context) {
        // listFiles is null when the folder cannot be listed, and then nothing is sent; each file
        // is read whole into memory.
        uploadDir(context).listFiles()?.forEach { file ->
            val params = mapOf(
                "deviceId" to SystemUtil.getLocalDeviceUid(),
                "fileName" to file.name,
                "content" to file.readText()
            )
            // Each file gets its own request on the helper's pool, so several uploads run at once;
            // the empty token means no token header is sent.
            ApiHelper.post(ApiHelper.PCC_URL + "/log/upload", params, "")
                .setSuccessListener { data ->
                    if (data.isSuccess) {
                        file.delete()
                    } else {
                        Logger.info("上报日志失败 ${file.name}：${data.allErrorMessage}")
                    }
                }.setErrorListener {
                    Logger.info("上报日志失败 ${file.name}：网络出错")
                }
        }
    }
}
