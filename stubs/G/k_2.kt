// Stand-in for the credential manager (androidx.credentials.CredentialManager, minified as G.k_2),
// a device service not served as a jar here. It keeps the passkeys it creates in memory, signs in
// with them or with a password a caller saved, and raises its typed exceptions when a caller sets
// refusal.
package G

import H.e_2
import H.m_2
import android.content.Context
import org.json.JSONObject
import java.util.UUID

class k_2 private constructor() {

    companion object a {
        /** Passkey ids by relying party id. */
        private val passkeys = LinkedHashMap<String, String>()

        /** Saved passwords by id; the first one is picked for a password option. */
        val passwords = LinkedHashMap<String, String>()

        /** When set, every call fails with an exception of this type (e.g. "androidx.credentials.TYPE_USER_CANCELED"). */
        @JvmStatic
        var refusal: String? = null

        fun a(context: Context): k_2 = k_2()
    }

    /** Creates a passkey for the request's relying party and returns its registration response. */
    suspend fun c(context: Context, request: g_2): Any {
        refusal?.let { throw e_2(it, "The user refused to create a passkey.") }
        val json = JSONObject(request.requestJson)
        val id = UUID.randomUUID().toString()
        synchronized(passkeys) { passkeys[json.getJSONObject("rp").getString("id")] = id }
        return h_2(publicKeyJson(id, "webauthn.create", json.getString("challenge")))
    }

    /** Signs in with a saved password, or with the passkey stored for the public-key option's relying party. */
    suspend fun b(context: Context, request: Y_2): Z_2 {
        refusal?.let { throw m_2(it, "The user refused to sign in.") }
        for (option in request.options) {
            if (option is b0_2) passwords.entries.firstOrNull()?.let { return Z_2(e0_2(it.key, it.value)) }
            if (option !is c0_2) continue
            val json = JSONObject(option.requestJson)
            val id = synchronized(passkeys) { passkeys[json.optString("rpId")] } ?: continue
            return Z_2(f0_2(publicKeyJson(id, "webauthn.get", json.getString("challenge"))))
        }
        throw m_2("androidx.credentials.TYPE_NO_CREDENTIAL", "No credentials available.")
    }

    private fun publicKeyJson(id: String, type: String, challenge: String): String = JSONObject()
        .put("id", id)
        .put("type", "public-key")
        .put("response", JSONObject().put("type", type).put("challenge", challenge))
        .toString()
}
