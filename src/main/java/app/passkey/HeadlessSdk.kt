/*
 * Holds one sign-in session's collaborators and its onResponse handler, along with nested callback
 * classes that turn one-shot SDK callbacks into coroutine work. Each callback launches on the
 * scope it was given and passes its outcome to deliverResponseFor. Most then resume the
 * CancellableContinuation their caller is parked on. ssoLogin picks a provider path from
 * request.provider and stays suspended until that resume happens or the coroutine is cancelled.
 * The remaining methods forward fields of a PostIntentUseCaseResponse or TokenTimerSettings to
 * helpers or lambdas.
 */
package app.passkey

import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import kotlinx.coroutines.CancellableContinuation
import app.network.CellularNetworkClient
import jalsavel.SessionController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import model.AccountOption
import app.flow.AuthProvider
import app.flow.AuthRequest
import app.flow.FlowResponse
import app.flow.OAuthRequest
import app.flow.TokenTimerSettings
import jalsavel.PostIntentUseCaseResponse
import x8.ErrorLogger
import kotlin.coroutines.resume

/**
 * One headless sign-in session: it posts requests, goes on by the backend's answers (provider
 * sign-in, passkeys, the channel runner) and hands each response to [onResponse].
 */
internal class HeadlessSdk(
    internal val repository: CellularNetworkClient,
    internal val credentialAuthenticator: CredentialAuthenticator,
    internal val facebookSdk: SsoSdk?,
    internal val googleSdk: SsoSdk?,
    internal val onResponse: (FlowResponse) -> Unit,
) {
    /** The channel runner this session's requests are posted with. */
    internal lateinit var runner: SessionController
    internal var oneTapActive = false

    companion object {
        /** The scope the SDK's fire-and-forget work (analytics) runs on. */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    class MerchantConfigCallback(
        private val onConfig: (MerchantConfigResponse) -> Unit,
        private val session: HeadlessSdk
    ) {
        /**
         * Runs onConfig before delivering a success FlowResponse, so the caller's config handling
         * is done first.
         */
        fun onMerchantConfig(config: MerchantConfigResponse) {
            onConfig(config)
            deliverResponseFor(session, FlowResponse.success())
        }
    }

    class SsoResponseCallback(
        private val scope: CoroutineScope,
        private val session: HeadlessSdk,
        private val callback: (String) -> Unit,
        private val cont: CancellableContinuation<Unit>
    ) {
        /**
         * Logs the raw JSON, then on the scope sends it as the single "ssoSdkResponse" entry to
         * resolveTransactionStatus; the pair's first value is delivered and a non-null second
         * value goes to callback.
         */
        fun onSsoResponse(ssoSdkResponse: JSONObject) {
            ErrorLogger.log(ssoSdkResponse.toString())
            scope.launch {
                val requestMap = mapOf("ssoSdkResponse" to ssoSdkResponse.toString())
                val result = getVerifyServiceOf(session)
                    .resolveTransactionStatus(requestMap, getOtpSenderOf(session))
                deliverResponseFor(session, result.first)
                result.second?.let { callback(it) }
                // Resuming an already resumed continuation throws IllegalStateException, so a
                // repeated callback still delivers its response but does not resume again.
                if (cont.isActive) {
                    cont.resume(Unit)
                }
            }
        }
    }

    class SsoResponseFallbackCallback(
        private val scope: CoroutineScope,
        private val session: HeadlessSdk,
        private val cont: CancellableContinuation<Unit>
    ) {
        /**
         * Same path as SsoResponseCallback, except the JSON is not logged and the pair's second
         * value is dropped.
         */
        fun onSsoResponse(ssoSdkResponse: JSONObject) {
            scope.launch {
                val requestMap = mapOf("ssoSdkResponse" to ssoSdkResponse.toString())
                val result = getVerifyServiceOf(session)
                    .resolveTransactionStatus(requestMap, getOtpSenderOf(session))
                deliverResponseFor(session, result.first)
                if (cont.isActive) {
                    cont.resume(Unit)
                }
            }
        }
    }

    class OneTapIdentityCallback(
        private val scope: CoroutineScope,
        private val session: HeadlessSdk,
        private val onSuccess: (String) -> Unit,
        private val onFailure: (String) -> Unit,
        private val cont: CancellableContinuation<Unit>
    ) {
        /**
         * Builds an AuthRequest carrying only the chosen account's uid and starts it with that
         * account's token; the continuation resumes only after startRequest returns.
         */
        fun onOneTapIdentity(oneTapIdentity: AccountOption) {
            scope.launch {
                val request = AuthRequest()
                request.setUid(oneTapIdentity.getUid())
                startRequest(session, request, oneTapIdentity.getToken(), onSuccess, onFailure)
                if (cont.isActive) {
                    cont.resume(Unit)
                }
            }
        }
    }

    class OneTapFallbackCallback(
        private val session: HeadlessSdk,
        private val scope: CoroutineScope,
        private val request: AuthRequest,
        private val onSuccess: (String) -> Unit,
        private val onFailure: (String) -> Unit,
        private val cont: CancellableContinuation<Unit>
    ) {
        fun onFallback() {
            // Set before launching, so the flag is already true even if the launched request never
            // finishes.
            setOneTapActive(session, true)
            scope.launch {
                // The prepared request is started with a null token, unlike the one-tap identity
                // path.
                startRequest(session, request, null, onSuccess, onFailure)
                if (cont.isActive) {
                    cont.resume(Unit)
                }
            }
        }
    }

    // ========== OAuth/SSO Login ==========

    suspend fun CoroutineScope.ssoLogin(
        request: OAuthRequest,
        session: HeadlessSdk,
        callback: (String) -> Unit
    ) {
        when (request.provider) {
            AuthProvider.FACEBOOK_SDK, AuthProvider.FACEBOOK -> {
                trackSimpleEvent(session, "native_facebook_sdk_headless_sdk")
                // The session's Facebook SDK must be non-null here or the !! throws before
                // suspending; this is ssoLogin's CoroutineScope receiver, so the callback's work
                // runs on the caller's scope.
                suspendCancellableCoroutine<Unit> { cont ->
                    getFacebookSdkOf(session)!!.start(request.params, SsoResponseCallback(this, session, callback, cont)::onSsoResponse)
                }
            }
            // The Google path uses the fallback callback, so any second value from
            // resolveTransactionStatus never reaches callback.
            AuthProvider.GOOGLE_SDK, AuthProvider.GMAIL -> {
                trackSimpleEvent(session, "native_google_sdk_headless_sdk")
                suspendCancellableCoroutine<Unit> { cont ->
                    getGoogleSdkOf(session)!!.start(request.params, SsoResponseFallbackCallback(this, session, cont)::onSsoResponse)
                }
            }
            else -> {
                // Other providers skip any SDK and get a response built from the enum name,
                // without suspending.
                deliverResponseFor(session, FlowResponse.fromProviderName(request.provider.name))
            }
        }
    }

    suspend fun deliverProviderResult(session: HeadlessSdk, response: PostIntentUseCaseResponse) {
        deliverResponseFor(session, response.priradorResponse)
    }

    /**
     * With a token "abc", onTokenString("abc") runs before onTokenReady; when getToken() returns
     * null only onTokenReady runs.
     */
    suspend fun tokenCallback(token: TokenTimerSettings, onTokenReady: (TokenTimerSettings) -> Unit, onTokenString: (String) -> Unit) {
        val tokenString = token.getToken()
        if (tokenString != null) onTokenString(tokenString)
        onTokenReady(token)
    }

    suspend fun providerState(session: HeadlessSdk, response: PostIntentUseCaseResponse, callback: (String) -> Unit) {
        runCoroutineTaskFor(session, response.sdkAuthParams, callback)
    }

    suspend fun login(session: HeadlessSdk, response: PostIntentUseCaseResponse, request: AuthRequest, callback: (String) -> Unit) {
        // A null session id is passed on as the empty string.
        verifyOtpFor(session, response.passkeyRequestStr, request.getSessionId() ?: "", callback)
    }
}
