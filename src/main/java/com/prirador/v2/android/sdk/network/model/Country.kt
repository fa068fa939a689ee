/*
 * Holds a country's code and name; toJson writes both into a new object.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONObject

data class Country(
    val code: String,
    val name: String
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("code", code)
        put("name", name)
    }
}
