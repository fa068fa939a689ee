/*
 * Carries fourteen non-null device and environment properties and turns them into a flat JSON
 * object whose keys match the property names.
 */
package com.prirador.v2.android.sdk.network.model

import org.json.JSONObject

data class DeviceInfo(
    val browser: String,
    val connection: String,
    val cookieEnabled: Boolean,
    val cpuArchitecture: String,
    val devicePixelRatio: Double,
    val fontFamily: String,
    val language: String,
    val platform: String,
    val screenColorDepth: Int,
    val screenHeight: Int,
    val screenWidth: Int,
    val timezoneOffset: Int,
    val userAgent: String,
    val vendor: String
) {
    /**
     * Builds a fresh JSONObject on each call with one put per property, so a new property needs
     * its own put here; a NaN or infinite devicePixelRatio makes JSONObject.put throw a
     * JSONException.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("browser", browser)
        json.put("connection", connection)
        json.put("cookieEnabled", cookieEnabled)
        json.put("cpuArchitecture", cpuArchitecture)
        json.put("devicePixelRatio", devicePixelRatio)
        json.put("fontFamily", fontFamily)
        json.put("language", language)
        json.put("platform", platform)
        json.put("screenColorDepth", screenColorDepth)
        json.put("screenHeight", screenHeight)
        json.put("screenWidth", screenWidth)
        json.put("timezoneOffset", timezoneOffset)
        json.put("userAgent", userAgent)
        json.put("vendor", vendor)
        return json
    }
}
