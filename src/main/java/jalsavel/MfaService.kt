/*
 * Runs one OTP check per call through a new VerifyService.
 */
package jalsavel

import model.HeadlessResponse
import service.OtpService
import service.VerifyService
import store.SessionStore

/** Verifies the OTP of a sign-in. */
class MfaService(private val store: SessionStore, private val otpService: OtpService) {
    suspend fun verifyOtp(queryParams: Map<String, String>, onResult: (HeadlessResponse) -> Unit) {
        // Only the first element of the pair that verify returns reaches onResult.
        onResult(VerifyService(store).verify(queryParams, otpService).first)
    }
}
