/*
 * Sends broadcasts into the Robolectric application and idles the main looper so receivers run
 * before assertions. Zero-tap codes reach the WhatsAppAutoReader callback through
 * PriradorAutoReadZeroTapReceiver. The one-tap reader keeps just its newest callback. SIM state
 * changes are saved to shared preferences and passed to SimStateListeners.
 */
package com.prirador

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.prirador.autoread.main.PriradorAutoReadZeroTapReceiver
import com.prirador.autoread.main.WhatsAppAutoReader
import com.prirador.tesseract.sim.PriradorSimStateReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import otpread.ReadResult
import siminfo.SimStateInfo
import simstate.SimStateListeners
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private val results = mutableListOf<ReadResult>()

    /**
     * sendBroadcast queues delivery on the main looper, so idle() must run before results are
     * checked.
     */
    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds an explicit intent to the zero-tap receiver; a null code leaves the "code" extra out.
     */
    private fun zeroTap(code: String?) =
        broadcast(Intent(context, PriradorAutoReadZeroTapReceiver::class.java).apply { code?.let { putExtra("code", it) } })

    @Test
    fun zeroTapCodeReachesTheRegisteredReader() {
        val reader = WhatsAppAutoReader()
        // Starting a zero-tap read returns true and sends a broadcast addressed to the
        // com.whatsapp package.
        assertTrue(reader.startZeroTapRead(context) { results.add(it) })
        assertEquals("com.whatsapp", shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last().`package`)
        zeroTap("123456")
        zeroTap(null)
        assertEquals(ReadResult(true, "123456", null), results[0])
        // A missing code reaches the callback as a failure with "CODE_MISSING" plus a trailing
        // newline, and 0.
        assertEquals(ReadResult(false, null, "CODE_MISSING\n", 0), results[1])

        // Once the receiver's weak callback reference is emptied, later codes are dropped and
        // results stays at 2.
        PriradorAutoReadZeroTapReceiver.setCallbackRef(WeakReference(null))
        zeroTap("654321")
        assertEquals(2, results.size)
    }

    @Test
    fun oneTapReaderKeepsTheLatestCallbackAndCachesSupport() {
        val reader = WhatsAppAutoReader()
        reader.startOneTapRead(context) { results.add(it) }
        // The second startOneTapRead replaces the first callback, so both the OTP and the error
        // reach the newer one, with its "latest:" prefix.
        reader.startOneTapRead(context) { results.add(it.copy(otp = "latest:" + it.otp)) }
        reader.onOtpReceived("111111")
        reader.onWhatsAppError(null, IllegalStateException("no app"))
        assertEquals(listOf(ReadResult(true, "latest:111111", null), ReadResult(false, "latest:null", "no app", 0)), results)

        // Support reads false before the package is installed and stays false on the same reader
        // afterwards, while a new reader reads true. The answer is cached per reader.
        assertFalse(reader.isZeroTapSupported(context))
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertFalse(reader.isZeroTapSupported(context))
        assertTrue(WhatsAppAutoReader().isZeroTapSupported(context))
    }

    @Test
    fun simStateChangesAreStoredAndReachListeners() {
        val seen = mutableListOf<SimStateInfo>()
        SimStateListeners.add { seen.add(it) }
        // Only the SIM_STATE_CHANGED broadcast counts. The BOOT_COMPLETED intent with ABSENT
        // changes neither the listener list nor the stored state, which stays READY.
        broadcast(Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY"))
        broadcast(Intent(context, PriradorSimStateReceiver::class.java).setAction("android.intent.action.BOOT_COMPLETED").putExtra("ss", "ABSENT"))
        assertEquals(listOf("READY"), seen.map { it.state })
        assertEquals("READY", context.getSharedPreferences("prirador_sim_state", Context.MODE_PRIVATE).getString("state", null))
    }
}
