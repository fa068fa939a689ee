/*
 * Drives SessionController through a Robolectric FragmentActivity against a local backend that
 * answers the state, merchant, intent, transaction, user and analytics paths. Answers from both
 * response lambdas of startHeadless collect in responses, and OTPs from its third lambda collect
 * in otps. Tests check those lists and the JSON the backend recorded. startHeadless is launched on
 * Dispatchers.Main, so pump must keep idling the main looper until the expected answers arrive or
 * five seconds pass. HeadlessSession.merchantConfig is static and is reset in init so each test
 * starts without a config.
 */
package app.passkey

import account.picker.AccountAdapter
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.os.Looper
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.api.ApiClient
import app.network.ONE_TAP
import app.network.status
import autoread.OtpAutoReader
import backend.BackendStandIn
import com.google.gson.Gson
import com.prirador.v2.android.sdk.R
import com.prirador.v2.android.sdk.network.model.MerchantConfigResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.AccountOption
import model.AuthChannel
import model.ChannelType
import model.HeadlessRequest
import model.HeadlessResponse
import model.ResponseType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * This is the default merchant config: MFA off, pop-up disabled, and one MOBILE identifier with
 * OTP (otpLength 6) and WHATSAPP channels. It also holds saved mobile and email details with uiIds
 * m1 and e1. Tests derive variants by string replace, so the exact substrings they search for must
 * stay unchanged.
 */
const val MERCHANT = """{"isMFAEnabled":false,"merchant":{"config":{"isPopUpDisabled":true,"isWebauthnEnabled":false}},
"uiConfig":{"general":{"brandName":"Shop"}},
"channelConfig":[{"identifierType":"MOBILE","channel":[{"name":"OTP","otpLength":6,"logo":"sms"},{"name":"WHATSAPP","logo":"wa"}]}],
"userDetails":{"mobile":[{"uiId":"m1","value":"919876543210","name":"Asha","logo":"sms"}],"email":[{"uiId":"e1","value":"asha@shop.test","logo":"mail"}]}}"""

@RunWith(RobolectricTestRunner::class)
class SessionControllerTest {
    /**
     * answer returns the backend, so answers chain. The state answer st1 becomes the suffix of the
     * merchant, intent and transaction paths.
     */
    private val backend = BackendStandIn().answer("/v1/state", """{"state":"st1"}""").answer("/v1/analytics", "{}")
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val responses = CopyOnWriteArrayList<HeadlessResponse>()
    private val otps = CopyOnWriteArrayList<String>()
    private val phone = HeadlessRequest(ChannelType.PHONE, phoneNumber = "9876543210", countryCode = "+91")

    /**
     * JUnit builds a new instance per test, so this runs before every test. Clearing
     * merchantConfig keeps a config loaded earlier from satisfying the wait in controller().
     */
    init {
        ApiClient.baseUrl = backend.url
        HeadlessSession.merchantConfig = null
    }

    @After
    fun stop() = backend.close()

    /**
     * Answers the merchant path only when a config is given, then builds the controller with appId
     * 42 and orgId 7 and waits until the config has loaded. With null, nothing is answered or
     * awaited, leaving the controller without a config.
     */
    private fun controller(merchant: String? = MERCHANT): SessionController {
        merchant?.let { backend.answer("/v1/merchant/st1", it) }
        return SessionController(activity, 42, 7, false).also {
            if (merchant != null) pump { HeadlessSession.merchantConfig != null }
        }
    }

    /**
     * Checks the condition, idling the main looper between checks so posted coroutines and
     * callbacks run. The 10 ms sleep gives backend threads time to answer. After five seconds it
     * returns silently, so a missed condition shows up in the next assertion.
     */
    private fun pump(until: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Callers that expect several answers pass count; the call returns once at least that many
     * responses exist.
     */
    private fun start(sdk: SessionController, request: HeadlessRequest, count: Int = 1) {
        CoroutineScope(Dispatchers.Main).launch { sdk.startHeadless(request, { responses.add(it) }, { responses.add(it) }, { otps.add(it) }) }
        pump { responses.size >= count }
    }

    /**
     * Replaces the loaded config directly, without the backend, so a test can change merchant
     * rules between requests.
     */
    private fun config(json: String) {
        HeadlessSession.merchantConfig = Gson().fromJson(json, MerchantConfigResponse::class.java)
    }

    private fun intentBody() = JSONObject(backend.requestsTo("/v1/intent").last().body)

    @Test
    fun creationLoadsTheSessionAndAnswersDefaultErrorUntilThen() {
        val early = controller(merchant = null)
        start(early, phone)
        // Before any merchant config exists, startHeadless answers with status 500, and the state
        // request carries appId and orgId as its query.
        assertEquals(500, responses.single().statusCode)
        assertEquals("appId=42&orgId=7", backend.requestsTo("/v1/state").first().query)

        controller()
        assertEquals("42", HeadlessSession.appId)
        // AuthSdk.instance sees the same merchant config, whose brandName is Shop.
        assertEquals("Shop", AuthSdk.instance.getMerchantConfig()?.uiConfig?.general?.brandName)
    }

    @Test
    fun validationAnswersReachTheCallback() {
        val sdk = controller()
        // Clears responses, runs one request, and joins errorCode and errorMessage with a space so
        // one prefix check covers both.
        fun errorFor(request: HeadlessRequest): String {
            responses.clear()
            start(sdk, request)
            return responses.single().data!!.getString("errorCode") + " " + responses.single().data!!.getString("errorMessage")
        }
        // A phone request without a number gets 9202. A channel the merchant config does not offer
        // gets 9203 followed by the channel name. MERCHANT has only a MOBILE entry, and once that
        // entry is renamed to EMAIL, the phone request gets "9203 phone" too.
        assertTrue(errorFor(HeadlessRequest(ChannelType.PHONE)).startsWith("9202"))
        assertTrue(errorFor(HeadlessRequest(ChannelType.EMAIL, email = "a@shop.test")).startsWith("9203 email"))
        assertTrue(errorFor(HeadlessRequest(ChannelType.OAUTH, AuthChannel.FACEBOOK)).startsWith("9203 FACEBOOK"))
        assertTrue(errorFor(HeadlessRequest(ChannelType.WEB_AUTHN, AuthChannel.OTP)).startsWith("9203 WebAuthn"))
        config(MERCHANT.replace("\"channelConfig\":[{\"identifierType\":\"MOBILE\"", "\"channelConfig\":[{\"identifierType\":\"EMAIL\""))
        assertTrue(errorFor(phone).startsWith("9203 phone"))
        // With MFA enabled, even a valid phone request is refused with 9201.
        config(MERCHANT.replace("\"isMFAEnabled\":false", "\"isMFAEnabled\":true"))
        assertTrue(errorFor(phone).startsWith("9201"))
    }

    @Test
    fun initiateAnswersAreActedOn() {
        val sdk = controller()
        backend.answer("/v1/intent/st1", """{"quantumLeap":{"channel":"OTP","channelAuthToken":"tok","pollingRequired":false}}""")
        start(sdk, phone)
        // A plain OTP answer yields INITIATE carrying channelAuthToken as token. The intent body
        // holds otpLength 6, taken from the merchant's OTP channel, and the number without its
        // country code.
        assertEquals(ResponseType.INITIATE to "tok", responses.single().responseType to responses.single().data!!.getString("token"))
        assertEquals("6" to "9876543210", intentBody().getString("otpLength") to intentBody().getString("mobile"))

        // A WHATSAPP answer with an intent URI starts an activity for that URI. The request's
        // otpLength 8 replaces the merchant's 6.
        backend.answer("/v1/intent/st1", """{"quantumLeap":{"channel":"WHATSAPP","channelAuthToken":"t","pollingRequired":false,"intent":"whatsapp://otp"}}""")
        start(sdk, HeadlessRequest(ChannelType.PHONE, phoneNumber = "1", otpLength = 8))
        pump { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("whatsapp://otp", shadowOf(activity).nextStartedActivity.data.toString())
        assertEquals("8", intentBody().getString("otpLength"))

        responses.clear()
        // With oneTap data and a SUCCESS transaction, the flow ends in ONETAP, and the transaction
        // body carries sessionId "s".
        backend.answer("/v1/intent/st1", """{"quantumLeap":{"channel":"OTP","channelAuthToken":"t","pollingRequired":false,"uid":"u1"},"oneTap":$ONE_TAP}""")
            .answer("/v1/transaction/st1", status("SUCCESS"))
        start(sdk, phone)
        assertEquals(ResponseType.ONETAP, responses.single().responseType)
        assertEquals("s", JSONObject(backend.requestsTo("/v1/transaction").last().body).getString("sessionId"))

        responses.clear()
        // A DEVICE answer whose intent is a passkey request for shop.test uses the passkey
        // registered just before. It ends in ONETAP, and the OTP lambda receives 123456.
        kotlinx.coroutines.runBlocking { CredentialAuthenticator(activity).registerPasskey("""{"rp":{"id":"shop.test"},"challenge":"c"}""") }
        backend.answer("/v1/intent/st1", """{"quantumLeap":{"channel":"DEVICE","channelAuthToken":"t","pollingRequired":false,"intent":"{\"rpId\":\"shop.test\",\"challenge\":\"c\"}"}}""")
        start(sdk, phone)
        assertEquals(ResponseType.ONETAP, responses.single().responseType)
        assertEquals(listOf("123456"), otps)
    }

    @Test
    fun aOneTapEndsTheFlowAndItsTimer() {
        // The SILENT_AUTH intent points at the backend's /sna path. The two transaction answers
        // are served in order, PENDING then SUCCESS, giving INITIATE and then ONETAP. The extra
        // 700 ms of pumping checks that nothing arrives after the one-tap.
        val sdk = controller()
        backend.answer("/v1/intent/st1", """{"quantumLeap":{"channel":"SILENT_AUTH","channelAuthToken":"t","pollingRequired":true,
            "intent":"${backend.url}sna","timerSettings":{"interval":10,"timeout":300}}}""").answer("/sna", "{}")
            .answer("/v1/transaction/st1", status("PENDING")).answer("/v1/transaction/st1", status("SUCCESS"))
        start(sdk, phone, count = 2)
        val end = System.currentTimeMillis() + 700
        pump { System.currentTimeMillis() > end }
        assertEquals(listOf(ResponseType.INITIATE to 200, ResponseType.ONETAP to 200), responses.map { it.responseType to it.statusCode })

        responses.clear()
        // A FAILED status carrying a fresh WHATSAPP quantumLeap yields four statuses: 200 for the
        // initiate, 400 for the failure, 200 for the new channel, then 9100.
        backend.answer("/v1/transaction/st1", status("FAILED", leap = ""","quantumLeap":{"channel":"WHATSAPP","channelAuthToken":"t2",
            "pollingRequired":true,"timerSettings":{"interval":10,"timeout":300}}"""))
        start(sdk, phone, count = 4)
        assertEquals(listOf(200, 400, 200, 9100), responses.map { it.statusCode })

        responses.clear()
        // Calling cleanup after the first three responses ends the flow: another 700 ms passes
        // with no fourth response.
        start(sdk, phone, count = 3)
        sdk.cleanup()
        val closed = System.currentTimeMillis() + 700
        pump { System.currentTimeMillis() > closed }
        assertEquals(listOf(200, 400, 200), responses.map { it.statusCode })
    }

    @Test
    fun aRefusedProviderSignInLeavesPhoneSignInAsItWas() {
        // This prepends an EMAIL entry that offers GOOGLE. The 401 transaction answer makes the
        // provider sign-in report 200 and then 401. A following phone request still gets a normal
        // OTP answer with status 200.
        val sdk = controller(MERCHANT.replace("\"channelConfig\":[", "\"channelConfig\":[{\"identifierType\":\"EMAIL\",\"channel\":[{\"name\":\"GOOGLE\"}]},"))
        backend.answer("/v1/intent/st1", """{"quantumLeap":{"channel":"GOOGLE","channelAuthToken":"t","pollingRequired":false,"intent":"https://auth.test/x?nonce=n1&client_id=c1"}}""")
            .answer("/v1/transaction/st1", """{"message":"bad token"}""", 401)
        start(sdk, HeadlessRequest(ChannelType.OAUTH, AuthChannel.GOOGLE), count = 2)
        assertEquals(listOf(200, 401), responses.map { it.statusCode })

        responses.clear()
        backend.answer("/v1/intent/st1", """{"quantumLeap":{"channel":"OTP","channelAuthToken":"t","pollingRequired":false}}""")
        start(sdk, phone)
        assertEquals("OTP" to 200, responses.single().data!!.getString("authSource") to responses.single().statusCode)
    }

    @Test
    fun accountChooserPickAndDismiss() {
        // With the pop-up enabled, a phone request without a number shows the account chooser
        // instead of sending at once.
        val sdk = controller(MERCHANT.replace("\"isPopUpDisabled\":true", "\"isPopUpDisabled\":false"))
        backend.answer("/v1/intent/st1", """{"quantumLeap":{"channel":"OTP","channelAuthToken":"t","pollingRequired":false}}""")
        // Starts a request and waits for the dialog. It checks the heading and that the rows are
        // the saved mobile (phone icon) and an add row (plus icon). Then it clicks the given row
        // and resets dialogs so the next call finds the new one.
        fun choose(row: Int) {
            CoroutineScope(Dispatchers.Main).launch { sdk.startHeadless(HeadlessRequest(ChannelType.PHONE, AuthChannel.OTP), { responses.add(it) }, {}, {}) }
            pump { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("Sign in to Shop", dialog.findViewById<TextView>(R.id.tvHeading).text.toString())
            val list = dialog.findViewById<ListView>(R.id.listView)
            shadowOf(list).populateItems()
            val icons = (0 until list.childCount).map { shadowOf((list.getChildAt(it).findViewById<ImageView>(R.id.ivIcon)).drawable).createdFromResId }
            assertEquals(listOf(R.drawable.ic_phone, R.drawable.ic_plus_dark), icons)
            shadowOf(list).performItemClick(row)
            pump { responses.isNotEmpty() }
            responses.clear()
            ShadowDialog.reset()
        }
        choose(0)
        // Row 0 sends the saved mobile value, and row 1 sends no mobile at all.
        assertEquals("919876543210", intentBody().getString("mobile"))
        choose(1)
        assertTrue(!intentBody().has("mobile"))

        // An adapter row built from an option whose first and fourth fields are null hides its
        // title and shows ic_account.
        val row = AccountAdapter(activity, listOf(AccountOption(null, "asha@shop.test", "e1", null))).getView(0, null, null)
        assertEquals(View.GONE, row.findViewById<TextView>(R.id.tvTitle).visibility)
        assertEquals(R.drawable.ic_account, shadowOf(row.findViewById<ImageView>(R.id.ivIcon).drawable).createdFromResId)
    }

    @Test
    fun offlineAnswersAreDropped() {
        val sdk = controller()
        // With no active network, the request is dropped: nothing is delivered and no intent
        // request is sent.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start(sdk, phone)
        assertTrue(responses.isEmpty())
        assertEquals(0, backend.requestsTo("/v1/intent").size)
    }

    @Test
    fun verifyCodeFetchAndEventsReachTheBackend() {
        val sdk = controller()
        backend.answer("/v1/transaction/st1", status("SUCCESS")).answer("/v1/user/", """{"found":true}""")
        // verifyCode is launched before setResponseCallback is set, yet its ONETAP answer still
        // reaches that callback, on the main looper as asserted inside it.
        CoroutineScope(Dispatchers.Main).launch { sdk.verifyCode(mapOf("otp" to "123456")) { otps.add(it) } }
        sdk.setResponseCallback {
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            responses.add(it)
        }
        pump { responses.isNotEmpty() }
        assertEquals(ResponseType.ONETAP to listOf("123456"), responses.single().responseType to otps)

        val fetched = CopyOnWriteArrayList<JSONObject>()
        // Both fetch calls receive the /v1/user/ answer.
        sdk.fetchPhoneData(mapOf("mobile" to "1")) { fetched.add(it) }
        sdk.fetchEmailData({ fetched.add(it) }, mapOf("email" to "a"))
        pump { fetched.size == 2 }
        assertEquals(listOf(true, true), fetched.map { it.getBoolean("found") })
        // With appId blank, fetchEmailData reports errorCode 9200 through the response callback,
        // not the fetch lambda.
        HeadlessSession.appId = ""
        sdk.fetchEmailData({ fetched.add(it) }, emptyMap())
        pump { responses.size == 2 }
        assertEquals("9200", responses.last().data!!.getString("errorCode"))

        // The extra JSON and the token are merged into the analytics body. With an empty last
        // argument, the body has no musid field.
        sdk.sendEvent("clicked", JSONObject().put("screen", "login"), "tok", "")
        pump { backend.requestsTo("/v1/analytics").any { it.body.contains("clicked") } }
        val event = JSONObject(backend.requestsTo("/v1/analytics").first { it.body.contains("clicked") }.body)
        assertEquals("login" to "tok", event.getString("screen") to event.getString("token"))
        assertTrue(!event.has("musid"))
    }

    @Test
    fun autoReadOtpIsDeliveredOnce() {
        val sdk = controller()
        backend.answer("/v1/intent/st1", """{"quantumLeap":{"channel":"OTP","channelAuthToken":"t","pollingRequired":false}}""")
        // The same SMS broadcast twice yields a single OTP_AUTO_READ with 482913. The 200 ms wait
        // and the extra idle give a duplicate time to appear.
        start(sdk, HeadlessRequest(ChannelType.PHONE, phoneNumber = "1", shouldAutoReadOtp = true))
        val sms = Intent(OtpAutoReader.SMS_RETRIEVED_ACTION).putExtra(OtpAutoReader.EXTRA_SMS_MESSAGE, "Your code is 482913")
        activity.sendBroadcast(sms)
        activity.sendBroadcast(sms)
        pump { responses.size >= 2 }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ResponseType.INITIATE, ResponseType.OTP_AUTO_READ), responses.map { it.responseType })
        assertEquals("482913", responses.last().data!!.getString("otp"))

        responses.clear()
        // Sending the auto-read OTP back marks the transaction body with isOTPAutoRead true, and
        // the body is the failure message if not.
        start(sdk, HeadlessRequest(ChannelType.PHONE, phoneNumber = "1", otp = "482913"))
        val query = backend.requestsTo("/v1/transaction").last().body
        assertTrue(query, JSONObject(query).getString("isOTPAutoRead") == "true")
    }
}
