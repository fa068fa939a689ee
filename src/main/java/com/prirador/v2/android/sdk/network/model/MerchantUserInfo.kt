/*
 * Holds a merchant user's profile and serializes it to a JSONObject: string fields go in directly,
 * while device info, identities and network are nested through their own toJson methods.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONArray
import org.json.JSONObject

data class MerchantUserInfo(
    val deviceInfo: DeviceInfo,
    val idToken: String,
    val identities: List<Identity>,
    val network: Network,
    val status: String,
    val timestamp: String,
    val token: String,
    val userId: String
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("idToken", idToken)
        json.put("status", status)
        json.put("timestamp", timestamp)
        json.put("token", token)
        json.put("userId", userId)
        json.put("deviceInfo", deviceInfo.toJson())
        // Each identity becomes one array element, in list order; an empty list still yields an
        // empty array.
        val identitiesJson = JSONArray()
        identities.forEach {
            identitiesJson.put(it.toJson())
        }
        json.put("identities", identitiesJson)
        json.put("network", network.toJson())
        return json
    }

}
