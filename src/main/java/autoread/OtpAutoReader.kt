/*
 * Listens for an OTP from three sources and reports each one found to the callback given when its
 * listener started. Every start and stop is synchronized. A reader's results pass on only while it
 * is still the stored reader, so stop or a newer start silences older readers without ending them.
 */
package autoread

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.prirador.autoread.main.WhatsAppAutoReader
import otp.OtpAutoReadResult
import otpread.ReadResult

/**
 * Reads an OTP from an SMS (through the platform's SMS retriever broadcast) and from WhatsApp
 * (zero-tap and one-tap) until [stop].
 */
object OtpAutoReader {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

    /**
     * Takes the first run of four to eight digits that stands alone: "code 123456." yields 123456,
     * and an eleven-digit run yields nothing.
     */
    private val OTP_PATTERN = Regex("\\b\\d{4,8}\\b")

    private var smsReceiver: Pair<Context, BroadcastReceiver>? = null
    private var zeroTapReader: WhatsAppAutoReader? = null
    private var oneTapReader: WhatsAppAutoReader? = null

    @Synchronized
    fun startSmsListener(context: Context, callback: (OtpAutoReadResult) -> Unit) {
        // Drops any earlier SMS receiver, so only one is registered at a time.
        stopSms()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing message, or a message with no match, gives a null OTP with an error
                // text.
                val otp = intent.getStringExtra(EXTRA_SMS_MESSAGE)?.let { OTP_PATTERN.find(it)?.value }
                callback(OtpAutoReadResult(otp, if (otp == null) "No OTP found in the message" else null))
            }
        }
        // RECEIVER_EXPORTED lets broadcasts from other apps reach this receiver.
        context.registerReceiver(receiver, IntentFilter(SMS_RETRIEVED_ACTION), Context.RECEIVER_EXPORTED)
        smsReceiver = context to receiver
    }

    @Synchronized
    fun startZeroTapListener(context: Context, callback: (OtpAutoReadResult) -> Unit) {
        zeroTapReader = WhatsAppAutoReader().also { reader ->
            reader.startZeroTapRead(context) { result -> if (zeroTapReader === reader) callback(result.toAutoReadResult()) }
        }
    }

    @Synchronized
    fun startOneTapListener(context: Context, callback: (OtpAutoReadResult) -> Unit) {
        oneTapReader = WhatsAppAutoReader().also { reader ->
            reader.startOneTapRead(context) { result -> if (oneTapReader === reader) callback(result.toAutoReadResult()) }
        }
    }

    /** Ends reading: later messages reach no callback. */
    @Synchronized
    fun stop() {
        stopSms()
        zeroTapReader = null
        oneTapReader = null
    }

    private fun stopSms() {
        // runCatching absorbs the throw from unregistering a receiver that is no longer
        // registered.
        smsReceiver?.let { (context, receiver) -> runCatching { context.unregisterReceiver(receiver) } }
        smsReceiver = null
    }

    private fun ReadResult.toAutoReadResult() = OtpAutoReadResult(otp, error)
}
