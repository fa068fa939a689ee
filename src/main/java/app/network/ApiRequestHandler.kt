/*
 * Wraps a suspending request so that a failure comes back as an ApiResult.ApiError instead of a
 * thrown exception. The exception is logged and mapped to a numeric code and an errorParams JSON
 * object. These go with the message into an ErrorResponse, which is logged again and returned.
 * Coroutine cancellation is the one exception passed through unchanged.
 */
package app.network

import bd.ApiException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import org.json.JSONObject
import t8.NetworkException
import x8.ApiResult
import x8.ErrorLogger
import x8.ErrorResponse

abstract class ApiRequestHandler {
    suspend fun <T> handleRequest(block: suspend () -> ApiResult<T>): ApiResult<T> {
        return try {
            block()
        } catch (exception: Exception) {
            // Rethrown so that cancelling the enclosing coroutine still stops it, instead of
            // turning into an error result.
            if (exception is CancellationException) {
                throw exception
            }
            val errorParams = JSONObject()
            ErrorLogger.logException(exception)
            // The first matching branch wins, so order matters: UnknownHostException and
            // SocketTimeoutException both extend IOException. For example, a timeout yields 9100,
            // not 9104.
            val errorCode = when (exception) {
                is NetworkException -> {
                    errorParams.put("errorCode", "9110")
                    errorParams.put("errorMessage", exception.message)
                    9110
                }

                is ApiException -> {
                    // ApiException supplies its own code, so the result is not limited to the
                    // fixed codes here.
                    errorParams.put("errorCode", "${exception.errorCode}")
                    errorParams.put("errorMessage", exception.errorMessage)
                    exception.errorCode
                }

                is UnknownHostException -> {
                    errorParams.put("errorCode", "9103")
                    errorParams.put("errorMessage", exception.message)
                    9103
                }

                is SocketTimeoutException -> {
                    errorParams.put("errorCode", "9100")
                    errorParams.put("errorMessage", "Request timeout")
                    9100
                }

                is IOException -> {
                    errorParams.put("errorCode", "9104")
                    errorParams.put("errorMessage", exception.message)
                    9104
                }

                else -> {
                    errorParams.put("errorCode", "500")
                    errorParams.put("errorMessage", exception.message)
                    500
                }
            }
            // Uses a generic text when the exception carries no message.
            val message = exception.message ?: "An error occurred"
            val error = ErrorResponse(message, errorCode, errorParams).toJson()
            ErrorLogger.logMessage(error.toString())
            ApiResult.ApiError(error)
        }
    }
}
