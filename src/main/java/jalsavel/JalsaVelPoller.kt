/*
 * Races a request to a cellular URL against repeated polling of an auth status endpoint, and turns
 * the outcome into an SNAUseCaseResponse. startJalsaVel stores the retry count, launches both jobs
 * as async children of one coroutineScope, and uses select to act on whichever finishes first.
 * pollTransactionStatus and handleAuthResult map status replies the same way. SUCCESS yields token
 * fields plus a one-tap or error flow response. FAILED yields an error plus a retry response, and
 * writes AuthSdk.authType and communicationMode. Both read AuthSdk.state, and handleAuthResult is
 * the fallback when polling times out or the cellular request reports an error.
 */
package jalsavel

import app.network.AnalyticsReporter
import app.network.CellularNetworkClient
import app.passkey.AuthSdk
import com.prirador.v2.android.sdk.network.model.TimerSettings
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import org.json.JSONObject
import app.flow.FlowResponse
import app.flow.FlowType
import app.flow.TokenTimerSettings
import x8.ApiResult
import x8.ErrorLogger

/**
 * Each startJalsaVel call overwrites retryCount, so the attempts reported by a FAILED mapping are
 * those of the most recent call on this instance.
 */
internal class JalsaVelPoller(
    private val repository: CellularNetworkClient
) : IntentPoller {

    /**
     * Holds -1 until startJalsaVel stores the caller's count. Both FAILED branches pass it on as
     * the retry response's attempts.
     */
    private var retryCount = -1

    /**
     * Reports the outcome to the status endpoint, sending cellularRequestMeta under lapseMeta. The
     * reply is mapped the same way as in pollTransactionStatus. An ApiError gives a response with
     * null token settings and null responses.
     */
    private suspend fun handleAuthResult(cellularRequestMeta: JSONObject): SNAUseCaseResponse {

        // Unlike polling, this is a single request with no retry, and the reply's status decides
        // the result right away.
        when (val result = repository.fetchWithMapAndKey(
            mapOf(LAPSE_META to cellularRequestMeta.toString()), AuthSdk.state
        )) {
            is ApiResult.ApiError -> return SNAUseCaseResponse(
                tokenAsIdUIdAndTimerSettings = null, priradorResponse = null
            )

            is ApiResult.ApiSuccess -> {
                // A null data, authDetail or status, or any status other than SUCCESS and FAILED,
                // falls to the else branch.
                return when (result.data?.authDetail?.status) {
                    SUCCESS -> {
                        // When oneTap is present, the only flow response is a ONETAP entry with
                        // status 200 built from oneTap.toJson(); otherwise it is a 400 SILENT_AUTH
                        // error. A missing channelAuthToken, asId or uid becomes an empty string,
                        // and no timerSettings is passed.
                        SNAUseCaseResponse(
                            tokenAsIdUIdAndTimerSettings = TokenTimerSettings(
                                token = result.data?.quantumLeap?.channelAuthToken
                                    ?: "",
                                asId = result.data?.quantumLeap?.asId
                                    ?: "",
                                uid = result.data?.quantumLeap?.uid
                                    ?: "",
                            ), priradorResponse = arrayOf(
                                result.data?.oneTap?.let { oneTap ->
                                    FlowResponse(
                                        responseType = FlowType.ONETAP,
                                        data = oneTap.toJson(),
                                        statusCode = 200
                                    )
                                } ?: FlowResponse.factory.errorResponse(
                                    responseCode = 400,
                                    errorObject = JSONObject().apply {
                                        // errorCode is stored as the string "400", while
                                        // responseCode is the integer 400.
                                        put("errorCode", "400")
                                        put("errorMessage", "Silent Authentication failed.")
                                    },
                                    method = "SILENT_AUTH"
                                ),

                                )
                        )
                    }

                    FAILED -> {
                        val quantumLeap =
                            result.data?.quantumLeap
                        // These shared AuthSdk fields are written before the retry response is
                        // built, because its channel and id read AuthSdk.authType back. A null
                        // quantumLeap or channel stores an empty string.
                        AuthSdk.authType = quantumLeap?.channel ?: ""
                        AuthSdk.communicationMode = quantumLeap?.communicationMode ?: ""
                        // Timer settings reach the caller only when pollingRequired is exactly
                        // true; false or null gives null.
                        val settings =
                            if (quantumLeap?.pollingRequired == true) {
                                quantumLeap.timerSettings
                            } else {
                                null
                            }
                        // The array holds two entries in a fixed order: the 400 error first, then
                        // the retry response, which carries the token as transaction and
                        // retryCount as attempts.
                        SNAUseCaseResponse(
                            priradorResponse = arrayOf(
                                FlowResponse.factory.errorResponse(
                                    responseCode = 400,
                                    errorObject = JSONObject().apply {
                                        put("errorCode", "400")
                                        put("errorMessage", "Silent Authentication failed.")
                                    },
                                    method = "SILENT_AUTH"
                                ), FlowResponse.factory.retryResponse(
                                    transaction = quantumLeap?.channelAuthToken ?: "",
                                    channel = AuthSdk.authType,
                                    id = AuthSdk.authType,
                                    communicationMode = quantumLeap?.communicationMode,
                                    attempts = retryCount
                                )
                            ), tokenAsIdUIdAndTimerSettings = TokenTimerSettings(
                                token = quantumLeap?.channelAuthToken ?: "",
                                asId = quantumLeap?.asId ?: "",
                                uid = quantumLeap?.uid ?: "",
                                timerSettings = settings
                            )
                        )

                    }

                    else -> {
                        // No token settings are supplied here, and the single entry is the
                        // factory's default response.
                        SNAUseCaseResponse(priradorResponse = arrayOf(FlowResponse.factory.defaultResponse()))
                    }
                }
            }
        }
    }

    /**
     * Polls the status endpoint with an empty map and AuthSdk.state until it sees SUCCESS or
     * FAILED, and returns the same mapping as handleAuthResult. It returns null once the
     * accumulated wait passes the timeout. ApiError replies and other statuses are ignored and
     * polled again after the interval.
     */
    private suspend fun pollTransactionStatus(
        timerSettings: TimerSettings,
    ): SNAUseCaseResponse? {
        var resultResponse: SNAUseCaseResponse?
        val timeout = timerSettings.timeout ?: DEFAULT_TIMEOUT
        // Both values are used as milliseconds by delay; a null timeout or interval falls back to
        // 7000 or 200.
        val interval = timerSettings.interval ?: DEFAULT_INTERVAL
        // Counts only the delays, not the time each request takes, so real elapsed time can exceed
        // the timeout.
        var totalWaitTime = 0L
        while (totalWaitTime <= timeout) {
            when (val result = repository.fetchWithMapAndKey(
                emptyMap(), AuthSdk.state
            )) {
                is ApiResult.ApiSuccess -> {
                    // A null status, or one other than SUCCESS or FAILED, matches neither branch,
                    // so the loop goes on to the delay.
                    when (result.data?.authDetail?.status) {
                        SUCCESS -> {
                            resultResponse = SNAUseCaseResponse(
                                tokenAsIdUIdAndTimerSettings = TokenTimerSettings(
                                    token = result.data?.quantumLeap?.channelAuthToken
                                        ?: "",
                                    asId = result.data?.quantumLeap?.asId
                                        ?: "",
                                    uid = result.data?.quantumLeap?.uid
                                        ?: "",
                                ), priradorResponse = arrayOf(
                                    result.data?.oneTap?.let { oneTap ->
                                        FlowResponse(
                                            responseType = FlowType.ONETAP,
                                            data = oneTap.toJson(),
                                            statusCode = 200
                                        )
                                    } ?: FlowResponse.factory.errorResponse(
                                        responseCode = 400,
                                        errorObject = JSONObject().apply {
                                            put("errorCode", "400")
                                            put("errorMessage", "Silent Authentication failed.")
                                        },
                                        method = "SILENT_AUTH"
                                    ),
                                ),
                            )
                            return resultResponse
                        }

                        FAILED -> {
                            val quantumLeap =
                                result.data?.quantumLeap
                            AuthSdk.authType = quantumLeap?.channel ?: ""
                            AuthSdk.communicationMode =
                                quantumLeap?.communicationMode ?: ""
                            resultResponse = SNAUseCaseResponse(
                                priradorResponse = arrayOf(
                                    FlowResponse.factory.errorResponse(
                                        responseCode = 400,
                                        errorObject = JSONObject().apply {
                                            put("errorCode", "400")
                                            put("errorMessage", "Silent Authentication failed.")
                                        },
                                        method = "SILENT_AUTH"
                                    ), FlowResponse.factory.retryResponse(
                                        transaction = quantumLeap?.channelAuthToken ?: "",
                                        channel = AuthSdk.authType,
                                        id = AuthSdk.authType,
                                        communicationMode = quantumLeap?.communicationMode,
                                        attempts = retryCount
                                    )
                                ), tokenAsIdUIdAndTimerSettings = TokenTimerSettings(
                                    token = quantumLeap?.channelAuthToken
                                        ?: "",
                                    asId = quantumLeap?.asId ?: "",
                                    uid = quantumLeap?.uid ?: "",
                                    timerSettings = if (quantumLeap?.pollingRequired == true) {
                                        quantumLeap.timerSettings
                                    } else {
                                        null
                                    },
                                )
                            )
                            return resultResponse
                        }
                    }
                }
                else -> {}
            }
            // With the defaults, requests are made at a total wait of 0, 200, up to 7000. After
            // the one at 7000 the total becomes 7200 and the loop stops. That gives 36 requests
            // and 7200 ms of delay before null is returned.
            delay(interval)
            totalWaitTime = totalWaitTime.plus(interval)
            if (totalWaitTime > timeout) {
                break
            }
        }
        // Null tells startJalsaVel that polling timed out, and it then reports
        // POLLING_TIMEOUT_META through handleAuthResult.
        return null
    }

    /**
     * Runs the SNA request and the transaction status polling concurrently;
     * whichever completes first decides how the result is obtained.
     */
    override suspend fun startJalsaVel(
        url: String,
        timerSettings: TimerSettings,
        retryCount: Int
    ): SNAUseCaseResponse = coroutineScope {
        // Stored before either job starts, so every FAILED mapping made during this call reports
        // this count.
        this@JalsaVelPoller.retryCount = retryCount

        val snaApi = async {
            ErrorLogger.log("sna api is in progress")
            val result = repository.requestCellularUrl(url)


            // The analytics event carries the error object itself when there is one. Otherwise it
            // carries a JSON object with the data under response, or the placeholder text when
            // data is null.
            val trackingData = if (result.error != null) {
                result.error
            } else {
                JSONObject().apply {
                    put("response", result.data ?: "no data in sna")
                }
            }

            AnalyticsReporter.trackEvent(
                "native_sna_callback_result",
                trackingData,
                null,
                null
            )

            // The whole result is returned so the select branch can check its error.
            result
        }
        // Runs concurrently with snaApi in the same scope; if either child throws, coroutineScope
        // cancels the other and fails as a whole.
        val statusPolling = async {
            ErrorLogger.log("polling sna status is in progress")
            pollTransactionStatus(timerSettings)

        }
        select {
            // Polling finished first, so the cellular request is no longer needed and is
            // cancelled. await returns at once here. A null result means a timeout and leads to
            // one final status request with POLLING_TIMEOUT_META.
            statusPolling.onAwait {
                snaApi.cancel()
                statusPolling.await() ?: handleAuthResult(
                    cellularRequestMeta = POLLING_TIMEOUT_META
                )
            }
            // The cellular request finished first. An error cancels polling and is sent as
            // lapseMeta in one status request. Without an error, the code waits for polling to end
            // and falls back the same way on a timeout.
            snaApi.onAwait { apiResponse ->
                if (apiResponse.error != null) {
                    statusPolling.cancel()
                    return@onAwait handleAuthResult(cellularRequestMeta = apiResponse.error)
                } else return@onAwait statusPolling.await() ?: handleAuthResult(
                    cellularRequestMeta = POLLING_TIMEOUT_META
                )
            }
        }
    }

    companion object {
        private const val LAPSE_META = "lapseMeta"
        /**
         * SUCCESS and FAILED are compared against authDetail.status in both mappings.
         */
        private const val SUCCESS = "SUCCESS"
        private const val FAILED = "FAILED"
        private const val DEFAULT_TIMEOUT = 7000L
        private const val DEFAULT_INTERVAL = 200L

        /**
         * A single instance, built once and sent as lapseMeta through toString, whenever polling
         * returns null.
         */
        private val POLLING_TIMEOUT_META = JSONObject().apply {
            put("cause", "sdk_polling_timeout")
            put("brief", "Transaction could not be polled anymore.")
        }
    }
}
