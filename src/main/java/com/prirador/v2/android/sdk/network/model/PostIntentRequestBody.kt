/*
 * Holds the fields of an intent post request. The metadata and uid defaults are read from AuthSdk
 * each time an instance is built without them, so they reflect SDK state at construction. A blank
 * uid becomes null.
 */
package com.prirador.v2.android.sdk.network.model

import app.passkey.AuthSdk
import org.json.JSONObject

/**
 * Request body sent when posting an intent.
 * */
data class PostIntentRequestBody(
    val channel: String,
    val email: String?,
    val hasWhatsapp: String,
    val identifierType: String,
    val metadata: String = JSONObject().apply {
        /**
         * App and device info are each stored through toString(), so metadata is a JSON string
         * whose two values are themselves strings.
         */
        put("appInfo", AuthSdk.getAppInfo().toString()).toString()
        put("deviceInfo", AuthSdk.getDeviceInfo().toString())
    }.toString(),
    val mobile: String?,
    val selectedCountryCode: String?,
    val jalsaVelEnabled: Boolean,
    val triggerWebauthn: Boolean,
    val type: String,
    val uid: String? = AuthSdk.uid?.takeIf { it.isNotBlank() },
    val value: String? = null,
    val expiry: String? = null,
    val deliveryMethod: String? =null,
    val otpLength:String? = null,
    val uiIds: List<String>? = null,
    val fireIntent:Boolean? = true,
    val requestId:String? = null,
    val clientMetaData:String? = null,
    val asId: String? = null,
    val channels: List<String>? = null,
    val isPrimaryValueNullOrEmpty: Boolean = false,
    val codeVerifier: String? = null,
)
