/*
 * Shares one default-configured Gson for all JSON reading and writing in the app.
 */
package cn.valririo.www.util

import com.google.gson.Gson

object GsonUtil {
    private val gson = Gson()

    fun getInstance(): Gson = gson
}
