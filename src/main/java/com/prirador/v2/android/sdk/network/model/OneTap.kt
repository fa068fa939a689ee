/*
 * Groups optional result parts and serializes them, leaving status and token out of the JSON.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONObject

data class OneTap(
    val firebaseInfo: FirebaseInfo?,
    val merchantUserInfo: MerchantUserInfo?,
    val sessionInfo: SessionInfo?,
    val status: String,
    val token: String
) {
    fun toJson(): JSONObject  {
        val json = JSONObject()
        // A null part leaves its key absent, because org.json's put removes the key when the value
        // is null.
        json.put("firebaseInfo", firebaseInfo?.toJson())
       json.put("sessionInfo", sessionInfo?.toJson())
        json.put("data", merchantUserInfo?.toJson())
        return json
    }
}
