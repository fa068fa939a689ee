/*
 * Lets an optional module sign in through a provider; the answer comes back as JSON.
 */
package app.passkey

import org.json.JSONObject

/**
 * A provider's sign-in SDK, handed over by an optional module (Facebook, Google): it signs in with
 * the given params and answers the provider's response as JSON.
 */
interface SsoSdk {
    fun start(params: Map<String, Any>, callback: (JSONObject) -> Unit)
}
