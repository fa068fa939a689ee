/*
 * Sends OTP reader messages to the SDK log, which stays silent while logging is off.
 */
package otpread

import x8.ErrorLogger

/** The OTP readers' log. */
object Logger {
    fun log(message: String) = ErrorLogger.log(message)
}
