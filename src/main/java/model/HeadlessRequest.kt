/*
 * Holds one host-app request and turns it into what the SDK sends: OTP verification query
 * parameters, analytics parameters and the intent to post. Each conversion keys off channelType,
 * sending the phone number for PHONE and the email for every other type.
 */
package model

import app.flow.AuthRequest
import org.json.JSONObject

/**
 * What the host app asks for. A request without an OTP initiates a sign-in; one with an OTP
 * verifies it.
 */
open class HeadlessRequest(
    val channelType: ChannelType = ChannelType.PHONE,
    val channel: AuthChannel? = null,
    val phoneNumber: String? = null,
    val countryCode: String? = null,
    open val email: String? = null,
    val otp: String? = null,
    val otpLength: Int = -1,
    val skipAccountChooser: Boolean = false,
    val shouldAutoReadOtp: Boolean = false,
) {
    val hasPhoneNumber: Boolean get() = !phoneNumber.isNullOrBlank()
    val hasEmail: Boolean get() = !email.isNullOrBlank()
    val isPhoneAuth: Boolean get() = channelType == ChannelType.PHONE
    /**
     * An OTP of only spaces counts as absent, so such a request initiates.
     */
    val isInitiate: Boolean get() = otp.isNullOrBlank()

    /**
     * OAUTH and WEB_AUTHN requests also report EMAIL.
     */
    private val identifierType: String get() = if (isPhoneAuth) "MOBILE" else "EMAIL"

    /** The query of an OTP verification. */
    fun toQueryParams(): Map<String, String> = buildMap {
        put("identifierType", identifierType)
        if (isPhoneAuth) phoneNumber?.let { put("mobile", it) } else email?.let { put("email", it) }
        countryCode?.let { put("countryCode", it) }
        otp?.let { put("otp", it) }
    }

    fun toEventParams(): JSONObject = JSONObject()
        .put("channelType", channelType.name)
        .put("channel", channel?.key)
        .put("identifierType", identifierType)

    /** The intent to post for this request; [requestId] is the caller's id for it, if any. */
    fun toAuthRequest(requestId: String?, otpLength: Int): AuthRequest {
        // JSONObject.put with null removes the key, so a missing identifier, or the field of the
        // other type, is left out of the intent.
        val value = if (isPhoneAuth) phoneNumber else email
        // With no channel, a phone request asks for OTP and any other for EMAIL_OTP; otpLength is
        // sent as text only when positive, so -1 omits it.
        return AuthRequest(
            JSONObject()
                .put("channel", channel?.key ?: if (isPhoneAuth) "OTP" else "EMAIL_OTP")
                .put("type", channelType.name)
                .put("identifierType", identifierType)
                .put("value", value)
                .put("mobile", phoneNumber.takeIf { isPhoneAuth })
                .put("email", email.takeUnless { isPhoneAuth })
                .put("countryCode", countryCode)
                .put("requestId", requestId)
                .put("otpLength", otpLength.takeIf { it > 0 }?.toString()),
            isDeviceBound = channelType == ChannelType.WEB_AUTHN,
        )
    }
}
