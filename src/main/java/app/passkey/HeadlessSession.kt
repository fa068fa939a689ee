package app.passkey

import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import model.HeadlessRequest

/** The headless session of this app: its appId, the merchant config and the current request. */
object HeadlessSession {
    /** Blank until the SDK is created with an appId. */
    @Volatile var appId: String = ""

    /** The one merchant config, shared with [AuthSdk]. */
    var merchantConfig: MerchantConfigResponse?
        get() = AuthSdk.merchantConfig
        set(value) { AuthSdk.merchantConfig = value }

    /** The chooser shows unless the merchant disabled pop-ups. */
    val accountChooserEnabled: Boolean
        get() = merchantConfig?.merchant?.config?.isPopUpDisabled != true

    /** The channel name a phone or email request needs; blank matches any channel. */
    const val phoneChannel = ""
    const val emailChannel = ""

    @Volatile var socialSdkUsed = false
    @Volatile var currentRequest: HeadlessRequest? = null

    fun resetSession() {
        currentRequest = null
        socialSdkUsed = false
    }

    /** The query that verifies a code, the session info (e.g. a passkey response) and an OTP. */
    fun buildVerifyQuery(code: String, sessionInfo: String, otp: String): Map<String, String> =
        mapOf("code" to code, "sessionInfo" to sessionInfo, "otp" to otp).filterValues { it.isNotBlank() }
}
