/*
 * Holds one identity of a user and turns it into an org.json object through toJson. Each property
 * is written under a key with the same name.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONArray
import org.json.JSONObject

data class Identity(
    val channel: String,
    val identityType: String,
    val identityValue: String,
    val methods: List<String>,
    val verified: Boolean,
    val verifiedAt: String,
    val picture: String?,
    val isCompanyEmail: Boolean?,
    val providerMetadata: Map<String, Any>?
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("channel", channel)
            put("identityType", identityType)
            put("identityValue", identityValue)
            put("methods", JSONArray(methods))
            put("verified", verified)
            put("verifiedAt", verifiedAt)
            // In org.json, putting a null value removes the key, so a null picture or
            // isCompanyEmail is left out rather than written as JSON null.
            put("picture", picture)
            put("isCompanyEmail", isCompanyEmail)
            // providerMetadata is added only when it is non-null, wrapped as a nested JSONObject.
            providerMetadata?.let {
                put("providerMetadata", JSONObject(it))
            }
        }
    }
}
