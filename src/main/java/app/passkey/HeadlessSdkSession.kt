/*
 * Wires a headless sign-in together and drives it. createHeadlessSdk builds a session whose runner
 * starts channels, and startRequest posts an intent and branches on the answer. Results return
 * through the session's onResponse. The silent-auth task puts the uids and responses it finds into
 * two shared flows that the runner receives. runChannelsFor also records the runner in
 * HeadlessSession, which resetSession later uses to clear it.
 */
package app.passkey

import android.app.Activity
import app.flow.AuthRequest
import app.flow.FlowResponse
import app.flow.FlowType
import app.flow.OAuthRequest
import app.flow.TokenTimerSettings
import app.network.AnalyticsReporter
import app.network.CellularNetworkClient
import com.prirador.v2.android.sdk.network.model.TimerSettings
import jalsavel.HeadlessConfig
import jalsavel.JalsaVelPoller
import jalsavel.PostIntentUseCase
import jalsavel.PostIntentUseCaseResponse
import jalsavel.SessionController
import jalsavel.TimerController
import jalsavel.TransactionStatusUseCase
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

/** The flow type of a headless intent. */
internal const val HEADLESS_FLOW_TYPE = 1

/**
 * Creates a session and its channel runner: silent auth through [JalsaVelPoller], passkeys through
 * the session, auto-read through [autoReadTask], a timeout as a 9100 response.
 */
internal fun createHeadlessSdk(
    activity: Activity,
    repository: CellularNetworkClient,
    otpLength: Int,
    facebookSdk: SsoSdk?,
    googleSdk: SsoSdk?,
    autoReadTask: suspend (HeadlessConfig, (FlowResponse) -> Unit) -> Unit,
    onResponse: (FlowResponse) -> Unit,
): HeadlessSdk {
    val session = HeadlessSdk(repository, CredentialAuthenticator(activity), facebookSdk, googleSdk, onResponse)
    // With no collector, a SharedFlow drops emitted values. With one, up to 16 values wait in the
    // buffer; after that, emit suspends and tryEmit fails.
    val responses = MutableSharedFlow<FlowResponse?>(extraBufferCapacity = 16)
    val uids = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val poller = JalsaVelPoller(repository)
    // One instance, with 9100 as both statusCode and errorCode, is delivered on every timeout.
    val timeout = FlowResponse(FlowType.INITIATE, JSONObject().put("errorCode", "9100").put("errorMessage", "Request timeout"), 9100)
    // The silent-auth task polls config.jalsaVel with retry count 0; a missing URL becomes an
    // empty one, and missing timer settings become null timer values. It emits a non-empty uid
    // first, then each returned response in order. The passkey task ignores its third argument and
    // passes an empty sessionId when the request has none.
    session.runner = SessionController(
        activity = activity,
        timerController = TimerController { onResponse(timeout) },
        intentPoller = poller,
        otpLength = otpLength,
        responseUpdates = responses,
        uidUpdates = uids,
        onFlowResponse = onResponse,
        jalsaVelTask = { config ->
            val timerSettings = config.tokenSettings?.timerSettings ?: TimerSettings(null, null)
            val result = poller.startJalsaVel(config.jalsaVel ?: "", timerSettings, 0)
            result.tokenAsIdUIdAndTimerSettings?.uid?.takeIf { it.isNotEmpty() }?.let { uids.emit(it) }
            result.priradorResponse?.forEach { responses.emit(it) }
        },
        autoReadTask = autoReadTask,
        passkeyTask = { config, request, _ ->
            verifyOtpFor(session, config.passkey, request.getSessionId() ?: "") { uids.tryEmit(it) }
        },
    )
    return session
}

internal fun deliverResponseFor(session: HeadlessSdk, response: FlowResponse?) {
    // A null response delivers nothing.
    response?.let(session.onResponse)
}

/**
 * Makes a new TransactionStatusUseCase over the session's repository on each call.
 */
internal fun getVerifyServiceOf(session: HeadlessSdk) = TransactionStatusUseCase(session.repository)

internal fun getOtpSenderOf(session: HeadlessSdk): SessionController = session.runner

internal fun getFacebookSdkOf(session: HeadlessSdk): SsoSdk? = session.facebookSdk

internal fun getGoogleSdkOf(session: HeadlessSdk): SsoSdk? = session.googleSdk

internal fun trackSimpleEvent(session: HeadlessSdk, eventName: String) {
    // Sends eventName with empty params and both trailing arguments null.
    AnalyticsReporter.trackEvent(eventName, JSONObject(), null, null)
}

internal fun setOneTapActive(session: HeadlessSdk, active: Boolean) {
    session.oneTapActive = active
}

/**
 * Posts [request] (with the one-tap identity's [token], when there is one) and goes on by the
 * answer: an error is delivered and reported to [onFailure]; provider params start the provider's
 * sign-in; a passkey request signs in with a passkey; otherwise the response is delivered and the
 * channels the answer asks for are handed to the runner. A known uid reaches [onSuccess].
 */
internal suspend fun startRequest(
    session: HeadlessSdk,
    request: AuthRequest,
    token: String?,
    onSuccess: (String) -> Unit,
    onFailure: (String) -> Unit,
) {
    // A non-null token replaces AuthSdk.code; a blank uid leaves AuthSdk.uid unchanged.
    if (token != null) AuthSdk.code = token
    request.toJson().optString("uid").ifBlank { null }?.let { AuthSdk.uid = it }
    // A blank channel is passed on as null.
    val channel = request.toJson().optString("channel").ifBlank { null }
    val response = PostIntentUseCase(session.repository).startPostIntent(session.runner, request, channel, HEADLESS_FLOW_TYPE)
    // Any status of 400 or more counts as a failure, and this check runs before the
    // provider-params and passkey checks.
    val failure = response.priradorResponse?.takeIf { it.statusCode >= 400 }
    when {
        failure != null -> {
            session.deliverProviderResult(session, response)
            // Example: status 401 with a blank or missing errorMessage reports "Request failed
            // with 401".
            onFailure(failure.data?.optString("errorMessage")?.ifBlank { null } ?: "Request failed with ${failure.statusCode}")
        }
        response.sdkAuthParams != null -> session.providerState(session, response, onSuccess)
        response.passkeyRequestStr != null -> session.login(session, response, request, onSuccess)
        else -> {
            // The response is delivered first. The token callback then starts the channels, and
            // the uid is reported last.
            session.deliverProviderResult(session, response)
            response.tokenAsIdUIdAndTimerSettings?.let { tokens ->
                session.tokenCallback(tokens, { runChannelsFor(session, response, request, it) }, { AuthSdk.code = it })
            }
            response.uid?.let(onSuccess)
        }
    }
}

/** Runs the provider sign-in for [params]; nothing runs without them. */
internal suspend fun runCoroutineTaskFor(session: HeadlessSdk, params: OAuthRequest?, callback: (String) -> Unit) {
    if (params == null) return
    // coroutineScope returns only after the coroutines launched in it finish. A failure in one of
    // them cancels the rest and is rethrown here.
    coroutineScope {
        with(session) { ssoLogin(params, session, callback) }
    }
}

/**
 * Signs in with the passkey for [passkeyRequest] and sends the credential with [sessionId] to the
 * backend; its response is delivered and the uid reaches [callback]. A refused passkey is
 * delivered as its error.
 */
internal suspend fun verifyOtpFor(session: HeadlessSdk, passkeyRequest: String?, sessionId: String, callback: (String) -> Unit) {
    // A null passkey request delivers the default error, status 500.
    if (passkeyRequest == null) return deliverResponseFor(session, FlowResponse.factory.defaultResponse())
    val credential = session.credentialAuthenticator.getPasskey(passkeyRequest)
    val passkeyResponse = credential.data
        ?: return deliverResponseFor(session, FlowResponse(FlowType.INITIATE, credential.error, 500))
    val (response, uid) = getVerifyServiceOf(session).resolveTransactionStatus(
        mapOf("passkeyResponse" to passkeyResponse, "sessionId" to sessionId),
        session.runner,
    )
    // The response is delivered before the uid reaches callback; a null response is skipped.
    deliverResponseFor(session, response)
    uid?.let(callback)
}

/**
 * Hands the channels an intent's answer asks for to the runner: silent auth for SILENT_AUTH, else
 * polling on the intent's link, or the link opened.
 */
internal fun runChannelsFor(session: HeadlessSdk, answer: PostIntentUseCaseResponse, request: AuthRequest, settings: TokenTimerSettings?) {
    val sna = answer.isSNA
    // Recorded before handleConfig, so that HeadlessSession.resetSession can clear this runner.
    HeadlessSession.runner = session.runner
    // Example: with isSNA false, polling required and intent X, the config has deeplink X, polling
    // on and jalsaVel null. With isSNA true, it has jalsaVel X, no deeplink and no polling.
    session.runner.handleConfig(
        HeadlessConfig(
            deeplink = answer.intent.takeUnless { sna },
            tokenSettings = settings,
            pollingEnabled = answer.isPollingRequired && !sna,
            timerEnabled = settings?.timerSettings != null,
            jalsaVel = answer.intent.takeIf { sna },
        ),
        onTokenSettings = {},
        onResponse = session.onResponse,
        request = request,
    )
}
