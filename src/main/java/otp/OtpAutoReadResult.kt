package otp

/** An OTP read from a message, or why none was read. */
data class OtpAutoReadResult(
    val otp: String?,
    val errorMessage: String?,
)
