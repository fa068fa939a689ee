/*
 * Wraps one Firebase token and serializes it as a JSON object under key firebaseToken.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONObject

data class FirebaseInfo(
    val firebaseToken: String
){
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("firebaseToken", firebaseToken)
        return json
    }
}
