package app.passkey

import G.Y_2
import G.Z_2
import G.b0_2
import G.c0_2
import G.e0_2
import G.f0_2
import G.g_2
import G.h_2
import G.k_2
import H.e_2
import H.m_2
import android.content.Context
import android.os.Build
import org.json.JSONObject
import x8.ApiResult

/**
 * Bridges passkey creation and sign-in to the credential manager.
 *
 * Returns the result JSON on success, or an error object with "errorCode" and "errorMessage".
 */
class CredentialAuthenticator(private val appContext: Context) {

    suspend fun registerPasskey(requestJson: String): ApiResult<String> {
        // Creation is refused below API level P; sign-in has no such check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return ApiResult.ApiError(
                buildError(
                    "UNSUPPORTED_ANDROID_VERSION",
                    "Passkeys are not supported on Android version ${Build.VERSION.SDK_INT}.",
                ),
            )
        }
        val mgr = k_2.a.a(appContext)
        val request = g_2(requestJson)
        return try {
            val response = mgr.c(appContext, request)
            wrapResult(response)
        } catch (e: e_2) {
            ApiResult.ApiError(buildError(e.a(), e.message ?: "Authorization attempt failed."))
        }
    }

    suspend fun getPasskey(requestJson: String): ApiResult<String> {
        val mgr = k_2.a.a(appContext)
        val getPasswordOption = b0_2()
        val getPublicKeyCredentialOption = c0_2(requestJson)
        // Both options are offered in one request, so either kind of credential may come back.
        val getCredRequest = Y_2(
            listOf(getPasswordOption, getPublicKeyCredentialOption),
        )
        return try {
            val result = mgr.b(appContext, getCredRequest)
            wrapCredential(result)
        } catch (e: m_2) {
            ApiResult.ApiError(buildError(e.a(), e.message ?: "Authorization attempt failed."))
        }
    }

    private fun buildError(type: String, message: String): JSONObject = JSONObject().apply {
        try {
            // Only the text after the last dot is used, so "a.b.TYPE_USER_CANCELED" gives code
            // "9005" and message "TYPE_USER_CANCELED:" plus the message. A type without a dot is
            // used whole.
            val code = toErrorCode(type.substringAfterLast("."))
            put("errorCode", code)
            put("errorMessage", type.substringAfterLast(".") + ":" + message)
        } catch (_: Exception) {
        }
    }

    private fun wrapResult(result: Any): ApiResult<String> {
        // Any result that is not h_2 becomes an error naming its full class name.
        return if (result is h_2) {
            ApiResult.ApiSuccess(result.a())
        } else {
            ApiResult.ApiError(
                buildError("unexpected_result_type", "Unexpected result type: ${result.javaClass.name}"),
            )
        }
    }

    private fun wrapCredential(result: Z_2): ApiResult<String> {
        // An f0_2 (passkey) or e0_2 (password) credential counts as success; any other type
        // becomes an error naming its simple class name.
        return when (val credential = result.a()) {
            is f0_2 -> ApiResult.ApiSuccess(credential.a())
            is e0_2 -> ApiResult.ApiSuccess(JSONObject().put("id", credential.a()).put("password", credential.b()).toString())
            else -> ApiResult.ApiError(
                buildError(
                    "unexpected_result_type",
                    "Unexpected credential type: ${credential.javaClass.simpleName}",
                ),
            )
        }
    }

    /**
     * Unlisted types, including "unexpected_result_type", map to "500".
     */
    private fun toErrorCode(type: String): String = when (type) {
        "TYPE_NO_CREATE_OPTIONS" -> "9006"
        "TYPE_CONSTRAINT_ERROR" -> "9009"
        "TYPE_INTERRUPTED" -> "9002"
        "TYPE_UNKNOWN" -> "9004"
        "TYPE_NOT_ALLOWED_ERROR" -> "9007"
        "TYPE_USER_CANCELED" -> "9005"
        "TYPE_NO_CREDENTIAL" -> "9003"
        "TYPE_TIMEOUT_ERROR" -> "9008"
        else -> "500"
    }
}
