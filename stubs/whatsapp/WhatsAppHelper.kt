// Stand-in for the WhatsApp OTP SDK's helper (not served as a jar here): the handshake is an intent
// to WhatsApp's package, and support is asked of the package manager.
package whatsapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class WhatsAppHelper {
    fun handshake(context: Context) {
        context.sendBroadcast(
            Intent(ACTION_OTP_REQUESTED)
                .setPackage(WHATSAPP_PACKAGE)
                .putExtra(EXTRA_CALLER, context.packageName)
        )
    }

    fun isSupported(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(WHATSAPP_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    companion object {
        const val WHATSAPP_PACKAGE = "com.whatsapp"
        const val ACTION_OTP_REQUESTED = "com.whatsapp.otp.OTP_REQUESTED"
        const val EXTRA_CALLER = "caller_package"
    }
}
