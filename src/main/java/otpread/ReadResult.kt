/*
 * Holds an OTP read; addStatusCode returns a copy and leaves the original unchanged.
 */
package otpread

/** What an OTP reader read: the OTP, or the error and its status code. */
data class ReadResult(
    val success: Boolean,
    val otp: String?,
    val error: String?,
    val statusCode: Int? = null,
) {
    fun addStatusCode(statusCode: Int): ReadResult = copy(statusCode = statusCode)
}
