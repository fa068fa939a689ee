/*
 * Sends SDK messages to logcat at debug level and throwables at error level, only while enabled;
 * the named variants just forward.
 */
package x8

import android.util.Log

/** The SDK's log. */
object ErrorLogger {
    private const val TAG = "PriradorSdk"

    /** Set by the host app when the SDK is created. */
    @Volatile
    var enabled = true

    fun log(message: String) {
        if (enabled) Log.d(TAG, message)
    }

    fun log(throwable: Throwable) {
        // A throwable without a message is logged by its toString.
        if (enabled) Log.e(TAG, throwable.message ?: throwable.toString(), throwable)
    }

    fun logMessage(message: String) = log(message)

    fun logError(throwable: Throwable) = log(throwable)

    fun logException(exception: Throwable) = log(exception)
}
