/*
 * Holds a location tied to an IP address and turns it into JSON. toJson builds the nested parts by
 * calling each part's own toJson.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONObject

data class IpLocation(
    val city: City,
    val continent: Continent,
    val country: Country,
    val latitude: Double,
    val longitude: Double,
    val postalCode: String,
    val subdivisions: Subdivisions
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            // city, continent, country and subdivisions each call their own toJson, so each
            // becomes a nested object in the output.
            put("city", city.toJson())
            put("continent", continent.toJson())
            put("country", country.toJson())
            put("latitude", latitude)
            put("longitude", longitude)
            put("postalCode", postalCode)
            put("subdivisions", subdivisions.toJson())
        }
    }
}
