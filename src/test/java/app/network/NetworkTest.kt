/*
 * Runs the network layer against a local HTTP backend that answers registered paths and records
 * every request. The tests cover each client endpoint and its mapping, an HTTP error reply,
 * routing over a cellular network, how ApiRequestHandler turns exceptions into codes, and
 * analytics delivery. ApiClient.baseUrl is set to the backend before the client is built, so every
 * call in a test reaches it.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.RuntimeEnvironment
import app.api.ApiClient
import backend.BackendStandIn
import bd.ApiException
import com.prirador.v2.android.sdk.network.model.PostIntentRequestBody
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import t8.NetworkException
import x8.ApiResult
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * A full one-tap payload; the first test reads values nested in sessionInfo, network, deviceInfo
 * and identities to show that deep fields survive the mapping.
 */
const val ONE_TAP = """{"status":"OK","token":"t","sessionInfo":{"refreshToken":"r","sessionId":"s","sessionToken":"st"},
"merchantUserInfo":{"idToken":"i","status":"VERIFIED","timestamp":"now","token":"t","userId":"u1",
"deviceInfo":{"browser":"b","connection":"4g","cookieEnabled":true,"cpuArchitecture":"arm","devicePixelRatio":2.0,"fontFamily":"f","language":"en","platform":"android","screenColorDepth":24,"screenHeight":800,"screenWidth":400,"timezoneOffset":0,"userAgent":"ua","vendor":"v"},
"identities":[{"channel":"OTP","identityType":"MOBILE","identityValue":"919876543210","methods":["OTP"],"verified":true,"verifiedAt":"now"}],
"network":{"ip":"::1","timezone":"UTC","ipLocation":{"city":{"name":"Pune"},"continent":{"code":"AS"},"country":{"code":"IN","name":"India"},"latitude":1.5,"longitude":2.5,"postalCode":"411001","subdivisions":{"code":"MH","name":"Maharashtra"}}}}}"""

/**
 * Builds a transaction status whose oneTap defaults to the payload above; leap is spliced in raw
 * after oneTap, so any non-empty value must start with a comma to stay valid JSON.
 */
fun status(status: String, oneTap: String? = ONE_TAP, leap: String = "") =
    """{"authDetail":{"status":"$status","user":{"uid":"u1"}},"otpVerificationDetail":{"code":"123456","isOTPVerified":true},
"oneTap":$oneTap $leap}"""

/**
 * Robolectric supplies the Application context and the ConnectivityManager shadow that the
 * cellular tests drive.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val backend = BackendStandIn()
    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * Built inside run so that baseUrl points at the backend before the client is made.
     */
    private val client = run {
        ApiClient.baseUrl = backend.url
        CellularNetworkClient(context, 5000, 5000, false)
    }

    @After
    fun stop() = backend.close()

    @Test
    fun eachEndpointReachesTheBackendAndMapsItsAnswer() = runBlocking {
        // Each answer binds a body to a path; the merchant, transaction and intent paths use st1,
        // the state that the first call returns.
        backend.answer("/v1/state", """{"state":"st1"}""")
            .answer("/v1/merchant/st1", """{"isMFAEnabled":false,"uiConfig":{"general":{"brandName":"Shop"}}}""")
            .answer("/v1/transaction/st1", status("SUCCESS"))
            .answer("/v1/intent/st1", """{"quantumLeap":{"channel":"OTP","channelAuthToken":"tok","pollingRequired":false}}""")
            .answer("/v1/user/phone", """{"mobile":"9876543210"}""")
        assertEquals("st1", client.fetchWithMap(mapOf("appId" to "1")).data?.state)
        assertEquals("Shop", client.fetchSecure(emptyMap(), "st1").data?.uiConfig?.general?.brandName)
        val status = client.fetchWithMapAndKey(mapOf("lapseMeta" to "{}"), "st1").data!!
        assertEquals("u1", status.authDetail.user.uid)
        // toJson keeps sessionInfo at the top level and puts the merchantUserInfo fields under
        // data.
        val json = status.oneTap!!.toJson()
        assertEquals("st", json.getJSONObject("sessionInfo").getString("sessionToken"))
        val user = json.getJSONObject("data")
        assertEquals("IN", user.getJSONObject("network").getJSONObject("ipLocation").getJSONObject("country").getString("code"))
        assertEquals(24, user.getJSONObject("deviceInfo").getInt("screenColorDepth"))
        assertEquals("919876543210", user.getJSONArray("identities").getJSONObject(0).getString("identityValue"))
        assertEquals("u1", client.fetchWithCookies(mapOf("ssoSdkResponse" to "{}"), "st1").data?.authDetail?.user?.uid)
        // fetchWithCookies sends its parameters as a JSON body, with the value kept as the string
        // {}.
        assertEquals("{\"ssoSdkResponse\":\"{}\"}", backend.requests.last().body)
        val body = PostIntentRequestBody("OTP", null, "false", "MOBILE", mobile = "1", selectedCountryCode = "+91",
            jalsaVelEnabled = false, triggerWebauthn = false, type = "PHONE")
        assertEquals("tok", client.postIntent("st1", body).data?.quantumLeap?.channelAuthToken)
        assertEquals("9876543210", client.fetchWithParams("v1/user/phone", mapOf("q" to "1")).data?.get("mobile")?.asString)
        assertEquals("q=1", backend.requests.last().query)
        assertEquals("9876543210", client.fetchByUrl("v1/user/phone").data?.get("mobile")?.asString)
    }

    @Test
    fun anHttpErrorReplyCarriesItsStatusAndJson() = runBlocking {
        // A 400 reply with a JSON body: the error holds statusCode 400 and the body under
        // response.
        backend.answer("/v1/intent/st1", """{"errorCode":"4001","errorMessage":"bad"}""", 400)
        val error = client.postIntent("st1", PostIntentRequestBody("OTP", null, "", "", mobile = null,
            selectedCountryCode = null, jalsaVelEnabled = false, triggerWebauthn = false, type = "")).error!!
        assertEquals(400, error.getInt("statusCode"))
        assertEquals("bad", error.getJSONObject("response").getString("errorMessage"))
    }

    @Test
    fun cellularUrlGoesOverTheCellularNetwork() = runBlocking {
        backend.answer("/sna", """{"verified":true}""")
        // The shadow records the network callbacks the client registers, so the test decides when
        // a cellular network appears.
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // The request runs on IO because this thread must stay free to wait for the callback and
        // deliver the network the request is waiting for.
        val reply = async(kotlinx.coroutines.Dispatchers.IO) { client.requestCellularUrl(backend.url + "sna") }
        // Waits until the client has registered its callback, since calling onAvailable earlier
        // would reach nothing.
        while (connectivity.networkCallbacks.isEmpty()) Thread.sleep(10)
        // Offering a network lets the request go out; its data is the backend's body as text.
        connectivity.networkCallbacks.first().onAvailable(ShadowNetwork.newInstance(7))
        assertEquals("""{"verified":true}""", reply.await().data)
    }

    @Test
    fun cellularUrlWithoutACellularNetworkIsAnSdkError() = runBlocking {
        // No network is ever offered here, so the call ends with cause sdk_error and nothing
        // reaches the backend.
        val error = client.requestCellularUrl(backend.url + "sna").error!!
        assertEquals("sdk_error", error.getString("cause"))
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun handleRequestMapsEachFailureToItsCode() = runBlocking {
        val handler = object : ApiRequestHandler() {}
        // Runs each throwing block through the handler and returns the statusCode it puts on the
        // error.
        fun codeOf(e: Exception) = runBlocking {
            handler.handleRequest<Unit> { throw e }.error!!.getInt("statusCode")
        }
        // NetworkException, UnknownHostException and SocketTimeoutException are all IOExceptions,
        // so their own codes show that each is matched before the general IOException code 9104;
        // anything else gives 500.
        assertEquals(9110, codeOf(NetworkException("offline")))
        assertEquals(4123, codeOf(ApiException(4123, "refused")))
        assertEquals(9103, codeOf(UnknownHostException("nowhere")))
        assertEquals(9100, codeOf(SocketTimeoutException()))
        assertEquals(9104, codeOf(IOException("reset")))
        assertEquals(500, codeOf(IllegalStateException("bug")))
        val error = handler.handleRequest<Unit> { throw ApiException(4123, "refused") }.error!!
        assertEquals("refused", error.getJSONObject("response").getString("errorMessage"))
        // Cancellation is rethrown rather than mapped, so coroutine cancellation still propagates.
        val cancelled = runCatching { handler.handleRequest<Unit> { throw CancellationException("stop") } }
        assertTrue(cancelled.exceptionOrNull() is CancellationException)
        assertNull(handler.handleRequest { ApiResult.ApiSuccess("ok") }.error)
    }

    @Test
    fun analyticsEventsReachTheAnalyticsEndpoint() {
        backend.answer("/v1/analytics", "{}")
        // A token argument overrides the one in the params, a null argument keeps the params'
        // token, and a blank musid is left out.
        AnalyticsReporter.trackEvent("login", JSONObject().put("token", "fromParams").put("step", 2), "fromCaller", " ")
        AnalyticsReporter.trackEvent("logout", JSONObject().put("token", "fromParams"), null, "m1")
        AnalyticsReporter.trackQuery(mapOf("eventName" to "raw"))
        // Delivery is asynchronous, so the test waits for all three posts and looks each one up by
        // eventName rather than by order.
        val events = awaitRequests("/v1/analytics", 3).map { JSONObject(it.body) }.associateBy { it.getString("eventName") }
        assertEquals("fromCaller", events.getValue("login").getString("token"))
        assertEquals(2, events.getValue("login").getInt("step"))
        assertTrue(!events.getValue("login").has("musid"))
        assertEquals("fromParams", events.getValue("logout").getString("token"))
        assertEquals("m1", events.getValue("logout").getString("musid"))
        assertTrue(events.containsKey("raw"))
    }

    private fun awaitRequests(path: String, count: Int): List<BackendStandIn.Request> {
        // Polls for at most five seconds and then returns what arrived, letting a missing event
        // fail its own assertion.
        val end = System.currentTimeMillis() + 5000
        while (backend.requestsTo(path).size < count && System.currentTimeMillis() < end) Thread.sleep(10)
        return backend.requestsTo(path)
    }
}
