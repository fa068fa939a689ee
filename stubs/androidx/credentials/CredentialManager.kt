// Stand-in for the credential manager (androidx.credentials.CredentialManager), a device service
// not served as a jar here. It keeps the passkeys it creates in memory, signs in with them or with
// a password a caller saved, and raises its typed exceptions when a caller sets refusal.
package androidx.credentials

import android.content.Context
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import org.json.JSONObject
import java.util.UUID

class CredentialManager private constructor() {

    companion object {
        /** Passkey ids by relying party id. */
        private val passkeys = LinkedHashMap<String, String>()

        /** Saved passwords by id; the first one is picked for a password option. */
        val passwords = LinkedHashMap<String, String>()

        /** When set, every call fails with an exception of this type (e.g. "androidx.credentials.TYPE_USER_CANCELED"). */
        @JvmStatic
        var refusal: String? = null

        fun create(context: Context): CredentialManager = CredentialManager()
    }

    /** Creates a passkey for the request's relying party and returns its registration response. */
    suspend fun createCredential(context: Context, request: CreatePublicKeyCredentialRequest): Any {
        refusal?.let { throw CreateCredentialException(it, "The user refused to create a passkey.") }
        val json = JSONObject(request.requestJson)
        val id = UUID.randomUUID().toString()
        // Passkeys sit in process memory by relying party id, so a second one replaces the first,
        // unlike a real provider's persistent store.
        synchronized(passkeys) { passkeys[json.getJSONObject("rp").getString("id")] = id }
        return CreatePublicKeyCredentialResponse(publicKeyJson(id, "webauthn.create", json.getString("challenge")))
    }

    /** Signs in with a saved password, or with the passkey stored for the public-key option's relying party. */
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        refusal?.let { throw GetCredentialException(it, "The user refused to sign in.") }
        for (option in request.credentialOptions) {
            if (option is GetPasswordOption) passwords.entries.firstOrNull()?.let { return GetCredentialResponse(PasswordCredential(it.key, it.value)) }
            if (option !is GetPublicKeyCredentialOption) continue
            val json = JSONObject(option.requestJson)
            val id = synchronized(passkeys) { passkeys[json.optString("rpId")] } ?: continue
            return GetCredentialResponse(PublicKeyCredential(publicKeyJson(id, "webauthn.get", json.getString("challenge"))))
        }
        throw GetCredentialException("androidx.credentials.TYPE_NO_CREDENTIAL", "No credentials available.")
    }

    /**
     * Real responses also carry signed authenticator data; this JSON has only id, type and
     * challenge.
     */
    private fun publicKeyJson(id: String, type: String, challenge: String): String = JSONObject()
        .put("id", id)
        .put("type", "public-key")
        .put("response", JSONObject().put("type", type).put("challenge", challenge))
        .toString()
}
