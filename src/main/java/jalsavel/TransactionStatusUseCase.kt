package jalsavel

import x8.ApiResult
import app.flow.FlowResponse
import app.flow.FlowType
import app.network.CellularNetworkClient
import app.passkey.AuthSdk
import org.json.JSONObject

/**
 * Fetches the transaction status with a cookies map and turns the result
 * into a [FlowResponse].
 */
internal class TransactionStatusUseCase(
    private val userAuthApiRepository: CellularNetworkClient,
) {
    /**
     * Fetch the transaction status for the given cookies map and return the constructed
     * [FlowResponse] plus the user's uid on success.
     */
    suspend fun resolveTransactionStatus(
        cookiesMap: Map<String, Any?>,
        sessionController: SessionController,
    ): Pair<FlowResponse, String?> {
        val txResult = userAuthApiRepository.fetchWithCookies(
            cookieMap = cookiesMap,
            state = AuthSdk.state,
        )
        return when (txResult) {
            is ApiResult.ApiError -> {
                // authType was set by the preceding intent call; a missing response object becomes
                // an empty JSON.
                val flowResponse = FlowResponse.PriradorResponseFactory.createFromError(
                    errorCode = txResult.error?.optInt("statusCode") ?: 500,
                    oneTapFromStatus = txResult.error?.optJSONObject("response") ?: JSONObject(),
                    authType = AuthSdk.authType,
                )
                flowResponse to null
            }
            is ApiResult.ApiSuccess -> {
                // Only a successful fetch clears the session; an error leaves it in place.
                sessionController.clearSession()
                val response = txResult.data
                // A null body or oneTap still yields ONETAP with status 200 and null JSON.
                val flowResponse = FlowResponse(
                    FlowType.ONETAP,
                    response?.oneTap?.toJson(),
                    200,
                )
                // The uid is null if any link in the chain is missing.
                flowResponse to response?.authDetail?.user?.uid
            }
        }
    }
}
