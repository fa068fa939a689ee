/*
 * Holds the headless sign-in's process-wide state and ends it. The chooser is hidden only when
 * isPopUpDisabled is explicitly true; a missing config shows it. buildVerifyQuery drops blank
 * values: code "c", a blank sessionInfo and otp "1234" give only code and otp.
 */
package app.passkey

import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import jalsavel.SessionController
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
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

    /** The runner last handed a sign-in's channels. */
    @Volatile internal var runner: SessionController? = null

    /** Ends the sign-in: its request, its provider flag, and its channels (timer, polling) at once. */
    fun resetSession() {
        currentRequest = null
        socialSdkUsed = false
        // UNDISPATCHED runs clearSession on the calling thread up to its first suspension, so
        // clearing starts before resetSession returns. The stored runner reference itself is kept.
        runner?.let { HeadlessSdk.scope.launch(start = CoroutineStart.UNDISPATCHED) { it.clearSession() } }
    }

    /** The query that verifies a code, the session info (e.g. a passkey response) and an OTP. */
    fun buildVerifyQuery(code: String, sessionInfo: String, otp: String): Map<String, String> =
        mapOf("code" to code, "sessionInfo" to sessionInfo, "otp" to otp).filterValues { it.isNotBlank() }
}
