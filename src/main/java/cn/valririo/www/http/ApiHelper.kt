/*
 * Sends JSON POST requests to a server and hands the parsed answer back on the main thread. post
 * builds a Request, runs it on a shared thread pool and returns it at once, so the caller can
 * chain its two listeners. The Request's run does the whole exchange on a pool thread, turns every
 * failure into a null result, then posts one main-looper callback that calls exactly one of the
 * listeners.
 */
package cn.valririo.www.http

import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.valririo.www.http.vo.ApiRespondData
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object ApiHelper {
    /** The back-office server's base address. */
    @JvmField
    var PCC_URL = ""

    /**
     * A cached pool gives each request an idle or new thread, so one slow request never holds up
     * another.
     */
    private val executor = Executors.newCachedThreadPool()

    /** Posts the params as JSON off the main thread; the listeners run on the main thread. */
    fun post(url: String, params: Map<String, Any?>, token: String): Request {
        val request = Request(url, params, token)
        executor.execute(request)
        return request
    }

    class Request internal constructor(
        private val url: String,
        private val params: Map<String, Any?>,
        private val token: String
    ) : Runnable {
        /**
         * Volatile because the listeners may be set on a thread other than the main thread, which
         * reads them.
         */
        @Volatile
        private var successListener: ((ApiRespondData) -> Unit)? = null
        @Volatile
        private var errorListener: (() -> Unit)? = null

        fun setSuccessListener(listener: (ApiRespondData) -> Unit) = apply { successListener = listener }

        fun setErrorListener(listener: () -> Unit) = apply { errorListener = listener }

        override fun run() {
            val data = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 10_000
                connection.readTimeout = 30_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (token.isNotEmpty()) {
                    connection.setRequestProperty("token", token)
                }
                connection.outputStream.use { it.write(JSONObject(params).toString().toByteArray()) }
                // A status of 400 or more reads the error body instead; if that body is JSON it
                // still reaches the success listener, so callers must check isSuccess.
                val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)
                    .bufferedReader().use { it.readText() }
                ApiRespondData(JSONObject(body))
            } catch (e: Exception) {
                Log.w("ApiHelper", "post $url failed", e)
                null
            }
            // When post was called on the main thread, listeners chained right after it are
            // already set here, because this callback runs only after that thread's current work
            // ends.
            Handler(Looper.getMainLooper()).post {
                if (data != null) successListener?.invoke(data) else errorListener?.invoke()
            }
        }
    }
}
