// Stand-ins for the credential manager's requests, options and responses (androidx.credentials,
// minified as G.*), not served as a jar here.
package G

/** CreatePublicKeyCredentialRequest. */
class g_2(val requestJson: String)

/** CreatePublicKeyCredentialResponse: a() is the registration response JSON. */
class h_2(private val registrationResponseJson: String) {
    fun a(): String = registrationResponseJson
}

/** GetCredentialRequest. */
class Y_2(val options: List<Any>)

/** GetPasswordOption. */
class b0_2

/** GetPublicKeyCredentialOption. */
class c0_2(val requestJson: String)

/** GetCredentialResponse: a() is the credential. */
class Z_2(private val credential: Any) {
    fun a(): Any = credential
}

/** PublicKeyCredential: a() is the authentication response JSON. */
class f0_2(private val authenticationResponseJson: String) {
    fun a(): String = authenticationResponseJson
}

/** PasswordCredential: a() is the id, b() the password. */
class e0_2(private val id: String, private val password: String) {
    fun a(): String = id
    fun b(): String = password
}
