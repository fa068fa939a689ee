// Stand-in for the WhatsApp OTP SDK's client (not served as a jar here): reads the code WhatsApp
// sends back in an intent.
package whatsapp

import android.content.Intent
import whatsapperror.WhatsAppError

class WhatsAppClient {
    fun readFromIntent(
        intent: Intent,
        onOtp: (String) -> Unit,
        onError: (WhatsAppError?, Exception?) -> Unit,
    ) {
        val code = try {
            intent.getStringExtra(EXTRA_CODE)
        } catch (e: Exception) {
            return onError(null, e)
        }
        if (code.isNullOrBlank()) onError(WhatsAppError.CODE_MISSING, null) else onOtp(code)
    }

    companion object {
        const val EXTRA_CODE = "code"
    }
}
