/*
 * Sends verification parameters and the app's state to the backend and turns the answer into a
 * host-app response, telling the OTP service whether the check passed. A backend error becomes
 * VERIFY with the error's response object and its statusCode; 500 is used only when there is no
 * error JSON at all.
 */
package service

import app.passkey.AuthSdk
import model.HeadlessResponse
import model.ResponseType
import org.json.JSONObject
import store.SessionStore
import x8.ApiResult

/** Verifies a code or a session with the backend. */
class VerifyService(private val store: SessionStore) {
    /**
     * The response (ONETAP with the signed-in user when verified) and the full OTP the backend
     * verified, if any.
     */
    suspend fun verify(queryParams: Map<String, String>, otpService: OtpService): Pair<HeadlessResponse, String?> =
        when (val result = store.repository.fetchWithCookies(queryParams, AuthSdk.state)) {
            is ApiResult.ApiError -> HeadlessResponse(
                ResponseType.VERIFY,
                result.error?.optJSONObject("response"),
                result.error?.optInt("statusCode") ?: 500,
            ) to null
            is ApiResult.ApiSuccess -> {
                val status = result.data
                val oneTap = status?.oneTap
                val detail = status?.otpVerificationDetail
                // A one-tap answer counts as verified even without an OTP detail.
                otpService.onVerified(oneTap != null || detail?.isOTPVerified == true)
                // ONETAP wins when both a one-tap answer and an OTP detail are present.
                val response = if (oneTap != null) {
                    HeadlessResponse(ResponseType.ONETAP, oneTap.toJson(), 200)
                } else {
                    HeadlessResponse(ResponseType.VERIFY, detail?.toJson() ?: JSONObject(), 200)
                }
                // The code is returned only when the backend marked it verified; otherwise the
                // second value is null.
                response to detail?.code?.takeIf { detail.isOTPVerified }
            }
        }
}
