/*
 * Holds three session credential strings and can write them out as a JSON object.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONException
import org.json.JSONObject

data class SessionInfo(
    val refreshToken: String,
    val sessionId: String,
    val sessionToken: String
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Builds a fresh JSONObject on each call, with one key per property.
        return JSONObject().apply {
            put("refreshToken", refreshToken)
            put("sessionId", sessionId)
            put("sessionToken", sessionToken)
        }
    }
}
