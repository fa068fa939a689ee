/*
 * Builds the response objects that the sign-in flow hands to its callbacks. An error carries its
 * code twice: as the Int statusCode and as the string errorCode inside data. The factories copy
 * any JSON they are given before adding keys. The Status constructor, by contrast, writes into the
 * caller's data object.
 */
package app.flow

import app.passkey.Status
import org.json.JSONObject

/**
 * A response of the sign-in flow: its type, its data and a status code.
 */
data class FlowResponse(
    val responseType: FlowType,
    val data: JSONObject?,
    val statusCode: Int,
) {
    /** An error with a status and its description, which is put in the data as errorMessage. */
    constructor(status: Status, data: JSONObject?, statusDescription: String) : this(
        FlowType.INITIATE,
        (data ?: JSONObject()).put("errorCode", "${status.code}").put("errorMessage", statusDescription),
        status.code,
    )

    /** Builds the error, retry and default responses of a flow. */
    object Factory {
        // Copies errorObject through its text, so the caller's object stays unchanged.
        fun errorResponse(responseCode: Int, errorObject: JSONObject, method: String): FlowResponse =
            FlowResponse(FlowType.INITIATE, JSONObject(errorObject.toString()).put("method", method), responseCode)

        // Always returns type RETRY with status 200. A null communicationMode leaves that key out,
        // because org.json drops a put with a null value.
        fun retryResponse(
            transaction: String,
            channel: String,
            id: String,
            communicationMode: String?,
            attempts: Int,
        ): FlowResponse = FlowResponse(
            FlowType.RETRY,
            JSONObject()
                .put("transaction", transaction)
                .put("channel", channel)
                .put("id", id)
                .put("communicationMode", communicationMode)
                .put("attempts", attempts),
            200,
        )

        // Status.ERROR gives statusCode 500 and errorCode "500", with the errorMessage "Something
        // went wrong".
        fun defaultResponse(): FlowResponse = FlowResponse(Status.ERROR, null, "Something went wrong")
    }

    /** Builds the responses of an intent and of a failed transaction status. */
    object PriradorResponseFactory {
        /**
         * Always returns type INITIATE with status 200.
         */
        fun create(
            token: String,
            authSource: String,
            channel: String,
            communicationMode: String?,
            flowType: Int,
        ): FlowResponse = FlowResponse(
            FlowType.INITIATE,
            JSONObject()
                .put("token", token)
                .put("authSource", authSource)
                .put("channel", channel)
                .put("communicationMode", communicationMode)
                .put("flowType", flowType),
            200,
        )

        /**
         * errorCode becomes the statusCode; the status JSON is copied before authType is added.
         */
        fun createFromError(errorCode: Int, oneTapFromStatus: JSONObject, authType: String): FlowResponse =
            FlowResponse(FlowType.INITIATE, JSONObject(oneTapFromStatus.toString()).put("authType", authType), errorCode)
    }

    companion object {
        /**
         * Lets callers reach the error, retry and default builders through FlowResponse.factory.
         */
        val factory = Factory

        /**
         * A success carries no data.
         */
        fun success(): FlowResponse = FlowResponse(FlowType.SUCCESS, null, 200)

        /** The answer for a provider that signs in through no provider SDK. */
        fun fromProviderName(name: String): FlowResponse =
            FlowResponse(Status.ERROR, JSONObject().put("provider", name), "Sign-in with $name is not supported.")
    }
}
