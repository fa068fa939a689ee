/*
 * Flattens an event into an ordered map; a parameter named eventName replaces the event's own
 * name.
 */
package x8

import org.json.JSONObject

object EventTracker {
    /** The analytics payload: the event's name and each of its parameters. */
    fun buildParams(eventName: String, eventParams: JSONObject): MutableMap<String, Any?> {
        val data = LinkedHashMap<String, Any?>()
        data["eventName"] = eventName
        for (key in eventParams.keys()) {
            data[key] = eventParams.opt(key)
        }
        return data
    }
}
