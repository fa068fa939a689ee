/*
 * Starts a sign-in by posting the request's intent and classifying the answer. The checks run in a
 * fixed order: a passkey request first, then a session in a ONETAP response, then provider sign-in
 * parameters, then polling or SNA channels, then a deeplink. Anything else gives the mapped
 * response or a default error.
 */
package service

import android.content.Intent
import android.net.Uri
import app.passkey.AuthSdk
import app.passkey.HEADLESS_FLOW_TYPE
import app.passkey.HeadlessSession
import app.passkey.runChannelsFor
import jalsavel.PostIntentUseCase
import kotlinx.coroutines.launch
import model.HeadlessRequest
import model.HeadlessResponse
import model.ResponseType
import model.SessionInfo
import store.SessionStore

/** Starts a sign-in: posts the intent and says what its answer leads to. */
class OneTapService(private val store: SessionStore) {

    suspend fun initiate(otpService: OtpService, request: HeadlessRequest, requestId: String?, otpLength: Int): InitiateResult {
        HeadlessSession.currentRequest = request
        // Only a request that validation matched to a provider SDK channel takes the provider
        // sign-in path of the intent's answer; the flag is used up here, whatever the outcome.
        AuthSdk.isHeadlessEnabled = HeadlessSession.socialSdkUsed.also { HeadlessSession.socialSdkUsed = false }
        // The store reuses its session when otpLength equals the previous call's, so repeated
        // requests share one runner.
        val session = store.headlessSdk(otpLength)
        val authRequest = request.toAuthRequest(requestId, otpLength)
        val answer = PostIntentUseCase(store.repository)
            .startPostIntent(session.runner, authRequest, request.channel?.key, HEADLESS_FLOW_TYPE)
        otpService.emitEvent("intent_posted")
        val response = answer.priradorResponse?.let { HeadlessResponse.from(it) }
        // Only ONETAP data with a sessionInfo object counts; optString turns missing ids into
        // empty strings.
        val sessionInfo = response?.takeIf { it.responseType == ResponseType.ONETAP }?.data?.optJSONObject("sessionInfo")
        return when {
            answer.passkeyRequestStr != null -> InitiateResult.Passkey(answer.passkeyRequestStr, requestId ?: "")
            sessionInfo != null -> InitiateResult.Session(
                SessionInfo(sessionInfo.optString("sessionId"), sessionInfo.optString("sessionToken"))
            )
            answer.sdkAuthParams != null -> {
                // Provider sign-in continues on the store's IO scope and writes the uid it reports
                // to AuthSdk.uid; this call does not wait for it.
                store.scope.launch { session.providerState(session, answer) { AuthSdk.uid = it } }
                // Without a mapped response the caller still gets INITIATE with 200; later results
                // come through the store's onResponse.
                InitiateResult.Response(response ?: HeadlessResponse(ResponseType.INITIATE, null, 200))
            }
            answer.isPollingRequired || answer.isSNA -> {
                runChannelsFor(session, answer, authRequest, answer.tokenAsIdUIdAndTimerSettings)
                InitiateResult.Response(response ?: HeadlessResponse(ResponseType.INITIATE, null, 200))
            }
            answer.intent != null -> InitiateResult.Intent(Intent(Intent.ACTION_VIEW, Uri.parse(answer.intent)))
            else -> InitiateResult.Response(response ?: HeadlessResponse.defaultError())
        }
    }
}
