/*
 * Serializes an OTP code and its verification flag into a JSONObject returned by toJson.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONObject

data class OtpVerificationDetail(val code: String, val isOTPVerified: Boolean) {
    fun toJson() =
        JSONObject().also {
            it.put("code", code)
            it.put("isOTPVerified", isOTPVerified)
        }
}
