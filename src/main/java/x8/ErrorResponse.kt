/*
 * Serialises an error with the statusCode and response keys that ResponseMapper's errors use, plus
 * a message.
 */
package x8

import org.json.JSONObject

/** An error as the SDK reports it: a message, a code and the error's parameters. */
class ErrorResponse(
    private val message: String,
    private val errorCode: Int,
    private val errorParams: JSONObject
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("statusCode", errorCode)
        put("message", message)
        put("response", errorParams)
    }
}
