/*
 * Holds a city name and serializes it as a JSON object with one "name" key.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONException
import org.json.JSONObject

data class City(
    val name: String
){
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("name", name)
        }
    }
}
