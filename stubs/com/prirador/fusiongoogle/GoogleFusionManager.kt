// Stand-in for the optional Google sign-in module (a provider's sign-in service, not served here):
// its SDK answers a sign-in at once with an id token, or with the error a caller set.
package com.prirador.fusiongoogle

import android.content.Context
import app.passkey.SsoSdk
import org.json.JSONObject
import java.util.UUID

object GoogleFusionManager {
    /** When set, sign-ins answer this error instead of a token. */
    @JvmStatic
    var refusal: String? = null

    fun getGoogleCredentialSdk(context: Context): SsoSdk = object : SsoSdk {
        override fun start(params: Map<String, Any>, callback: (JSONObject) -> Unit) {
            val answer = JSONObject().put("provider", "GOOGLE").put("nonce", params["nonce"])
            callback(refusal?.let { answer.put("error", it) } ?: answer.put("idToken", UUID.randomUUID().toString()))
        }
    }
}
