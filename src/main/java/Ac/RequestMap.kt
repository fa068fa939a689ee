/*
 * Turns map values into what the body converter can write: a JSON null becomes null, nested JSON
 * becomes its text, and any other value stays as it is.
 */
package Ac

import org.json.JSONArray
import org.json.JSONObject

/** A map the JSON body converter can write: nested JSON becomes its text, JSON nulls become null. */
fun Map<String, Any?>.toRequestMap(): Map<String, Any?> = mapValues { (_, value) ->
    when (value) {
        JSONObject.NULL -> null
        is JSONObject, is JSONArray -> value.toString()
        else -> value
    }
}
