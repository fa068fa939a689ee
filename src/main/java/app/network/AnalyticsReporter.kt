/*
 * Sends analytics events and raw query maps to the network service without blocking the caller.
 * Each public call launches a coroutine on HeadlessSdk.scope, runs the request through the
 * inherited handleRequest, and turns the response into an ApiResult with ResponseMapper. The
 * result is then dropped, so callers learn nothing of success or failure. All calls share one
 * NetworkClient.
 */
package app.network

import Ac.toRequestMap
import app.passkey.HeadlessSdk
import kotlinx.coroutines.launch
import org.json.JSONObject
import t8.NetworkClient
import x8.ResponseMapper
import x8.EventTracker

internal object AnalyticsReporter : ApiRequestHandler() {

    private val client = NetworkClient()

    fun getClient(): NetworkClient = client

    fun trackEvent(eventName: String, eventParams: JSONObject, token: String?, musid: String?) {
        HeadlessSdk.scope.launch {
            handleRequest {
                val data = EventTracker.buildParams(eventName, eventParams)
                // Caller-provided token takes priority; fall back to any token in eventParams
                if (!token.isNullOrBlank()) {
                    data["token"] = token
                } else if (eventParams.optString("token").isNotBlank()) {
                    data["token"] = eventParams.optString("token")
                }
                // A null or blank musid is left out of the request rather than sent empty.
                if (!musid.isNullOrBlank()) {
                    data["musid"] = musid
                }
                val response = getClient().service().execute(data = data.toRequestMap())
                ResponseMapper.toApiResult(response)
            }
        }
    }

    fun trackQuery(queryMap: Map<String, Any?>) {
        HeadlessSdk.scope.launch {
            handleRequest {
                val response = getClient().service().execute(data = queryMap)
                ResponseMapper.toApiResult(response)
            }
        }
    }
}
