/*
 * Prepares an app's sign-in session and owns what the services share. The constructor sets
 * logging, the app info and the backend client, then loads the state and the merchant config on an
 * IO coroutine without waiting, so early requests may run before either is set. The sign-in
 * session is built on demand per OTP length and dropped by close.
 */
package store

import Ac.StoreEvent
import Ac.toRequestMap
import android.app.Activity
import app.network.AnalyticsReporter
import app.network.CellularNetworkClient
import app.passkey.AuthSdk
import app.passkey.HeadlessSdk
import app.passkey.HeadlessSession
import app.passkey.SdkRegistry
import app.passkey.SsoSdk
import app.passkey.createHeadlessSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import model.HeadlessResponse
import org.json.JSONObject
import whatsapp.WhatsAppHelper
import x8.ErrorLogger

/**
 * Sets the session up for an app (its appId, the backend's state and the merchant config) and
 * holds what the services share: the backend client, the provider SDKs and the sign-in session.
 */
class SessionStore(val activity: Activity, appId: Long, orgId: Long, loggingEnabled: Boolean) {

    internal val repository: CellularNetworkClient
    /**
     * SupervisorJob keeps one failing coroutine, such as a failed load, from cancelling the
     * others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Where responses that come after a call has returned (polling, provider sign-in) go. */
    @Volatile
    var onResponse: (HeadlessResponse) -> Unit = {}

    internal var facebookSdk: SsoSdk? = null
    internal var googleSdk: SsoSdk? = null
    private var session: HeadlessSdk? = null
    /**
     * The OTP length the current session was built for; it matters only while session is non-null.
     */
    private var sessionOtpLength = -1

    init {
        ErrorLogger.enabled = loggingEnabled
        SdkRegistry.init(activity)
        HeadlessSession.appId = if (appId > 0) appId.toString() else ""
        AuthSdk.appInfo = JSONObject()
            .put("packageName", activity.packageName)
            .put("appId", appId)
            .put("orgId", orgId)
            .put("hasWhatsapp", WhatsAppHelper().isSupported(activity).toString())
        repository = CellularNetworkClient(activity, TIMEOUT_MS, TIMEOUT_MS, false)
        scope.launch { load(mapOf("appId" to "$appId", "orgId" to "$orgId")) }
    }

    /** Gets the backend's state for this app, then the merchant config. */
    private suspend fun load(query: Map<String, String>) {
        // Without a state nothing more is fetched, and AuthSdk.state and the merchant config stay
        // as they were.
        val state = repository.fetchWithMap(query).data?.state
            ?: return ErrorLogger.log("Could not get a state for the app")
        AuthSdk.state = state
        // The merchant config is fetched with the same query plus the new state; a failed fetch
        // stores null.
        HeadlessSession.merchantConfig = repository.fetchSecure(query, state).data
    }

    fun pushEvent(event: StoreEvent) {
        when (event) {
            is StoreEvent.Analytics -> AnalyticsReporter.trackQuery(event.params.toRequestMap())
        }
    }

    /** The sign-in session and its channel runner, made anew when the OTP length changes. */
    @Synchronized
    internal fun headlessSdk(otpLength: Int): HeadlessSdk {
        // Example: calls with lengths 6, 6 and then 4 build two sessions, and the third call
        // replaces the first session.
        session?.takeIf { sessionOtpLength == otpLength }?.let { return it }
        sessionOtpLength = otpLength
        // The lambda reads onResponse on every call, so each mapped response goes to whatever
        // handler is set when it arrives.
        return createHeadlessSdk(activity, repository, otpLength, facebookSdk, googleSdk, { _, _ -> }) {
            onResponse(HeadlessResponse.from(it))
        }.also { session = it }
    }

    /** Ends the sign-in session's channel runner; a later request makes a new session. */
    @Synchronized
    internal fun close() {
        // After close, the next headlessSdk call builds a new session even with the same OTP
        // length, because session is null.
        session?.runner?.cancel()
        session = null
    }

    private companion object {
        const val TIMEOUT_MS = 30_000L
    }
}
