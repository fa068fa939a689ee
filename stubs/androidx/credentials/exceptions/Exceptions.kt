// Stand-ins for the credential manager's exceptions (androidx.credentials.exceptions), not served
// as a jar here.
package androidx.credentials.exceptions

/**
 * Constructible directly, unlike AndroidX's abstract class.
 */
open class CreateCredentialException(val type: String, errorMessage: String?) : Exception(errorMessage)

open class GetCredentialException(val type: String, errorMessage: String?) : Exception(errorMessage)
