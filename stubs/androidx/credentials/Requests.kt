// Stand-ins for the credential manager's requests, options and responses (androidx.credentials),
// not served as a jar here.
package androidx.credentials

class CreatePublicKeyCredentialRequest(val requestJson: String)

class CreatePublicKeyCredentialResponse(val registrationResponseJson: String)

/**
 * Takes any objects, unlike AndroidX's list of CredentialOption.
 */
class GetCredentialRequest(val credentialOptions: List<Any>)

class GetPasswordOption

class GetPublicKeyCredentialOption(val requestJson: String)

class GetCredentialResponse(val credential: Any)

class PublicKeyCredential(val authenticationResponseJson: String)

class PasswordCredential(val id: String, val password: String)
