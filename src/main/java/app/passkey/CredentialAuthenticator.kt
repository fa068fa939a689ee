/*
 * Wraps the Android Credential Manager so that passkey registration and sign-in both return an
 * ApiResult<String>. On success the result carries the response JSON text; on failure it carries a
 * JSONObject with errorCode and errorMessage. Each public call creates a fresh CredentialManager,
 * builds the platform request from the caller's JSON string, and suspends until the manager
 * returns or throws. Thrown credential exceptions and unexpected response shapes both go through
 * buildError, which derives the code from the type string via toErrorCode.
 */
package app.passkey

import android.content.Context
import android.os.Build
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import org.json.JSONObject
import x8.ApiResult

/**
 * Bridges passkey creation and sign-in to the credential manager.
 *
 * Returns the result JSON on success, or an error object with "errorCode" and "errorMessage".
 */
class CredentialAuthenticator(private val appContext: Context) {

    suspend fun registerPasskey(requestJson: String): ApiResult<String> {
        // Below API 28 no request is made and the caller gets an UNSUPPORTED_ANDROID_VERSION
        // error. That type string has no dot, so buildError uses it whole and toErrorCode maps it
        // to "500".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return ApiResult.ApiError(
                buildError(
                    "UNSUPPORTED_ANDROID_VERSION",
                    "Passkeys are not supported on Android version ${Build.VERSION.SDK_INT}.",
                ),
            )
        }
        val mgr = CredentialManager.create(appContext)
        val request = CreatePublicKeyCredentialRequest(requestJson)
        return try {
            // The context is handed to the manager so it can show the system credential UI;
            // cancellation and other failures arrive as CreateCredentialException.
            val response = mgr.createCredential(appContext, request)
            wrapResult(response)
        } catch (e: CreateCredentialException) {
            // The exception's type string supplies both the code and the message prefix; a null
            // message falls back to the fixed text.
            ApiResult.ApiError(buildError(e.type, e.message ?: "Authorization attempt failed."))
        }
    }

    suspend fun getPasskey(requestJson: String): ApiResult<String> {
        val mgr = CredentialManager.create(appContext)
        // Offering both a password option and a public-key option lets the system return either a
        // saved password or a passkey, so wrapCredential must handle both.
        val getPasswordOption = GetPasswordOption()
        val getPublicKeyCredentialOption = GetPublicKeyCredentialOption(requestJson)
        val getCredRequest = GetCredentialRequest(
            listOf(getPasswordOption, getPublicKeyCredentialOption),
        )
        return try {
            val result = mgr.getCredential(appContext, getCredRequest)
            wrapCredential(result)
        } catch (e: GetCredentialException) {
            ApiResult.ApiError(buildError(e.type, e.message ?: "Authorization attempt failed."))
        }
    }

    /**
     * Both fields use only the text after the last dot of type. For example, type
     * "a.b.TYPE_USER_CANCELED" with message "m" gives errorCode "9005" and errorMessage
     * "TYPE_USER_CANCELED:m". The object is returned even if a put throws, so it may then lack
     * fields.
     */
    private fun buildError(type: String, message: String): JSONObject = JSONObject().apply {
        try {
            val code = toErrorCode(type.substringAfterLast("."))
            put("errorCode", code)
            put("errorMessage", type.substringAfterLast(".") + ":" + message)
        } catch (_: Exception) {
        }
    }

    private fun wrapResult(result: Any): ApiResult<String> {
        // Any result that is not a CreatePublicKeyCredentialResponse becomes an error naming its
        // full class name.
        return if (result is CreatePublicKeyCredentialResponse) {
            ApiResult.ApiSuccess(result.registrationResponseJson)
        } else {
            // "unexpected_result_type" has no dot and no mapping, so this error's errorCode is
            // "500".
            ApiResult.ApiError(
                buildError("unexpected_result_type", "Unexpected result type: ${result.javaClass.name}"),
            )
        }
    }

    /**
     * A password result is packed into a JSON string with id and password keys, so callers always
     * receive text.
     */
    private fun wrapCredential(result: GetCredentialResponse): ApiResult<String> {
        // A passkey or password credential counts as success; any other type becomes an error
        // naming its simple class name.
        return when (val credential = result.credential) {
            is PublicKeyCredential -> ApiResult.ApiSuccess(credential.authenticationResponseJson)
            is PasswordCredential -> ApiResult.ApiSuccess(JSONObject().put("id", credential.id).put("password", credential.password).toString())
            else -> ApiResult.ApiError(
                buildError(
                    "unexpected_result_type",
                    "Unexpected credential type: ${credential.javaClass.simpleName}",
                ),
            )
        }
    }

    /**
     * The match is exact and case-sensitive; any other name, including the fallback types this
     * class builds, maps to "500".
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
