/*
 * Gives implementers a default sendEvent that forwards to AnalyticsReporter with both trailing
 * arguments null.
 */
package app.passkey

import app.network.AnalyticsReporter
import org.json.JSONObject

/** Sends an analytics event to the backend. */
internal interface EventSender {
    fun sendEvent(eventName: String, eventParams: JSONObject) {
        AnalyticsReporter.trackEvent(eventName, eventParams, null, null)
    }
}
