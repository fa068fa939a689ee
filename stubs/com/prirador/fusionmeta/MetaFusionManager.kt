// Stand-in for the optional Facebook sign-in module (a provider's sign-in service, not served here):
// its SDK answers a sign-in at once with a provider token, or with the error a caller set.
package com.prirador.fusionmeta

import android.app.Activity
import app.passkey.SsoSdk
import org.json.JSONObject
import java.util.UUID

object MetaFusionManager {
    /** When set, sign-ins answer this error instead of a token. */
    @JvmStatic
    var refusal: String? = null

    fun getFacebookSignInSdk(activity: Activity): SsoSdk = object : SsoSdk {
        override fun start(params: Map<String, Any>, callback: (JSONObject) -> Unit) {
            val answer = JSONObject().put("provider", "FACEBOOK").put("nonce", params["nonce"])
            callback(refusal?.let { answer.put("error", it) } ?: answer.put("accessToken", UUID.randomUUID().toString()))
        }
    }
}
