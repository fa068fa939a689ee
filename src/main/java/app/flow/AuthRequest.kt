/*
 * Wraps the JSON of an intent request together with the flags for posting it.
 */
package app.flow

import org.json.JSONObject

/**
 * A request to post as an intent: its fields as JSON (channel, type, identifierType, value, mobile,
 * email, countryCode, otpLength, ...), and the flags that decide how it is posted.
 */
class AuthRequest(
    private val json: JSONObject = JSONObject(),
    val isDeviceBound: Boolean = false,
    private val retry: Boolean = false,
    private val redirectUri: String? = null,
) {
    fun setUid(uid: String?) {
        json.put("uid", uid)
    }

    /**
     * A sessionId that is missing or blank reads as null.
     */
    fun getSessionId(): String? = json.optString("sessionId").ifBlank { null }

    fun isRetry(): Boolean = retry

    fun redirectUri(): String? = redirectUri

    /**
     * Returns a copy made through the text, so edits to it never reach this request.
     */
    fun toJson(): JSONObject = JSONObject(json.toString())
}
