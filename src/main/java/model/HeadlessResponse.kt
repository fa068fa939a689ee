/*
 * Wraps what the host app receives and builds the SDK's own error responses. Every built error is
 * an INITIATE response whose data holds errorCode as a string and errorMessage. statusCode
 * defaults to the error code, as with 500 for defaultError, while codes 9200 to 9203 report 400.
 */
package model

import app.flow.FlowResponse
import org.json.JSONObject

/** A response handed to the host app: its type, its data and a status code. */
data class HeadlessResponse(
    val responseType: ResponseType,
    val data: JSONObject?,
    val statusCode: Int,
) {
    companion object {
        /**
         * valueOf maps by name, so a flow type with no same-named ResponseType throws
         * IllegalArgumentException.
         */
        fun from(response: FlowResponse) =
            HeadlessResponse(ResponseType.valueOf(response.responseType.name), response.data, response.statusCode)

        fun error(errorCode: Int, errorMessage: String, statusCode: Int = errorCode) = HeadlessResponse(
            ResponseType.INITIATE,
            JSONObject().put("errorCode", "$errorCode").put("errorMessage", errorMessage),
            statusCode,
        )

        fun defaultError() = error(500, "Something went wrong. Please try again.")

        fun notInitialized() = error(9200, "The SDK is not initialised: an appId is needed.", 400)

        fun mfaEnabledError() = error(9201, "Headless sign-in is not available while MFA is enabled.", 400)

        fun missingIdentifier(request: HeadlessRequest) = error(
            9202,
            "A phone number, an email, a channel or an OTP is needed (${request.channelType}).",
            400,
        )

        fun channelNotEnabled(channel: String) = error(9203, "$channel is not enabled for this app.", 400)
    }
}
