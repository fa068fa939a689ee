/*
 * Hands each zero-tap broadcast to the last registered WhatsAppAutoReader, whose client parses the
 * intent and reports the OTP or error back to that reader.
 */
package com.prirador.autoread.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import otpread.Logger
import java.lang.ref.WeakReference

class PriradorAutoReadZeroTapReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Weak so this static holder doesn't keep a reader alive; it is empty until set, so early
         * broadcasts only log.
         */
        private var callbackRef: WeakReference<WhatsAppAutoReader> = WeakReference(null)

        fun setCallbackRef(weakReference: WeakReference<WhatsAppAutoReader>) {
            this@Companion.callbackRef = weakReference
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logger.log("received zerotap broadcast from whatsapp")
        callbackRef.get()?.apply {
            client.readFromIntent(
                intent,
                { otp -> onOtpReceived(otp) },
                { error, e -> onWhatsAppError(error, e) }
            )
        } ?: run {
            Logger.log("weak callback reference expired")
        }
    }
}
