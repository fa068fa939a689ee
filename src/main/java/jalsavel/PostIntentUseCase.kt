/*
 * Turns an AuthRequest into an intent call and maps the server's answer into a
 * PostIntentUseCaseResponse. startPostIntent clears the session and the per-call AuthSdk fields,
 * stores the flow type, builds the body from the request JSON and hands it to executeIntent, which
 * posts it with AuthSdk.state. On success the result depends on the polling flag, a one-tap
 * payload, the channel (DEVICE, SILENT_AUTH or other) and headless mode; failures become INITIATE
 * FlowResponses. The builders read and write shared AuthSdk state and read the flowType field, so
 * it must be set before executeIntent runs.
 */
package jalsavel

import android.net.Uri
import x8.ApiResult
import x8.ErrorLogger
import app.common.SilentAuthFlags
import app.flow.AuthProvider
import app.flow.AuthRequest
import app.flow.FlowResponse
import app.flow.FlowType
import app.flow.OAuthRequest
import app.flow.TokenTimerSettings
import app.network.CellularNetworkClient
import app.passkey.AuthSdk
import com.prirador.v2.android.sdk.network.model.IntentResponse
import com.prirador.v2.android.sdk.network.model.PostIntentRequestBody
import com.prirador.v2.android.sdk.network.model.QuantumLeap
import org.json.JSONObject

/**
 * Builds and posts the intent request and maps the intent response into a
 * [PostIntentUseCaseResponse].
 *
 * **Public API:** [startPostIntent] takes the AuthRequest and channel and
 * drives the intent flow.
 *
 * **Internal helper:** [buildIntentRequest] assembles the [PostIntentRequestBody] from
 * the request JSON + the AuthRequest.
 */
internal class PostIntentUseCase(
    private val userAuthApiRepository: CellularNetworkClient,
) {
    // -1 until startPostIntent stores the caller's flow type
    private var flowType: Int = -1

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun mapChannel(channel: String): String = when (channel) {
        "GOOGLE_SDK" -> "GMAIL"
        "FACEBOOK_SDK" -> "FACEBOOK"
        else -> channel
    }

    /**
     * Passes the server channel as authSource without the headless remap that buildPriradorResponse
     * applies, and leaves communicationMode unchanged.
     */
    private fun buildLeapResponse(quantumLeap: QuantumLeap): FlowResponse =
        FlowResponse.PriradorResponseFactory.create(
            token = quantumLeap.channelAuthToken,
            authSource = quantumLeap.channel,
            channel = quantumLeap.channel,
            communicationMode = quantumLeap.communicationMode,
            flowType = this.flowType,
        )

    /** Clears the per-call part of SDK state. */
    private fun resetSessionState() {
        // Uses "NA", the same placeholder buildPriradorResponse writes when the server sends no
        // mode; executeIntent replaces it when buildPriradorResponse runs on a non-DEVICE channel
        // or the channel is SILENT_AUTH.
        AuthSdk.communicationMode = "NA"
        // executeIntent sets authType to the server channel once a response with data arrives, so
        // it stays empty after an error or an empty success; TransactionStatusUseCase reads it
        // when building error responses.
        AuthSdk.authType = ""
    }

    // ── Intent body builders ──────────────────────────────────────────────────

    /**
     * Build a [PostIntentRequestBody] from the request JSON and the caller-supplied [AuthRequest].
     */
    private fun buildIntentRequest(
        json: JSONObject,
        request: AuthRequest,
        channel: String?,
    ): PostIntentRequestBody {
        // optString yields "" for a missing key; mapChannel turns "GOOGLE_SDK" into "GMAIL" and
        // "FACEBOOK_SDK" into "FACEBOOK" and passes anything else, including "", through
        // unchanged.
        val channelName = mapChannel(json.optString("channel"))
        // Blank strings become null here, as for email, mobile, requestId, otpLength,
        // deliveryChannel and expiry; type, identifierType, value and hasWhatsapp are sent as ""
        // when missing.
        val country = json.optString("countryCode").ifBlank { null }
        // A null at any step of the config chain counts as disabled.
        val jalsaVelEnabled = AuthSdk.merchantConfig?.merchant?.config?.isJalsaVelEnabled == true
        // All four must hold for the jalsaVelEnabled field to be true; with the merchant flag on
        // but request.isRetry() true, it is sent as false.
        val enableNativeSdk = jalsaVelEnabled && request.redirectUri() != null && !request.isRetry() && SilentAuthFlags.isEnabled
        val isDeviceBound = request.isDeviceBound
        val email = json.optString("email").ifBlank { null }
        val hasWa = AuthSdk.appInfo.optString("hasWhatsapp")
        val type = json.optString("type")
        val mobile = json.optString("mobile").ifBlank { null }
        val identifierType = json.optString("identifierType")
        // The body's channel field comes from the JSON, not from this argument, which is only sent
        // as a one-item channels list, or null when null or blank.
        val channels = if (!channel.isNullOrBlank()) listOf(channel) else null
        val value = json.optString("value")
        // Unlike value, which keeps its raw text, this flag reports blankness: a value of "  " is
        // sent unchanged with the flag true.
        val isPrimaryValueNullOrEmpty = json.optString("value").isNullOrBlank()
        val requestId = json.optString("requestId").ifBlank { null }
        val otpLength = json.optString("otpLength").ifBlank { null }
        val deliveryChannel = json.optString("deliveryChannel").ifBlank { null }
        val expiry = json.optString("expiry").ifBlank { null }
        // The JSON holds only tid when present; with no tid the string is "{}", which is not
        // blank, so clientMetaData becomes null only if building the JSON throws before append.
        val deviceInfo = buildString {
            try {
                val deviceJson = JSONObject()
                json.optString("tid").takeUnless { it.isNullOrBlank() }
                    ?.let { deviceJson.put("tid", json.optString("tid")) }
                append(deviceJson.toString())
            } catch (e: Exception) { }
        }.takeIf { it.isNotBlank() }
        val authData = AuthSdk.code

        return PostIntentRequestBody(
            channel = channelName,
            deliveryMethod = deliveryChannel,
            hasWhatsapp = hasWa,
            type = type,
            identifierType = identifierType,
            selectedCountryCode = country,
            jalsaVelEnabled = enableNativeSdk,
            triggerWebauthn = isDeviceBound,
            value = value,
            mobile = mobile,
            email = email,
            otpLength = otpLength,
            expiry = expiry,
            channels = channels,
            isPrimaryValueNullOrEmpty = isPrimaryValueNullOrEmpty,
            requestId = requestId,
            clientMetaData = deviceInfo,
            codeVerifier = authData,
        )
    }

    /**
     * Reads the nonce and client id from the intent URL into an [OAuthRequest]
     * for the given channel.
     */
    private fun parseSdkAuthParams(url: String, channel: String): OAuthRequest {
        // Used only in headless mode, where callers pass the server intent, or "" when it is null.
        val uri = Uri.parse(url)
        val nonce = uri.getQueryParameter("nonce") ?: "failed_to_fetch"
        // client_id is tried before clientId; a missing nonce or client id becomes the marker
        // "failed_to_fetch" instead of failing.
        val clientId = uri.getQueryParameter("client_id")
            ?: uri.getQueryParameter("clientId")
            ?: "failed_to_fetch"
        // channel here is the body's already-mapped channel, e.g. "GMAIL" rather than
        // "GOOGLE_SDK", and the scope list is the same for every provider.
        val flowType = AuthProvider.fromString(channel)
        val scope = listOf("email", "public_profile")
        return OAuthRequest(nonce, clientId, flowType, scope)
    }

    /**
     * Build the [FlowResponse] from an intent response.
     *
     * Returns null for DEVICE channel.
     * Returns an error FlowResponse if the response is null.
     */
    private fun buildPriradorResponse(response: IntentResponse?): FlowResponse? {
        if (response == null) {
            return FlowResponse(FlowType.INITIATE, JSONObject().apply {
                put("errorCode", 500)
                put("errorMessage", "Got null response from intent.")
            }, 500)
        }
        // DEVICE returns before communicationMode is written, which is why DEVICE results carry a
        // null priradorResponse.
        if (response.quantumLeap.channel == "DEVICE") return null
        var channel = response.quantumLeap.channel
        // Headless mode maps the server channel back to SDK names for authSource only: anything
        // containing "FACEBOOK" becomes "FACEBOOK_SDK" and every other channel becomes
        // "GOOGLE_SDK"; the channel argument keeps the server value.
        if (AuthSdk.isHeadlessEnabled) {
            channel = if (channel.contains("FACEBOOK")) "FACEBOOK_SDK"
            else "GOOGLE_SDK"
        }
        // The server's communication mode, or "NA" when absent, is stored on AuthSdk before the
        // response is built.
        AuthSdk.communicationMode = response.quantumLeap.communicationMode ?: "NA"
        return FlowResponse.PriradorResponseFactory.create(
            token = response.quantumLeap.channelAuthToken,
            authSource = channel,
            channel = response.quantumLeap.channel,
            communicationMode = response.quantumLeap.communicationMode,
            flowType = this.flowType,
        )
    }

    // ── Shared intent executor ────────────────────────────────────────────────

    private suspend fun executeIntent(body: PostIntentRequestBody): PostIntentUseCaseResponse {
        // The when below has no else, so success and error cover every result; success data may
        // still be null.
        val intentResult = userAuthApiRepository.postIntent(AuthSdk.state, body)
        return when (intentResult) {
            is ApiResult.ApiSuccess -> {
                val data = intentResult.data
                if (data != null) {
                    val qL = data.quantumLeap
                    // Built once for all branches; a missing uid becomes "" here, while the uid
                    // fields of the returned response keep null.
                    val tokenSettings = TokenTimerSettings(
                        token = qL.channelAuthToken,
                        asId = qL.asId,
                        uid = qL.uid ?: "",
                        timerSettings = qL.timerSettings,
                    )
                    val isPolling = qL.pollingRequired
                    // Stored before branching, so it is set on every path with data, including
                    // one-tap.
                    AuthSdk.authType = qL.channel
                    // Without polling, a one-tap payload wins over any channel: the response is
                    // ONETAP with code 200 and no token settings.
                    return if (!isPolling) {
                        // no polling
                        if (data.oneTap != null) {
                            PostIntentUseCaseResponse(
                                priradorResponse = FlowResponse(FlowType.ONETAP, data.oneTap.toJson(), 200),
                                uid = qL.uid,
                                isPollingRequired = false,
                            )
                        } else {
                            val flowResponse = buildPriradorResponse(data)
                            val intent = qL.intent
                            when {
                                // For DEVICE, flowResponse is null and the intent string is handed
                                // on as the passkey request.
                                qL.channel == "DEVICE" -> PostIntentUseCaseResponse(
                                    priradorResponse = flowResponse,
                                    tokenAsIdUIdAndTimerSettings = tokenSettings,
                                    passkeyRequestStr = intent,
                                    isPollingRequired = false,
                                )
                                // Headless mode does not forward the intent string; its nonce and
                                // client id are parsed into sdkAuthParams instead.
                                AuthSdk.isHeadlessEnabled -> PostIntentUseCaseResponse(
                                    priradorResponse = flowResponse,
                                    tokenAsIdUIdAndTimerSettings = tokenSettings,
                                    uid = qL.uid,
                                    sdkAuthParams = parseSdkAuthParams(intent ?: "", body.channel),
                                    isPollingRequired = false,
                                )
                                else -> PostIntentUseCaseResponse(
                                    intent = intent,
                                    priradorResponse = buildPriradorResponse(data),
                                    tokenAsIdUIdAndTimerSettings = tokenSettings,
                                    isPollingRequired = false,
                                )
                            }
                        }
                    } else {
                        // polling
                        var flowResponse: FlowResponse? = null
                        // SILENT_AUTH skips buildPriradorResponse and forces the communication
                        // mode, so for that channel the headless response below carries a null
                        // priradorResponse.
                        if (qL.channel != "SILENT_AUTH") {
                            flowResponse = buildPriradorResponse(data)
                        } else {
                            AuthSdk.communicationMode = "SILENT_AUTH"
                        }
                        // Headless mode is checked before the channel, so DEVICE and SILENT_AUTH
                        // also land here with isPollingRequired true, and for DEVICE the
                        // priradorResponse is null.
                        if (AuthSdk.isHeadlessEnabled) {
                            PostIntentUseCaseResponse(
                                priradorResponse = flowResponse,
                                tokenAsIdUIdAndTimerSettings = tokenSettings,
                                uid = qL.uid,
                                sdkAuthParams = parseSdkAuthParams(qL.intent ?: "", body.channel),
                                isPollingRequired = true,
                            )
                        } else {
                            // A null intent becomes "" on this path, while the non-polling path
                            // passes null through.
                            val intent = qL.intent ?: ""
                            when {
                                // flowResponse is null for SILENT_AUTH, so buildLeapResponse
                                // supplies one with the raw server channel as authSource, and
                                // isSNA marks the result.
                                qL.channel == "SILENT_AUTH" ->
                                    PostIntentUseCaseResponse(
                                        intent = intent,
                                        priradorResponse = buildLeapResponse(qL),
                                        tokenAsIdUIdAndTimerSettings = tokenSettings,
                                        isSNA = true,
                                        isPollingRequired = true,
                                    )
                                // Although the server asked for polling, DEVICE results report
                                // isPollingRequired false and carry the intent as the passkey
                                // request.
                                qL.channel == "DEVICE" ->
                                    PostIntentUseCaseResponse(
                                        priradorResponse = flowResponse,
                                        tokenAsIdUIdAndTimerSettings = tokenSettings,
                                        passkeyRequestStr = intent,
                                        isPollingRequired = false,
                                    )
                                else ->
                                    PostIntentUseCaseResponse(
                                        priradorResponse = flowResponse,
                                        tokenAsIdUIdAndTimerSettings = tokenSettings,
                                        intent = intent,
                                        isPollingRequired = true,
                                    )
                            }
                        }
                    }
                } else {
                    // Success with no body is reported like a failure, as an INITIATE response
                    // with code 500.
                    PostIntentUseCaseResponse(
                        priradorResponse = FlowResponse(
                            FlowType.INITIATE, JSONObject().apply {
                                put("errorCode", 500)
                                put("errorMessage", "Could not get data from intent")
                            }, 500
                        ),
                        isPollingRequired = false,
                    )
                }
            }
            is ApiResult.ApiError -> {
                ErrorLogger.log(Throwable(intentResult.error.toString()))
                // optInt gives 0 when statusCode is missing, so 500 applies only when the error
                // itself is null; an error without statusCode yields code 0.
                val code: Int = intentResult.error?.optInt("statusCode") ?: 500
                // The error's "response" object becomes the body, null when absent.
                PostIntentUseCaseResponse(
                    priradorResponse = FlowResponse(
                        FlowType.INITIATE,
                        intentResult.error?.optJSONObject("response"),
                        code
                    ),
                    isPollingRequired = false,
                )
            }
        }
    }

    // ── Public entry point ────────────────────────────────────────────────────

    /**
     * Clears the session and the per-call SDK state, stores [flowType] and posts the
     * intent built from [request] and [channel] (which may differ from request.type).
     */
    suspend fun startPostIntent(
        sessionController: SessionController,
        request: AuthRequest,
        channel: String?,
        flowType: Int,
    ): PostIntentUseCaseResponse {
        // Clear any state from a prior session
        sessionController.clearSession()
        // Runs after the session is cleared and before the body is built, so communicationMode and
        // authType start fresh for this call.
        resetSessionState()
        // Must be set before executeIntent, whose response builders pass this field as flowType.
        this.flowType = flowType
        // POST intent
        return executeIntent(buildIntentRequest(request.toJson(), request, channel))
    }
}
