/*
 * Serializes network details to a JSONObject, with the IP location nested as its own object.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONObject

data class Network(
    val ip: String,
    val ipLocation: IpLocation,
    val timezone: String
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("ip", ip)
        json.put("ipLocation", ipLocation.toJson())
        json.put("timezone", timezone)
        return json
    }
}
