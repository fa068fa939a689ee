// Stand-ins for the credential manager's exceptions (androidx.credentials.exceptions, minified as
// H.*), not served as a jar here: a() is the exception's type.
package H

/** CreateCredentialException. */
open class e_2(private val type: String, message: String?) : Exception(message) {
    fun a(): String = type
}

/** GetCredentialException. */
open class m_2(private val type: String, message: String?) : Exception(message) {
    fun a(): String = type
}
