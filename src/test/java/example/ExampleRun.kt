/*
 * Shows SessionController used end to end by a host activity: built in onCreate with a response
 * callback, then a phone sign-in, then verification of the typed code. The test answers every
 * backend path the flow touches and waits for the merchant config before signing in. It also waits
 * for each response before the next step, because signIn and verify launch on Dispatchers.Main and
 * run only while the looper is idled.
 */
package example

import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.api.ApiClient
import app.network.status
import app.passkey.HeadlessSession
import app.passkey.MERCHANT
import app.passkey.SessionController
import backend.BackendStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.ChannelType
import model.HeadlessRequest
import model.HeadlessResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A host app's screen: it signs in with a phone number, then verifies the code the user typed. */
class ExampleHostActivity : FragmentActivity() {
    val received = mutableListOf<HeadlessResponse>()
    lateinit var sdk: SessionController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting the response callback here is how verifyCode's answer reaches show, since
        // verifyCode takes no response lambda.
        sdk = SessionController(this, appId = 42, orgId = 7, loggingEnabled = true)
        sdk.setResponseCallback { show(it) }
    }

    /**
     * Both response lambdas route to show, so initiate answers and errors alike land in received.
     */
    fun signIn() = CoroutineScope(Dispatchers.Main).launch {
        val request = HeadlessRequest(ChannelType.PHONE, phoneNumber = "9876543210", countryCode = "+91")
        sdk.startHeadless(request, { show(it) }, { show(it) }, { println("OTP: $it") })
    }

    fun verify(code: String) = CoroutineScope(Dispatchers.Main).launch {
        sdk.verifyCode(mapOf("otp" to code)) { println("OTP: $it") }
    }

    private fun show(response: HeadlessResponse) {
        received.add(response)
        println("${response.responseType} ${response.statusCode} ${response.data}")
    }
}

/** Runs the example host against the backend stand-in: `mvn -q test -Dtest=ExampleRun`. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun signInWithAPhoneNumber() = BackendStandIn().use { backend ->
        backend.answer("/v1/state", """{"state":"st1"}""").answer("/v1/merchant/st1", MERCHANT).answer("/v1/analytics", "{}")
            .answer("/v1/intent/st1", """{"quantumLeap":{"channel":"OTP","channelAuthToken":"tok","pollingRequired":false}}""")
            .answer("/v1/transaction/st1", status("SUCCESS"))
        ApiClient.baseUrl = backend.url
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        // A sign-in started before the merchant config loads is answered with a default error, so
        // the test waits first.
        waitFor { HeadlessSession.merchantConfig != null }
        host.signIn()
        waitFor { host.received.size == 1 }
        host.verify("123456")
        waitFor { host.received.size == 2 }
        // The sign-in answer and the verification answer are each expected with status 200.
        assertEquals(listOf(200, 200), host.received.map { it.statusCode })
    }

    /**
     * Idles the main looper every 10 ms until done is true or five seconds pass; a timeout shows
     * up in the following assertion.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
