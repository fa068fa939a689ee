/*
 * Pairs a code with a name and writes both to a JSON object.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONException
import org.json.JSONObject

data class Subdivisions(
    val code: String,
    val name: String
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Builds a fresh object on each call.
        return JSONObject().apply {
            put("code", code)
            put("name", name)
        }
    }
}
