/*
 * Tests the jalsavel flow pieces directly: PostIntentUseCase mapping intent answers per channel,
 * JalsaVelPoller polling for silent auth, TransactionStatusUseCase, and
 * SessionController.handleConfig for polling and deeplinks. All share one CellularNetworkClient
 * pointed at the backend. The client initializer sets base URL, state st1 and the headless flag
 * before the client is built. runner gets a no-op timer and empty flows; its first lambda records
 * into delivered.
 */
package jalsavel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import app.api.ApiClient
import app.flow.AuthRequest
import app.flow.FlowResponse
import app.flow.FlowType
import app.flow.TokenTimerSettings
import app.network.CellularNetworkClient
import app.network.ONE_TAP
import app.network.status
import app.passkey.AuthSdk
import backend.BackendStandIn
import com.prirador.v2.android.sdk.network.model.TimerSettings
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FlowsTest {
    private val backend = BackendStandIn()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val client = run {
        ApiClient.baseUrl = backend.url
        AuthSdk.state = "st1"
        AuthSdk.isHeadlessEnabled = false
        CellularNetworkClient(activity, 5000, 5000, false)
    }
    private val delivered = CopyOnWriteArrayList<FlowResponse>()
    private val runner = SessionController(activity, TimerController {}, JalsaVelPoller(client), 0, emptyFlow(), emptyFlow(),
        { delivered.add(it) }, {}, { _, _ -> }, { _, _, _ -> })

    @After
    fun stop() = backend.close()

    /**
     * A null intent prints as the JSON literal null through the string template, and oneTap is
     * embedded raw, so its default null also yields JSON null.
     */
    private fun intent(channel: String, polling: Boolean = false, intent: String? = "https://auth.test/x?nonce=n1&client_id=c1", oneTap: String? = null) =
        """{"quantumLeap":{"asId":"a1","channel":"$channel","channelAuthToken":"tok","pollingRequired":$polling,
        "intent":${intent?.let { "\"$it\"" }},"uid":"u1","timerSettings":{"interval":10,"timeout":40}},"oneTap":$oneTap}"""

    /**
     * Answers the intent path with the given body and status, then runs startPostIntent blocking
     * and returns its result.
     */
    private fun post(answer: String, code: Int = 200, channel: String? = "OTP") = runBlocking {
        backend.answer("/v1/intent/st1", answer, code)
        PostIntentUseCase(client).startPostIntent(runner, AuthRequest(JSONObject().put("channel", "GOOGLE_SDK").put("type", "PHONE")), channel, 3)
    }

    @Test
    fun intentAnswersMapPerChannel() {
        assertEquals(FlowType.ONETAP, post(intent("OTP", oneTap = ONE_TAP)).priradorResponse?.responseType)
        // The outgoing intent body carries channel GMAIL, although the request names GOOGLE_SDK.
        assertEquals("GMAIL", JSONObject(backend.requests.last().body).getString("channel"))

        // DEVICE returns the intent string as passkeyRequestStr and no flow response.
        val device = post(intent("DEVICE", intent = """{\"challenge\":\"c\"}"""))
        assertNull(device.priradorResponse)
        assertEquals("{\"challenge\":\"c\"}", device.passkeyRequestStr)

        // WHATSAPP keeps the URL as intent and puts flowType 3 in the response data.
        val deeplink = post(intent("WHATSAPP"))
        assertEquals("https://auth.test/x?nonce=n1&client_id=c1", deeplink.intent)
        assertEquals(3, deeplink.priradorResponse!!.data!!.getInt("flowType"))

        // A polling SILENT_AUTH answer sets isSNA and isPollingRequired and records SILENT_AUTH in
        // AuthSdk.communicationMode.
        val sna = post(intent("SILENT_AUTH", polling = true))
        assertTrue(sna.isSNA && sna.isPollingRequired)
        assertEquals("SILENT_AUTH", AuthSdk.communicationMode)

        // With headless enabled, a GMAIL answer yields sdkAuthParams whose nonce n1 comes from the
        // intent URL's query. It also yields authSource GOOGLE_SDK from the request.
        AuthSdk.isHeadlessEnabled = true
        val provider = post(intent("GMAIL"))
        assertEquals("n1", provider.sdkAuthParams?.nonce)
        assertEquals("GOOGLE_SDK", provider.priradorResponse!!.data!!.getString("authSource"))
    }

    @Test
    fun intentFailuresBecomeInitiateErrors() {
        // A body of null gives a 500 initiate error; a 403 keeps its status and errorMessage.
        assertEquals(500, post("null").priradorResponse?.statusCode)
        val error = post("""{"errorMessage":"blocked"}""", 403).priradorResponse!!
        assertEquals(403, error.statusCode)
        assertEquals("blocked", error.data?.getString("errorMessage"))
    }

    @Test
    fun silentAuthEndsWithTheStatusVerdict() = runBlocking {
        val settings = TimerSettings(10, 200)
        // The two answers are served in order, PENDING then SUCCESS, so polling ends in one ONETAP
        // response.
        backend.answer("/v1/transaction/st1", status("PENDING")).answer("/v1/transaction/st1", status("SUCCESS"))
        val success = JalsaVelPoller(client).startJalsaVel(backend.url + "sna", settings, 2)
        assertEquals(FlowType.ONETAP, success.priradorResponse!!.single().responseType)
    }

    @Test
    fun silentAuthFailureGivesErrorAndRetry() = runBlocking {
        // A FAILED status with a new quantumLeap gives a 400 error, then a 200 whose data holds
        // the new channel and attempts 2, matching the last argument passed.
        backend.answer("/v1/transaction/st1", status("FAILED", leap = ""","quantumLeap":{"channel":"WHATSAPP","channelAuthToken":"t2","pollingRequired":false}"""))
        val failed = JalsaVelPoller(client).startJalsaVel(backend.url + "sna", TimerSettings(10, 200), 2).priradorResponse!!
        assertEquals(listOf(400, 200), failed.map { it.statusCode })
        assertEquals(2, failed[1].data!!.getInt("attempts"))
        assertEquals("WHATSAPP", failed[1].data!!.getString("channel"))
    }

    @Test
    fun silentAuthTimeoutReportsThePollingTimeout() = runBlocking {
        // With only PENDING answers, polling runs out. The last transaction query, once
        // URL-decoded, mentions sdk_polling_timeout.
        backend.answer("/v1/transaction/st1", status("PENDING"))
        JalsaVelPoller(client).startJalsaVel(backend.url + "sna", TimerSettings(10, 30), 0)
        val lapse = backend.requestsTo("/v1/transaction/st1").last().query!!
        assertTrue(lapse, java.net.URLDecoder.decode(lapse, "UTF-8").contains("sdk_polling_timeout"))
    }

    @Test
    fun transactionStatusGivesOneTapOrTheError() = runBlocking {
        backend.answer("/v1/transaction/st1", status("SUCCESS"))
        // SUCCESS gives ONETAP and uid u1.
        val (response, uid) = TransactionStatusUseCase(client).resolveTransactionStatus(mapOf("ssoSdkResponse" to "{}"), runner)
        assertEquals(FlowType.ONETAP to "u1", response.responseType to uid)
        AuthSdk.authType = "GMAIL"
        backend.answer("/v1/transaction/st2", """{"errorCode":"401"}""", 401)
        // Switching AuthSdk.state to st2 moves the request to /v1/transaction/st2. Its 401 becomes
        // the error, carrying AuthSdk.authType, with no uid.
        AuthSdk.state = "st2"
        val (error, none) = TransactionStatusUseCase(client).resolveTransactionStatus(emptyMap(), runner)
        assertEquals(401, error.statusCode)
        assertEquals("GMAIL", error.data!!.getString("authType"))
        assertNull(none)
    }

    @Test
    fun runnerPollsAndDeliversUntilOneTap() {
        backend.answer("/v1/transaction/st1", status("SUCCESS"))
        val settings = TokenTimerSettings("tok", "a1", "u1", TimerSettings(10, 200))
        // With pollingEnabled and token settings, handleConfig polls the transaction status and
        // delivers ONETAP through the runner's lambda.
        runner.handleConfig(HeadlessConfig(deeplink = backend.url + "sna", tokenSettings = settings, pollingEnabled = true), {}, {}, AuthRequest())
        awaitDelivered()
        assertEquals(FlowType.ONETAP, delivered.single().responseType)
    }

    @Test
    fun runnerOpensDeeplinksByScheme() {
        backend.answer("/v1/analytics", "{}")
        val app = shadowOf(activity)
        // An https deeplink starts an activity and sends an analytics event whose channel is the
        // URL's scheme and host.
        runner.handleConfig(HeadlessConfig(deeplink = "https://auth.test/login?x=1"), {}, {}, AuthRequest())
        assertEquals("https://auth.test/login?x=1", awaitStarted(app).data.toString())
        // This wait has no deadline, so a missing analytics event hangs the test.
        while (backend.requestsTo("/v1/analytics").isEmpty()) Thread.sleep(10)
        assertTrue(backend.requests.last().body.contains("\"channel\":\"https://auth.test\""))

        runner.handleConfig(HeadlessConfig(deeplink = "whatsapp://send?otp=1"), {}, {}, AuthRequest())
        val started = awaitStarted(app)
        // A custom-scheme deeplink starts with FLAG_ACTIVITY_NEW_TASK as its only flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
        assertEquals("whatsapp", started.data?.scheme)

        // With checkActivities on, an unresolvable scheme cannot start, and handleConfig delivers
        // 500 instead.
        shadowOf(activity.application).checkActivities(true)
        runner.handleConfig(HeadlessConfig(deeplink = "nowhere://x"), {}, {}, AuthRequest())
        awaitDelivered()
        assertEquals(500, delivered.single().statusCode)
    }

    /**
     * Loops with no timeout until a start is recorded. nextStartedActivity consumes it, so each
     * call sees the next start.
     */
    private fun awaitStarted(app: org.robolectric.shadows.ShadowActivity): Intent {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
    }

    /**
     * Idles the main looper every 10 ms until something is delivered or five seconds pass.
     */
    private fun awaitDelivered() {
        val end = System.currentTimeMillis() + 5000
        while (delivered.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
