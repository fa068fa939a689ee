/*
 * Helpers for analytics payloads, response reporting and comparing channel names.
 */
package util

import model.HeadlessResponse
import org.json.JSONObject
import x8.EventTracker
import java.util.Locale

object HeadlessUtils {
    /**
     * Keeps insertion order, with eventName first unless a parameter overwrites it.
     */
    fun buildEventParams(eventName: String, eventParams: JSONObject): MutableMap<String, Any?> =
        EventTracker.buildParams(eventName, eventParams)

    /** Reports a response: its type and status, with the token and musid its data carries. */
    fun reportResponse(response: HeadlessResponse, report: (JSONObject, String?, String?) -> Unit) {
        val props = JSONObject()
            .put("responseType", response.responseType.name)
            .put("statusCode", response.statusCode)
        val data = response.data
        // A missing or blank token or musid reaches the callback as null; for example, a token of
        // " " gives null.
        report(props, data?.optString("token")?.ifBlank { null }, data?.optString("musid")?.ifBlank { null })
    }

    /** A channel name compared without case, spaces, dashes or underscores. */
    fun normalize(name: String): String = name.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }
}
