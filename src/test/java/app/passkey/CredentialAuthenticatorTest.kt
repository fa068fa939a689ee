/*
 * Checks that the credential authenticator registers a passkey and signs in with it, falls back to
 * a saved password, and maps refusals to SDK error codes.
 */
package app.passkey

import androidx.credentials.CredentialManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CredentialAuthenticatorTest {
    private val authenticator = CredentialAuthenticator(RuntimeEnvironment.getApplication())

    /**
     * The refusal and saved passwords on CredentialManager persist between tests, so both are
     * cleared after each one.
     */
    @After
    fun reset() {
        CredentialManager.refusal = null
        CredentialManager.passwords.clear()
    }

    @Test
    fun registersAPasskeyAndSignsInWithIt() = runBlocking {
        val created = JSONObject(authenticator.registerPasskey("""{"rp":{"id":"shop.test"},"challenge":"c1"}""").data!!)
        val signedIn = JSONObject(authenticator.getPasskey("""{"rpId":"shop.test","challenge":"c2"}""").data!!)
        // Sign-in finds the passkey just registered, and its response carries the new challenge.
        assertEquals(created.getString("id"), signedIn.getString("id"))
        assertEquals("c2", signedIn.getJSONObject("response").getString("challenge"))
        CredentialManager.passwords["ana"] = "pw"
        // With no passkey for the relying party, a saved password is returned as id and password.
        val password = JSONObject(authenticator.getPasskey("""{"rpId":"unknown.test","challenge":"c3"}""").data!!)
        assertEquals("ana" to "pw", password.getString("id") to password.getString("password"))
    }

    @Test
    fun refusalsKeepTheirErrorCodes() = runBlocking {
        // With neither a passkey nor a password, the error code is 9003.
        val none = authenticator.getPasskey("""{"rpId":"unknown.test","challenge":"c"}""").error!!
        assertEquals("9003", none.getString("errorCode"))
        CredentialManager.refusal = "androidx.credentials.TYPE_USER_CANCELED"
        val cancelled = authenticator.registerPasskey("""{"rp":{"id":"shop.test"},"challenge":"c"}""").error!!
        assertEquals("9005", cancelled.getString("errorCode"))
        // A user cancel gives 9005, and its message is the refusal type without the
        // androidx.credentials prefix, followed by the text.
        assertEquals("TYPE_USER_CANCELED:The user refused to create a passkey.", cancelled.getString("errorMessage"))
        CredentialManager.refusal = "androidx.credentials.TYPE_SOMETHING_NEW"
        // An unrecognised refusal type falls back to code 500.
        assertEquals("500", authenticator.getPasskey("{}").error!!.getString("errorCode"))
    }
}
