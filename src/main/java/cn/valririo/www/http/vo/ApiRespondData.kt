/*
 * Wraps one parsed API answer and reads its success flag and its error list.
 */
package cn.valririo.www.http.vo

import org.json.JSONObject

/** An API answer: {"success":true,"result":{...}} or {"success":false,"errors":["..."]}. */
class ApiRespondData(val rawJson: JSONObject) {

    /**
     * A missing or non-boolean success field reads as false.
     */
    val isSuccess: Boolean
        get() = rawJson.optBoolean("success")

    val allErrorMessage: String
        get() {
            // No errors array gives an empty string; ["a","b"] gives "a; b".
            val errors = rawJson.optJSONArray("errors") ?: return ""
            return (0 until errors.length()).joinToString("; ") { errors.optString(it) }
        }
}
