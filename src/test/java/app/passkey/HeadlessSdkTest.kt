/*
 * Tests the headless SDK built by createHeadlessSdk against a local BackendStandIn, with a
 * Robolectric activity as its context. Every flow response the SDK hands to its trailing delivery
 * lambda is appended to delivered. Every uid passed to a login callback is appended to uids. The
 * tests then assert on those two lists and on the request bodies the backend recorded. The sdk
 * initializer sets the API base URL, the state and the headless flag before building the SDK, so
 * those shared globals are in place for every call a test makes.
 */
package app.passkey

import androidx.credentials.CredentialManager
import android.app.Activity
import app.api.ApiClient
import app.flow.AuthProvider
import app.flow.AuthRequest
import app.flow.FlowResponse
import app.flow.FlowType
import app.flow.OAuthRequest
import app.flow.TokenTimerSettings
import app.network.CellularNetworkClient
import app.network.ONE_TAP
import app.network.status
import backend.BackendStandIn
import com.prirador.fusiongoogle.GoogleFusionManager
import com.prirador.fusionmeta.MetaFusionManager
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import jalsavel.PostIntentUseCaseResponse
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HeadlessSdkTest {
    private val backend = BackendStandIn()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * CopyOnWriteArrayList lets callbacks append from any thread while the test thread reads,
     * without extra locking.
     */
    private val delivered = CopyOnWriteArrayList<FlowResponse>()
    private val uids = CopyOnWriteArrayList<String>()
    /**
     * The order matters: baseUrl, state "st1" and isHeadlessEnabled must be set before
     * createHeadlessSdk runs. The tests answer on /v1/transaction/st1 to match this state.
     */
    private val sdk = run {
        ApiClient.baseUrl = backend.url
        AuthSdk.state = "st1"
        AuthSdk.isHeadlessEnabled = false
        // The two-argument lambda ignores what it receives. Only the trailing lambda records into
        // delivered.
        createHeadlessSdk(activity, CellularNetworkClient(activity, 5000, 5000, false), 0,
            MetaFusionManager.getFacebookSignInSdk(activity), GoogleFusionManager.getGoogleCredentialSdk(activity), { _, _ -> }) { delivered.add(it) }
    }

    @After
    fun stop() {
        backend.close()
        MetaFusionManager.refusal = null
    }

    /**
     * Blocks until the suspending ssoLogin finishes for the given provider with nonce "n1",
     * recording any uid it hands back.
     */
    private fun ssoLogin(provider: AuthProvider) = runBlocking {
        with(sdk) { ssoLogin(OAuthRequest("n1", "c1", provider, listOf("email")), sdk) { uids.add(it) } }
    }

    @Test
    fun providerSignInGoesToTheTransactionStatus() {
        backend.answer("/v1/transaction/st1", status("SUCCESS"))
        ssoLogin(AuthProvider.FACEBOOK_SDK)
        // A SUCCESS transaction status is expected to yield uid u1 and a single ONETAP delivery.
        assertEquals(listOf("u1"), uids)
        assertEquals(FlowType.ONETAP, delivered.single().responseType)
        // The provider answer travels as a JSON string under ssoSdkResponse, so it is parsed
        // twice: once for the body, once for that string.
        val sent = JSONObject(JSONObject(backend.requestsTo("/v1/transaction").single().body).getString("ssoSdkResponse"))
        assertEquals("n1", sent.getString("nonce"))
        assertTrue(sent.has("accessToken"))

        // GMAIL adds a second delivery and a second transaction request but no uid, so uids still
        // holds only u1.
        ssoLogin(AuthProvider.GMAIL)
        assertEquals(2, delivered.size)
        assertEquals(listOf("u1"), uids)

        // OTHER is expected to deliver 500 without reaching the backend: the transaction request
        // count stays at 2, from FACEBOOK_SDK and GMAIL.
        ssoLogin(AuthProvider.OTHER)
        assertEquals(500, delivered.last().statusCode)
        assertEquals(2, backend.requestsTo("/v1/transaction").size)
    }

    @Test
    fun refusedProviderAnswerDeliversTheError() {
        // Even with the Meta SDK refusing, the single delivered response is expected to carry the
        // 401 from the transaction answer, and the uid callback never runs.
        MetaFusionManager.refusal = "cancelled"
        backend.answer("/v1/transaction/st1", """{"errorCode":"401"}""", 401)
        ssoLogin(AuthProvider.FACEBOOK)
        assertEquals(401, delivered.single().statusCode)
        assertTrue(uids.isEmpty())
    }

    @Test
    fun callbacksDeliverAndStartRequests() = runBlocking {
        val config = MerchantConfigResponse(null, null, false, null, null, null)
        // MerchantConfigCallback stores the config through the given setter and also delivers one
        // SUCCESS response.
        HeadlessSdk.MerchantConfigCallback({ AuthSdk.merchantConfig = it }, sdk).onMerchantConfig(config)
        assertEquals(config, AuthSdk.merchantConfig)
        assertEquals(FlowType.SUCCESS, delivered.single().responseType)

        backend.answer("/v1/intent/st1", """{"quantumLeap":{"asId":"a","channel":"OTP","channelAuthToken":"t","pollingRequired":false,"uid":"u9"},"oneTap":$ONE_TAP}""")
        // suspendCancellableCoroutine parks the test until the callback resumes cont; if it never
        // does, the test hangs here.
        suspendCancellableCoroutine<Unit> { cont ->
            HeadlessSdk.OneTapIdentityCallback(this, sdk, { uids.add(it) }, {}, cont)
                .onOneTapIdentity(model.AccountOption("A", "a@shop.test", "ui-7", null, "tok-7"))
        }
        val body = JSONObject(backend.requestsTo("/v1/intent").last().body)
        // The chosen account's third and fifth fields are sent as uid and codeVerifier, and the
        // intent answer's uid u9 reaches the uid lambda.
        assertEquals("ui-7" to "tok-7", body.getString("uid") to body.getString("codeVerifier"))
        assertEquals(listOf("u9"), uids)

        val failures = CopyOnWriteArrayList<String>()
        backend.answer("/v1/intent/st1", """{"errorMessage":"blocked"}""", 403)
        suspendCancellableCoroutine<Unit> { cont ->
            HeadlessSdk.OneTapFallbackCallback(sdk, this, AuthRequest(), {}, { failures.add(it) }, cont).onFallback()
        }
        // A 403 intent answer sends its errorMessage to the failure lambda, and oneTapActive stays
        // true.
        assertTrue(sdk.oneTapActive)
        assertEquals(listOf("blocked"), failures)
    }

    @Test
    fun loginSignsInWithThePasskey() = runBlocking {
        // Registering a passkey for shop.test first means a matching credential exists when login
        // asks for rpId shop.test.
        CredentialAuthenticator(activity).registerPasskey("""{"rp":{"id":"shop.test"},"challenge":"c"}""")
        backend.answer("/v1/transaction/st1", status("SUCCESS"))
        val answer = PostIntentUseCaseResponse(priradorResponse = null, passkeyRequestStr = """{"rpId":"shop.test","challenge":"c2"}""", isPollingRequired = false)
        sdk.login(sdk, answer, AuthRequest(JSONObject().put("sessionId", "s1"))) { uids.add(it) }
        // Fields of the AuthRequest JSON reach the backend: sessionId s1 appears in the last
        // request body.
        val sent = JSONObject(backend.requests.last().body)
        assertEquals("s1", sent.getString("sessionId"))
        assertEquals(listOf("u1"), uids)

        // Setting CredentialManager.refusal to the user-cancelled type makes the next login fail.
        // It is cleared right after so later calls succeed. The cancellation is expected to
        // surface as errorCode 9005.
        CredentialManager.refusal = "androidx.credentials.TYPE_USER_CANCELED"
        sdk.login(sdk, answer, AuthRequest()) { uids.add(it) }
        CredentialManager.refusal = null
        assertEquals("9005", delivered.last().data!!.getString("errorCode"))
    }

    @Test
    fun tokenCallbackHandsOnTheTokenWhenThereIsOne() = runBlocking {
        val tokens = mutableListOf<String>()
        val ready = mutableListOf<TokenTimerSettings>()
        // Settings with token t1 pass it to the token lambda, and settings with a null token do
        // not. Both still reach the ready lambda, so ready holds 2.
        sdk.tokenCallback(TokenTimerSettings("t1", "a", "u"), { ready.add(it) }, { tokens.add(it) })
        sdk.tokenCallback(TokenTimerSettings(null, "a", "u"), { ready.add(it) }, { tokens.add(it) })
        assertEquals(listOf("t1"), tokens)
        assertEquals(2, ready.size)
    }
}
