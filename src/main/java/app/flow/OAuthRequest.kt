/*
 * Carries what a provider SDK needs; params leaves out the provider and is rebuilt on every read.
 */
package app.flow

/** What a provider SDK needs to sign in. */
data class OAuthRequest(
    val nonce: String,
    val clientId: String,
    val provider: AuthProvider,
    val scope: List<String>,
) {
    val params: Map<String, Any>
        get() = mapOf("nonce" to nonce, "clientId" to clientId, "scope" to scope)
}
