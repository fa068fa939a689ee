/*
 * Drives WhatsApp OTP reads. Either start method stores a result callback and handshakes through
 * WhatsAppHelper. Zero-tap also registers this instance with the broadcast receiver, which later
 * calls onOtpReceived or onWhatsAppError. Both handlers turn the outcome into a ReadResult for the
 * stored callback, and zero-tap support is checked once and then cached.
 */
package com.prirador.autoread.main

import whatsapp.WhatsAppClient
import whatsapp.WhatsAppHelper
import whatsapperror.WhatsAppError
import android.content.Context
import otpread.Logger
import otpread.ReadResult
import java.lang.ref.WeakReference

class WhatsAppAutoReader {
    private val whatsAppHelper = WhatsAppHelper()
    private var zeroTapSupported: Boolean? = null
    private var callback: ((ReadResult) -> Unit)? = null
    private val clientLazy = lazy { WhatsAppClient() }
    val client: WhatsAppClient by clientLazy

    fun startOneTapRead(context: Context, callback: (ReadResult) -> Unit) {
        Logger.log("handshaking with whatsapp for onetap otp read")
        // Replaces any earlier callback, so only the latest start call gets results.
        this.callback = callback
        whatsAppHelper.handshake(context)
    }

    fun startZeroTapRead(context: Context, callback: (ReadResult) -> Unit): Boolean {
        Logger.log("handshaking with whatsapp for zerotap otp read")
        this.callback = callback
        whatsAppHelper.handshake(context)
        // Replaces any reader registered earlier, so only this instance receives later zero-tap
        // broadcasts.
        PriradorAutoReadZeroTapReceiver.setCallbackRef(WeakReference(this))
        return true;
    }

    fun isZeroTapSupported(context: Context) = zeroTapSupported ?: run {
        val result = whatsAppHelper.isSupported(context)
        zeroTapSupported = result
        return@run result
    }

    fun onWhatsAppError(whatsAppError: WhatsAppError?, e: Exception?) {
        // Joins the error name and the exception message: a name and a message give
        // "NAME\nmessage", and both null give an empty string.
        val errorBuilder = StringBuilder()
        whatsAppError?.also {
            errorBuilder.append(it.name).append('\n')
        }
        e?.also {
            it.message?.also { msg ->
                errorBuilder.append(msg)
            }
        }
        val errorMsg = errorBuilder.toString()
        Logger.log("whatsapp otp error: $errorMsg")
        this.callback?.also {
            it.invoke(ReadResult(false, null, errorMsg).addStatusCode(0))
        }
    }

    fun onOtpReceived(otp: String) {
        Logger.log("whatsapp otp received: $otp")
        this.callback?.also {
            it.invoke(ReadResult(true, otp, null))
        }
    }
}
